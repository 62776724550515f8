/*
 * Checkbox list for quick-search results that stores each check change in its value and also
 * reports that change to a CheckListener.
 */
package com.lanberix.streamline.co.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanberix.streamline.co_core.ext.ReferenceToListValue;

public class RTLDialogQuickSearchAdapter extends RTLDialogAdapter {

    CheckListener checkListener;

    public RTLDialogQuickSearchAdapter(Context context, CheckListener checkListener) {
        super(context, false);
        this.checkListener = checkListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ReferenceToListValue rtl = getItem(position);
        CheckBox view = (CheckBox) super.getView(position, convertView, parent);
        view.setOnCheckedChangeListener(null);
        // Replaces the listener the parent installed, so each user toggle sets the value's flag
        // and then passes that same value to checkListener.
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                rtl.checked = b;
                checkListener.onQuickSearchResultCheckChanged(rtl);
            }
        });
        return view;
    }

    /**
     * Receives each value whose box the user toggled, after its checked flag is already updated.
     */
    public interface CheckListener {
        void onQuickSearchResultCheckChanged(ReferenceToListValue value);
    }
}
