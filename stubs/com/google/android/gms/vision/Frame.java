// A plain stand-in for Play services vision's Frame (holds a bitmap).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private Bitmap bitmap;

    private Frame() {
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
