package com.lanberix.streamline.ui.adapter.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider under every row of a grid of columnsCount columns, except under
 * the last row.
 */
public class NoLastDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int columnsCount;
    private final Rect bounds = new Rect();

    public NoLastDividerItemDecoration(Context context, int columnsCount) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.columnsCount = columnsCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (divider == null || position == RecyclerView.NO_POSITION || isInLastRow(parent, position, state.getItemCount())) {
            outRect.setEmpty();
        } else {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int itemCount = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || isInLastRow(parent, position, itemCount)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(bounds.left, top, bounds.right, bottom);
            divider.draw(c);
        }
    }

    private boolean isInLastRow(RecyclerView parent, int position, int itemCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager && columnsCount > 1) {
            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) layoutManager).getSpanSizeLookup();
            return lookup.getSpanGroupIndex(position, columnsCount) == lookup.getSpanGroupIndex(itemCount - 1, columnsCount);
        }
        return position == itemCount - 1;
    }
}
