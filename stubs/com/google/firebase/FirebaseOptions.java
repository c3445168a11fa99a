// Stand-in for Firebase's FirebaseOptions.
package com.google.firebase;

public final class FirebaseOptions {
    private String applicationId, apiKey, projectId, gcmSenderId;

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private final FirebaseOptions options = new FirebaseOptions();

        public Builder setApplicationId(String applicationId) {
            options.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            options.apiKey = apiKey;
            return this;
        }

        public Builder setProjectId(String projectId) {
            options.projectId = projectId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            options.gcmSenderId = gcmSenderId;
            return this;
        }

        /**
         * Unchecked here; Firebase's build throws when applicationId is unset.
         */
        public FirebaseOptions build() {
            return options;
        }
    }
}
