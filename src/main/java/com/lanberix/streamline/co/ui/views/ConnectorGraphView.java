/*
 * Builds an interactive connector diagram from a ConnectorGraphValue: a column of left rows, a
 * ConnectorLinksView in the middle, and a column of right rows. Each row groups a root item with
 * its mid items and their end items, plus end items attached to the root directly. When not
 * read-only, clicking one end item marks it as pending point A, and clicking a second unlinked
 * item records a LinkItem in the value and draws it at once. Stored links are drawn only once both
 * columns have been added: each column sets a flag from a posted runnable, and ShowLinksTask
 * re-posts itself every 50 ms until both flags are true. setEventsListener and setReadOnly must be
 * called before show, since both are read while views are built; saveState and show carry the
 * pending point A and the link list across a Bundle.
 */
package com.lanberix.streamline.co.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.task.RunnableTask;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.ext.core_assignment.ConnectorGraphValue;
import com.lanberix.streamline.co_core.ext.core_assignment.GraphItem;
import com.lanberix.streamline.co_core.ext.core_assignment.LinkItem;
import com.lanberix.streamline.co_core.ext.core_assignment.Mode;
import com.lanberix.streamline.co_core.ext.core_assignment.Position;
import com.lanberix.streamline.co_core.field.ConnectorType;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.widget.CustomFontTextView;
import com.lanberix.streamline.ui.widget.VerticalTextView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A LinearLayout whose own orientation is not set in init, so with the default orientation the
 * left column, links view and right column are placed side by side in the order reDraw adds them.
 */
public class ConnectorGraphView extends LinearLayout implements View.OnClickListener {

    /**
     * Used when parsing item colours and font sizes, and to log exceptions from ShowLinksTask.
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectorGraphView.class);
    /**
     * Bundle keys written by saveState and read back by show.
     */
    private static final String KEY_NEW_LINK_POINT_A_ID = "new_link_point_a_id";
    private static final String KEY_CURRENT_LINKS = "current_links";

    /**
     * Handed to each new ConnectorLinksView and called from onClick for already linked items, so
     * it must be set before show builds the views.
     */
    EventsListener eventsListener;
    /**
     * Pixel sizes and default colours resolved once in init and reused for every view that reDraw
     * builds.
     */
    int dp16, dp1, dp2, dp4, dp8, dp32, dp36, dp40, dp164, defaultBGColor, defaultStrokeColor;

    /**
     * Set by show; supplies the items and the link list, and addNewLink appends new links to that
     * same list.
     */
    ConnectorGraphValue value;

    /**
     * Rebuilt by makeRows on every reDraw; rows whose root position is LEFT go left, all others go
     * right.
     */
    private ArrayList <Row> leftRows, rightRows;
    /**
     * Reset to false at the start of reDraw and set true by each column's posted runnable;
     * ShowLinksTask computes link positions only after both are true.
     */
    private boolean leftRowsAdded, rightRowsAdded;
    /**
     * Checked only while end views are built, so changing it takes effect on the next reDraw.
     */
    private boolean readOnly;
    /**
     * Replaced on every reDraw, so links drawn on the previous instance are dropped with it.
     */
    private ConnectorLinksView linksView;
    /**
     * Id of the end item picked as the first end of a pending link, or null when nothing is
     * pending.
     */
    private String newLinkPointAId;
    private ConnectorType connectorType;

    public ConnectorGraphView(Context context) {
        super(context);
        init();
    }

    public ConnectorGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConnectorGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ConnectorGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all four constructors, so each construction path has the row lists and resolved
     * sizes before show can run.
     */
    private void init() {
        this.leftRows = new ArrayList <> (5);
        this.rightRows = new ArrayList <> (5);

        Resources res = getContext().getResources();
        dp16 = res.getDimensionPixelSize(R.dimen.dp16);
        dp1 = res.getDimensionPixelSize(R.dimen.dp1);
        dp2 = res.getDimensionPixelSize(R.dimen.dp2);
        dp4 = res.getDimensionPixelSize(R.dimen.dp4);
        dp8 = res.getDimensionPixelSize(R.dimen.dp8);
        dp32 = res.getDimensionPixelSize(R.dimen.dp32);
        dp36 = res.getDimensionPixelSize(R.dimen.dp36);
        dp40 = res.getDimensionPixelSize(R.dimen.dp40);
        dp164 = res.getDimensionPixelSize(R.dimen.dp164);
        defaultBGColor = ContextCompat.getColor(getContext(), R.color.ca_cable_default);
        defaultStrokeColor = ContextCompat.getColor(getContext(), R.color.beige_dark);
    }

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * savedInstanceState is read without a null check, so callers pass a Bundle even on a first
     * show. The pending id is restored before reDraw because end views read it to decide whether
     * their selection ring starts visible.
     */
    public void show(ConnectorGraphValue value, ConnectorType connectorType, Bundle savedInstanceState) {
        this.value = value;
        this.connectorType = connectorType;
        this.newLinkPointAId = savedInstanceState.getString(KEY_NEW_LINK_POINT_A_ID, null);
        if (savedInstanceState.containsKey(KEY_CURRENT_LINKS)) {
            // Replaces the value's links with the list saveState stored, which was the value's own
            // list saved under this key.
            this.value.setLinks((ArrayList <LinkItem>) savedInstanceState.getSerializable(KEY_CURRENT_LINKS));
        }

        reDraw();
    }

    /**
     * The add order sets the on-screen order: left rows, links view, right rows. Flags are cleared
     * before the columns are re-added so the link task scheduled below waits for the new columns
     * rather than finding the previous draw's flags.
     */
    public void reDraw() {
        removeAllViews();
        this.leftRowsAdded = false;
        this.rightRowsAdded = false;
        makeRows();
        addLeftRows();

        addLinksView();

        addRightRows();

        showCurrentLinks();
    }

    private void showCurrentLinks() {
        // The task runs 50 ms later and keeps rescheduling itself until both columns report they
        // were added.
        this.postDelayed(new ShowLinksTask(), 50);
    }

    private void addLinksView() {
        // Receives the listener current at this moment, so a listener set after reDraw does not
        // reach the links view until the next reDraw.
        this.linksView = new ConnectorLinksView(getContext(), connectorType, eventsListener);

        // Fixed 164 dp width; the negative 4 dp side margins make the links view overlap each
        // neighbouring column by 4 dp.
        LayoutParams params = new LayoutParams(dp164, LayoutParams.MATCH_PARENT);
        params.setMargins(-dp4, 0, -dp4, 0);

        this.linksView.setLayoutParams(params);
        addView(this.linksView);
    }

    /**
     * Groups items into rows. Root items are filtered to the non-collapsed ones and sorted by
     * order; a root with no position type is skipped. Mid items are filtered and sorted the same
     * way, each paired with its sorted end items, and end items attached straight to the root are
     * sorted and kept separately.
     */
    private void makeRows() {
        this.leftRows.clear();
        this.rightRows.clear();

        List <GraphItem> rootItems = value.getRootItems();
        CollectionUtils.filter(rootItems, COPredicates.notCollapsedGraphItems());
        Collections.sort(rootItems, COComparators.graphItemsByOrder());

        for (GraphItem item: rootItems) {
            if (item.positionType == null) {
                continue;
            }
            Row row = new Row(item);

            List <GraphItem> midItems = value.getMidItemsFor(item);
            CollectionUtils.filter(midItems, COPredicates.notCollapsedGraphItems());
            Collections.sort(midItems, COComparators.graphItemsByOrder());

            for (GraphItem midItem: midItems) {
                ArrayList <GraphItem> endItems = value.getEndItemsFor(midItem);
                // Only sorted here; this list is not passed through the collapsed-item predicate
                // the way root and mid items are.
                Collections.sort(endItems, COComparators.graphItemsByOrder());

                row.middleEndItems.add(new Pair <GraphItem, ArrayList <GraphItem>> (midItem, endItems));
            }

            row.endItems = value.getEndItemsFor(item);
            Collections.sort(row.endItems, COComparators.graphItemsByOrder());

            // Any non-null position other than LEFT puts the row in the right column.
            if (item.positionType == Position.LEFT) {
                this.leftRows.add(row);
            }
            else {
                this.rightRows.add(row);
            }
        }
    }

    /**
     * Each left row is a horizontal strip with the root label first and a vertical children column
     * after it, so the root sits on the outer edge. The children column holds one view per mid
     * item, then one block for the root's direct end items if there are any.
     */
    private void addLeftRows() {
        LinearLayout rowsLayout = makeRowsLayoutLeft();

        for (Row row: this.leftRows) {
            LinearLayout rowLayout = makeRowLayout();

            rowLayout.addView(makeRootViewCable(row.root));
            LinearLayout childLayout = makeChildrenLayout();

            for (int i = 0; i < row.middleEndItems.size(); i++) {
                Pair <GraphItem, ArrayList <GraphItem>> eachMid = row.middleEndItems.get(i);
                GraphItem mid = eachMid.first;

                childLayout.addView(makeMiddleEndItemsView(mid, eachMid.second, row.root.positionType, row.root.getMode()));
            }

            if (!row.endItems.isEmpty()) {
                childLayout.addView(makeEndItemsView(row.endItems, row.root.positionType, row.root.getMode()));
            }

            rowLayout.addView(childLayout);
            rowsLayout.addView(rowLayout);
        }

        addView(rowsLayout);
        // The flag is set from a posted runnable rather than directly, so it turns true on a later
        // turn of the UI message queue, not while the column is still being added.
        rowsLayout.post(new Runnable() {
            @Override
            public void run() {
                leftRowsAdded = true;
            }
        });
    }

    /**
     * Mid label goes on the outer side and its end items on the side facing the links view: mid
     * then ends for LEFT, ends then mid otherwise.
     */
    private View makeMiddleEndItemsView(GraphItem mid, List <GraphItem> endItems, Position positionType, Mode mode) {
        LinearLayout layout = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(params);

        if (positionType == Position.LEFT) {
            layout.addView(makeMidView(mid));
            layout.addView(makeEndItemsView(endItems, positionType, mode));
        }
        else {
            layout.addView(makeEndItemsView(endItems, positionType, mode));
            layout.addView(makeMidView(mid));
        }

        return layout;
    }

    /**
     * CABLE mode gives round end views; any other mode, including null, gives rectangular port
     * views.
     */
    private View makeEndItemsView(List <GraphItem> endItems, Position positionType, Mode mode) {
        if (mode == Mode.CABLE) {
            return makeEndItemsViewCable(endItems, positionType, mode);
        }

        return makeEndItemsViewPort(endItems, positionType, mode);
    }

    private View makeEndItemsViewCable(List <GraphItem> endItems, Position positionType, Mode mode) {
        LinearLayout layout = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        // The 4 dp padding falls on the side touching the mid label, which is left for LEFT rows
        // and right for right rows.
        if (positionType == Position.LEFT) {
            layout.setPadding(dp4, 0, 0, 0);
        }
        else {
            layout.setPadding(0, 0, dp4, 0);
        }

        for (GraphItem item: endItems) {
            layout.addView(makeEndView(item, positionType, mode));
        }

        return layout;
    }

    /**
     * Same vertical stack as the cable variant but without padding, so port blocks sit directly
     * against the mid label.
     */
    private View makeEndItemsViewPort(List <GraphItem> endItems, Position positionType, Mode mode) {
        LinearLayout layout = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        for (GraphItem item: endItems) {
            layout.addView(makeEndView(item, positionType, mode));
        }

        return layout;
    }

    /**
     * END gravity pushes the left column's rows toward the links view; makeRowsLayoutRight mirrors
     * this with START.
     */
    private LinearLayout makeRowsLayoutLeft() {
        LinearLayout rowsLayout = new LinearLayout(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setLayoutParams(params);

        rowsLayout.setGravity(Gravity.END);

        return rowsLayout;
    }

    private LinearLayout makeRowsLayoutRight() {
        LinearLayout rowsLayout = new LinearLayout(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START;
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setLayoutParams(params);

        rowsLayout.setGravity(Gravity.START);

        return rowsLayout;
    }

    private LinearLayout makeRowLayout() {
        LinearLayout layout = new LinearLayout(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 8 dp top and bottom margins separate consecutive rows.
        params.setMargins(0, dp8, 0, dp8);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(params);

        return layout;
    }

    private LinearLayout makeChildrenLayout() {
        LinearLayout childLayout = new LinearLayout(getContext());

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.setLayoutParams(params);

        return childLayout;
    }

    /**
     * Root label: 36 dp wide, full row height, text running bottom to top and capped at 10 ems.
     * Text colour and font size change only when the item sets them, while the background always
     * falls back to the default colour.
     */
    private View makeRootViewCable(GraphItem rootItem) {
        VerticalTextView verticalTextView = new VerticalTextView(getContext());

        LayoutParams params = new LayoutParams(dp36, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        verticalTextView.setLayoutParams(params);
        verticalTextView.setDirection(VerticalTextView.Direction.BOTTOM_UP);
        verticalTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        verticalTextView.makeBoldItalic();
        if (!TextUtils.isEmpty(rootItem.textColor)) {
            verticalTextView.setTextColor(ViewUtils.parseColor(rootItem.textColor, log));
        }
        verticalTextView.setBackgroundColor(getBGColor(rootItem));
        if (!TextUtils.isEmpty(rootItem.fontSize)) {
            ViewUtils.setTextSize(verticalTextView, rootItem.fontSize, log);
        }

        verticalTextView.setGravity(Gravity.CENTER);
        verticalTextView.setText(rootItem.name);
        verticalTextView.setMaxEms(10);

        return verticalTextView;
    }

    /**
     * Like the root label but without centred gravity, so the text keeps the view's default
     * alignment.
     */
    private View makeMidView(GraphItem midItem) {
        VerticalTextView verticalTextView = new VerticalTextView(getContext());

        LayoutParams params = new LayoutParams(dp36, LayoutParams.MATCH_PARENT);
        verticalTextView.setLayoutParams(params);
        verticalTextView.makeBoldItalic();
        verticalTextView.setDirection(VerticalTextView.Direction.BOTTOM_UP);

        if (!TextUtils.isEmpty(midItem.textColor)) {
            verticalTextView.setTextColor(ViewUtils.parseColor(midItem.textColor, log));
        }

        verticalTextView.setBackgroundColor(getBGColor(midItem));
        if (!TextUtils.isEmpty(midItem.fontSize)) {
            ViewUtils.setTextSize(verticalTextView, midItem.fontSize, log);
        }

        verticalTextView.setText(midItem.name);
        verticalTextView.setMaxEms(10);

        return verticalTextView;
    }

    private View makeEndView(GraphItem endItem, Position positionType, Mode mode) {
        if (mode == Mode.CABLE) {
            return makeEndViewCable(endItem, positionType);
        }

        return makeEndViewPort(endItem, positionType);
    }

    /**
     * A frame holding a 32 dp round label and, on top of it, a 40 dp ring used as the selection
     * mark. The ring is drawn in the item's colour at alpha 128 with a 4 dp stroke and shown only
     * while the item is the pending point A.
     */
    private View makeEndViewCable(GraphItem endItem, Position positionType) {
        int bgColor = getBGColor(endItem);

        FrameLayout frameLayout = new FrameLayout(getContext());
        LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frameParams);

        CustomFontTextView textView = new CustomFontTextView(getContext());
        textView.setSingleLine(true);
        textView.makeRegular();

        GradientDrawable roundDrawable = new GradientDrawable();
        roundDrawable.setShape(GradientDrawable.OVAL);
        roundDrawable.setColor(bgColor);
        roundDrawable.setStroke(1, defaultStrokeColor);

        textView.setBackgroundDrawable(roundDrawable);
        if (!TextUtils.isEmpty(endItem.textColor)) {
            textView.setTextColor(ViewUtils.parseColor(endItem.textColor, log));
        }
        if (!TextUtils.isEmpty(endItem.fontSize)) {
            ViewUtils.setTextSize(textView, endItem.fontSize, log);
        }
        else {
            // Without a font size from the item, end labels default to 12 sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        textView.setGravity(Gravity.CENTER);
        textView.setText(endItem.name);
        // The untagged key holds the item id so makeLink can find this label with findViewWithTag;
        // the keyed tags carry the item, mode and side for onClick and makeLink.
        textView.setTag(endItem.id);
        textView.setTag(R.id.tag_graph_item, endItem);
        textView.setTag(R.id.tag_graph_mode, Mode.CABLE);
        textView.setTag(R.id.tag_graph_position, positionType);
        // In read-only mode no click listener is set, so clicks never start or finish a link.
        if (!this.readOnly) {
            textView.setOnClickListener(this);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp32, dp32);
        params.gravity = Gravity.CENTER;
        frameLayout.addView(textView, params);

        //        Selection View
        GradientDrawable selectionViewDrawable = new GradientDrawable();
        selectionViewDrawable.setShape(GradientDrawable.OVAL);
        selectionViewDrawable.setColor(Color.TRANSPARENT);

        selectionViewDrawable.setStroke(dp4, ColorUtils.setAlphaComponent(bgColor, 128));

        selectionViewDrawable.setSize(dp40, dp40);

        View selectionView = new View(getContext());
        selectionView.setBackground(selectionViewDrawable);
        selectionView.setTag(getSelectionViewTag(endItem));
        // A pending point A restored from the Bundle shows its ring again right after reDraw.
        selectionView.setVisibility(endItem.id.equals(this.newLinkPointAId) ? View.VISIBLE : View.INVISIBLE);

        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(dp40, dp40);
        selectionParams.gravity = Gravity.CENTER;
        frameLayout.addView(selectionView, selectionParams);

        return frameLayout;
    }

    /**
     * Prefixes the item id so the ring's tag differs from the label's own id tag; for id "7" the
     * tag is "selection_view7".
     */
    private String getSelectionViewTag(GraphItem graphItem) {
        return String.format("selection_view%s", graphItem.id);
    }

    /**
     * A 32 dp rectangular label with a 36 by 40 dp selection outline added to the frame after it.
     * On the right side the label is pushed to the frame's end so it lines up against the links
     * view.
     */
    private View makeEndViewPort(final GraphItem endItem, Position positionType) {
        FrameLayout frameLayout = new FrameLayout(getContext());
        LayoutParams frameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(frameParams);

        CustomFontTextView textView = new CustomFontTextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp32, dp32);

        if (positionType == Position.LEFT) {
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        else {
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }
        textView.setLayoutParams(params);

        textView.setGravity(Gravity.CENTER);
        textView.makeRegular();

        if (!TextUtils.isEmpty(endItem.textColor)) {
            textView.setTextColor(ViewUtils.parseColor(endItem.textColor, log));
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        int bgColor = getBGColor(endItem);
        drawable.setColor(bgColor);

        if (positionType == Position.RIGHT) {
            // Radii run as x,y pairs for top-left, top-right, bottom-right, bottom-left, so RIGHT
            // ports round their left corners and LEFT ports their right corners, the side facing
            // the links view.
            drawable.setCornerRadii(new float[] {dp2, dp2, 0, 0, 0, 0, dp2, dp2});
        }
        else {
            drawable.setCornerRadii(new float[] {0, 0, dp2, dp2, dp2, dp2, 0, 0});
        }
        drawable.setStroke(1, defaultStrokeColor);
        textView.setBackground(drawable);

        if (!TextUtils.isEmpty(endItem.fontSize)) {
            ViewUtils.setTextSize(textView, endItem.fontSize, log);
        }
        else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        textView.setText(endItem.name);
        textView.setTag(endItem.id);
        textView.setTag(R.id.tag_graph_item, endItem);
        textView.setTag(R.id.tag_graph_mode, Mode.PORT);
        textView.setTag(R.id.tag_graph_position, positionType);
        if (!this.readOnly) {
            textView.setOnClickListener(this);
        }

        frameLayout.addView(textView);

//        Selection View
        GradientDrawable selectionViewDrawable = new GradientDrawable();
        selectionViewDrawable.setShape(GradientDrawable.RECTANGLE);
        selectionViewDrawable.setColor(Color.TRANSPARENT);

        selectionViewDrawable.setStroke(dp4, ColorUtils.setAlphaComponent(bgColor, 128));

        selectionViewDrawable.setSize(dp36, dp40);

        if (positionType == Position.RIGHT) {
            // Same corner rule as the label, so the outline matches the port's shape.
            selectionViewDrawable.setCornerRadii(new float[] {dp2, dp2, 0, 0, 0, 0, dp2, dp2});
        }
        else {
            selectionViewDrawable.setCornerRadii(new float[] {0, 0, dp2, dp2, dp2, dp2, 0, 0});
        }

        View selectionView = new View(getContext());
        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(dp36, dp40);
        selectionView.setLayoutParams(selectionParams);
        selectionView.setBackground(selectionViewDrawable);
        selectionView.setTag(getSelectionViewTag(endItem));
        selectionView.setVisibility(endItem.id.equals(this.newLinkPointAId) ? View.VISIBLE : View.INVISIBLE);

        frameLayout.addView(selectionView);

        return frameLayout;
    }

    /**
     * Parses the item's own colour when present, otherwise returns the colour resolved in init.
     */
    private int getBGColor(GraphItem item) {
        if (!TextUtils.isEmpty(item.color)) {
            return ViewUtils.parseColor(item.color, log);
        }

        return defaultBGColor;
    }

    /**
     * Mirror of addLeftRows: the children column comes first and the root label last, putting the
     * root on the right outer edge.
     */
    private void addRightRows() {
        LinearLayout rowsLayout = makeRowsLayoutRight();

        for (Row row: this.rightRows) {
            LinearLayout rowLayout = makeRowLayout();

            LinearLayout childLayout = makeChildrenLayout();

            for (int i = 0; i < row.middleEndItems.size(); i++) {
                Pair <GraphItem, ArrayList <GraphItem>> eachMid = row.middleEndItems.get(i);
                GraphItem mid = eachMid.first;

                childLayout.addView(makeMiddleEndItemsView(mid, eachMid.second, row.root.positionType, row.root.getMode()));
            }

            if (!row.endItems.isEmpty()) {
                childLayout.addView(makeEndItemsView(row.endItems, row.root.positionType, row.root.getMode()));
            }

            rowLayout.addView(childLayout);
            rowLayout.addView(makeRootViewCable(row.root));

            rowsLayout.addView(rowLayout);
        }

        addView(rowsLayout);
        rowsLayout.post(new Runnable() {
            @Override
            public void run() {
                rightRowsAdded = true;
            }
        });
    }

    /**
     * Only views carrying a graph item tag, which means end labels, do anything here. A linked
     * item is reported to the listener. Otherwise the first click marks point A, a second click on
     * the same item clears it, and a click on a different item creates the link and clears the
     * pending state.
     */
    @Override
    public void onClick(View v) {
        Object o = v.getTag(R.id.tag_graph_item);
        if (o == null) {
            return;
        }

        GraphItem graphItem = (GraphItem) o;

        // Checked first, so an already linked item can be neither point A nor point B of a new
        // link.
        if (this.value.isLinked(graphItem)) {
            this.eventsListener.onLinkClick(graphItem);
        }
        else if (this.newLinkPointAId == null) { // there was no point A yet
            this.newLinkPointAId = graphItem.id;
            addLinkPointASelection(graphItem);
        }
        else if (this.newLinkPointAId.equals(graphItem.id)) { // this was point A and now removing
            this.newLinkPointAId = null;
            removeLinkPointASelection(graphItem);
        }
        else { // this will be the new link
            // Point A is looked up in the value by its stored id, so a pending pick restored from
            // the Bundle still resolves after reDraw.
            GraphItem pointA = this.value.findItemById(this.newLinkPointAId);
            removeLinkPointASelection(pointA);

            addNewLink(pointA, graphItem);

            this.newLinkPointAId = null;
        }
    }

    /**
     * Searches this view's hierarchy for the ring tagged for the item and makes it visible.
     */
    private void addLinkPointASelection(GraphItem item) {
        View selectionView = findViewWithTag(getSelectionViewTag(item));
        selectionView.setVisibility(VISIBLE);
    }

    private void removeLinkPointASelection(GraphItem item) {
        View selectionView = findViewWithTag(getSelectionViewTag(item));
        selectionView.setVisibility(INVISIBLE);
    }

    /**
     * The link is added to the value's list, so saveState keeps it, and drawn on the links view
     * straight away instead of waiting for ShowLinksTask.
     */
    private void addNewLink(GraphItem pointA, GraphItem pointB) {
        this.value.getLinks().add(new LinkItem(pointA.id, pointB.id));
        this.linksView.addNewLink(makeLink(pointA, pointB));
    }

    /**
     * For each end that is not collapsed, finds its label by id, reads its side, and takes its top
     * relative to this view plus 16 dp, the middle of the 32 dp label. For example, a label 120 px
     * down with dp16 = 32 px gives y = 152. A collapsed end gets a null point, and the link
     * carries that end's display name, with point A checked first.
     */
    private ConnectorLinksView.Link makeLink(GraphItem pointA, GraphItem pointB) {
        ConnectorLinksView.Point pA = null;
        boolean aCollapsed = this.value.isCollapsed(pointA);
        if (!aCollapsed) {
            View view = findViewWithTag(pointA.id);
            Position position = (Position) view.getTag(R.id.tag_graph_position);

            float relativeTop = getRelativeTop(view) + dp16;

            pA = new ConnectorLinksView.Point(position, relativeTop);
        }

        ConnectorLinksView.Point pB = null;
        boolean bCollapsed = this.value.isCollapsed(pointB);
        if (!bCollapsed) {
            View view = findViewWithTag(pointB.id);
            Position position = (Position) view.getTag(R.id.tag_graph_position);

            float relativeTop = getRelativeTop(view) + dp16;

            pB = new ConnectorLinksView.Point(position, relativeTop);
        }

        // Colour and line type come from point A only.
        ConnectorLinksView.Link link = new ConnectorLinksView.Link(pointA.id, pA, pB, getBGColor(pointA));
        if (aCollapsed) {
            link.collapsedItemName = makeCollapsedItemName(pointA);
        }
        else if (bCollapsed) {
            link.collapsedItemName = makeCollapsedItemName(pointB);
        }

        link.setLineType(pointA.getLineType());

        return link;
    }

    /**
     * Joins the end item's name with its grandparent's name when it has one: an end "3" whose
     * grandparent is "Trunk" gives "3-Trunk", and with no grandparent just "3".
     */
    private String makeCollapsedItemName(GraphItem item) {
        String endName = item.name;
        String rootName = "";
        if (item.parentItem != null &&
            item.parentItem.parentItem != null) {
            rootName = String.format("-%s", item.parentItem.parentItem.name);
        }

        return String.format("%s%s", endName, rootName);
    }

    /**
     * Need to go up the view-hierarchy because Android calculates Top in child-relative to parent.
     *
     * @param myView one of the children
     *
     * @return the top of the child relative to this view
     */
    private int getRelativeTop(View myView) {
        // Adds each ancestor's top until the parent is this view; the view passed in must be a
        // descendant of this one.
        if (myView.getParent() == this) {
            return myView.getTop();
        }

        return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The pending id is stored even when it is null, so show reads back null. The links are stored
     * only when a value and its list exist.
     */
    public void saveState(Bundle bundle) {
        bundle.putString(KEY_NEW_LINK_POINT_A_ID, this.newLinkPointAId);

        if (this.value != null &&
            this.value.getLinks() != null) {

            bundle.putSerializable(KEY_CURRENT_LINKS, this.value.getLinks());
        }
    }

    /**
     * Recomputes link positions from the current layout with the same delayed task, without
     * clearing the flags, so after a finished draw it builds links on its first run.
     */
    public void invalidateLinks() {
        showCurrentLinks();
    }

    /**
     * Implemented by the host; the same instance is also handed to each ConnectorLinksView.
     */
    public interface EventsListener {
        int getScreenWidth();
        void onLinkClick(GraphItem item);
        void onLinkClick(String collapsedName);
    }

    /**
     * One root item with its mid items, kept in sorted order and each paired with its own sorted
     * end items, plus the end items attached directly to the root.
     */
    private final class Row {

        GraphItem root;

        ArrayList <Pair <GraphItem, ArrayList <GraphItem>>> middleEndItems;
        ArrayList <GraphItem> endItems;

        Row(GraphItem root) {
            this.root = root;
            this.middleEndItems = new ArrayList <> ();
            this.endItems = new ArrayList <> ();
        }
    }

    /**
     * Waits until both columns are added, then builds every stored link and posts the list to the
     * links view so it is drawn on that view's queue.
     */
    private final class ShowLinksTask extends RunnableTask {
        @Override
        protected void execute() {
            if (leftRowsAdded &&
                rightRowsAdded) {

                final List <ConnectorLinksView.Link> links = new ArrayList <> (value.getLinks().size());
                for (LinkItem each : value.getLinks()) {
                    // Each LinkItem is resolved to its two items by id in the value before
                    // makeLink reads their on-screen positions.
                    links.add(makeLink(value.findItemById(each.from), value.findItemById(each.to)));
                }

                linksView.post(new Runnable() {
                    @Override
                    public void run() {
                        linksView.showLinks(links);
                    }
                });
            }
            else {
                // Reschedules this same task 50 ms later and keeps doing so until both flags are
                // true.
                postDelayed(this, 50);
            }
        }

        /**
         * Logs the exception after the base class has handled the interruption.
         */
        @Override
        protected void onInterrupted(Exception e) {
            super.onInterrupted(e);

            log.toError(e);
        }
    }
}
