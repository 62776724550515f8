/*
 * Draws a breadcrumb path of titled items inside a horizontal scroll view, with a root piece at
 * the start and the last item shown as the active, non-clickable one. setItems clears the path and
 * builds the pieces on a new worker thread, which hands each view to the UI thread through posts;
 * a generation number stamped on the worker makes posts from a superseded setItems call drop their
 * views. Once the pieces are queued, layout rules chain them so they overlap, and the scroll view
 * is moved to the end. Clicks report the piece's level, 0 for the root and index plus one for an
 * item.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;

public class NavigationPanel extends RelativeLayout {

    public interface Item {
        String getTitle();
    }

    public interface ItemClickListener {
        void onItemClick(int level);
    }

    protected HorizontalScrollView scrollView;
    protected RelativeLayout visualPathView;
    protected ItemClickListener itemClickListener;

    protected List<? extends Item> items;
    /**
     * Bumped by each setItems call and compared when queued views are added; the ThreadLocals let
     * the helpers, when run on a worker, see that worker's own generation and item list.
     */
    private int generation;
    private final ThreadLocal<Integer> workerGeneration = new ThreadLocal<>();
    private final ThreadLocal<List<? extends Item>> workerItems = new ThreadLocal<>();

    public NavigationPanel(Context context) {
        super(context);
        inflate(context);
    }

    public NavigationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    protected void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.navigation_panel, this, true);
        scrollView = ViewUtils.getHorizontalScrollView(this, R.id.visualPathScroll);
        visualPathView = ViewUtils.getRelativeLayout(this, R.id.visualPath);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(final List<? extends Item> items) {
        this.items = items;
        // The generation is raised before the old views are removed and the worker starts, so
        // views still queued by an earlier worker carry an older number and are skipped.
        final int gen = ++generation;
        visualPathView.removeAllViews();
        new Thread(new Runnable() {
            @Override
            public void run() {
                workerGeneration.set(gen);
                workerItems.set(items);
                VisualPathItemClickListener clickListener = new VisualPathItemClickListener();
                // With no items only the root piece is shown, tagged level 0 and not clickable,
                // and no margins are applied.
                if (items == null || items.isEmpty()) {
                    View rootItem = createVisualPathView("", true);
                    rootItem.setTag(0);
                    rootItem.setClickable(false);
                    addPathView(rootItem);
                    updateScroll();
                } else {
                    fillNavigationPanel(clickListener);
                }
            }
        }).start();
    }

    /**
     * A null captured generation means the caller's thread carries no stamp, and the view is then
     * added without the check.
     */
    void addPathView(final View view) {
        if (visualPathView == null) {
            return;
        }
        final Integer gen = workerGeneration.get();
        visualPathView.post(new Runnable() {
            @Override
            public void run() {
                if (gen != null && gen != generation) {
                    return;
                }
                visualPathView.addView(view);
            }
        });
    }

    /**
     * After a 100 ms delay, scrolls to the full width of the path so its end comes into view.
     */
    void updateScroll() {
        if (scrollView == null) {
            return;
        }
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(visualPathView.getWidth(), 0);
            }
        }, 100);
    }

    /**
     * Uses the worker's list when present, else the field. Items are added last to first, so child
     * 0 is the last item and the root becomes the final child; tags hold the level reported on
     * click (index + 1), and ids start at 2 because the root takes id 1, which updateMargins
     * relies on.
     */
    void fillNavigationPanel(VisualPathItemClickListener cLickListener) {
        List<? extends Item> items = workerItems.get() != null ? workerItems.get() : this.items;
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            View visualItem = createVisualPathView(item.getTitle(), false);
            visualItem.setTag(i + 1);
            visualItem.setId(i + 2);
            // The last item is the current position: it gets the active text colour and pressed
            // background and no click listener.
            if (i == items.size() - 1) {
                visualItem.setClickable(false);
                ViewUtils.setTextColor(ViewUtils.getTextView(visualItem, R.id.title), R.color.nav_panel_text_active);
                visualItem.setBackgroundResource(R.drawable.path_next_pressed);
            } else {
                visualItem.setOnClickListener(cLickListener);
            }
            addPathView(visualItem);
        }

        View rootItem = createVisualPathView("", true);
        rootItem.setTag(0);
        rootItem.setId(1);
        rootItem.setOnClickListener(cLickListener);
        addPathView(rootItem);
        updateMargins();
    }

    protected void updateMargins() {
        if (visualPathView == null) {
            return;
        }
        // Posted after the item views' own posts from the same thread, so it runs once they have
        // been queued for adding.
        visualPathView.post(new Runnable() {
            @Override
            public void run() {
                int negative = getResources().getDimensionPixelSize(R.dimen.nav_panel_item_offset);
                // Each child is placed right of the next child, so with two items the children
                // [item 1 (id 3), item 0 (id 2), root (id 1)] line up root, item 0, item 1 from
                // the left; the root, being last, keeps its own params, and the negative left
                // margin makes neighbours overlap by the item offset.
                for (int i = 0; i < visualPathView.getChildCount()-1; i++) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RIGHT_OF, visualPathView.getChildAt(i + 1).getId());
                    params.setMargins(-negative, 0, 0, 0);
                    visualPathView.getChildAt(i).setLayoutParams(params);
                }
                updateScroll();
            }
        });
    }

    /**
     * The root piece is a bare view with the first-piece background and ignores the title; other
     * pieces inflate the item layout and show the title.
     */
    protected View createVisualPathView(String title, boolean isTheFirst) {
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        View visualPathPart;
        if (isTheFirst) {
            visualPathPart = new View(getContext());
            visualPathPart.setLayoutParams(viewParams);
            visualPathPart.setBackgroundResource(R.drawable.path_first);
        } else {
            visualPathPart = LayoutInflater.from(getContext()).inflate(R.layout.event_visual_path_item, null);
            visualPathPart.setLayoutParams(viewParams);
            ViewUtils.getTextView(visualPathPart, R.id.title).setText(title);
        }
        return visualPathPart;
    }

    final class VisualPathItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the level set when the piece was built; the cast unboxes it, so it must
            // be an Integer.
            int level = (int) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(level);
            }
        }
    }
}
