/*
 * Builds a dialog body with one text field and a red error line under it. The type passed to the
 * constructor picks which field layout is inflated. getContentView builds the content view once
 * and caches it. setUpEditText wires the keyboard's Done action to the positive button, hides the
 * error whenever the text changes, appends a length filter and loads currentValue into the field.
 * The superclass reads the text through getSelectedValue and isValueEmpty, and reports validation
 * errors through onShowError.
 */
package com.lanberix.streamline.ui.dialog;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.ui.widget.CustomFontTextView;

public class TextDialogFragment extends SimpleDialogFragment {
    /**
     * Picks the layout inflated for the field; FULL falls to the default plain-text layout.
     */
    public enum Type {
        NUMERIC,
        NUMERIC_FP,
        NET_ADDRESS,
        FULL
    }

    /**
     * Cached root view; null until getContentView first builds it.
     */
    protected View contentView;
    protected TextView errorMsg;
    protected EditText editText;
    protected LinearLayout llScanBarCode;
    /**
     * Zero or a negative value adds no length filter; it is read only in setUpEditText, so it must
     * be set before the field is set up.
     */
    protected int maxLength;
    protected Type type;

    protected TextDialogFragment(Type type) {
        super(TextDialogFragment.class);
        this.type = type;
    }

    @Override
    public View getContentView() {
        // Builds the view only once, so later calls return the same field and error view.
        if (contentView == null) {
            contentView = createContentView();
        }
        return contentView;
    }

    /**
     * Vertical layout with the field on top and the hidden error text below, both full width and
     * wrapping their height.
     */
    private View createContentView() {
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout root = new LinearLayout(requireContext());
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.VERTICAL);
        // create editText view
        final EditText editText = createEditText();
        root.addView(editText, params);
        // create error msg view
        errorMsg = new CustomFontTextView(requireContext());
        errorMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorMsg.setTextColor(Color.RED);
        errorMsg.setVisibility(View.GONE);
        root.addView(errorMsg, params);

        return root;
    }

    /**
     * The field is inflated only when it does not exist yet; an existing field is just set up
     * again.
     */
    private EditText createEditText() {
        if (editText == null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each case inflates with no parent, so the layout params are set by hand before
            // setup.
            switch (type) {
                case NUMERIC: {
                    editText = (EditText) inflater.inflate(R.layout.edit_text_numbers, null);
                    editText.setLayoutParams(params);
                    setUpEditText();
                    break;
                }
                case NUMERIC_FP: {
                    editText = (EditText) inflater.inflate(R.layout.edit_text_numbers_fp, null);
                    editText.setLayoutParams(params);
                    setUpEditText();
                    break;
                }

                case NET_ADDRESS: {
                    editText = (EditText) inflater.inflate(R.layout.edit_text_net_address, null);
                    editText.setLayoutParams(params);
                    setUpEditText();
                    break;
                }
                default: {
                    editText = (EditText) inflater.inflate(R.layout.edit_text, null);
                    //noinspection AndroidLintInflateParams
                    editText.setLayoutParams(params);
                    setUpEditText();
                    break;
                }
            }
        } else {
            setUpEditText();
        }
        return editText;
    }

    protected void setUpEditText() {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done acts like the positive button, and returning true consumes the action; any
                // other action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    positiveButtonClick();
                    return true;
                }

                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The null check is needed on first build: setUpEditText runs before errorMsg is
                // created, and its setText of currentValue fires this callback.
                if (errorMsg != null)
                    errorMsg.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setMaxLines(4);

        // Keeps the layout's own filters and appends the length filter; with one existing filter,
        // the new array has two and LengthFilter sits at index 1.
        if (maxLength > 0) {
            InputFilter[] fArray = editText.getFilters();
            InputFilter[] filters = new InputFilter[fArray.length + 1];
            System.arraycopy(fArray, 0, filters, 0, fArray.length);
            filters[fArray.length] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filters);
        }

        if (currentValue != null) {
            editText.setText(currentValue.toString());
        }
    }

    @Override
    protected void injectDependencies() {
    }

    @Override
    public boolean needToShowKeyBoard() {
        return true;
    }

    @Override
    protected Object getSelectedValue() {
        // Returns the raw text, untrimmed.
        return editText.getText().toString();
    }

    @Override
    public boolean isValueEmpty() {
        final String text = editText.getText().toString();
        // Whitespace-only text counts as empty: "  " trims to length 0, so this returns true.
        return TextUtils.isEmpty(text) || text.trim().length() == 0;
    }

    @Override
    protected void onShowDialog() {
        // Puts the cursor at the end; for text "42" the selection is 2.
        editText.setSelection(editText.length());
    }

    @Override
    protected boolean onShowError(String errorMessage) {
        // The message stays visible until the next text change hides it.
        errorMsg.setText(errorMessage);
        errorMsg.setVisibility(View.VISIBLE);
        return true;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
