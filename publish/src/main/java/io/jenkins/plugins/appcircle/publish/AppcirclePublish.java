/*
 * The build step Jenkins starts: it signs in with AuthService, uploads the app file from the
 * workspace to a publish profile and waits with TaskStatusPoller until Appcircle has processed the
 * upload. Every failure ends the step with an AbortException carrying its message.
 */
package io.jenkins.plugins.appcircle.publish;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.Secret;

import java.io.IOException;
import java.io.InputStream;

import jenkins.tasks.SimpleBuildStep;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * The step's settings live only in these final fields, set once by the constructor, and perform
 * reads them without changing them.
 */
public class AppcirclePublish extends Builder implements SimpleBuildStep {

    /**
     * The token stays wrapped in a Secret here and is handed to AuthService as is; this class
     * never reads its plain text.
     */
    private final Secret personalApiToken;
    private final String authEndpoint;
    /**
     * Used twice: for the token exchange and, through AuthService.apiBaseUrl, as the base of every
     * upload and task URL.
     */
    private final String apiEndpoint;
    private final String subOrganizationName;
    private final String profileId;
    /**
     * Resolved by workspace.child, so a relative path is taken from the workspace root; its file
     * extension also picks the platform path segment.
     */
    private final String appPath;

    /**
     * The getters below share these parameter names, the convention by which Jenkins fills a saved
     * step's form again.
     */
    @DataBoundConstructor
    public AppcirclePublish(Secret personalApiToken, String authEndpoint, String apiEndpoint,
            String subOrganizationName, String profileId, String appPath) {
        this.personalApiToken = personalApiToken;
        this.authEndpoint = authEndpoint;
        this.apiEndpoint = apiEndpoint;
        this.subOrganizationName = subOrganizationName;
        this.profileId = profileId;
        this.appPath = appPath;
    }

    public Secret getPersonalApiToken() {
        return personalApiToken;
    }

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getSubOrganizationName() {
        return subOrganizationName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getAppPath() {
        return appPath;
    }

    @Override
    public void perform(@NonNull Run<?, ?> run, @NonNull FilePath workspace, @NonNull Launcher launcher,
            @NonNull TaskListener listener) throws InterruptedException, IOException {
        // The file is checked before any request, so a wrong path never costs a sign-in.
        FilePath app = workspace.child(appPath);
        String name = app.getName();
        // The match is on the name's end and case-sensitive: MyApp.ipa gives ios, app-release.aab
        // gives android, and APP.APK gives null and aborts.
        String platform = name.endsWith(".ipa") ? "ios"
                : name.endsWith(".apk") || name.endsWith(".aab") ? "android" : null;
        if (platform == null) {
            throw new AbortException("The app file must be an .ipa, .apk or .aab file: " + appPath);
        }
        // The type check runs before this one, so a missing app.txt reports the file type, not its
        // absence.
        if (!app.exists()) {
            throw new AbortException("The app file does not exist in the workspace: " + appPath);
        }
        try {
            // Per AuthServiceTest, a blank sub-organization keeps the root token and a named one
            // leads to a second exchange for that sub-organization's token.
            String token = AuthService.resolveAccessToken(personalApiToken, authEndpoint, apiEndpoint,
                    subOrganizationName, listener);
            String api = AuthService.apiBaseUrl(apiEndpoint);

            listener.getLogger().println("Uploading " + name + " to publish profile " + profileId + ".");
            // For an API base B, platform android and profile p1 the POST goes to
            // B/publish/v2/profiles/android/p1/app-versions.
            String taskId = upload(token, api + "/publish/v2/profiles/" + platform + "/" + profileId
                    + "/app-versions", app);
            listener.getLogger().println("Upload task id: " + taskId);

            TaskStatusPoller poller = new TaskStatusPoller();
            // The reader builds each task URL from the id the poller passes and uses the poller's
            // own per-request timeout; the last lambda gives the text thrown when the task ends
            // canceled, e.g. "Upload task t1 was canceled (Canceled)."
            poller.waitForCompletion(taskId, id -> readTask(token, api + "/task/v1/tasks/" + id,
                    poller.requestTimeoutMs()), state -> "Upload task " + taskId + " was canceled (" + state + ").");
            listener.getLogger().println("Upload task " + taskId + " completed.");
        } catch (InterruptedException | AbortException e) {
            // Rethrown unchanged, so an interrupt reaches Jenkins as one and an AbortException
            // keeps its own message.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an IOException from the HTTP calls or a JSON error from a
            // non-JSON body, becomes an AbortException with only its message, so Jenkins prints no
            // stack trace.
            throw new AbortException(e.getMessage());
        }
    }

    /** Posts the file as the multipart part File and returns the taskId of the answer. */
    private static String upload(String token, String url, FilePath app) throws IOException, InterruptedException {
        HttpPost post = new HttpPost(url);
        // Called without a timeout argument; only the task reads pass the poller's timeout.
        post.setConfig(AuthService.requestConfig());
        post.setHeader("Authorization", "Bearer " + token);
        post.setHeader("Accept", "application/json");
        // The stream must stay open until execute has sent the multipart body that reads from it,
        // so it is closed only after the response.
        try (InputStream in = app.read()) {
            post.setEntity(MultipartEntityBuilder.create()
                    .addBinaryBody("File", in, ContentType.APPLICATION_OCTET_STREAM, app.getName()).build());
            try (CloseableHttpClient httpClient = AppcircleHttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // Only 200 counts as success; any other code, 201 included, aborts with the code
                // but not the response body.
                if (status != 200) {
                    throw new IOException("The app upload failed (HTTP " + status + ").");
                }
                // optString gives "" when taskId is absent; the poller then fails with "Task ID is
                // not found in the upload response" before any read.
                return new JSONObject(EntityUtils.toString(response.getEntity())).optString("taskId");
            }
        }
    }

    /**
     * Returns status and body without judging them, so the poller alone decides which codes are
     * retried, fatal or final; a response without an entity gives a null body, as with a 204.
     */
    private static TaskStatusPoller.Reply readTask(String token, String url, int timeoutMs) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setConfig(AuthService.requestConfig(timeoutMs));
        get.setHeader("Authorization", "Bearer " + token);
        get.setHeader("Accept", "application/json");
        try (CloseableHttpClient httpClient = AppcircleHttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(get)) {
            HttpEntity entity = response.getEntity();
            return new TaskStatusPoller.Reply(response.getStatusLine().getStatusCode(),
                    entity == null ? null : EntityUtils.toString(entity));
        }
    }

    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            return true;
        }

        @NonNull
        @Override
        public String getDisplayName() {
            // AppcirclePublishTest checks this text against the key in Messages.properties.
            return Messages.AppcirclePublish_DescriptorImpl_DisplayName();
        }
    }
}
