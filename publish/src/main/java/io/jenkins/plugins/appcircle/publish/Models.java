/*
 * Value types the Appcircle calls return.
 */
package io.jenkins.plugins.appcircle.publish;

public final class Models {

    private Models() {
    }

    /** The access token obtained from a personal-access-token exchange. */
    public static final class UserResponse {
        private final String accessToken;

        UserResponse(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
