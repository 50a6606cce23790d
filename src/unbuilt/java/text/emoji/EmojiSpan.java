/*
 * A text span that draws one glyph in place of its text range, using a typeface and a char array
 * taken from the metadata's issue object. draw temporarily switches the paint's typeface, draws
 * two chars starting at the metadata index times two, and then puts the original typeface back.
 * getSize scales the stored glyph height to the paint's line height and returns the stored width
 * scaled the same way. It also copies the paint's metrics into the caller's metrics so the line
 * keeps its usual height.
 */
package text.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import app.animation.KeepaliveConfig;

import common.FragHeader;

import java.nio.ByteBuffer;

import repository.ValidationIssue;

public final class EmojiSpan extends ReplacementSpan {

    public final FilterMode metadata;
    public float scale;
    /**
     * Reused on every getSize call to receive the paint's font metrics, so no new metrics object
     * is created each time.
     */
    public final Paint.FontMetricsInt fontMetrics;

    public EmojiSpan(FilterMode metadata) {
        FragHeader.checkNotNull(metadata, "metadata cannot be null");
        this.metadata = metadata;
        this.fontMetrics = new Paint.FontMetricsInt();
        this.scale = 1.0f;
    }

    @Override
    public final void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint) {
        KeyEntry registry = KeyEntry.get();
        FilterMode metadata = this.metadata;
        registry.getClass();
        ValidationIssue issue = metadata.issue;
        Typeface emojiTypeface = (Typeface) issue.typeface;
        Typeface originalTypeface = paint.getTypeface();
        paint.setTypeface(emojiTypeface);
        // Each glyph takes two chars in the array, so index 3 draws chars 6 and 7.
        int glyphOffset = metadata.index * 2;
        canvas.drawText((char[]) issue.chars, glyphOffset, 2, x, y, paint);
        // The original typeface is restored so that text drawn after this span keeps its font.
        paint.setTypeface(originalTypeface);
    }

    @Override
    public final int getSize(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            Paint.FontMetricsInt fontMetrics) {
        Paint.FontMetricsInt currentFontMetrics = this.fontMetrics;
        paint.getFontMetricsInt(currentFontMetrics);
        int descent = currentFontMetrics.descent;
        int ascent = currentFontMetrics.ascent;
        // Ascent is negative and descent positive, so for ascent -20 and descent 5 this gives a
        // line height of 25.
        int targetHeight = Math.abs(descent - ascent);
        float baseScale = 1.0f;
        float normalizedSize = baseScale * targetHeight;

        // scale the stored glyph size to the paint's line height
        FilterMode metadata = this.metadata;
        KeepaliveConfig fontConfig = metadata.getItem();
        int fontSizeOffset = fontConfig.offset(14);
        short baseFontSize = 0;
        // When field 14 is absent from the buffer, offset returns 0 and the height stays 0.
        if (fontSizeOffset != 0) {
            baseFontSize = ((ByteBuffer) fontConfig.buffer).getShort(fontSizeOffset + fontConfig.position);
        }

        // Continuing the example, a stored height of 50 gives a scale of 25 / 50 = 0.5.
        this.scale = normalizedSize / baseFontSize;

        KeepaliveConfig emojiConfig = metadata.getItem();
        int unusedOffset = emojiConfig.offset(14);
        if (unusedOffset != 0) {
            ((ByteBuffer) emojiConfig.buffer).getShort(unusedOffset + emojiConfig.position);
        }

        KeepaliveConfig widthConfig = metadata.getItem();
        int widthOffset = widthConfig.offset(12);
        short baseWidth = 0;
        if (widthOffset != 0) {
            baseWidth = ((ByteBuffer) widthConfig.buffer).getShort(widthOffset + widthConfig.position);
        }
        // A stored width of 60 at scale 0.5 gives 30. The cast truncates toward zero.
        short scaledWidth = (short) (int) (baseWidth * this.scale);

        // The caller may pass null when it needs only the width; otherwise the paint's vertical
        // metrics are copied in unchanged.
        if (fontMetrics != null) {
            fontMetrics.ascent = ascent;
            fontMetrics.descent = currentFontMetrics.descent;
            fontMetrics.top = currentFontMetrics.top;
            fontMetrics.bottom = currentFontMetrics.bottom;
        }
        return scaledWidth;
    }
}
