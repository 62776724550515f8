package com.lanberix.gallery.model;

/**
 * Position, scale, rotation and mirroring of one entity on the MotionView. x and y are the
 * top-left corner as fractions of the canvas size, so translations are given in the same units.
 */
public class Layer {

    static final float MIN_SCALE = 0.06F;
    static final float MAX_SCALE = 4.0F;
    static final float INITIAL_SCALE = 0.4F;

    private float rotationInDegrees;
    private float scale;
    private float x;
    private float y;
    private boolean isFlipped;

    public Layer() {
        reset();
    }

    protected void reset() {
        this.rotationInDegrees = 0.0F;
        this.scale = 1.0F;
        this.isFlipped = false;
        this.x = 0.0F;
        this.y = 0.0F;
    }

    /** Multiplies the scale, kept within the minimum and maximum scale. */
    public void postScale(float scaleDiff) {
        float newVal = scale * scaleDiff;
        if (newVal >= getMinScale() && newVal <= getMaxScale()) {
            scale = newVal;
        }
    }

    protected float getMaxScale() {
        return MAX_SCALE;
    }

    protected float getMinScale() {
        return MIN_SCALE;
    }

    public void postRotate(float rotationInDegreesDiff) {
        this.rotationInDegrees += rotationInDegreesDiff;
        this.rotationInDegrees %= 360.0F;
    }

    public void postTranslate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }

    public void flip() {
        this.isFlipped = !isFlipped;
    }

    public float initialScale() {
        return INITIAL_SCALE;
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public void setRotationInDegrees(float rotationInDegrees) {
        this.rotationInDegrees = rotationInDegrees;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public boolean isFlipped() {
        return isFlipped;
    }

    public void setFlipped(boolean flipped) {
        isFlipped = flipped;
    }
}
