// A plain stand-in for Play services vision's TextRecognizer: it is operational and recognises no text
// (detect returns no blocks), so the app shows its "Found nothing to scan." path.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class TextRecognizer {

    private TextRecognizer() {
    }

    public boolean isOperational() {
        return true;
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        return new SparseArray<>();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
