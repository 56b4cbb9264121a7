// A plain stand-in for Firebase Auth's UserProfileChangeRequest (name and photo changes).
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Offers no public getDisplayName or getPhotoUri, unlike the real class.
 */
public class UserProfileChangeRequest {

    String displayName;
    Uri photoUri;
    boolean displayNameSet;
    boolean photoUriSet;

    private UserProfileChangeRequest() {
    }

    public static class Builder {
        private final UserProfileChangeRequest request = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            request.displayName = displayName;
            request.displayNameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            request.photoUri = photoUri;
            request.photoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return request;
        }
    }
}
