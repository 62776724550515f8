package com.lanberix.streamline.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.core.content.ContextCompat;

import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.ui.utils.DensityConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that has multiple selection list. Can be useful when need to show variants that
 * can be selected at once
 */
public class MultiVariantDialogFragment extends SimpleDialogFragment {

    private View contentView;
    protected List<? extends MultiVariantDialogFragment.VariantItem> variants;

    public MultiVariantDialogFragment() {
        super(MultiVariantDialogFragment.class);
    }

    /**
     * The result is a new list, but it holds the same item objects as variants. If nothing is
     * checked, the list is empty.
     */
    @Override
    protected Object getSelectedValue() {
        // we create copy from initial variants list
        List<MultiVariantDialogFragment.VariantItem> copy = new ArrayList<>(variants);
        // and remove all unchecked items
        CollectionUtils.filter(copy, (Predicate<MultiVariantDialogFragment.VariantItem>) item -> item.checked);

        return copy;
    }

    @Override
    public View getContentView() {
        // always reuse content view
        if (contentView != null) {
            return contentView;
        }

        // currentValue must be a List of VariantItem. It is read only on the first call because
        // the view is cached, so later changes to currentValue are ignored.
        this.variants = (List<? extends VariantItem>) currentValue;

        return contentView = createCheckboxList(requireContext());
    }

    /**
     * Creates linear layout with checkboxes that represent all passed variants
     *
     * @param context
     * @return Content view for dialog
     */
    private View createCheckboxList(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);

        // let's make this layout vertical
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);

        // to convert space presented in DP to pixels
        int spacePx = DensityConverter.dp(context, 6);

        // now, need to add all checkboxes to this linear layout
        // and add spaces between them
        for (int i = 0; i < variants.size(); i++) {
            final VariantItem variant = variants.get(i);
            CheckBox checkBox = new CheckBox(context);
            String displayedName = variant.getDisplayedName();
            // The value is shown when the displayed name is null or empty.
            checkBox.setText(TextUtils.isEmpty(displayedName) ? variant.getValue() : displayedName);
            checkBox.setChecked(variant.isChecked());
            checkBox.setTextColor(ContextCompat.getColor(context, android.R.color.black));

            // The listener writes straight into the item, so the variants list itself holds the
            // selection state that getSelectedValue reads.
            checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
                log.toInfo(String.format("'%s' variant checked", compoundButton.getText()));
                variant.setChecked(checked);
            });

            linearLayout.addView(checkBox);

            // add space after each checkbox, except last one
            if (i < variants.size() - 1) {
                addSpaceView(linearLayout, spacePx);
            }
        }

        return linearLayout;
    }

    private void addSpaceView(LinearLayout container, int spacePx) {
        // Each spacer is full width with a fixed height of spacePx.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacePx);
        container.addView(new Space(container.getContext()), params);
    }

    @Override
    protected void injectDependencies() {
    }

    /**
     * Represents a type of variant, that can be chosen in such types of dialog. One variant item
     * has value and displayedName, both of which can be the same, depending on implementation. Also {@link VariantItem#checked} field
     * is introduced, that means if particular item was chosen, because this is multi-way dialog
     */
    public static class VariantItem {

        /**
         * Item value
         */
        protected String value;

        /**
         * So what should be shown in the dialog
         */
        protected String displayedName;

        /**
         * Indicates whether item was checked or not (must be false by default)
         */
        protected boolean checked;

        public VariantItem() {
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDisplayedName() {
            return displayedName;
        }

        public void setDisplayedName(String displayedName) {
            this.displayedName = displayedName;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public String toString() {
            // Shows the value and the checked flag, one item per line, for log output.
            return String.format("\n%s checked - %b\n", this.value, this.checked);
        }
    }
}
