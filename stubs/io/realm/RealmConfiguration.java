/*
 * Stand-in for io.realm.RealmConfiguration of Realm Java (io.realm:realm-android-library), beside
 * the in-memory Realm stand-in. Only the asset file's path decides what a Realm opened with it
 * reads; the name, schema version, read-only and UI-thread settings are taken as the real builder
 * takes them but have nothing to act on in memory.
 */
package io.realm;

public class RealmConfiguration {
    private final String assetFilePath;

    private RealmConfiguration(String assetFilePath) {
        this.assetFilePath = assetFilePath;
    }

    String getAssetFilePath() {
        return assetFilePath;
    }

    public static class Builder {
        private String assetFilePath;

        public Builder assetFile(String assetFile) {
            if (assetFile == null || assetFile.isEmpty()) {
                throw new IllegalArgumentException("A non-empty asset file path must be provided");
            }
            this.assetFilePath = assetFile;
            return this;
        }

        public Builder name(String filename) {
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder readOnly() {
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(assetFilePath);
        }
    }
}
