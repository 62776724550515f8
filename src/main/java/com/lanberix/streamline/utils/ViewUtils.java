/*
 * Gathers static helpers for Android views: casting findViewById lookups, null-tolerant visibility
 * and text styling, parsing of colour and size strings, and bitmap decoding with power-of-two
 * downsampling. Typefaces loaded from assets are cached in one shared map that is only touched
 * while synchronized on it. Four nested builders take chained setters and then paint everything at
 * once into an ARGB_8888 bitmap wrapped as a BitmapDrawable. The donut builder reuses the pie
 * builder's size, slice and text steps and only adds a centre circle.
 */
package com.lanberix.streamline.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.collection.SparseArrayCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.swipe.SwipeLayout;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.widget.CustomFontButton;
import com.lanberix.streamline.ui.widget.Font;
import com.lanberix.streamline.ui.widget.HeaderPanel;
import com.lanberix.streamline.ui.widget.Hole;
import com.lanberix.streamline.ui.widget.ProgressWheel;
import com.lanberix.streamline.ui.widget.SelectableTextView;
import com.lanberix.streamline.ui.widget.SitePanel;
import com.lanberix.streamline.ui.widget.Switch;

import java.util.HashMap;
import java.util.Map;

/**
 * View helpers: typed findViewById, visibility, text colour, size and font, colour parsing,
 * bitmap helpers and the drawable builders used for counters and map clusters.
 */
public final class ViewUtils {

    /**
     * Keyed by asset path and read or written only inside getTypeface's synchronized block;
     * entries are never removed, so each path is loaded at most once per process, while a failed
     * load is not stored.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private ViewUtils() {
    }

    /* ---------------- typed findViewById ---------------- */

    public static View getSimpleView(View parent, int id) { return parent.findViewById(id); }
    /**
     * Each cast throws ClassCastException if the id belongs to a view of another type; a null from
     * findViewById passes the cast and comes back as null.
     */
    public static TextView getTextView(View parent, int id) { return (TextView) parent.findViewById(id); }
    public static ImageView getImageView(View parent, int id) { return (ImageView) parent.findViewById(id); }
    public static RelativeLayout getRelativeLayout(View parent, int id) { return (RelativeLayout) parent.findViewById(id); }
    public static LinearLayout getLinearLayout(View parent, int id) { return (LinearLayout) parent.findViewById(id); }
    public static FrameLayout getFrameView(View parent, int id) { return (FrameLayout) parent.findViewById(id); }
    public static ViewGroup getViewGroup(View parent, int id) { return (ViewGroup) parent.findViewById(id); }
    public static Button getButton(View parent, int id) { return (Button) parent.findViewById(id); }
    public static ImageButton getImageButton(View parent, int id) { return (ImageButton) parent.findViewById(id); }
    public static ToggleButton getToggleButton(View parent, int id) { return (ToggleButton) parent.findViewById(id); }
    public static CheckBox getCheckbox(View parent, int id) { return (CheckBox) parent.findViewById(id); }
    public static EditText getEditText(View parent, int id) { return (EditText) parent.findViewById(id); }
    public static AutoCompleteTextView getAutoCompleteTextView(View parent, int id) { return (AutoCompleteTextView) parent.findViewById(id); }
    public static ListView getListView(View parent, int id) { return (ListView) parent.findViewById(id); }
    public static ExpandableListView getExpandableListView(View parent, int id) { return (ExpandableListView) parent.findViewById(id); }
    public static ScrollView getScrollView(View parent, int id) { return (ScrollView) parent.findViewById(id); }
    public static HorizontalScrollView getHorizontalScrollView(View parent, int id) { return (HorizontalScrollView) parent.findViewById(id); }
    public static TableLayout getTableLayout(View parent, int id) { return (TableLayout) parent.findViewById(id); }
    public static ProgressBar getProgressBar(View parent, int id) { return (ProgressBar) parent.findViewById(id); }
    public static ViewPager getViewPager(View parent, int id) { return (ViewPager) parent.findViewById(id); }
    public static SwipeLayout getSwipeView(View parent, int id) { return (SwipeLayout) parent.findViewById(id); }
    public static Switch getSwitch(View parent, int id) { return (Switch) parent.findViewById(id); }
    public static HeaderPanel getHeaderPanel(View parent, int id) { return (HeaderPanel) parent.findViewById(id); }
    public static SitePanel getSitePanel(View parent, int id) { return (SitePanel) parent.findViewById(id); }
    public static SelectableTextView getSelectableTextView(View parent, int id) { return (SelectableTextView) parent.findViewById(id); }
    public static ProgressWheel getProgressWheel(View parent, int id) { return (ProgressWheel) parent.findViewById(id); }
    public static Hole getHoleView(View parent, int id) { return (Hole) parent.findViewById(id); }
    public static CustomFontButton getCustomFontButton(View parent, int id) { return (CustomFontButton) parent.findViewById(id); }

    /* ---------------- visibility ---------------- */

    /** VISIBLE or GONE; a null view is ignored. */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean isVisible(View view) {
        // Checks only this view's own flag, not its parents', so a VISIBLE child of a GONE layout
        // still gives true; INVISIBLE and GONE both give false.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** INVISIBLE (keeps its space) or VISIBLE; a null view is ignored. */
    public static void setHidden(View view, boolean hidden) {
        if (view != null) {
            view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static void rotateView(View view, float angle) {
        // rotation() animates to an absolute angle rather than adding to the current one, so two
        // calls with 180 leave the view at 180, not 360.
        view.animate()
                .rotation(angle)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(800L)
                .start();
    }

    /* ---------------- text ---------------- */

    /** Sets the text colour from a colour resource. */
    public static void setTextColor(TextView view, int colorRes) {
        if (view != null) {
            // colorRes must be a colour resource id, resolved to an ARGB value through the view's
            // context; a plain colour int is not a resource id.
            view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
        }
    }

    /** Parses "#RRGGBB", "#AARRGGBB", "#RGB", a hex string without '#' or a colour name; throws IllegalArgumentException otherwise. */
    public static int parseColor(String color) {
        if (color == null) {
            throw new IllegalArgumentException("Color is null");
        }
        String value = color.trim();
        // Color.parseColor has no three-digit form, so each digit is doubled: "#1a3" becomes
        // "#11aa33". A colour name made only of hex letters, such as "bad", matches too and
        // becomes "#bbaadd".
        if (value.matches("#?[0-9a-fA-F]{3}")) {
            String hex = value.startsWith("#") ? value.substring(1) : value;
            value = "#" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        } else if (value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }

    /** As {@link #parseColor(String)}, but a bad value is logged and gives black. */
    public static int parseColor(String color, Logger log) {
        try {
            return parseColor(color);
        } catch (RuntimeException e) {
            if (log != null) {
                log.toError(String.format("Cannot parse color '%s'", color));
            }
            return Color.BLACK;
        }
    }

    /** Sets the text size from a value such as "12", "12sp", "12dp" or "12px"; a bad value is logged and ignored. */
    public static void setTextSize(TextView view, String size, Logger log) {
        if (view == null || size == null) {
            return;
        }
        // Locale.ROOT keeps suffix matching independent of the device language, so "12SP" and
        // "12sp" behave alike.
        String value = size.trim().toLowerCase(java.util.Locale.ROOT);
        // No recognised suffix means sp, so "12" is 12sp.
        int unit = TypedValue.COMPLEX_UNIT_SP;
        if (value.endsWith("px")) {
            unit = TypedValue.COMPLEX_UNIT_PX;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("dp") || value.endsWith("dip")) {
            unit = TypedValue.COMPLEX_UNIT_DIP;
            // "12dp" and "12dip" both become "12".
            value = value.replace("dip", "").replace("dp", "");
        } else if (value.endsWith("pt")) {
            unit = TypedValue.COMPLEX_UNIT_PT;
            value = value.substring(0, value.length() - 2);
        } else if (value.endsWith("sp")) {
            value = value.substring(0, value.length() - 2);
        }
        try {
            // Float.parseFloat accepts "12.5"; an unknown unit such as "12em", or a bare "px",
            // leaves text that fails here, so the error is logged with the original string and the
            // view keeps its previous size.
            view.setTextSize(unit, Float.parseFloat(value.trim()));
        } catch (NumberFormatException e) {
            if (log != null) {
                log.toError(String.format("Cannot parse font size '%s'", size));
            }
        }
    }

    public static void setFont(Context context, TextView view, Font font) {
        setupTypeface(context, view, font.getAssetName());
    }

    /** Sets a typeface loaded from the assets (cached per path). */
    public static void setupTypeface(Context context, TextView view, String assetPath) {
        if (view == null) {
            return;
        }
        // A null typeface means the asset could not be loaded, and the view then keeps whatever
        // typeface it had.
        Typeface typeface = getTypeface(context, assetPath);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    private static Typeface getTypeface(Context context, String assetPath) {
        // Holding the lock through createFromAsset means a second thread asking for the same path
        // waits and then finds the cached instance instead of loading it again.
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                } catch (RuntimeException e) {
                    // Returning before the put leaves nothing in the cache, so a missing asset is
                    // tried again on every call.
                    return null;
                }
                TYPEFACES.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /* ---------------- bitmaps ---------------- */

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy, so changing or recycling the result
        // affects the drawable too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as plain colour drawables, report -1, and the
        // clamp to 1 keeps createBitmap from rejecting a zero or negative size, giving a 1x1
        // bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds set here stay on the caller's drawable after the call returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Decodes a file downsampled (by powers of two) to no less than the requested size. */
    public static Bitmap decodeBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels; the second
        // pass decodes with the sample size from those dimensions and returns null if the file
        // cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes a file and scales it to fit within the given size, keeping its proportions. */
    public static Bitmap scaleBitmap(String path, int maxWidth, int maxHeight) {
        Bitmap source = decodeBitmapFromPath(path, maxWidth, maxHeight);
        if (source == null) {
            return null;
        }
        // The smaller ratio keeps the whole image inside the box: 1000x500 into 400x400 gives
        // min(0.4, 0.8) = 0.4 and so 400x200. A scale of 1 or more returns the source as is, so
        // images are never enlarged.
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        if (scale >= 1f) {
            return source;
        }
        // Rounding can reach zero for very thin images, so each side is kept at least 1 pixel.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap may return the very same instance, and recycling it then would
        // destroy the result.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Finds the largest power of two that keeps both sides at or above the request: 4000x3000
        // against 1000x1000 halves to 2000x1500; at 1 both halves pass, so it becomes 2; at 2,
        // 1500/2 = 750 is under 1000, so 2 is returned and decodes to about 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /* ---------------- drawable builders ---------------- */

    /**
     * Draws a text (a counter) over a drawable, or alone, at one of the positions, with offsets
     * and padding in pixels.
     */
    public static class TextDrawableBuilder {
        public enum TextPosition { CENTER, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_CENTER }

        private final Context context;
        private Drawable drawable;
        private String text;
        private TextPosition textPosition = TextPosition.CENTER;
        private int textColor = Color.BLACK;
        private float textSize;
        private int offsetHorizontal;
        private int offsetVertical;
        private int paddingBottom;
        private int paddingRight;

        public TextDrawableBuilder(Context context) {
            this.context = context;
            // The default is 12sp converted to pixels with scaledDensity, which is why setTextSize
            // takes pixels rather than sp.
            this.textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        }

        public TextDrawableBuilder(Context context, Drawable drawable) {
            this(context);
            this.drawable = drawable;
        }

        public TextDrawableBuilder(Context context, int drawableRes) {
            this(context, ContextCompat.getDrawable(context, drawableRes));
        }

        public TextDrawableBuilder setDrawable(Drawable drawable) { this.drawable = drawable; return this; }
        public TextDrawableBuilder setText(String text) { this.text = text; return this; }
        public TextDrawableBuilder setTextPosition(TextPosition position) { this.textPosition = position; return this; }
        public TextDrawableBuilder setTextColor(int color) { this.textColor = color; return this; }
        public TextDrawableBuilder setTextSize(float sizePx) { this.textSize = sizePx; return this; }
        public TextDrawableBuilder setOffsetHorizontal(int offset) { this.offsetHorizontal = offset; return this; }
        public TextDrawableBuilder setOffsetVertical(int offset) { this.offsetVertical = offset; return this; }
        public TextDrawableBuilder setPaddingBottom(int padding) { this.paddingBottom = padding; return this; }
        public TextDrawableBuilder setPaddingRight(int padding) { this.paddingRight = padding; return this; }

        public Drawable build() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // A null text is drawn as an empty string, so getTextBounds and drawText always get a
            // non-null value.
            String label = text == null ? "" : text;
            Rect textBounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), textBounds);

            // Without a drawable the canvas is only as large as the text's bounds, so offsets and
            // padding are the only extra room.
            int baseWidth = drawable != null ? Math.max(1, drawable.getIntrinsicWidth()) : textBounds.width();
            int baseHeight = drawable != null ? Math.max(1, drawable.getIntrinsicHeight()) : textBounds.height();
            // The canvas grows by the absolute offsets and the paddings: a 48-pixel drawable with
            // horizontal offset -6 and right padding 4 gives a width of 58.
            int width = Math.max(1, baseWidth + Math.abs(offsetHorizontal) + paddingRight);
            int height = Math.max(1, baseHeight + Math.abs(offsetVertical) + paddingBottom);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (drawable != null) {
                // A negative horizontal offset moves the drawable right and a positive vertical
                // offset moves it down; otherwise it stays at 0, with the extra space to its right
                // or below it, where the text can sit.
                int left = offsetHorizontal < 0 ? -offsetHorizontal : 0;
                int top = offsetVertical > 0 ? offsetVertical : 0;
                drawable.setBounds(left, top, left + baseWidth, top + baseHeight);
                drawable.draw(canvas);
            }
            float x;
            float y;
            switch (textPosition) {
                case TOP_RIGHT:
                    // The text is right-aligned inside the right padding, with its baseline at the
                    // text's height, so text without descenders touches the top edge.
                    x = width - textBounds.width() - paddingRight;
                    y = textBounds.height();
                    break;
                case BOTTOM_RIGHT:
                    x = width - textBounds.width() - paddingRight;
                    // The baseline sits on top of the bottom padding, so descenders reach into
                    // that padding.
                    y = height - paddingBottom;
                    break;
                case BOTTOM_CENTER:
                    x = (width - textBounds.width()) / 2f;
                    y = height - paddingBottom;
                    break;
                case CENTER:
                default:
                    // Subtracting bounds.left and bounds.bottom centres the glyph box rather than
                    // the baseline: with a height of 48, a bounds height of 10 and a bottom of 0,
                    // the baseline lands at 29 and the glyphs span 19 to 29.
                    x = (width - textBounds.width()) / 2f - textBounds.left;
                    y = (height + textBounds.height()) / 2f - textBounds.bottom;
                    break;
            }
            canvas.drawText(label, x, y, paint);
            // Each build paints a fresh bitmap, so the builder can be changed and built again
            // without affecting earlier results.
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    /** Draws a badge drawable over the top-right corner of a drawable, moved by the offsets. */
    public static class BadgeDrawableBuilder {
        private final Context context;
        private final Drawable drawable;
        private final Drawable badge;
        private int offsetHorizontal;
        private int offsetVertical;

        public BadgeDrawableBuilder(Context context, Drawable drawable, Drawable badge) {
            this.context = context;
            this.drawable = drawable;
            this.badge = badge;
        }

        public BadgeDrawableBuilder setOffsetHorizontal(int offset) { this.offsetHorizontal = offset; return this; }
        public BadgeDrawableBuilder setOffsetVertical(int offset) { this.offsetVertical = offset; return this; }

        public Drawable build() {
            // The canvas has only the base drawable's size, so any part of the badge pushed past
            // the edges by the offsets is cut off.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            if (badge != null) {
                int badgeWidth = Math.max(1, badge.getIntrinsicWidth());
                int badgeHeight = Math.max(1, badge.getIntrinsicHeight());
                // With no offsets the badge's right edge lines up with the drawable's right edge
                // at the top: width 48, badge 16 and offset -4 give a left of 28.
                int left = width - badgeWidth + offsetHorizontal;
                int top = offsetVertical;
                badge.setBounds(left, top, left + badgeWidth, top + badgeHeight);
                badge.draw(canvas);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    /**
     * A cluster icon: a circle split into slices, one per colour (the key), sized by its share
     * (the value), with the text (the count) in the middle.
     */
    public static class MultiColorPieDrawableBuilder {
        protected final Context context;
        protected String text = "";
        /**
         * Keys are ARGB colour ints and values are relative weights; withColors stores the
         * caller's instance, and an empty set draws a grey disc.
         */
        protected SparseArrayCompat<Float> colors = new SparseArrayCompat<>();

        public MultiColorPieDrawableBuilder(Context context) {
            this.context = context;
        }

        public MultiColorPieDrawableBuilder setText(String text) { this.text = text; return this; }
        public MultiColorPieDrawableBuilder withColors(SparseArrayCompat<Float> colors) { this.colors = colors; return this; }

        protected int sizePx() {
            // 40dp in pixels, so a density of 2.0 gives an 80-pixel square.
            return Math.round(40 * context.getResources().getDisplayMetrics().density);
        }

        protected void drawSlices(Canvas canvas, RectF oval) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float total = 0;
            for (int i = 0; i < colors.size(); i++) {
                Float value = colors.valueAt(i);
                // Null weights count as 0, both in the total and in the sweep below.
                total += value == null ? 0 : value;
            }
            // An empty set or all-zero weights would divide by zero below, so a plain grey disc is
            // drawn instead.
            if (total <= 0) {
                paint.setColor(Color.GRAY);
                canvas.drawOval(oval, paint);
                return;
            }
            // drawArc measures angles clockwise from three o'clock, so -90 starts the first slice
            // at twelve o'clock; slices follow SparseArrayCompat's ascending key order, and
            // weights 1 and 3 sweep 90 and 270 degrees.
            float start = -90;
            for (int i = 0; i < colors.size(); i++) {
                Float value = colors.valueAt(i);
                float sweep = 360f * (value == null ? 0 : value) / total;
                paint.setColor(colors.keyAt(i));
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
            }
        }

        protected void drawText(Canvas canvas, int size, int color) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The text is a third of the icon's size, about 26.7 pixels on an 80-pixel icon,
            // centred by the same bounds correction as the text builder.
            paint.setTextSize(size / 3f);
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawText(text, (size - bounds.width()) / 2f - bounds.left,
                    (size + bounds.height()) / 2f - bounds.bottom, paint);
        }

        public Drawable build() {
            int size = sizePx();
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawSlices(canvas, new RectF(0, 0, size, size));
            drawText(canvas, size, Color.WHITE);
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    /** As the pie, with a filled centre circle (the centre colour) the text stands on. */
    public static class MultiColorDonutDrawableBuilder extends MultiColorPieDrawableBuilder {
        /**
         * White by default; the donut draws its text in black, where the pie uses white.
         */
        private int centerColor = Color.WHITE;

        public MultiColorDonutDrawableBuilder(Context context) {
            super(context);
        }

        /**
         * These overrides narrow the return type, so a chain started with setText or withColors
         * can still reach withCenterColor.
         */
        @Override
        public MultiColorDonutDrawableBuilder setText(String text) { super.setText(text); return this; }
        @Override
        public MultiColorDonutDrawableBuilder withColors(SparseArrayCompat<Float> colors) { super.withColors(colors); return this; }
        public MultiColorDonutDrawableBuilder withCenterColor(int color) { this.centerColor = color; return this; }

        @Override
        public Drawable build() {
            int size = sizePx();
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawSlices(canvas, new RectF(0, 0, size, size));
            Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
            center.setColor(centerColor);
            // The radius is 0.32 of the size, so on an 80-pixel icon the centre circle has a
            // radius of 25.6 and leaves a coloured ring about 14.4 pixels wide.
            canvas.drawCircle(size / 2f, size / 2f, size * 0.32f, center);
            drawText(canvas, size, Color.BLACK);
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }
}
