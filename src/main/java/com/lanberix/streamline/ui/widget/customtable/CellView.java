/*
 * Shows one table cell as a text view with an EditText stacked over it, which is created on first
 * use; only one of the two is visible at a time. setDynamicData binds a LayoutCell and a listener,
 * and refresh shows the current text and closes any edit. A click is passed to the listener
 * according to the field type. For TEXT, INTEGER and FLOAT fields a click opens the editor and
 * creates a CellInlineEdit that records what is typed. Width is a LinearLayout weight: colSpan is
 * the span the cell was created with, and overriddenColSpan is the span currently in force.
 */
package com.lanberix.streamline.ui.widget.customtable;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.ext.LayoutCell;
import com.lanberix.streamline.co_core.ext.LayoutCellVisibilityType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.helper.CustomLayoutHelper;
import com.lanberix.streamline.ui.widget.CustomFontTextView;

import java.util.Locale;

/**
 * One cell of a CustomTable row: a text view showing the cell's text and, for inline editing of
 * TEXT, INTEGER and FLOAT fields, an editor shown in its place. Its width is its column span as
 * a weight of the RowView (weightSum = maxColumns). A click is handed to the events listener by
 * field type.
 */
public class CellView extends FrameLayout {

    /**
     * Fixed at construction. When false, clicks are ignored and no pencil icon or editor ever
     * appears, whatever the listener allows.
     */
    private final boolean editable;
    private final TextView textView;
    private EditText editText;

    /**
     * Starts at 1 and is changed only by setColSpan. overrideColSpan may widen the cell for a
     * while without changing it.
     */
    private int colSpan = 1;
    private int overriddenColSpan = 1;

    private CustomTableEventsListener eventsListener;
    private LayoutCell layoutCell;
    /**
     * Non-null only while this cell's editor is open. refresh clears it, and showEditor replaces
     * it.
     */
    private CellInlineEdit inlineEdit;

    public CellView(Context context, boolean editable) {
        super(context);
        this.editable = editable;
        textView = new CustomFontTextView(context);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero width plus a weight lets the row share out its width by span; with weightSum 4, a
        // span of 2 gets half the row.
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, colSpan));
        setOnClickListener(v -> onCellClick());
    }

    /* ---------------- column span ---------------- */

    public void setColSpan(int colSpan) {
        // Setting the base span also makes it the span in force.
        this.colSpan = colSpan;
        overrideColSpan(colSpan);
    }

    public int getColSpan() {
        return colSpan;
    }

    /** Back to the span the cell was created with, undoing extendOnEmptyCells. */
    public void resetColSpan() {
        overrideColSpan(colSpan);
    }

    public int getOverriddenColSpan() {
        return overriddenColSpan;
    }

    public void overrideColSpan(int span) {
        overriddenColSpan = span;
        // Existing LinearLayout params are reused so their other settings survive; any other kind
        // of params is replaced.
        LinearLayout.LayoutParams lp = getLayoutParams() instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) getLayoutParams()
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.width = 0;
        lp.weight = span;
        setLayoutParams(lp);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(textView.getText());
    }

    /* ---------------- text styling, applied to the shown text ---------------- */

    public void setGravity(int gravity) {
        textView.setGravity(gravity);
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(Context context, int resId) {
        textView.setTextAppearance(context, resId);
    }

    public int getPaintFlags() {
        return textView.getPaintFlags();
    }

    public void setPaintFlags(int flags) {
        textView.setPaintFlags(flags);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setSingleLine(boolean singleLine) {
        textView.setSingleLine(singleLine);
        // Single-line text is cut with an ellipsis at its end.
        if (singleLine) textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    /** Plain style; also drops a case transformation an appearance rule set. */
    public void makeRegular() {
        // Clearing the transformation removes both the all-caps and the lowercase transformation.
        textView.setTransformationMethod(null);
        textView.setAllCaps(false);
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
    }

    public void makeBold() {
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
    }

    public void makeItalic() {
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.ITALIC));
    }

    public void makeBoldItalic() {
        textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD_ITALIC));
    }

    public void makeUppercase() {
        // setAllCaps(true) installs its own transformation method, replacing LOWERCASE.
        textView.setAllCaps(true);
    }

    public void makeLowercase() {
        // All caps is switched off first so it cannot override the lowercase transformation set
        // next.
        textView.setAllCaps(false);
        textView.setTransformationMethod(LOWERCASE);
    }

    private static final TransformationMethod LOWERCASE = new TransformationMethod() {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Uses the device's default locale, so language-specific casing rules apply.
            return source == null ? null : source.toString().toLowerCase(Locale.getDefault());
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                                   android.graphics.Rect previouslyFocusedRect) {
        }
    };

    /* ---------------- data and events ---------------- */

    /**
     * Shows the cell's text and keeps the listener for clicks (null: the cell only shows). A cell
     * whose field is being edited in this row gets its editor back with the typed text.
     */
    public void setDynamicData(CustomTableEventsListener eventsListener, LayoutCell layoutCell) {
        this.eventsListener = eventsListener;
        this.layoutCell = layoutCell;
        // refresh closes any open editor first; the editor is reopened below if this field is
        // still being edited.
        refresh(layoutCell);

        CField field = getField();
        // Rows are rebound to other cells, so a pencil icon left from an earlier binding is
        // cleared here too.
        if (eventsListener == null || field == null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }
        boolean pencil = editable && eventsListener.editableFieldsWithPencilIcons()
                && eventsListener.isEditable(layoutCell);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, pencil ? R.drawable.ic_pencil_grey600_24dp : 0, 0);

        // On a rebind during an edit the editor reopens empty, and the listener receives the new
        // CellInlineEdit.
        if (editable && isInlineEditable(field) && eventsListener.isCurrentlyEditing(field)) {
            showEditor(field);
            eventsListener.onContinueInlineEditing(inlineEdit);
        }
    }

    /** Shows the cell's current text and closes the editor. */
    public void refresh(LayoutCell layoutCell) {
        this.layoutCell = layoutCell;
        textView.setText(CustomLayoutHelper.getVisibleTextForCell(layoutCell), TextView.BufferType.SPANNABLE);
        if (editText != null) editText.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
        // With inlineEdit gone, the text watcher stops writing into an edit that is closed.
        inlineEdit = null;
    }

    private CField getField() {
        // Only FIELD cells have a field; for all others this returns null, so clicks and icons are
        // skipped.
        if (layoutCell == null || layoutCell.type != LayoutCellVisibilityType.FIELD) return null;
        return layoutCell.getField();
    }

    private static boolean isInlineEditable(CField field) {
        switch (field.getType()) {
            case TEXT:
            case INTEGER:
            case FLOAT:
                return true;
            default:
                return false;
        }
    }

    private void onCellClick() {
        CField field = getField();
        CustomTableEventsListener listener = eventsListener;
        // Cells that are not editable, have no listener or field, or where the listener forbids
        // editing ignore clicks.
        if (!editable || listener == null || field == null || listener.isEditForbidden()) return;

        switch (field.getType()) {
            case AUTONUMBER:
                listener.onAutonumberFieldClick();
                break;
            case BOOLEAN:
                listener.onBooleanFieldClick(layoutCell, textView);
                break;
            case DATETIME:
                listener.onDateTimeFieldClick(layoutCell, textView);
                break;
            case ENUM:
                listener.onEnumFieldClick(layoutCell, textView);
                break;
            case REFERENCE:
                listener.onReferenceFieldClick(layoutCell);
                break;
            case REFERENCE_TO_LIST:
                listener.onRTLFieldClick(layoutCell, textView);
                break;
            case JOURNAL:
                listener.onJournalFieldClick(layoutCell);
                break;
            case SIGNATURE:
                listener.onSignatureFieldClick(layoutCell);
                break;
            case TEXT:
            case INTEGER:
            case FLOAT:
                // Opens at most one editor for this cell at a time, and only when the listener
                // agrees.
                if (inlineEdit == null && listener.canStartInlineEditing(field)) {
                    showEditor(field);
                    // Prefills the field's shown value and puts the cursor at its end; the watcher
                    // copies this value into inputText.
                    editText.setText(COFieldHelper.getVisualValue(field));
                    editText.setSelection(editText.getText().length());
                    listener.onStartInlineEditing(inlineEdit);
                }
                break;
            default:
                break;
        }
    }

    private void showEditor(CField field) {
        // Built once and then reused for every later edit of this cell.
        if (editText == null) {
            editText = new EditText(getContext());
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);
            addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (inlineEdit != null) inlineEdit.inputText = s.toString();
                }
            });
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Other editor actions, and cells that are no longer bound, fall back to the
                // default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE || eventsListener == null || layoutCell == null) {
                    return false;
                }
                // On success the listener hides the editor and shows the new text.
                if (eventsListener.onFinishInlineEditing(layoutCell, editText, textView)) {
                    // If finishing fails, inlineEdit stays set and the editor remains open.
                    inlineEdit = null;
                }
                return true;
            });
        }
        switch (field.getType()) {
            case INTEGER:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case FLOAT:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
        // Clearing inlineEdit before emptying the editor stops the watcher from writing an empty
        // string into the previous edit; the new edit then starts with an empty inputText.
        inlineEdit = null;
        editText.setText("");
        inlineEdit = new CellInlineEdit(layoutCell, editText, textView, this);
        textView.setVisibility(GONE);
        editText.setVisibility(VISIBLE);
        editText.requestFocus();
    }
}
