/*
 * Shows the drawable through one matrix, which is rebuilt to fit and centre the image whenever the
 * drawable, the view size or the zoom reset changes, and is then scaled by pinch and shifted by
 * drag. The touch listener passes each event to the ScaleGestureDetector first, then tracks the
 * last pointer position for dragging. Both gestures change imageMatrix, clamp it with
 * fixTranslation and push it with setImageMatrix. zoom is relative to the fitted size, so
 * fittedWidth and fittedHeight times zoom give the image's current on-screen size.
 */
package com.lanberix.gallery.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView with pinch zoom (between 1x and the max zoom) and drag of the zoomed image. At 1x the
 * image is fitted and centred in the view.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Shared by fitImage, the pinch and the drag; values is a reused buffer for reading its
     * entries back in fixTranslation.
     */
    private final Matrix imageMatrix = new Matrix();
    private final float[] values = new float[9];
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    private float minZoom = 1f;
    private float maxZoom = 3f;
    /**
     * 1 means fitted; this must stay equal to the matrix scale divided by fitScale, which
     * fixTranslation relies on.
     */
    private float zoom = 1f;
    private float fitScale = 1f;
    private float fittedWidth;
    private float fittedHeight;
    private boolean dragging;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        // Without the MATRIX scale type the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The zoom is clamped and the factor is recomputed from it, so the matrix scales
                // only as far as the clamp allows: zoom 2.8 with factor 1.2 gives 3.36, clamped to
                // 3, so the factor becomes 3 / 2.8, about 1.07.
                float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first, so isInProgress is already current
                // when the MOVE case is checked.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(event.getX(), event.getY());
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // No drag during a pinch, or at the minimum zoom, where the image already
                        // fits the view.
                        if (dragging && !scaleDetector.isInProgress() && zoom > minZoom) {
                            imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                            fixTranslation();
                            setImageMatrix(imageMatrix);
                        }
                        // last is updated even when nothing moved, so a later drag does not jump
                        // by the distance moved meanwhile.
                        last.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The lifted pointer is still in this event; the drag continues from the
                        // other finger (index 1 if index 0 lifted, else index 0), so the image
                        // does not jump.
                        int remaining = event.getActionIndex() == 0 ? 1 : 0;
                        last.set(event.getX(remaining), event.getY(remaining));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        break;
                    default:
                        break;
                }
                // Parents (the ViewPager) may page only while the image is not zoomed.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(zoom > minZoom);
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void resetZoom() {
        zoom = 1f;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoom = 1f;
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout the size is 0 and nothing is fitted; onSizeChanged fits the image once the
        // size is known.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image: a 4000x3000 image in a 1080x1920 view gives
        // min(0.27, 0.64) = 0.27, a 1080x810 image, shifted down by (1920 - 810) / 2 = 555.
        fitScale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        fittedWidth = fitScale * drawableWidth;
        fittedHeight = fitScale * drawableHeight;
        imageMatrix.reset();
        imageMatrix.postScale(fitScale, fitScale);
        imageMatrix.postTranslate((viewWidth - fittedWidth) / 2f, (viewHeight - fittedHeight) / 2f);
        setImageMatrix(imageMatrix);
    }

    /** Keeps the image edges on the view: centred while smaller than the view, else no gaps. */
    private void fixTranslation() {
        imageMatrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float imageWidth = fittedWidth * zoom;
        float imageHeight = fittedHeight * zoom;
        float fixX = fixTrans(transX, getWidth(), imageWidth);
        float fixY = fixTrans(transY, getHeight(), imageHeight);
        if (fixX != 0 || fixY != 0) {
            imageMatrix.postTranslate(fixX, fixY);
        }
    }

    /**
     * Returns the shift that brings trans into range. Content 2160 wide in a 1080 view may range
     * from -1080 to 0, so trans 50 gives -50; content 810 high in a 1920 view must sit at exactly
     * 555.
     */
    private static float fixTrans(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = (viewSize - contentSize) / 2f;
            maxTrans = minTrans;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) return minTrans - trans;
        if (trans > maxTrans) return maxTrans - trans;
        return 0;
    }
}
