package com.lanberix.gallery.model;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Colour and size of a text layer. The size is relative: a fraction of the canvas width (0.075
 * gives text 7.5% of the width high).
 */
public class Font {

    private int color = Color.BLACK;
    private Typeface typeface = Typeface.DEFAULT;
    private float size = 0.075F;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
