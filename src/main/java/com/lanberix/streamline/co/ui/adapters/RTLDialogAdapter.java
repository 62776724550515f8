/*
 * Shows reference-to-list values as checkboxes whose check state is written straight back into
 * each value object. Quick-search results are merged in through onItemCheckedWithQuickSearch,
 * which places newly checked values ahead of the first unchecked one. An offset counter is kept
 * alongside the items; it grows through increaseOffset and is reset only by clear.
 */
package com.lanberix.streamline.co.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.ext.ReferenceToListValue;

import java.util.ArrayList;
import java.util.List;

public class RTLDialogAdapter extends BaseAdapter {

    private List<ReferenceToListValue> items;
    private Context context;
    private boolean readOnly;
    /**
     * Running total of the amounts passed to increaseOffset; clear resets it to zero.
     */
    private int offset;

    public RTLDialogAdapter(Context context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ReferenceToListValue getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getID();
    }

    public void add(ReferenceToListValue referenceToListValue) {
        items.add(referenceToListValue);
    }

    public void clear() {
        items.clear();
        offset = 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ReferenceToListValue refToListValue = getItem(position);
        CheckBox checkBox = convertView == null
                ? ((CheckBox) LayoutInflater.from(context).inflate(R.layout.reference_to_list_dialog_item, null))
                : ((CheckBox) convertView);
        // The listener is removed first because a recycled checkbox still holds the listener of
        // the value it showed before, and setChecked would otherwise write this row's state into
        // that other value.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(refToListValue.checked);
        checkBox.setText(refToListValue.visualValue);
        // In read-only mode the box is disabled and gets no listener, so the values are not
        // changed from here.
        checkBox.setEnabled(!readOnly);
        if (!readOnly) {
            checkBox.setOnCheckedChangeListener(new RTLCheckedChangeListener(refToListValue));
        }
        return checkBox;
    }

    /**
     * A value already in the list, as found by equals, only has its checked flag copied over. An
     * absent value is added only when checked: it goes just before the first unchecked item, or at
     * the end if every item is checked. For example, with [A checked, B unchecked], a checked C
     * gives [A, C, B]. An absent unchecked value is ignored, but the list is still redrawn.
     */
    public void onItemCheckedWithQuickSearch(ReferenceToListValue value) {
        int index = items.indexOf(value);
        if (index >= 0) {
            items.get(index).checked = value.checked;
        } else {
            if (value.checked) {
                index = getFirstAvailableIndexForCheckedItem();
                if (index >= 0) {
                    items.add(index, value);
                } else {
                    items.add(value);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first unchecked item, or -1 when the list is empty or every item is
     * checked.
     */
    private int getFirstAvailableIndexForCheckedItem() {
        for (ReferenceToListValue value : items) {
            if (!value.checked) {
                return items.indexOf(value);
            }
        }
        return -1;
    }

    public boolean contains(ReferenceToListValue referenceToListValue) {
        return items.contains(referenceToListValue);
    }

    public int getOffset() {
        return offset;
    }

    public void increaseOffset(int offset) {
        this.offset += offset;
    }

    /**
     * Copies each checkbox change into the value it was created for.
     */
    private static class RTLCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final ReferenceToListValue rtl;

        public RTLCheckedChangeListener(ReferenceToListValue rtl) {
            this.rtl = rtl;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rtl.checked = isChecked;
        }
    }
}
