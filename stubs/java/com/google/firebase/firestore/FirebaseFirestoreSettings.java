// Stand-in for Firestore: the settings the store is started with.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    final boolean timestampsInSnapshots;

    private FirebaseFirestoreSettings(boolean timestampsInSnapshots) {
        this.timestampsInSnapshots = timestampsInSnapshots;
    }

    /**
     * Unlike Firestore's Builder, this one has no host, SSL or persistence settings.
     */
    public static final class Builder {
        private boolean timestampsInSnapshots;

        public Builder setTimestampsInSnapshotsEnabled(boolean enabled) {
            timestampsInSnapshots = enabled;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(timestampsInSnapshots);
        }
    }
}
