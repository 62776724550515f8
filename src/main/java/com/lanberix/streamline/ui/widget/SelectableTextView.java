/*
 * Highlights ranges of its own text by wrapping them in spans, bold by default or in a chosen
 * foreground or background colour. Ranges live in a map from start to end offset, and each change
 * applies every stored range to a fresh SpannableString built from the current text and sets it
 * back. selectText finds the first case-insensitive occurrence of a query and makes it the only
 * selection.
 */
package com.lanberix.streamline.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;

public class SelectableTextView extends CustomFontTextView {
    public enum SelectionType {
        FOREGROUND, BACKGROUND;
    }

    protected SelectionType mSelectionType;

    protected int mSelectionColor;
    /**
     * Start offset to end offset; adding a range with an existing start replaces that range's end.
     */
    protected SparseIntArray mSelections = new SparseIntArray(4);

    public SelectableTextView(Context context) {
        super(context);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSelectionType(SelectionType selectionType, int color) {
        mSelectionType = selectionType;
        mSelectionColor = color;
    }

    public void clearSelection() {
        mSelections.clear();
        setText(getText());
    }

    public void selectText(String text) {
        clearSelection();
        if (text == null)
            return;

        String thisStr = getText().toString().toLowerCase();
        String substring = text.toLowerCase();

        if (substring.isEmpty())
            return;

        if (thisStr.contains(substring)) {
            // Example: text "Hello World" and query "WORLD" compare in lower case, the match
            // starts at 6 and the range is 6 to 11. A null or empty query leaves no selection,
            // since the old ones were cleared first.
            int start = TextUtils.indexOf(thisStr, substring);
            int end = text.length() + start;

            addSelection(start, end);
        }
    }

    public void addSelection(int start, int end) {
        mSelections.put(start, end);
        select();
    }

    protected void select() {
        CharSequence text = getText();

        if (TextUtils.isEmpty(text))
            return;

        SpannableString str = new SpannableString(text);

        // A new span object is made for each range because one span instance can be attached to a
        // Spannable only once; setting it again would move it to the last range.
        for (int i = 0; i < mSelections.size(); i++) {
            str.setSpan(getSpan(), mSelections.keyAt(i), mSelections.valueAt(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(str);
    }

    /**
     * Bold is used when no selection type has been set.
     */
    protected Object getSpan() {
        Object ret = new StyleSpan(Typeface.BOLD);
        if (mSelectionType != null) {
            switch (mSelectionType) {
                case FOREGROUND:
                    ret = new ForegroundColorSpan(mSelectionColor);
                    break;
                case BACKGROUND:
                    ret = new BackgroundColorSpan(mSelectionColor);
                    break;
            }
        }
        return ret;
    }
}
