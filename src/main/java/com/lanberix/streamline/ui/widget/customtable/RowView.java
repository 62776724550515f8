/*
 * Lays out one table row horizontally with a weight sum equal to maxColumns. When built with
 * hasDivider, it reserves extra height in onMeasure and draws a line across that strip in onDraw,
 * using sizes resolved once by initDividerPaint. Its background is a rectangle GradientDrawable
 * whose top and bottom corners can be rounded separately, which lets CustomTable join neighboring
 * rows into one block.
 */
package com.lanberix.streamline.ui.widget.customtable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lanberix.streamline.R;
import com.lanberix.streamline.ui.utils.DensityConverter;

final class RowView extends LinearLayout {

    private int maxColumns;
    private Paint dividerPaint;
    private int dividerHeight;
    private int dp6;
    private int dp2;
    private boolean hasDivider;

    public RowView(Context context, int maxColumns, boolean hasDivider) {
        super(context);
        this.maxColumns = maxColumns;
        this.hasDivider = hasDivider;
        init();
    }

    /**
     * Adds dp2 above and below the divider plus its thickness; with dp2 of 2px and a 1px divider,
     * the row grows by 5px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (hasDivider) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + dp2 * 2 + dividerHeight);
        }
    }

    /**
     * The y of height - (dp2 + dividerHeight) keeps the line inside the strip reserved by
     * onMeasure; it is inset dp6 from the left and dp6 + dp2 from the right.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasDivider) {
            canvas.drawLine(dp6, getHeight() - (dp2 + dividerHeight),
                    getWidth() - (dp6 + dp2), getHeight() - (dp2 + dividerHeight), dividerPaint);
        }
    }

    /**
     * Called from the constructor after maxColumns and hasDivider are set, since both are read
     * here; without a divider the size fields stay 0.
     */
    void init() {
        setOrientation(HORIZONTAL);
        setWeightSum(maxColumns);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (hasDivider) {
            initDividerPaint();
        }
    }

    private void initDividerPaint() {
        dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider);
        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.divider_light));
        dividerPaint.setStrokeWidth(dividerHeight);
        dp2 = getResources().getDimensionPixelSize(R.dimen.dp2);
        dp6 = getResources().getDimensionPixelSize(R.dimen.dp6);
    }

    @Override
    public void setBackgroundColor(int color) {
        setBackgroundColor(color, true, true);
    }

    /**
     * Rounded ends use a 16dp radius and square ends 0; each call installs a new drawable.
     */
    void setBackgroundColor(int color, boolean roundTop, boolean roundBottom) {
        float bubbleCornerRadius = DensityConverter.dp(getContext(), 16);
        float topRadius = roundTop ? bubbleCornerRadius : 0;
        float bottomRadius = roundBottom ? bubbleCornerRadius : 0;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadii(new float[]{
                topRadius, topRadius, topRadius, topRadius, // x,y top-left and top-right
                bottomRadius, bottomRadius, bottomRadius, bottomRadius // x,y bottom-right and bottom-left
        });
        setBackground(gradientDrawable);
    }
}
