// Stand-in for Firebase's FirebaseOptions (the Firebase SDK is not served): plain values.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, projectId, apiKey, databaseUrl, gaTrackingId, storageBucket, gcmSenderId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
        projectId = b.projectId;
        apiKey = b.apiKey;
        databaseUrl = b.databaseUrl;
        gaTrackingId = b.gaTrackingId;
        storageBucket = b.storageBucket;
        gcmSenderId = b.gcmSenderId;
    }

    public String getApplicationId() { return applicationId; }
    public String getProjectId() { return projectId; }
    public String getApiKey() { return apiKey; }
    public String getDatabaseUrl() { return databaseUrl; }
    public String getGaTrackingId() { return gaTrackingId; }
    public String getStorageBucket() { return storageBucket; }
    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId, projectId, apiKey, databaseUrl, gaTrackingId, storageBucket, gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setDatabaseUrl(String value) { databaseUrl = value; return this; }
        public Builder setGaTrackingId(String value) { gaTrackingId = value; return this; }
        public Builder setStorageBucket(String value) { storageBucket = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        /**
         * Builds even with no application id set; the real build throws in that case.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
