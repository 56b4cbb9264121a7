package com.pelvilor.lyricslibrary.Module;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

/**
 * Draws a chord name above the character it is set on. The character keeps its own width and is
 * drawn as usual; the line is made taller by the chord's height so the chord has room above it.
 * Set on " \n" (a blank line) it draws the space and leaves the line break to the layout.
 */
public class ChordSpan extends ReplacementSpan {

    private static final float CHORD_SCALE = 0.85f;

    private String chord;
    private int color;

    /**
     * @param chord    the chord name, e.g. "Am7"
     * @param colorHex the chord colour as hex digits without '#': RRGGBB or AARRGGBB
     */
    public ChordSpan(String chord, String colorHex) {
        this.chord = chord;
        this.color = Color.parseColor("#" + colorHex);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
            int chordHeight = Math.round((paint.descent() - paint.ascent()) * CHORD_SCALE);
            fm.ascent -= chordHeight;
            fm.top -= chordHeight;
        }
        return Math.round(paint.measureText(text, start, visibleEnd(text, start, end)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The character itself, in the text's own paint.
        canvas.drawText(text, start, visibleEnd(text, start, end), x, y, paint);

        // The chord, bold and a little smaller, with its baseline just above the character.
        Paint chordPaint = new Paint(paint);
        chordPaint.setColor(color);
        chordPaint.setTextSize(paint.getTextSize() * CHORD_SCALE);
        chordPaint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
        canvas.drawText(chord, x, y + paint.ascent() - chordPaint.descent(), chordPaint);
    }

    /**
     * The end of the drawn text: a trailing line break is not drawn.
     */
    private static int visibleEnd(CharSequence text, int start, int end) {
        while (end > start && text.charAt(end - 1) == '\n') {
            end--;
        }
        return end;
    }
}
