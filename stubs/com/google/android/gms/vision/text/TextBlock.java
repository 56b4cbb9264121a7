// A plain stand-in for Play services vision's TextBlock (a block of recognised text).
package com.google.android.gms.vision.text;

public class TextBlock {

    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
