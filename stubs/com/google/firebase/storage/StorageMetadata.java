// A small replacement for Firebase Storage's StorageMetadata (content type only; the local copy keeps no metadata).
package com.google.firebase.storage;

public class StorageMetadata {

    private String contentType;

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
