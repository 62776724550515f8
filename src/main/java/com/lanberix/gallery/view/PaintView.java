/*
 * Turns touch gestures into strokes. A finger down starts a new path, and each move extends it
 * (pen) or redraws it as a straight line from the start point. Strokes are kept in two parallel
 * lists plus a pointer, so undo and redo only move the pointer. onDraw and getBitmap share one
 * routine that paints the background bitmap and the visible strokes. Color, width and dash style
 * are read when a stroke begins, so changing them does not touch strokes already drawn.
 */
package com.lanberix.gallery.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Free-hand drawing over an optional background bitmap (photo paint and the blank signature
 * canvas). Each stroke is one history entry with its own paint, so undo and redo step stroke by
 * stroke; getBitmap renders background and strokes into a new bitmap.
 */
public class PaintView extends View {

    public enum Drawer {
        PEN,
        LINE
    }

    public enum StrokeStyle {
        SOLID,
        DASHED
    }

    /**
     * Parallel lists: entry i of each belongs to the same stroke, so every add, remove and clear
     * must touch both.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    /** Strokes below this index are shown; the rest are redo history. */
    private int historyPointer = 0;

    private Bitmap bitmap;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private Drawer drawer = Drawer.PEN;
    private StrokeStyle paintStrokeStyle = StrokeStyle.SOLID;
    private int paintStrokeColor = Color.BLACK;
    private int paintFillColor = Color.BLACK;
    private float paintStrokeWidth = 3F;
    private float startX;
    private float startY;

    public PaintView(Context context) {
        super(context);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Dashes scale with width. A width of 3 gives 9 px on and 6 px off.
     */
    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(paintStrokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(paintStrokeColor);
        if (paintStrokeStyle == StrokeStyle.DASHED) {
            paint.setPathEffect(new DashPathEffect(new float[]{paintStrokeWidth * 3, paintStrokeWidth * 2}, 0));
        }
        return paint;
    }

    /**
     * Example: 5 strokes stored and the pointer at 3 after two undos. A new stroke removes entries
     * 4 and 5, appends at index 3 and moves the pointer to 4.
     */
    private void updateHistory(Path path) {
        // A new stroke drops the redo history.
        while (paths.size() > historyPointer) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
        }
        paths.add(path);
        paints.add(createPaint());
        historyPointer++;
    }

    /**
     * Precondition: historyPointer > 0. Returns the newest visible stroke, the one the current
     * gesture is building.
     */
    private Path getCurrentPath() {
        return paths.get(historyPointer - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        // Stops at the pointer, so undone strokes stay stored but are not drawn.
        for (int i = 0; i < historyPointer; i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                Path path = new Path();
                path.moveTo(x, y);
                // A tap without a move still leaves a dot.
                path.lineTo(x + 0.1F, y + 0.1F);
                updateHistory(path);
                break;
            case MotionEvent.ACTION_MOVE:
                // Guards against a move with no stroke to extend, for example after undo or clear
                // in the middle of a gesture.
                if (historyPointer == 0) {
                    break;
                }
                Path current = getCurrentPath();
                // In LINE mode the path is rebuilt on each move as one segment from the down point
                // to the finger. In PEN mode points are appended, leaving a free-hand trail.
                if (drawer == Drawer.LINE) {
                    current.reset();
                    current.moveTo(startX, startY);
                }
                current.lineTo(x, y);
                break;
            default:
                break;
        }
        // Every event, up and cancel included, triggers a redraw. Returning true keeps the rest of
        // the gesture coming to this view.
        invalidate();
        return true;
    }

    public void drawBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public Bitmap getBitmap() {
        // Floors the size at 1x1, because a view not yet laid out has width or height 0 and
        // createBitmap rejects zero dimensions.
        Bitmap result = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Transparent areas come out white in the exported image.
        canvas.drawColor(Color.WHITE);
        drawContent(canvas);
        return result;
    }

    /**
     * Drops the redo history as well, so nothing cleared can be restored.
     */
    public void clear() {
        paths.clear();
        paints.clear();
        historyPointer = 0;
        invalidate();
    }

    /**
     * Only hides the newest stroke. A later redo restores it, unless a new stroke has dropped it.
     */
    public boolean undo() {
        if (historyPointer > 0) {
            historyPointer--;
            invalidate();
            return true;
        }
        return false;
    }

    public boolean redo() {
        if (historyPointer < paths.size()) {
            historyPointer++;
            invalidate();
            return true;
        }
        return false;
    }

    public void setDrawer(Drawer drawer) {
        this.drawer = drawer;
    }

    public void setPaintStrokeStyle(StrokeStyle style) {
        this.paintStrokeStyle = style;
    }

    public void setPaintStrokeWidth(float width) {
        // Negative widths fall back to the default of 3. Zero is kept as given.
        this.paintStrokeWidth = width >= 0 ? width : 3F;
    }

    public void setPaintStrokeColor(int color) {
        this.paintStrokeColor = color;
    }

    public void setPaintFillColor(int color) {
        this.paintFillColor = color;
    }

    public int getPaintFillColor() {
        return paintFillColor;
    }
}
