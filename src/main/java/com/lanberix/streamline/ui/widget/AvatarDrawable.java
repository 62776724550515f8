/*
 * Draws a filled circle sized to the drawable's bounds, with centered initials on top. The
 * constructor fixes the initials and the circle color once. Draw recomputes the geometry and text
 * size from the current bounds on every call, so one instance scales to any size. Alpha and color
 * filter changes update the paints and request a redraw.
 */
package com.lanberix.streamline.ui.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Circular avatar drawable that renders initials on a solid background.
 * <p>
 * A colored circle with white uppercase initials; the default color is
 * picked from a fixed palette by the hash of the name.
 */
public class AvatarDrawable extends Drawable {

    private static final int[] PALETTE = {
            0xFFE17076,
            0xFFFAA774,
            0xFFA695E7,
            0xFF7BC862,
            0xFF65AADD,
            0xFFEE7AAE,
            0xFF6EC9CB,
            0xFFF5A623,
    };

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String initials;

    public AvatarDrawable(String userName, int backgroundColor) {
        this.initials = extractInitials(userName);

        circlePaint.setColor(backgroundColor);

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AvatarDrawable(String userName) {
        this(userName, pickColor(userName));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        if (width <= 0 || height <= 0) return;

        float cx = bounds.left + width / 2f;
        float cy = bounds.top + height / 2f;
        // The circle fits the shorter side: bounds of 100x60 at the origin give center (50, 30)
        // and radius 30, and so a text size of 22.5.
        float radius = Math.min(width, height) / 2f;

        canvas.drawCircle(cx, cy, radius, circlePaint);

        // Scale text to 0.75x the radius and center it vertically
        textPaint.setTextSize(radius * 1.5f * 0.5f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down to center the glyphs; ascent -28 and descent 8 give textY = cy + 10.
        float textY = cy - (fm.ascent + fm.descent) / 2f;

        canvas.drawText(initials, cx, textY, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle paint takes the filter; the initials keep their white paint.
        circlePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static int pickColor(String userName) {
        // The same name always hashes to the same index, so a user keeps one color.
        int index = Math.abs(userName.hashCode()) % PALETTE.length;
        return PALETTE[index];
    }

    private static String extractInitials(String userName) {
        // Trims, then splits on runs of whitespace; a blank name leaves a single empty part, which
        // returns "?".
        String[] parts = userName.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "?";

        char first = Character.toUpperCase(parts[0].charAt(0));
        // Uses the first letters of the first and last words: "ada lovelace" gives "AL", while
        // "anna adams" gives just "A" because both letters match.
        if (parts.length > 1 && !parts[parts.length - 1].isEmpty()) {
            char last = Character.toUpperCase(parts[parts.length - 1].charAt(0));
            if (last != first) return "" + first + last;
        }
        return String.valueOf(first);
    }
}
