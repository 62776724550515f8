// Stand-in for isseiaoki's com.isseiaoki.simplecropview.CropImageView (served by no registry here):
// shows a bitmap fitted to the view with a crop frame over it (first the whole image); dragging a
// corner resizes the frame, dragging inside moves it; getCroppedBitmap cuts the frame out of the
// bitmap.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private Bitmap bitmap;
    /** Where the bitmap is drawn, in view coordinates. */
    private final RectF imageRect = new RectF();
    /** The crop frame, in bitmap coordinates. */
    private final RectF frame = new RectF();
    private int touchArea = NONE;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);
        overlayPaint.setColor(0xBB000000);
        handlePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) {
            // The frame starts as the whole bitmap and later resizes with no fixed ratio, since
            // this stub has no crop modes, while the library shapes the frame by the crop mode it
            // is given.
            frame.set(0, 0, bm.getWidth(), bm.getHeight());
        } else {
            frame.setEmpty();
        }
        invalidate();
    }

    /** The part of the bitmap inside the crop frame; null without a bitmap. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int right = Math.min(bitmap.getWidth(), Math.round(frame.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(frame.bottom));
        int width = Math.max(1, right - left);
        int height = Math.max(1, bottom - top);
        if (left + width > bitmap.getWidth()) {
            left = bitmap.getWidth() - width;
        }
        if (top + height > bitmap.getHeight()) {
            top = bitmap.getHeight() - height;
        }
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void layoutImage() {
        if (bitmap == null) {
            imageRect.setEmpty();
            return;
        }
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availableWidth / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (availableWidth - w) / 2f;
        float top = getPaddingTop() + (availableHeight - h) / 2f;
        imageRect.set(left, top, left + w, top + h);
    }

    private float scale() {
        return bitmap == null || bitmap.getWidth() == 0 ? 1f : imageRect.width() / bitmap.getWidth();
    }

    private RectF frameOnView() {
        float s = scale();
        return new RectF(imageRect.left + frame.left * s, imageRect.top + frame.top * s,
                imageRect.left + frame.right * s, imageRect.top + frame.bottom * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            super.onDraw(canvas);
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, imageRect, null);
        RectF f = frameOnView();
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, f.top, overlayPaint);
        canvas.drawRect(imageRect.left, f.bottom, imageRect.right, imageRect.bottom, overlayPaint);
        canvas.drawRect(imageRect.left, f.top, f.left, f.bottom, overlayPaint);
        canvas.drawRect(f.right, f.top, imageRect.right, f.bottom, overlayPaint);
        canvas.drawRect(f, framePaint);
        float r = 7 * density;
        canvas.drawCircle(f.left, f.top, r, handlePaint);
        canvas.drawCircle(f.right, f.top, r, handlePaint);
        canvas.drawCircle(f.left, f.bottom, r, handlePaint);
        canvas.drawCircle(f.right, f.bottom, r, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = areaAt(x, y);
                lastX = x;
                lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return touchArea != NONE;
            case MotionEvent.ACTION_MOVE:
                float s = scale();
                if (s > 0) {
                    moveFrame((x - lastX) / s, (y - lastY) / s);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchArea = NONE;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int areaAt(float x, float y) {
        RectF f = frameOnView();
        float reach = 24 * density;
        if (near(x, y, f.left, f.top, reach)) return LEFT_TOP;
        if (near(x, y, f.right, f.top, reach)) return RIGHT_TOP;
        if (near(x, y, f.left, f.bottom, reach)) return LEFT_BOTTOM;
        if (near(x, y, f.right, f.bottom, reach)) return RIGHT_BOTTOM;
        if (f.contains(x, y)) return MOVE;
        return NONE;
    }

    private static boolean near(float x, float y, float px, float py, float reach) {
        return Math.abs(x - px) <= reach && Math.abs(y - py) <= reach;
    }

    private void moveFrame(float dx, float dy) {
        float minSize = Math.max(1f, 32 * density / Math.max(scale(), 0.0001f));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        switch (touchArea) {
            case MOVE:
                dx = Math.max(-frame.left, Math.min(w - frame.right, dx));
                dy = Math.max(-frame.top, Math.min(h - frame.bottom, dy));
                frame.offset(dx, dy);
                break;
            case LEFT_TOP:
                frame.left = Math.max(0, Math.min(frame.right - minSize, frame.left + dx));
                frame.top = Math.max(0, Math.min(frame.bottom - minSize, frame.top + dy));
                break;
            case RIGHT_TOP:
                frame.right = Math.min(w, Math.max(frame.left + minSize, frame.right + dx));
                frame.top = Math.max(0, Math.min(frame.bottom - minSize, frame.top + dy));
                break;
            case LEFT_BOTTOM:
                frame.left = Math.max(0, Math.min(frame.right - minSize, frame.left + dx));
                frame.bottom = Math.min(h, Math.max(frame.top + minSize, frame.bottom + dy));
                break;
            case RIGHT_BOTTOM:
                frame.right = Math.min(w, Math.max(frame.left + minSize, frame.right + dx));
                frame.bottom = Math.min(h, Math.max(frame.top + minSize, frame.bottom + dy));
                break;
            default:
                break;
        }
    }
}
