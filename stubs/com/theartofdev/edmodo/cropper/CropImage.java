// A small replacement for Android-Image-Cropper's CropImage: start() opens CropImageActivity, which lets
// the user pick an image and hands back a copy of it (no cropping) under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
// The builder's options are accepted and not used.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result CropImageActivity returned, or null when there is none (e.g. cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {

        private ActivityBuilder() {
        }

        public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allowFlipping) {
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            return this;
        }

        public ActivityBuilder setBackgroundColor(int backgroundColor) {
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult implements Serializable {

        private final String uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri == null ? null : uri.toString();
            this.error = error;
        }

        public Uri getUri() {
            return uri == null ? null : Uri.parse(uri);
        }

        public Exception getError() {
            return error;
        }
    }
}
