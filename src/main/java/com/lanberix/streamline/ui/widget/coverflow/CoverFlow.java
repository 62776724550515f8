package com.lanberix.streamline.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal cover strip over {@link Gallery}. Items come from a {@link CoverFlowAdapter}. Each
 * item is faded, desaturated, scaled and rotated by how far its centre is from the strip's centre:
 * the centred item is drawn as is, an item {@link #setActionDistance action distance} away or more
 * gets the full "unselected" values, and items in between get a linear mix.
 * Item layout params are {@code CoverFlow.LayoutParams} (inherited {@link Gallery.LayoutParams}).
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    /** Action distance meaning half of the strip width plus half of the item width. */
    public static final int ACTION_DISTANCE_AUTO = Integer.MAX_VALUE;

    private final Camera transformationCamera = new Camera();

    private float unselectedAlpha = 1f;
    private float unselectedSaturation = 1f;
    private float unselectedScale = 1f;
    private float maxRotation = 0f;
    private float scaleDownGravity = 0.5f;
    private int actionDistance = ACTION_DISTANCE_AUTO;

    public CoverFlow(Context context) {
        super(context);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setStaticTransformationsEnabled(true);
        setChildrenDrawingOrderEnabled(true);
    }

    /** Alpha of an item at the action distance (1 = opaque). */
    @Override
    public void setUnselectedAlpha(float unselectedAlpha) {
        super.setUnselectedAlpha(unselectedAlpha);
        this.unselectedAlpha = unselectedAlpha;
    }

    /** Colour saturation of an item at the action distance (0 = grey, 1 = full colour). */
    public void setUnselectedSaturation(float unselectedSaturation) {
        this.unselectedSaturation = unselectedSaturation;
    }

    /** Scale of an item at the action distance (1 = full size). */
    public void setUnselectedScale(float unselectedScale) {
        this.unselectedScale = unselectedScale;
    }

    /** Rotation in degrees about the vertical axis of an item at the action distance. */
    public void setMaxRotation(float maxRotation) {
        this.maxRotation = maxRotation;
    }

    /** Vertical anchor of the scaling, as a fraction of the item height (0 = top, 1 = bottom). */
    public void setScaleDownGravity(float scaleDownGravity) {
        this.scaleDownGravity = scaleDownGravity;
    }

    /** Distance in px from the centre at which the effects are full; {@link #ACTION_DISTANCE_AUTO} for automatic. */
    public void setActionDistance(int actionDistance) {
        this.actionDistance = actionDistance;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int width = getWidth();
        final int childWidth = child.getWidth();
        final int childHeight = child.getHeight();
        final int offset = child.getLeft() + childWidth / 2 - width / 2;
        final float distance = actionDistance == ACTION_DISTANCE_AUTO ? (width + childWidth) / 2f : actionDistance;
        // -1 .. 1: how far left/right of the centre the item stands, relative to the action distance
        final float amount = distance <= 0 ? 0f : Math.max(-1f, Math.min(1f, offset / distance));
        final float abs = Math.abs(amount);

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f + (unselectedAlpha - 1f) * abs);

        if (child instanceof CoverFlowItemWrapper) {
            ((CoverFlowItemWrapper) child).setSaturation(1f + (unselectedSaturation - 1f) * abs);
        }

        final Matrix matrix = t.getMatrix();
        if (maxRotation != 0) {
            transformationCamera.save();
            transformationCamera.rotateY(-amount * maxRotation);
            transformationCamera.getMatrix(matrix);
            transformationCamera.restore();
            matrix.preTranslate(-childWidth / 2f, -childHeight / 2f);
            matrix.postTranslate(childWidth / 2f, childHeight / 2f);
        }
        if (unselectedScale != 1f) {
            final float scale = 1f + (unselectedScale - 1f) * abs;
            final float px = childWidth / 2f;
            final float py = childHeight * scaleDownGravity;
            matrix.postTranslate(-px, -py);
            matrix.postScale(scale, scale);
            matrix.postTranslate(px, py);
        }
        return true;
    }
}
