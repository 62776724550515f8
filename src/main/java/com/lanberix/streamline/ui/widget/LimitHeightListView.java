/*
 * Caps how tall the list may measure itself: when a positive limit is set and the parent offers
 * more height, the height spec is shrunk to the limit before the normal ListView measuring runs.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LimitHeightListView extends ListView {

    private int heightLimit;

    public LimitHeightListView(Context context) {
        super(context);
    }

    public LimitHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LimitHeightListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * In pixels; zero (the default) or a negative value turns the cap off.
     */
    public void setHeightLimit(int limit) {
        this.heightLimit = limit;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Only the size is lowered and the mode kept, e.g. limit 300 with an offered 800 becomes
        // 300 in the same mode, while an offer of 200 is left as it is.
        if ( heightLimit > 0 && heightLimit < currentHeight ) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightLimit, mode);
        }
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }
}
