/*
 * Obtains Appcircle access tokens from a personal access token and, when a sub-organization name
 * is given, swaps the root token for one scoped to that sub-organization. resolveAccessToken
 * drives the sequence: it checks that the auth and API endpoints are both cloud or both
 * self-hosted, posts the token to /auth/v2/token, and for a sub-organization lists organizations
 * with the root token, finds the id by name and posts the token again with that id. Each call
 * builds and closes its own client from AppcircleHttpClients with the shared 30-second request
 * config, and failures surface as IOException.
 */
package io.jenkins.plugins.appcircle.publish;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.TaskListener;
import hudson.util.Secret;

import io.jenkins.plugins.appcircle.publish.Models.UserResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthService {
    public static final String DEFAULT_AUTH_ENDPOINT = "https://auth.appcircle.io";

    /**
     * Exchange a personal-access token for an access token against the given auth
     * endpoint (a blank endpoint falls back to the Appcircle cloud).
     */
    public static UserResponse getAcToken(Secret pat, String authEndpoint) throws IOException, URISyntaxException {
        // Passing null omits the subOrganizationId form field, which yields the root-scoped token.
        return getAcToken(pat, authEndpoint, null);
    }

    /**
     * Exchange a personal-access token for an access token, optionally scoped to a
     * sub-organization via {@code subOrganizationId}.
     */
    public static UserResponse getAcToken(Secret pat, String authEndpoint, String subOrganizationId)
            throws IOException, URISyntaxException {
        String baseUrl;
        if (authEndpoint == null || authEndpoint.trim().isEmpty()) {
            baseUrl = DEFAULT_AUTH_ENDPOINT;
        } else {
            // Trailing slashes are stripped so the path joins cleanly: a value ending in "//"
            // loses both slashes before "/auth/v2/token" is appended.
            baseUrl = authEndpoint.trim().replaceAll("/+$", "");
        }

        // A malformed endpoint throws URISyntaxException here, before any request is sent.
        URI uri = new URI(baseUrl + "/auth/v2/token");
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setConfig(requestConfig());
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        httpPost.setHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        // Secret.toString yields the plain value, encoded like subOrganizationId below; the map is
        // a HashMap, so the order of fields in the body is not fixed.
        params.put("pat", URLEncoder.encode(Secret.toString(pat), StandardCharsets.UTF_8));
        if (subOrganizationId != null) {
            // Encoded here because encodeParams joins keys and values exactly as given.
            params.put("subOrganizationId", URLEncoder.encode(subOrganizationId, StandardCharsets.UTF_8));
        }

        httpPost.setEntity(new StringEntity(encodeParams(params)));

        // Both the client and the response are closed when the block exits, including when one of
        // the exceptions below is thrown.
        try (CloseableHttpClient httpClient = AppcircleHttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                // The error body is drained before throwing so the connection is released; its
                // content is not reported.
                EntityUtils.consumeQuietly(response.getEntity());
                throw new TokenRequestException(response.getStatusLine().getStatusCode(),
                        "Login Request failed ("
                                + response.getStatusLine().getStatusCode()
                                + " " + response.getStatusLine().getReasonPhrase() + ")");
            }

            JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));

            // getString throws JSONException when access_token is missing or not a string; it is
            // not wrapped here, so callers see it directly.
            return new UserResponse(responseJson.getString("access_token"));
        }
    }

    /**
     * Ensures the auth and API endpoints are either both the Appcircle cloud (blank counts
     * as the cloud) or both self-hosted, so a token obtained from one host is never
     * presented to an unrelated API host.
     */
    public static void validateEndpoints(String authEndpoint, String apiEndpoint) throws IOException {
        boolean cloudAuth = isCloudEndpoint(authEndpoint, DEFAULT_AUTH_ENDPOINT);
        boolean cloudApi = isCloudEndpoint(apiEndpoint, "https://api.appcircle.io");
        if (cloudAuth != cloudApi) {
            throw new IOException("Set both authEndpoint and apiEndpoint for a self-hosted"
                    + " Appcircle server, or leave both empty for the Appcircle cloud.");
        }
    }

    private static boolean isCloudEndpoint(String endpoint, String cloudEndpoint) {
        // Null becomes empty and trailing slashes are dropped before the case-insensitive
        // comparison with the cloud URL.
        String value = (endpoint == null ? "" : endpoint.trim().replaceAll("/+$", ""));
        return value.isEmpty() || value.equalsIgnoreCase(cloudEndpoint);
    }

    /**
     * Resolve a sub-organization name to its id using the root-scoped token.
     *
     * The organization list is fetched from {@code GET /identity/v1/organizations}; the first
     * entry whose name matches exactly and has a non-empty id is returned.
     */
    public static String getOrganizationId(String accessToken, String apiEndpoint, String name)
            throws IOException, URISyntaxException {
        String baseUrl = apiBaseUrl(apiEndpoint);

        final URI uri;
        try {
            // Only page 1 with up to 1000 entries is requested, so only organizations in that page
            // are searched.
            uri = new URIBuilder(baseUrl + "/identity/v1/organizations")
                    .addParameter("page", "1")
                    .addParameter("perPage", "1000")
                    .build();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid API endpoint URI: " + e.getMessage(), e);
        }

        HttpGet request = new HttpGet(uri);
        request.setConfig(requestConfig());
        request.setHeader("Authorization", "Bearer " + accessToken);
        request.setHeader("Accept", "application/json");

        try (CloseableHttpClient httpClient = AppcircleHttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity responseEntity = response.getEntity();
            // The body is read in full before the status check, which also consumes the entity; a
            // response with no entity gives an empty body, which then fails as an unexpected
            // response.
            String body = responseEntity == null ? "" : EntityUtils.toString(responseEntity);
            if (status != 200) {
                throw new IOException("Could not list the organizations of this token (HTTP " + status + ").");
            }

            JSONArray organizations;
            try {
                // optJSONArray returns null when data is absent or not an array, which leads to
                // the not-found error below rather than a parse error.
                organizations = new JSONObject(body).optJSONArray("data");
            } catch (JSONException e) {
                throw new IOException("Could not list the organizations of this token (unexpected response).", e);
            }
            if (organizations != null) {
                for (int i = 0; i < organizations.length(); i++) {
                    JSONObject organization = organizations.optJSONObject(i);
                    // The match is exact and case sensitive and requires a non-null name; entries
                    // without a name give null from optString and never match.
                    if (organization != null && name.equals(organization.optString("name", null))) {
                        String id = organization.optString("id", "");
                        // An entry with a matching name but an empty id is skipped and the search
                        // goes on with later entries.
                        if (!id.isEmpty()) {
                            return id;
                        }
                    }
                }
            }
        }

        // Reached on no match, on a missing data array, or when every matching entry lacked an id.
        throw new IOException("Sub-organization '" + name + "' could not be found or is not accessible with this token.");
    }

    /** The API endpoint without trailing slashes, or the Appcircle cloud when blank. */
    static String apiBaseUrl(String apiEndpoint) {
        return (apiEndpoint == null || apiEndpoint.trim().isEmpty())
                ? "https://api.appcircle.io" : apiEndpoint.trim().replaceAll("/+$", "");
    }

    /**
     * Resolve the access token to authenticate with. With no sub-organization name this is the
     * root-scoped token. With a name it is resolved to that sub-organization's id and
     * exchanged for a token scoped to it.
     *
     * The endpoints are checked first so a PAT can never be sent to one host and the token then
     * presented to a different API host.
     */
    public static String resolveAccessToken(Secret pat, String authEndpoint, String apiEndpoint,
            String subOrganizationName, @NonNull TaskListener listener) throws IOException, URISyntaxException {
        // Runs before getAcToken so a mismatched pair fails before the token is sent anywhere.
        validateEndpoints(authEndpoint, apiEndpoint);
        // The root token is needed in every case: it is either returned as is or used to list the
        // organizations.
        String rootToken = getAcToken(pat, authEndpoint).getAccessToken();
        listener.getLogger().println("Login is successful.");

        // Null or whitespace-only means no sub-organization; a given name is trimmed before the
        // exact match.
        String name = (subOrganizationName == null ? "" : subOrganizationName.trim());
        if (name.isEmpty()) {
            return rootToken;
        }

        String subOrganizationId = getOrganizationId(rootToken, apiEndpoint, name);
        String subToken;
        try {
            // The same PAT is exchanged a second time, now with the resolved id as
            // subOrganizationId.
            subToken = getAcToken(pat, authEndpoint, subOrganizationId).getAccessToken();
        } catch (TokenRequestException e) {
            // Surface the real HTTP status of the rejected exchange.
            throw new IOException("Could not authenticate against sub-organization '" + name + "' (HTTP "
                    + e.getStatusCode() + ").", e);
        } catch (JSONException e) {
            // Raised by getString when the second exchange returns 200 without a usable
            // access_token.
            throw new IOException("Could not obtain an access token for sub-organization '" + name + "'.", e);
        }
        // getString can return an empty string, which is rejected here instead of being used as a
        // bearer token.
        if (subToken == null || subToken.isEmpty()) {
            throw new IOException("Could not obtain an access token for sub-organization '" + name + "'.");
        }
        listener.getLogger().println("Switched to sub-organization: " + name);
        return subToken;
    }

    /**
     * Bounds every connect, lease and read on the Appcircle HTTP calls so an unresponsive
     * server fails instead of holding the build open indefinitely.
     */
    static RequestConfig requestConfig() {
        return requestConfig(30_000);
    }

    static RequestConfig requestConfig(int timeoutMs) {
        // The same limit applies to opening the connection, obtaining one from the pool and
        // waiting for data on the socket.
        return RequestConfig.custom()
                .setConnectTimeout(timeoutMs)
                .setConnectionRequestTimeout(timeoutMs)
                .setSocketTimeout(timeoutMs)
                .build();
    }

    /**
     * Joins entries as key=value separated by &, with no encoding of its own; {pat=a,
     * subOrganizationId=b} gives pat=a&subOrganizationId=b or the reverse, depending on HashMap
     * order.
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }

            encodedParams.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return encodedParams.toString();
    }

    /**
     * The auth service rejected a personal-access-token exchange with a non-200 response.
     * Carrying the status lets callers print the HTTP code instead of an opaque message.
     */
    static final class TokenRequestException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * The HTTP status of the rejected exchange, read by resolveAccessToken for its error
         * message.
         */
        private final int statusCode;

        TokenRequestException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        int getStatusCode() {
            return statusCode;
        }
    }
}
