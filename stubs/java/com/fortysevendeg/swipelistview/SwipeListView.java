// Stand-in for 47 Degrees' com.fortysevendeg.swipelistview.SwipeListView (served by no registry
// here): a ListView whose rows hold a front view over a back view (ids given to the constructor);
// opening a row slides its front view aside (left in SWIPE_MODE_LEFT, leaving offsetLeft of it in
// view) to show the back view; a horizontal fling or a long press (when enabled) opens a row, a
// fling back closes it; scrolling closes every open row when enabled.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    private static final long ANIMATION_TIME = 250;

    private int swipeFrontView;
    private int swipeBackView;
    private int swipeMode = SWIPE_MODE_BOTH;
    private float offsetLeft;
    private float offsetRight;
    private boolean swipeOpenOnLongPress;
    private boolean swipeCloseAllItemsWhenMoveList;
    /** Open rows (adapter positions) and the side they were opened to. */
    private final Set<Integer> openedToRight = new HashSet<>();
    private final Set<Integer> openedToLeft = new HashSet<>();
    private GestureDetector gestureDetector;

    public SwipeListView(Context context, int swipeBackView, int swipeFrontView) {
        super(context);
        this.swipeFrontView = swipeFrontView;
        this.swipeBackView = swipeBackView;
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Rows open or close here only on a horizontal fling, one whose horizontal speed
                // is at least twice its vertical speed; the library also moves the front view with
                // the finger during a drag.
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY) * 2) {
                    return false;
                }
                int position = pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == INVALID_POSITION) {
                    return false;
                }
                boolean toRight = velocityX > 0;
                if (isOpen(position)) {
                    closeAnimate(position);
                    return true;
                }
                if (allows(toRight)) {
                    open(position, toRight);
                    return true;
                }
                return false;
            }
        });
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (swipeCloseAllItemsWhenMoveList && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeOpenedItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!swipeOpenOnLongPress || swipeMode == SWIPE_MODE_NONE) {
                    return false;
                }
                openAnimate(position);
                return true;
            }
        });
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        this.swipeOpenOnLongPress = swipeOpenOnLongPress;
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
        this.swipeCloseAllItemsWhenMoveList = swipeCloseAllItemsWhenMoveList;
    }

    private boolean allows(boolean toRight) {
        switch (swipeMode) {
            case SWIPE_MODE_NONE:
                return false;
            case SWIPE_MODE_LEFT:
                return !toRight;
            case SWIPE_MODE_RIGHT:
                return toRight;
            default:
                return true;
        }
    }

    private boolean isOpen(int position) {
        return openedToRight.contains(position) || openedToLeft.contains(position);
    }

    /** Opens the row to the side the swipe mode allows (left first). */
    public void openAnimate(int position) {
        if (isOpen(position)) {
            return;
        }
        open(position, !allows(false));
    }

    private void open(int position, boolean toRight) {
        (toRight ? openedToRight : openedToLeft).add(position);
        View front = frontViewOf(position);
        if (front != null) {
            front.animate().translationX(targetOffset(front, toRight)).setDuration(ANIMATION_TIME);
        }
        onOpened(position, toRight);
    }

    public void closeAnimate(int position) {
        boolean fromRight = openedToRight.remove(position);
        boolean fromLeft = openedToLeft.remove(position);
        View front = frontViewOf(position);
        if (front != null) {
            front.animate().translationX(0).setDuration(ANIMATION_TIME);
        }
        if (fromRight || fromLeft) {
            onClosed(position, fromRight);
        }
    }

    public void closeOpenedItems() {
        for (Integer position : new HashSet<>(openedToLeft)) {
            closeAnimate(position);
        }
        for (Integer position : new HashSet<>(openedToRight)) {
            closeAnimate(position);
        }
    }

    private float targetOffset(View front, boolean toRight) {
        int width = front.getWidth() > 0 ? front.getWidth() : getWidth();
        return toRight ? width - offsetRight : -width + offsetLeft;
    }

    private View frontViewOf(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return null;
        }
        View front = swipeFrontView != 0 ? row.findViewById(swipeFrontView) : null;
        return front != null ? front : row;
    }

    /** Rows are recycled: each laid-out row shows the open state of the position it now holds. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            View row = getChildAt(i);
            View front = swipeFrontView != 0 ? row.findViewById(swipeFrontView) : null;
            if (front == null) {
                continue;
            }
            front.animate().cancel();
            if (openedToLeft.contains(position)) {
                front.setTranslationX(targetOffset(front, false));
            } else if (openedToRight.contains(position)) {
                front.setTranslationX(targetOffset(front, true));
            } else {
                front.setTranslationX(0);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Called when a row has been opened. */
    protected void onOpened(int position, boolean toRight) {
    }

    /** Called when a row has been closed. */
    protected void onClosed(int position, boolean fromRight) {
    }
}
