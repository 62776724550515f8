/*
 * Lists brand-new inventory units in a dialog with no title and a transparent background, and
 * reports the unit the user taps. The constructor only stores the list and the callback. initViews
 * copies each unit into a UnitAdapter, and tapping a row hands that unit to ItemSelectedListener
 * before hiding the dialog. Cancel hides the dialog without reporting anything. Each row shows the
 * unit name plus one grey "key: value" line per entry of its additional map.
 */
package com.lanberix.streamline.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.model.InventoryBrandNew;
import com.lanberix.streamline.ui.widget.CustomFontTextView;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;

public class InventoryBrandNewListDialog extends BaseDialogFragment {

    /**
     * Called at most once per tap, with the tapped unit, before the dialog is hidden.
     */
    public interface ItemSelectedListener {

        void onItemSelected(InventoryBrandNew newUnit);

    }

    /**
     * Read only when the view is created, so it must be non-null by then. Because the units are
     * copied into the adapter, changes to this list after that point do not show.
     */
    protected List<InventoryBrandNew> newUnits;

    /**
     * May be null; a tap then only closes the dialog.
     */
    protected ItemSelectedListener itemSelectedListener;

    public InventoryBrandNewListDialog(List<InventoryBrandNew> newUnits, ItemSelectedListener itemSelectedListener) {
        super(InventoryBrandNewListDialog.class);
        this.newUnits = newUnits;
        this.itemSelectedListener = itemSelectedListener;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Replaces the window's default background, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = inflater.inflate(R.layout.inventory_unit_list_dialog, container, false);

        initViews(view);

        return view;
    }

    protected void initViews(View parentView) {
        ViewUtils.getButton(parentView, R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'Cancel' btn clicked");

                dialogProvider.hide(InventoryBrandNewListDialog.this);
            }
        });

        // The adapter is filled before it is attached to the ListView, so the list first appears
        // with every unit already in it.
        final UnitAdapter adapter = new UnitAdapter();
        for (InventoryBrandNew newUnit : newUnits) {
            adapter.add(newUnit);
        }
        ListView listView = ViewUtils.getListView(parentView, R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the click position indexes the adapter directly.
                InventoryBrandNew unit = adapter.getItem(position);
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(unit);
                }
                dialogProvider.hide(InventoryBrandNewListDialog.this);
            }
        });
    }

    /**
     * Passes 0 as the row resource because getView inflates its own row layout. ArrayAdapter's
     * default getView would use that resource, so the override must stay.
     */
    final class UnitAdapter extends ArrayAdapter<InventoryBrandNew> {

        public UnitAdapter() {
            // Takes its context from getActivity(), so it must be built while the fragment is
            // attached, as it is inside initViews during onCreateView.
            super(getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InventoryBrandNew unit = getItem(position);

            // A new row is inflated and its ViewHolder built only when no recycled view is
            // supplied. Reused rows carry their holder in the tag.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.inventory_unit_item, null);

                viewHolder.name = ViewUtils.getTextView(convertView, R.id.name);
                viewHolder.additional = ViewUtils.getLinearLayout(convertView, R.id.additional);

                // The context icon is hidden once, when the row is created. Recycled rows keep it
                // hidden because nothing shows it again.
                ViewUtils.setVisible(ViewUtils.getImageView(convertView, R.id.context), false);

                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.name.setText(unit.getName());
            // A recycled row still holds the lines of its previous unit. Without clearing them,
            // reusing a row that had 2 entries for a unit with 1 entry would show 3 lines.
            viewHolder.additional.removeAllViews();
            addAdditional(viewHolder.additional, unit.getAdditional());



            return convertView;
        }

        /**
         * Adds one grey text view per key, formatted as "key: value", in HashMap iteration order
         * rather than insertion order. An empty map adds nothing, and a null map throws.
         */
        private void addAdditional(LinearLayout additionalBlock, HashMap<String, String> additional) {
            CustomFontTextView tv;
            for (String key : additional.keySet()) {
                tv = new CustomFontTextView(getContext());
                tv.setTextColor(getContext().getResources().getColor(R.color.grey));
                tv.setText(String.format("%s: %s", key, additional.get(key)));
                additionalBlock.addView(tv);
            }
        }

        /**
         * Caches the row's name view and additional container so getView does not look them up
         * again for reused rows.
         */
        final class ViewHolder {

            TextView name;
            LinearLayout additional;

        }
    }
}
