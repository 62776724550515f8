// Stand-in for peridy's xyz.peridy.shimmerlayout.ShimmerLayout (served by no registry here): a
// FrameLayout that draws a light band sweeping across its children, driven by the ShimmerGroup it
// joins.
package xyz.peridy.shimmerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShimmerLayout extends FrameLayout {

    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShimmerGroup shimmerGroup;

    public ShimmerLayout(Context context) {
        this(context, null);
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setShimmerGroup(ShimmerGroup group) {
        if (shimmerGroup == group) {
            return;
        }
        if (shimmerGroup != null) {
            shimmerGroup.removeView(this);
        }
        shimmerGroup = group;
        if (group != null && isAttachedToWindow()) {
            group.addView(this);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shimmerGroup != null) {
            shimmerGroup.addView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (shimmerGroup != null) {
            shimmerGroup.removeView(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shimmerGroup == null || getWidth() == 0) {
            return;
        }
        float band = getWidth() / 3f;
        float x = -band + shimmerGroup.getProgress() * (getWidth() + 2 * band);
        shimmerPaint.setShader(new LinearGradient(x - band, 0, x + band, 0,
                new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), shimmerPaint);
    }
}
