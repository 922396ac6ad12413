/*
 * Produces Apache HttpClient instances whose request interceptor strips the Authorization header
 * from any hop whose target leaves the origin of the first request in the same execution context.
 * builder() installs the interceptor, createDefault() builds from it, and keepsToken with its port
 * helpers decides whether a later target still matches the first. The interceptor keeps its only
 * state as an attribute of the HttpContext, so there is no shared field and nothing to reset
 * between clients.
 */
package io.jenkins.plugins.appcircle.publish;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Builds the {@link CloseableHttpClient} used for Appcircle API traffic.
 * <p>
 * Unlike {@code HttpClients.createDefault()}, the returned client never carries an
 * {@code Authorization} header across a redirect that changes host, port or scheme.
 * Appcircle base URLs are user controlled; without this an endpoint could redirect the
 * request to another host and capture the bearer token from the forwarded header.
 * <p>
 * The decision is made from the executed target in a request interceptor: the token is
 * dropped whenever it could leave the origin it was sent to first.
 */
final class AppcircleHttpClients {

    private AppcircleHttpClients() {
    }

    static CloseableHttpClient createDefault() {
        return builder().build();
    }

    static HttpClientBuilder builder() {
        // Added at the end of the request interceptor chain, so it still removes an Authorization
        // header set by an interceptor that ran earlier.
        return HttpClients.custom().addInterceptorLast(new DropTokenOnCrossHostRedirect());
    }

    /**
     * Whether the {@code Authorization} header survives the same-origin rule between two targets.
     * Host names compare case insensitively, a downgrade from https drops it even on the original
     * port, and the port compares after defaulting blank to the scheme port.
     */
    static boolean keepsToken(HttpHost first, HttpHost next) {
        // Differing host names end the check at once, so letter case is the only host difference
        // tolerated.
        if (!first.getHostName().equalsIgnoreCase(next.getHostName())) {
            return false;
        }
        if (isHttps(first) && !isHttps(next)) {
            return false;
        }
        return port(first) == port(next)
                || (isDefaultPort(first) && isDefaultPort(next));
    }

    private static boolean isHttps(HttpHost host) {
        return "https".equalsIgnoreCase(host.getSchemeName());
    }

    private static int port(HttpHost host) {
        if (host.getPort() != -1) {
            return host.getPort();
        }
        return isHttps(host) ? 443 : 80;
    }

    /**
     * Whether the host uses the default port of its own scheme, blank or explicit.
     */
    private static boolean isDefaultPort(HttpHost host) {
        return port(host) == (isHttps(host) ? 443 : 80);
    }

    /**
     * Drops the {@code Authorization} header before a redirected hop that would leave the
     * origin of the first request. The first target seen in the context is remembered and
     * every later hop is compared against it.
     */
    static final class DropTokenOnCrossHostRedirect implements HttpRequestInterceptor {

        private static final String FIRST_TARGET = "appcircle.firstTarget";

        @Override
        public void process(HttpRequest request, HttpContext context) {
            Object target = context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            // Without a resolved target host there is nothing to compare, so the request passes
            // unchanged.
            if (!(target instanceof HttpHost)) {
                return;
            }
            Object first = context.getAttribute(FIRST_TARGET);
            if (!(first instanceof HttpHost)) {
                // The first hop only records its target and keeps its header; every later hop in
                // the same context is compared against this one.
                context.setAttribute(FIRST_TARGET, target);
                return;
            }
            if (!keepsToken((HttpHost) first, (HttpHost) target)) {
                // Removes every Authorization header on the request, not just the first.
                request.removeHeaders("Authorization");
            }
        }
    }
}
