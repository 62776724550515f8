/*
 * Rows for the items of one map pin, one per item in adapter order: each row is the platform
 * single-text layout showing the item's title with its drawable on the left.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;

/**
 * Items of one map pin in the details panel: each row shows the item's pin icon and its title.
 */
class PinItemsAdapter extends ArrayAdapter<CustomObjectPin.Item> {

    PinItemsAdapter(Context context) {
        // getView below builds its own rows, so this -1 resource id is never inflated there.
        super(context, -1);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row already holds the layout, so only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        CustomObjectPin.Item item = getItem(position);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(item.title);
        // The icon takes the drawable's own size; a null drawable leaves the row without an icon.
        textView.setCompoundDrawablesWithIntrinsicBounds(item.drawable, null, null, null);
        return convertView;
    }
}
