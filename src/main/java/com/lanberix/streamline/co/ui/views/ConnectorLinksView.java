/*
 * Draws connector lines between points on the left and right edges of the view and reports taps on
 * them. showLinks or addNewLink sets the link list, and drawPaths sorts it into vertically
 * overlapping groups. For each link with both points, makePath builds a stroked path whose shape
 * depends on the connector type, stores it in pathList by color and records its segments in
 * linkLines. A link with only one point becomes a text label at that point's edge. onDraw paints
 * the stored paths and labels, while taps go through the gesture detector, which hit-tests the
 * recorded segments and passes the link id to the listener.
 */
package com.lanberix.streamline.co.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.ext.core_assignment.LineType;
import com.lanberix.streamline.co_core.ext.core_assignment.Position;
import com.lanberix.streamline.co_core.field.ConnectorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class ConnectorLinksView extends View {
    /**
     * The list shown on screen. makeRangeGroups sorts it in place, so the list passed to showLinks
     * gets reordered.
     */
    private List<Link> links;
    private ConnectorType connectorType;
    /**
     * Paint and path pairs grouped by link color, kept in build order within each color.
     */
    private SparseArray<List<Pair<Paint, Path>>> pathList;

    private List<CollapsedLink> collapsedLinks;

    private GestureDetectorCompat gestureDetector;
    private ConnectorGraphView.EventsListener eventsListener;
    /**
     * Segments of each drawn link in build order, used only to hit-test taps.
     */
    private List<Pair<Link, List<Line>>> linkLines;

    private int bgColor;

    /**
     * Pixel sizes of dp dimensions, used for dash patterns, the straight stub length, tube spacing
     * and the tap tolerance.
     */
    private int dp4;
    private int dp2, dp8, dp16;

    public ConnectorLinksView(Context context, ConnectorType connectorType, ConnectorGraphView.EventsListener listener) {
        super(context);
        this.connectorType = connectorType;
        this.eventsListener = listener;

        this.links = new ArrayList<>();
        this.linkLines = new ArrayList<>();
        this.collapsedLinks = new ArrayList<>();
        pathList = new SparseArray<>(20);

        dp2 = context.getResources().getDimensionPixelSize(R.dimen.dp2);
        dp4 = context.getResources().getDimensionPixelSize(R.dimen.dp4);
        dp8 = context.getResources().getDimensionPixelSize(R.dimen.dp8);
        dp16 = context.getResources().getDimensionPixelSize(R.dimen.dp16);
        bgColor = ContextCompat.getColor(context, R.color.transparent);

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
    }

    /**
     * An empty list skips drawPaths, because makeRangeGroups reads the first link. The view is
     * only cleared and redrawn.
     */
    public void showLinks(List<Link> links) {
        this.links = links;

        if (!links.isEmpty())
            drawPaths();
        else {
            clear();
            invalidate();
        }
    }

    /**
     * Rebuilds all caches from scratch, so calling it twice does not duplicate paths. X
     * coordinates come from the measured width at the time of the call.
     */
    private void drawPaths() {
        clear();
        LinkedList<LinkedList<Link>> rangeGroups = makeRangeGroups();
        LinkTubePosition linkTubePosition = new LinkTubePosition();

        int width = getMeasuredWidth();

        for (LinkedList<Link> group : rangeGroups) {
            // Tube slots are shared only inside a group. Links in different groups never overlap
            // vertically, so they can reuse the same vertical x.
            linkTubePosition.reset();

            for (Link link : group) {
                // Three cases: both points give a path, no points give nothing, and exactly one
                // point gives an edge label.
                if (link.a != null && link.b != null) {
                    List<Pair<Paint, Path>> paths = pathList.get(link.color, new ArrayList<>());

                    paths.add(new Pair<>(
                            makePaint(link), makePath(linkTubePosition, width, link)));

                    // The put is needed because the default list returned by get is not yet stored
                    // in the array.
                    pathList.put(link.color, paths);
                } else if (link.a == null && link.b == null) {
                    // nothing to draw for a link without points
                } else {
                    Position position;
                    float yForText;

                    if (link.a != null) {
                        position = link.a.position;
                        yForText = link.a.y;
                    } else {
                        position = link.b.position;
                        yForText = link.b.y;
                    }

                    collapsedLinks.add(new CollapsedLink(position, yForText, link.collapsedItemName, makeTextPaint(link)));
                }
            }
        }

        invalidate();
    }

    private void clear() {
        pathList.clear();
        linkLines.clear();
        collapsedLinks.clear();
    }

    /**
     * Builds the path and, in parallel, the list of straight segments used for tapping. Both
     * routes start at point a's edge and end at point b's edge. Example with FLOWCHART: width 200,
     * a on the left at y 10, b on the right at y 50, tube 100. This gives (0,10) to (100,10), then
     * (100,50), then (200,50).
     */
    private Path makePath(LinkTubePosition linkTubePosition, int width, Link link) {
        Path path = new Path();

        List<Line> lines = new ArrayList<>(3);

        float aX = link.a.position == Position.LEFT ? 0 : width;
        float aY = link.a.y;

        path.moveTo(aX, aY);

        float bX;
        float bY;

        switch (connectorType) {
            case STRAIGHT:
                // STRAIGHT runs horizontally dp16 in from a's edge, diagonally to dp16 in from b's
                // edge at b's y, then horizontally to b's edge.
                bX = link.a.position == Position.LEFT ? dp16 : width - dp16;
                bY = link.a.y;
                path.lineTo(bX, bY);
                lines.add(new Line(aX, aY, bX, bY));

                aX = link.b.position == Position.LEFT ? dp16 : width - dp16;
                aY = link.b.y;
                path.lineTo(aX, aY);
                lines.add(new Line(bX, bY, aX, aY));

                break;

            case FLOWCHART:
                // FLOWCHART runs horizontally to a tube x chosen per group, then vertically along
                // it to b's y.
                bX = linkTubePosition.getFor(link);
                bY = link.a.y;
                path.lineTo(bX, bY);
                lines.add(new Line(aX, aY, bX, bY));

                aX = bX;
                aY = link.b.y;
                path.lineTo(bX, aY);
                lines.add(new Line(bX, bY, aX, aY));
                break;
        }

        // This final horizontal segment to b's edge is shared by both shapes. It starts from
        // wherever aX and aY were left by the switch.
        bX = link.b.position != Position.LEFT ? width : 0;
        bY = link.b.y;
        path.lineTo(bX, bY);
        lines.add(new Line(aX, aY, bX, bY));

        linkLines.add(new Pair<>(link, lines));

        return path;
    }

    /**
     * Appends one link and rebuilds everything, so the list is never empty when makeRangeGroups
     * runs.
     */
    public void addNewLink(Link link) {
        links.add(link);
        drawPaths();
    }

    /**
     * Sorts by vertical range. Ranges are ordered by their smaller y, and links missing a point are
     * pushed back. Consecutive links then form a group while each one intersects the last link
     * added to the group. A link missing a point never intersects, so it always ends a group.
     */
    private LinkedList<LinkedList<Link>> makeRangeGroups() {
        Collections.sort(links, new Comparator<Link>() {
            @Override
            public int compare(Link o1, Link o2) {

                // Incomplete links compare equal to each other and greater than any complete link.
                if (o1.a == null || o1.b == null) {
                    return (o2.a == null || o2.b == null) ? 0 : 1;
                } else if (o2.a == null || o2.b == null) {
                    return -1;
                }

                // A link whose two y values both lie below both of the other's comes first, and
                // the mirror case comes last. Overlapping ranges fall back to comparing their
                // smaller y.
                if ((o1.a.y < o2.a.y
                        && o1.a.y < o2.b.y)
                        &&
                        (o1.b.y < o2.a.y
                                && o1.b.y < o2.b.y)) {
                    return -1;
                } else if ((o1.a.y > o2.a.y
                        && o1.a.y > o2.b.y)
                        &&
                        (o1.b.y > o2.a.y
                                && o1.b.y > o2.b.y)) {
                    return 1;
                }

                return Float.compare(Math.min(o1.a.y, o1.b.y), Math.min(o2.a.y, o2.b.y));
            }
        });

        LinkedList<LinkedList<Link>> groups = new LinkedList<>();
        groups.addLast(new LinkedList<>());
        // Needs at least one link. Both callers ensure that.
        groups.getLast().addLast(links.get(0));

        for (int i = 1; links.size() > i; i++) {
            Link link = links.get(i);

            // Only the group's last link is checked. A link can join even if it misses earlier
            // members, as long as it overlaps the latest one.
            if (groups.getLast().getLast().intersects(link)) {
                groups.getLast().addLast(link);
            } else {
                groups.addLast(new LinkedList<>());
                groups.getLast().addLast(link);
            }
        }

        return groups;
    }

    /**
     * Dash lengths are built from dp2, dp4 and dp8. Line types not listed in the switch get no
     * path effect and draw solid.
     */
    private Paint makePaint(Link link) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(link.color);
        paint.setStyle(Paint.Style.STROKE);

        switch (link.lineType) {
            case DOTTED:
                paint.setPathEffect(new DashPathEffect(new float[]{dp2, dp4}, 0));
                break;

            case DASHED:
                paint.setPathEffect(new DashPathEffect(new float[]{dp4, dp4}, 0));
                break;

            case DOT_DASH:
                paint.setPathEffect(new DashPathEffect(new float[]{dp2, dp4, dp4, dp4}, 0));
                break;

            case TWO_DASH:
                paint.setPathEffect(new DashPathEffect(new float[]{dp2, dp4, dp8, dp4}, 0));
                break;

            case LONG_DASH:
                paint.setPathEffect(new DashPathEffect(new float[]{dp8, dp4}, 0));
                break;
        }

        paint.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.dp2));

        return paint;
    }

    private Paint makeTextPaint(Link link) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(link.color);
        paint.setStyle(Paint.Style.FILL);
        // Multiplying by density gives 10dp text in pixels.
        paint.setTextSize(10 * getResources().getDisplayMetrics().density);

        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(bgColor);

        // SparseArray iterates keys in ascending order. Paths are therefore painted by ascending
        // color value, then in build order, and later ones cover earlier ones.
        for (int i = 0; i < pathList.size(); i++) {
            List<Pair<Paint, Path>> paths = pathList.valueAt(i);

            for (Pair<Paint, Path> pair : paths) {
                canvas.drawPath(pair.second, pair.first);
            }
        }

        for (CollapsedLink link : collapsedLinks) {
            // The label is aligned inward from the edge of its point and shifted down by dp2 from
            // the point's y.
            if (link.position == Position.LEFT) {
                link.paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(link.text, 0, link.y + dp2, link.paint);
            } else {
                link.paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(link.text, getMeasuredWidth(), link.y + dp2, link.paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A straight segment from (aX, aY) to (bX, bY). dX and dY are its direction and straight is
     * its length, cached for contains.
     */
    final class Line {
        float aX, aY, bX, bY;
        float dX, dY;
        double straight;

        public Line(float aX, float aY, float bX, float bY) {
            this.aX = aX;
            this.aY = aY;
            this.bX = bX;
            this.bY = bY;

            dX = bX - aX;
            dY = bY - aY;

            this.straight = Math.sqrt(dX * dX + dY * dY);
        }

        // true if the point lies within dp4 of this segment
        public boolean contains(float x, float y) {
            // Projects the tap onto the segment, allowing dp4 beyond each end, then checks the
            // perpendicular distance. Example: segment (0,0) to (100,0), tap (50,3): along is 50
            // and distance is 3, a hit if dp4 is at least 3.
            float xPrim = x - aX;
            float yPrim = y - aY;

            double along = (dX * xPrim + dY * yPrim) / straight;
            if (!(along >= -dp4 && along <= straight + dp4)) {
                return false;
            }

            return Math.abs((dX * yPrim - dY * xPrim) / straight) <= dp4;
        }
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true on down lets the detector keep the rest of the gesture, which
            // single-tap detection needs.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Links are checked in build order. Only the first link with a hit segment is
            // reported.
            for (Pair<Link, List<Line>> pair : linkLines) {
                for (Line line : pair.second) {
                    if (line.contains(e.getX(), e.getY())) {
                        eventsListener.onLinkClick(pair.first.id);
                        return false;
                    }
                }
            }

            return false;
        }
    }

    final class CollapsedLink {
        Position position;
        float y;
        String text;
        Paint paint;

        public CollapsedLink(Position position, float y, String text, Paint paint) {
            this.position = position;
            this.y = y;
            this.text = text;
            this.paint = paint;
        }
    }

    /**
     * Hands out distinct vertical x positions, spaced dp8 apart, within one group. The width comes
     * from the measured width when the instance is created.
     */
    private class LinkTubePosition {
        float width, center;
        List<Float> tubes;

        public LinkTubePosition() {
            this.width = getMeasuredWidth();
            this.center = width / 2;
            this.tubes = new ArrayList<>();
        }

        public void reset() {
            tubes.clear();
        }

        /**
         * Left-only links search leftward from the center and right-only links search rightward.
         * Example: width 200, dp8 8, center 100. Three left-only links get 100, 92 and 84. A
         * following right-only link gets 108, since 100 is taken.
         */
        public float getFor(Link link) {

            if (link.fullyOnLeft()) {

                float possibleLeftTubePosition = center;

                while (possibleLeftTubePosition >= dp8) {
                    if (!tubes.contains(possibleLeftTubePosition)) {
                        tubes.add(possibleLeftTubePosition);

                        return possibleLeftTubePosition;
                    }

                    possibleLeftTubePosition -= dp8;
                }

                // When every left slot down to dp8 is used, dp8 is returned without being
                // recorded, so several links can share it.
                return dp8;

            } else if (link.fullyOnRight()) {

                float possibleRightTubePosition = center;

                while (possibleRightTubePosition <= width - dp8) {
                    if (!tubes.contains(possibleRightTubePosition)) {
                        tubes.add(possibleRightTubePosition);

                        return possibleRightTubePosition;
                    }

                    possibleRightTubePosition += dp8;
                }

                return width - dp8;

            } else {
                // Mixed-side links try the center and slots to its left first, then slots right of
                // the center.
                float possiblePosition = center;

                while (possiblePosition >= dp8) {
                    if (!tubes.contains(possiblePosition)) {
                        tubes.add(possiblePosition);

                        return possiblePosition;
                    }

                    possiblePosition -= dp8;
                }

                possiblePosition = center + dp8;

                while (possiblePosition <= width - dp8) {
                    if (!tubes.contains(possiblePosition)) {
                        tubes.add(possiblePosition);

                        return possiblePosition;
                    }

                    possiblePosition += dp8;
                }
            }

            // Reached only by a mixed-side link when no slot is free. The center is returned
            // unrecorded.
            return center;
        }
    }

    /**
     * One connector. Either point may be null, in which case collapsedItemName is drawn as a label
     * instead of a line.
     */
    public static class Link {
        public String id;
        public int color;
        public String collapsedItemName;
        public Point a, b;
        public LineType lineType;

        public Link(String id, Point a, Point b, int color) {
            this.id = id;
            this.a = a;
            this.b = b;
            this.color = color;
        }

        public void setLineType(LineType lineType) {
            this.lineType = lineType;
        }

        public boolean fullyOnLeft() {
            return this.a.position == Position.LEFT && b.position == Position.LEFT;
        }

        public boolean fullyOnRight() {
            return this.a.position == Position.RIGHT && b.position == Position.RIGHT;
        }

        /**
         * False when a point is missing, or when one link's two y values are both strictly below
         * or both strictly above the other's. Touching counts as overlap. Example: this (10, 20)
         * and another (20, 30) give true, because 20 < 20 fails.
         */
        public boolean intersects(Link another) {

            if (this.a == null
                    || this.b == null
                    || another.a == null
                    || another.b == null) {
                return false;
            }

            return !(this.a.y < another.a.y
                    && this.a.y < another.b.y
                    && this.b.y < another.a.y
                    && this.b.y < another.b.y)
                    &&
                    !(
                            this.a.y > another.a.y
                                    && this.a.y > another.b.y
                                    && this.b.y > another.a.y
                                    && this.b.y > another.b.y
                    );
        }
    }

    /**
     * A connector end: the side of the view it sits on and its y in view pixels.
     */
    public static class Point {
        public Position position;
        public float y;

        public Point(Position position, float y) {
            this.position = position;
            this.y = y;
        }
    }
}
