/*
 * Provides a drawing surface over an optional background bitmap where touches, depending on the
 * current tool, draw freehand, line, arrow and polygon paths or create square, circle and text
 * entities that can then be moved, scaled, rotated and restacked. Everything drawn lives in one
 * ordered list of DrawEntity entries, with historyPointer marking how many are visible, so undo
 * and redo only move the pointer while a new stroke overwrites the redo tail. The touch listener
 * routes each event by tool, either editing the path of the last visible entry or feeding the
 * scale, rotate, move and tap detectors, whose listeners act on the selected entity. Paint
 * settings sit in fields and createPaint turns them into a fresh Paint for each stroke or border;
 * text editing goes through a dialog that reports back through textChanged.
 */
package com.lanberix.gallery.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.lanberix.gallery.R;
import com.lanberix.gallery.model.DrawEntity;
import com.lanberix.gallery.model.Font;
import com.lanberix.gallery.model.Layer;
import com.lanberix.gallery.model.TextLayer;
import com.lanberix.gallery.ui.widget.entity.CircleEntity;
import com.lanberix.gallery.ui.widget.entity.MotionEntity;
import com.lanberix.gallery.ui.widget.entity.SquareEntity;
import com.lanberix.gallery.ui.widget.entity.TextEntity;
import com.lanberix.gallery.util.gestures.MoveGestureDetector;
import com.lanberix.gallery.util.gestures.RotateGestureDetector;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class MotionView extends FrameLayout implements TextEditorDialogFragment.OnTextLayerCallback {
    private static final String TAG = MotionView.class.getSimpleName();
    /**
     * Pixel height of the dp48 dimension, subtracted in onKeyboardHeightChanged so the bar under
     * the view counts as space the keyboard may cover without pushing the view up.
     */
    final int TOOLS_BAR_HEIGHT = getContext().getResources().getDimensionPixelSize(R.dimen.dp48);
    /**
     * These two angles are 135 and 225 degrees in radians; added to the drag direction, they give
     * the two arrowhead barbs pointing back toward the line's start.
     */
    private static final double DEGREES_IN_RADIANS_135 = 2.356194490192345;
    private static final double DEGREES_IN_RADIANS_225 = 3.9269908169872414;
    /**
     * A square or circle drag smaller than this many pixels on both axes counts as a tap and is
     * discarded.
     */
    private static final float SQUARE_MIN_SIZE = 15;
    /**
     * A polygon tap within this many pixels of the previous vertex on both axes closes the polygon
     * instead of adding a segment.
     */
    private static final float POLYGON_DELTA = 30;

    private final Paint bitmapPaint = new Paint();
    private Bitmap bitmap;

    /**
     * Target of every scale, rotate, move, flip, delete and color change; null means nothing is
     * selected.
     */
    private MotionEntity selectedEntity;

    private Paint selectedLayerPaint;
    // Pinch Zoom
    private ScaleGestureDetector scaleGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private GestureDetectorCompat gestureDetectorCompat;

    private float cursorX = 0;
    private float cursorY = 0;
    /**
     * Dot path that marks the last polygon vertex; it is stored as a history entry so it draws,
     * and removeCursor takes it out again before the next step.
     */
    private Path cursor = null;

    public void drawBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    ///////////////////////////////////////////////////////
    public enum Tool {
        PEN,
        LINE,
        ARROW,
        SQUARE,
        CIRCLE,
        POLYGON,
        TEXT
    }

    /**
     * Chooses how onTouch handles each event; changing it through setCurrentTool also drops the
     * polygon cursor and the selection.
     */
    private Tool currentTool = Tool.PEN;
    private Paint.Style paintStyle = Paint.Style.STROKE;
    private int paintStrokeColor = Color.RED;
    private int paintFillColor = Color.RED;
    private float paintStrokeWidth = 6;
    private Paint.Cap lineCap = Paint.Cap.ROUND;

    public enum StrokeStyle {
        SOLID,
        DOTTED,
        DASHED_SMALL,
        DASHED_MEDIUM,
        DASHED_BIG
    }

    private StrokeStyle paintStrokeStyle = StrokeStyle.SOLID;

    /**
     * Drag start and end in view pixels; createPath sets the end to -1 to mean no move yet, and
     * resetPaintingPoints zeroes all four, which the square and circle code reads as no drag in
     * progress.
     */
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    /**
     * Count of visible entries at the head of entities; entries at or past it are the redo tail.
     * It starts at 1 because init adds an empty placeholder entry, and undo never drops below it.
     */
    private int historyPointer = 0;
    private final List<DrawEntity> entities = new ArrayList<>();

    ///////////////////////////////////////////////////////

    public MotionView(Context context) {
        super(context);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // FrameLayout skips onDraw by default, so without this the background and strokes would
        // never be painted.
        setWillNotDraw(false);

        selectedLayerPaint = new Paint();
        selectedLayerPaint.setAntiAlias(true);
        // Placeholder entry at index 0 keeps historyPointer - 1 a valid index for getCurrentPath.
        entities.add(new DrawEntity());
        historyPointer++;

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        rotateGestureDetector = new RotateGestureDetector(context, new RotateListener());
        moveGestureDetector = new MoveGestureDetector(context, new MoveListener());
        gestureDetectorCompat = new GestureDetectorCompat(context, new TapsListener());

        // Every touch goes through onTouchListener; the gesture detectors only see events it
        // forwards to them.
        setOnTouchListener(onTouchListener);
        updateUI();
    }

    public MotionEntity getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * Inserts at the history pointer rather than through updateHistory, so any redo entries are
     * shifted one place right and kept, not discarded; the new entity becomes selected.
     */
    public void addEntity(MotionEntity entity) {
        if (entity != null) {
            entities.add(historyPointer, new DrawEntity(entity));
            historyPointer++;
            selectEntity(entity);
        }
    }

    /**
     * Styles the border, centers and scales text entities, then records the entity as a new
     * history step, which drops any redo tail, and selects it.
     */
    public void addEntityAndPosition(MotionEntity entity) {
        if (entity != null) {
            initEntityBorder(entity);

            if (entity instanceof TextEntity) {
                initialTranslateAndScale(entity);
            }

            updateHistory(entity);
            selectEntity(entity);
        }
    }

    /**
     * Only the selected entity matters: its center plus its full height gives y, a rough bottom
     * edge. With height h=2000, y=1500, a 100 px tools bar and an 800 px keyboard, 1500+800 >=
     * 2000, so the offset is max(0, 800 - 400) = 400. A zero keyboard height always yields offset
     * 0, sliding the view back down.
     */
    public void onKeyboardHeightChanged(int keyboardHeight, int orientation) {
        if (selectedEntity == null) {
            return;
        }

        int y = (int) (selectedEntity.absoluteCenterY() + (selectedEntity.getHeight()));
        int h = getHeight();
        if (keyboardHeight == 0 || y + keyboardHeight >= h) {
            setMotionViewOffset(Math.max(0, keyboardHeight - Math.abs(h - y - TOOLS_BAR_HEIGHT)));
        }
    }

    /**
     * Text entities get a border in the stroke color with the stroke_size width; other entities
     * get a full Paint from the current settings, dash style included.
     */
    private void initEntityBorder(MotionEntity entity) {
        if (entity instanceof TextEntity) {
            entity.setBorderColor(paintStrokeColor, getResources().getDimensionPixelSize(R.dimen.stroke_size));
        } else {
            entity.setBorderPaint(createPaint());
        }
        entity.setSelectBorderColor(ContextCompat.getColor(getContext(), R.color.stroke_color), getResources().getDimensionPixelSize(R.dimen.select_stroke_size));
        entity.setFillColor(ContextCompat.getColor(getContext(), R.color.partially_transparent));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Child views are drawn first, then the selected entity once more with selectedLayerPaint,
        // so it appears above the children and above the other entities.
        super.dispatchDraw(canvas);

        // draw selected entity on the top of all
        if (selectedEntity != null) {
            selectedEntity.draw(canvas, selectedLayerPaint);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Order matters: the bitmap is the bottom layer, then visible entries in list order, so
        // later entries cover earlier ones.
        drawBg(canvas);
        drawAllEntities(canvas);
        super.onDraw(canvas);
    }

    private void drawBg(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    private void drawAllEntities(Canvas canvas) {
        // Only indices below historyPointer are drawn; undone entries stay in the list but are
        // invisible.
        for (int i = 0; i < historyPointer; i++) {
            DrawEntity entity = entities.get(i);
            if (entity.getMotionEntity() != null) {
                entity.getMotionEntity().draw(canvas, null);
            }

            // An entry may hold an entity, a path with its paint, or neither (the placeholder), so
            // both parts are checked separately.
            if (entity.getPath() != null && entity.getPaint() != null) {
                canvas.drawPath(entity.getPath(), entity.getPaint());
            }
        }
    }

    /**
     * Clears the selection first, then renders onto a white bitmap of the view's size; the view
     * must already be laid out, since createBitmap rejects a zero width or height.
     */
    public Bitmap getThumbnailImage() {
        selectEntity(null);
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        drawBg(canvas);
        drawAllEntities(canvas);
        return bmp;
    }

    public Bitmap getBitmap() {
        // Drops the polygon cursor dot and the selection before capturing. Turning the cache off
        // and on throws away any stale cache so getDrawingCache rebuilds from the current state,
        // and the copy keeps the result valid after the cache is freed.
        resetCurrentProcess();
        setDrawingCacheEnabled(false);
        setDrawingCacheEnabled(true);
        return Bitmap.createBitmap(getDrawingCache());
    }

    private void updateUI() {
        invalidate();
    }

    /**
     * Layer offsets are fractions of the view size, so pixel deltas are divided by width or
     * height: with width 1000, a 50 px move adds 0.05. Each axis is applied only if the new center
     * stays inside the view, so dragging past an edge still slides along the other axis.
     */
    private void handleTranslate(PointF delta) {
        if (selectedEntity != null) {
            float newCenterX = selectedEntity.absoluteCenterX() + delta.x;
            float newCenterY = selectedEntity.absoluteCenterY() + delta.y;
            boolean needUpdateUI = false;
            if (newCenterX >= 0 && newCenterX <= getWidth()) {
                selectedEntity.getLayer().postTranslate(delta.x / getWidth(), 0.0f);
                needUpdateUI = true;
            }
            if (newCenterY >= 0 && newCenterY <= getHeight()) {
                selectedEntity.getLayer().postTranslate(0.0f, delta.y / getHeight());
                needUpdateUI = true;
            }
            if (needUpdateUI) {
                updateUI();
            }
        }
    }

    private void initialTranslateAndScale(MotionEntity entity) {
        entity.moveToCanvasCenter();
        entity.getLayer().setScale(entity.getLayer().initialScale());
    }

    /**
     * Clears the flag on the old selection before setting it on the new one, so at most one entity
     * is marked selected; passing null just deselects.
     */
    private void selectEntity(MotionEntity entity) {
        if (selectedEntity != null) {
            selectedEntity.setIsSelected(false);
        }
        if (entity != null) {
            entity.setIsSelected(true);
        }
        selectedEntity = entity;
        invalidate();
    }

    public void unselectEntity() {
        if (selectedEntity != null) {
            selectEntity(null);
        }
    }

    /**
     * Resets history to the lone placeholder entry, discarding redo entries as well.
     */
    public void clear() {
        resetCurrentProcess();
        entities.clear();
        entities.add(new DrawEntity());
        historyPointer = 1;
        invalidate();
    }

    ////////////////////////////////////////////////////
    public void setCurrentTool(Tool tool) {
        currentTool = tool;
        resetCurrentProcess();
    }

    public void setPaintFillColor(int color) {
        paintFillColor = color;
    }

    /**
     * A selected text entity takes the color in both its font and its border; any other selected
     * entity gets a fresh border Paint built from all current settings.
     */
    public void setPaintStrokeColor(int color) {
        paintStrokeColor = color;

        if (selectedEntity != null) {
            if (selectedEntity instanceof TextEntity) {
                updateTextEntityColor(color);
            } else {
                selectedEntity.setBorderPaint(createPaint());
            }

            invalidate();
        }
    }

    private void updateTextEntityColor(int newColor) {
        TextEntity entity = (TextEntity) selectedEntity;

        // Reached only after the cast, so this guards a null selection, not a non-text one.
        if (entity == null) {
            return;
        }

        entity.getLayer().getFont().setColor(newColor);
        entity.setBorderColor(newColor, getResources().getDimensionPixelSize(R.dimen.stroke_size));
        entity.updateEntity();
    }

    public void setPaintStrokeStyle(StrokeStyle style) {
        paintStrokeStyle = style;

        updateSelectedEntity();
    }

    /**
     * Text entities are skipped because their border follows the font color, not the stroke style
     * or width.
     */
    private void updateSelectedEntity() {
        if (selectedEntity != null && !(selectedEntity instanceof TextEntity)) {
            selectedEntity.setBorderPaint(createPaint());
            invalidate();
        }
    }

    public void setPaintStrokeWidth(float paintStrokeWidth) {
        // Negative widths fall back to 3; zero is accepted, and Android draws a zero-width stroke
        // as a one-pixel hairline.
        if (paintStrokeWidth >= 0) {
            this.paintStrokeWidth = paintStrokeWidth;
        } else {
            this.paintStrokeWidth = 3;
        }

        updateSelectedEntity();
    }

    /**
     * Only moves the pointer, so the entry stays in the list for redo. The cursor dot is removed
     * first because it is itself a history entry and would otherwise be what gets undone.
     */
    public boolean undo() {
        resetCurrentProcess();
        if (historyPointer > 1) {
            historyPointer--;

            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Succeeds only while undone entries remain past the pointer; a new stroke through
     * updateHistory removes them.
     */
    public boolean redo() {
        resetCurrentProcess();
        if (historyPointer < entities.size()) {
            historyPointer++;
            invalidate();
            return true;
        }
        return false;
    }

    private void resetCurrentProcess() {
        cursorX = 0;
        cursorY = 0;

        removeCursor();
        unselectEntity();
    }

    /**
     * Searches visible entries from the top down, so where entities overlap the one drawn last
     * wins; returns null on empty space.
     */
    private MotionEntity findMotionEntityAtPoint(float x, float y) {
        MotionEntity selected = null;
        PointF p = new PointF(x, y);
        for (int i = historyPointer - 1; i >= 0; i--) {
            DrawEntity entity = entities.get(i);
            if (entity.getMotionEntity() != null) {
                if (entity.getMotionEntity().pointInLayerRect(p)) {
                    selected = entity.getMotionEntity();
                    break;
                }
            }
        }
        return selected;
    }

    private void updateSelectionOnTap(MotionEvent e) {
        MotionEntity entity = findMotionEntityAtPoint(e.getX(), e.getY());
        selectEntity(entity);
    }

    /**
     * Restacks only when the press lands inside the already selected entity; a long press
     * elsewhere does nothing.
     */
    private void updateOnLongPress(MotionEvent e) {
        if (selectedEntity != null) {
            PointF p = new PointF(e.getX(), e.getY());
            if (selectedEntity.pointInLayerRect(p)) {
                bringLayerToFront(selectedEntity);
            }
        }
    }

    /**
     * Moves the entry to the last visible slot. With pointer 4 and the entity at index 1, removal
     * shifts later entries left, and reinserting at index 3 places it above the other visible
     * entries but still ahead of the redo tail.
     */
    private void bringLayerToFront(MotionEntity entity) {
        DrawEntity bringEntity = null;
        for (DrawEntity draw : entities) {
            if (entity.equals(draw.getMotionEntity())) {
                bringEntity = draw;
                break;
            }
        }
        if (bringEntity != null && entities.remove(bringEntity)) {
            entities.add(historyPointer - 1, bringEntity);
            invalidate();
        }
    }

    /**
     * Inserts at index 0, ahead of the placeholder, so the entity is drawn first and everything
     * else covers it; historyPointer is left unchanged.
     */
    private void moveEntityToBack(MotionEntity entity) {
        if (entity == null) {
            return;
        }

        DrawEntity bringEntity = null;
        for (DrawEntity draw : entities) {
            if (entity.equals(draw.getMotionEntity())) {
                bringEntity = draw;
                break;
            }
        }
        if (bringEntity != null && entities.remove(bringEntity)) {
            entities.add(0, bringEntity);
            invalidate();
        }
    }

    public void flipSelectedEntity() {
        if (selectedEntity == null) {
            return;
        }
        selectedEntity.getLayer().flip();
        invalidate();
    }

    public void moveSelectedBack() {
        moveEntityToBack(selectedEntity);
    }

    /**
     * The pointer drops only if the removed entry was visible, so the visible count stays right
     * and the redo tail keeps its place.
     */
    public void deletedSelectedEntity() {
        if (selectedEntity == null) {
            return;
        }

        int index = -1;
        for (int i = 0; i < entities.size(); i++) {
            if (selectedEntity.equals(entities.get(i).getMotionEntity())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            entities.remove(index);
            if (index < historyPointer) {
                historyPointer--;
            }
            selectedEntity.release();
            selectedEntity = null;
            invalidate();
        }
    }

    public void release() {
        for (DrawEntity entity : entities) {
            entity.release();
        }
    }

    /**
     * Path of the topmost visible entry, which the pen, line, arrow and shape previews extend or
     * rebuild; it is null when that entry holds an entity.
     */
    private Path getCurrentPath() {
        return entities.get(historyPointer - 1).getPath();
    }

    private void updateHistory(Path path) {
        // Snapshots the current settings into a new Paint, so later setting changes do not restyle
        // strokes already drawn.
        updateHistory(path, createPaint());
    }

    private void updateHistory(Path path, Paint paint) {
        updateHistory(new DrawEntity(path, paint));
    }

    private void updateHistory(MotionEntity entity) {
        updateHistory(new DrawEntity(entity));
    }

    /**
     * At the end of the list the entry is appended; otherwise it overwrites the first redo slot
     * and deletes the rest. With 5 entries and pointer 3, slot 3 is replaced, the pointer becomes
     * 4, and the loop runs once, removing index 4 and leaving 4 entries.
     */
    private void updateHistory(DrawEntity entity) {
        if (historyPointer == entities.size()) {
            entities.add(entity);
            historyPointer++;
        } else {
            entities.set(historyPointer, entity);
            historyPointer++;

            // Each pass removes at the same index because the list shrinks under it; the count is
            // fixed beforehand as size minus pointer.
            for (int i = historyPointer, size = entities.size(); i < size; i++) {
                entities.remove(historyPointer);
            }
        }
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        paint.setStrokeWidth(paintStrokeWidth);
        paint.setStrokeCap(lineCap);
        paint.setStrokeJoin(Paint.Join.MITER);

        // Dash arrays alternate drawn and skipped lengths in pixels, so DASHED_MEDIUM draws 30 and
        // skips 30.
        switch (paintStrokeStyle) {
            case DOTTED:
                paint.setPathEffect(new DashPathEffect(new float[]{3, 20}, 0));
                break;
            case DASHED_SMALL:
                paint.setPathEffect(new DashPathEffect(new float[]{10, 25}, 0));
                break;
            case DASHED_MEDIUM:
                paint.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
                break;
            case DASHED_BIG:
                paint.setPathEffect(new DashPathEffect(new float[]{50, 40}, 0));
                break;
            case SOLID:
                paint.setPathEffect(null);
            default:
                break;
        }

        paint.setColor(paintStrokeColor);

        return paint;
    }

    // create a new path to draw
    private Path createPath(float x, float y) {
        // The -1 end values mark a shape that has not been dragged yet; the square and circle up
        // handler discards such a shape.
        startX = x;
        startY = y;
        endX = -1;
        endY = -1;

        Path path = new Path();
        path.moveTo(x, y);
        return path;
    }

    /**
     * Records the tap as the last polygon vertex and adds a dot with radius a quarter of the
     * stroke width (6 gives 1.5 px). Its dash effect is cleared so the dot stays solid.
     */
    private void createCursor(MotionEvent event) {
        cursorX = event.getX();
        cursorY = event.getY();
        cursor = new Path();
        cursor.reset();
        cursor.moveTo(cursorX, cursorY);

        Paint paint = createPaint();
        paint.setPathEffect(null);
        cursor.addCircle(cursorX, cursorY, paintStrokeWidth * 0.25f, Path.Direction.CCW);

        updateHistory(cursor, paint);
    }

    /**
     * Looks only among visible entries, and keeps the placeholder by refusing to remove when the
     * pointer is 1; the cursor reference is cleared in every case.
     */
    private void removeCursor() {
        if (cursor == null) {
            return;
        }

        int index = -1;
        for (int i = 0; i < historyPointer; i++) {
            if (cursor.equals(entities.get(i).getPath())) {
                index = i;
                break;
            }
        }
        if (index >= 0 && index < entities.size()) {
            if (historyPointer > 1) {
                entities.remove(index);
                historyPointer--;

                invalidate();
            }
        }

        cursor = null;
    }

    private Layer getInitialLayer() {
        Layer layer = new Layer();
        layer.setScale(1f);

        return layer;
    }

    private void resetPaintingPoints() {
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
    }

    /**
     * Euclidean distance from drag start to drag end: start (200,300) and end (230,340) give
     * sqrt(900 + 1600) = 50.
     */
    private float getRadius() {
        double exp1 = abs(startX - endX);
        double exp2 = abs(startY - endY);
        return (float) sqrt(pow(exp1, 2) + pow(exp2, 2));
    }

    /**
     * Adds two barbs, each twice the stroke width long (12 px for width 6), to the current path
     * from the tip. A drag to the right has angle 0, so the barbs run back to the left, one above
     * and one below the shaft.
     */
    private void drawArrowHead(float sx, float sy, float x, float y) {
        float dx = x - sx;
        float dy = y - sy;
        double angle = atan2(dy, dx);
        float arrowLength = paintStrokeWidth * 2;

        float toX225 = (float) (x + arrowLength * cos(angle + DEGREES_IN_RADIANS_225));
        float toY225 = (float) (y + arrowLength * sin(DEGREES_IN_RADIANS_225 + angle));
        float toX135 = (float) (x + arrowLength * cos(angle + DEGREES_IN_RADIANS_135));
        float toY135 = (float) (y + arrowLength * sin(DEGREES_IN_RADIANS_135 + angle));

        Path path = getCurrentPath();
        path.moveTo(x, y);
        path.lineTo(toX225, toY225);
        path.moveTo(x, y);
        path.lineTo(toX135, toY135);
    }

    /**
     * After addEntityAndPosition centers the new entity, it is moved to the tap point and the text
     * editor opens for it, since it is now the selected entity.
     */
    protected void addTextSticker(float x, float y) {
        final TextLayer textLayer = createTextLayer();
        TextEntity textEntity = new TextEntity(textLayer, getWidth() / 2, getWidth());
        addEntityAndPosition(textEntity);

        PointF center = textEntity.absoluteCenter();
        center.y = y;
        center.x = x;
        textEntity.moveCenterTo(center);

        invalidate();

        startTextEntityEditing();
    }

    /**
     * Animates the bottom margin from 0 to offset over 500 ms; the view's layout params must be
     * FrameLayout.LayoutParams, or the cast fails.
     */
    private void setMotionViewOffset(final int offset) {
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
                layoutParams.setMargins(0, 0, 0, (int) (offset * interpolatedTime));
                setLayoutParams(layoutParams);
            }
        };
        a.setDuration(500);
        startAnimation(a);
    }

    private TextLayer createTextLayer() {
        TextLayer textLayer = new TextLayer();
        Font font = new Font();

        font.setColor(paintStrokeColor);
        // Font size here is a fraction, not pixels.
        font.setSize(0.075f);

        textLayer.setFont(font);

        return textLayer;
    }

    /**
     * Does nothing unless the selection is a text entity; the context must be an Activity because
     * the dialog is shown through its fragment manager.
     */
    private void startTextEntityEditing() {
        if (!(selectedEntity instanceof TextEntity)) {
            return;
        }
        TextEntity textEntity = (TextEntity) selectedEntity;
        TextEditorDialogFragment fragment = TextEditorDialogFragment.getInstance(textEntity.getLayer().getText(), this);
        fragment.show(((Activity) getContext()).getFragmentManager(), TextEditorDialogFragment.class.getName());
    }

    @Override
    public void textChanged(@NonNull String text) {
        TextEntity textEntity = (TextEntity) selectedEntity;

        if (textEntity != null) {
            TextLayer textLayer = textEntity.getLayer();
            if (!text.equals(textLayer.getText())) {
                textLayer.setText(text);
                textEntity.updateEntity();
                invalidate();
            }
        }
    }

    /**
     * Always consumes the event so the rest of the gesture keeps arriving. Each tool case runs
     * with no shared state besides the fields; every case except TEXT ends with a redraw.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (currentTool) {
                case PEN:
                    // Each press starts a new history entry; moves extend its path point by point.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        updateHistory(createPath(event.getX(), event.getY()));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        resetPaintingPoints();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        Path path = getCurrentPath();
                        path.lineTo(event.getX(), event.getY());
                    }
                    break;
                case LINE:
                case ARROW:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        updateHistory(createPath(event.getX(), event.getY()));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        resetPaintingPoints();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // The path is rebuilt from the start point on every move, so only a
                        // straight segment to the latest touch remains.
                        Path path = getCurrentPath();
                        path.reset();
                        path.moveTo(startX, startY);
                        path.lineTo(event.getX(), event.getY());

                        if (currentTool == Tool.ARROW) {
                            drawArrowHead(startX, startY, event.getX(), event.getY());
                        }
                    }
                    break;
                case SQUARE:
                case CIRCLE:
                    // Select or Add entity when current tool in (square, circle)
                    MotionEntity entity = findMotionEntityAtPoint(event.getX(), event.getY());
                    // A press starts a preview path only when nothing is selected and the press is
                    // not on an entity; otherwise the events go to the move and tap detectors
                    // below.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && selectedEntity == null && entity == null) {
                        updateHistory(createPath(event.getX(), event.getY()));
                    } else if (startX != 0 && startY != 0 && event.getAction() == MotionEvent.ACTION_UP) {
                        // Discards a press without movement (end still -1) or a drag under 15 px
                        // on both axes: start (100,100) to end (110,140) is kept, because 40
                        // exceeds 15 vertically.
                        if (endX < 0 || endY < 0
                                || (abs(startX - endX) < SQUARE_MIN_SIZE && abs(startY - endY) < SQUARE_MIN_SIZE)) {
                            // Remove current drawaing proccess
                            entities.remove(--historyPointer);
                            resetPaintingPoints();
                            break;
                        }

                        MotionEntity drawInLayerEntity = null;
                        // Draw square or circle entity
                        if (currentTool == Tool.SQUARE) {
                            float leftX = min(startX, endX);
                            float leftY = min(startY, endY);
                            float rightX = max(startX, endX);
                            float rightY = max(startY, endY);
                            PointF leftTop = new PointF(leftX, leftY);
                            PointF rightBottom = new PointF(rightX, rightY);

                            drawInLayerEntity = new SquareEntity(getInitialLayer(), leftTop, rightBottom, getWidth(), getHeight());
                            drawInLayerEntity.moveCenterTo(new PointF(leftTop.x + ((rightBottom.x - leftTop.x) / 2), leftTop.y + ((rightBottom.y - leftTop.y) / 2)));
                        } else if (currentTool == Tool.CIRCLE) {
                            // The circle is centered on the press point, with the drag distance as
                            // radius: radius 50 at (200,300) gives bounds (150,250) to (250,350).
                            float radius = getRadius();
                            PointF leftTop = new PointF(startX - radius, startY - radius);
                            PointF rightBottom = new PointF(startX + radius, startY + radius);
                            drawInLayerEntity = new CircleEntity(getInitialLayer(), leftTop, rightBottom, getWidth(), getHeight());
                            drawInLayerEntity.moveCenterTo(new PointF(startX, startY));
                        }

                        resetPaintingPoints();
                        // Hides the preview path; the entity added next goes through updateHistory
                        // and overwrites that slot, and undo's reset also clears the selection
                        // first.
                        undo();
                        if (drawInLayerEntity != null) {
                            addEntityAndPosition(drawInLayerEntity);
                        }
                    } else if (startX != 0 && startY != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
                        endX = event.getX();
                        endY = event.getY();

                        Path path = getCurrentPath();
                        if (path == null) {
                            break;
                        }
                        path.reset();

                        if (currentTool == Tool.SQUARE) {
                            path.addRect(
                                    min(startX, endX),
                                    min(startY, endY),
                                    max(startX, endX),
                                    max(startY, endY),
                                    Path.Direction.CCW);
                        } else if (currentTool == Tool.CIRCLE) {
                            path.addCircle(startX, startY, getRadius(), Path.Direction.CCW);
                        }
                    } else if ((selectedEntity != null || entity != null) && moveGestureDetector != null) {
                        moveGestureDetector.onTouchEvent(event);
                        gestureDetectorCompat.onTouchEvent(event);
                    }
                    break;
                case POLYGON:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Zero cursor coordinates mean no polygon is in progress, so the first tap
                        // only places a vertex dot.
                        if (cursorX != 0 || cursorY != 0) {
                            removeCursor();
                            // If the last point is clicked again, finish polygon
                            if (abs(event.getX() - cursorX) < POLYGON_DELTA && abs(event.getY() - cursorY) < POLYGON_DELTA) {
                                cursorX = 0;
                                cursorY = 0;
                                break;
                            }

                            // Each polygon side is its own history entry from the previous vertex
                            // to the tap, so undo removes one side at a time.
                            updateHistory(createPath(cursorX, cursorY));

                            Path path = getCurrentPath();
                            path.reset();
                            path.moveTo(cursorX, cursorY);
                            path.lineTo(event.getX(), event.getY());
                        }
                        createCursor(event);
                    }
                    break;
                case TEXT:
                    MotionEntity textEntity = findMotionEntityAtPoint(event.getX(), event.getY());
                    // A press on empty space with nothing selected adds a text sticker; otherwise
                    // all four detectors get the event for scaling, rotating, moving and taps.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && selectedEntity == null && textEntity == null) {
                        addTextSticker(event.getX(), event.getY());
                    } else if ((selectedEntity != null || textEntity != null) && scaleGestureDetector != null) {
                        scaleGestureDetector.onTouchEvent(event);
                        rotateGestureDetector.onTouchEvent(event);
                        moveGestureDetector.onTouchEvent(event);
                        gestureDetectorCompat.onTouchEvent(event);
                    }
                    // Returns without invalidate, since the listeners redraw themselves after each
                    // change.
                    return true;
            }
            invalidate();

            return true;
        }
    };

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private static final int SPAN_SLOP = 7;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (selectedEntity != null) {
                // The factor is relative to the previous event, so multiplying it into the layer
                // scale accumulates the pinch.
                float scaleFactorDiff = detector.getScaleFactor();
                selectedEntity.getLayer().postScale(scaleFactorDiff);
                updateUI();
            }
            return true;
        }

        private boolean gestureTolerance(ScaleGestureDetector detector) {
            return abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > SPAN_SLOP;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if (selectedEntity != null) {
                float angleDiff = detector.getRotationDegreesDelta();
                // The delta is applied with its sign inverted.
                selectedEntity.getLayer().postRotate(-angleDiff);
                updateUI();
            }
            return true;
        }
    }

    private class TapsListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Opens the editor only when the selection is a text entity; for shapes the call
            // returns without effect.
            if (selectedEntity != null) {
                startTextEntityEditing();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            updateOnLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Selects the topmost entity under the tap, or clears the selection on empty space.
            updateSelectionOnTap(e);
            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // The focus delta is the pixel movement since the last event, which handleTranslate
            // converts to layer fractions.
            handleTranslate(detector.getFocusDelta());

            return true;
        }
    }
}
