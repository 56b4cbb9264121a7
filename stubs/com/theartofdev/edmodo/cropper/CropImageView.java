// A small replacement for Android-Image-Cropper's CropImageView: only its Guidelines option, which the
// replacement CropImageActivity accepts and does not use (it shows no crop view).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private CropImageView() {
    }
}
