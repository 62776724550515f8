/*
 * Manages the details panel of the map layout. The constructor looks up its views once; the panel
 * then switches between a scrollable key/value table and a list of pin items. showPinItems fills
 * the list and sets a flag. onBackPressed uses that flag to go from the table back to the list
 * instead of closing the panel, and hide clears it. Tapping a list row passes the item to
 * CustomObjectMapView.onPinItemClick.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.List;
import java.util.Map;

final class DetailsViewHolder {

    CustomObjectMapView mapView;

    private View details;
    private TableLayout detailsTable;
    private LayoutInflater inflater;
    private View buttonDetails;
    private ProgressBar detailsProgress;
    private ScrollView scrollView;
    private ListView listView;
    PinItemsAdapter pinItemsAdapter;
    
    /**
     * True from showPinItems until hide, so back can return from a table to the list it came from.
     */
    private boolean pinItemsAreShowing = false;

    /**
     * The close button and the details button are looked up inside the details panel, and the
     * other views inside the whole view, so all these ids must exist there.
     */
    DetailsViewHolder(Context context, View view, CustomObjectMapView mapView) {
        inflater = LayoutInflater.from(context);

        details = view.findViewById(R.id.details);

        this.mapView = mapView;

        details.findViewById(R.id.buttonCloseDetails).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });

        detailsTable = (TableLayout) view.findViewById(R.id.table);

        buttonDetails = details.findViewById(R.id.buttonDetails);
        detailsProgress = (ProgressBar) view.findViewById(R.id.detailsProgress);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        listView = (ListView) view.findViewById(R.id.listView);
        // The adapter is stored while it is set, so showPinItems and the click listener use the
        // same instance as the list.
        listView.setAdapter(pinItemsAdapter = new PinItemsAdapter(context));
    }

    public boolean isVisible() {
        return ViewUtils.isVisible(details);
    }

    public void hide() {
        ViewUtils.setVisible(details, false);
        pinItemsAreShowing = false;
    }

    private void showScrollView() {
        ViewUtils.setVisible(details, true);
        ViewUtils.setVisible(scrollView, true);
        ViewUtils.setVisible(listView, false);
    }

    private void showListView() {
        ViewUtils.setVisible(details, true);
        ViewUtils.setVisible(scrollView, false);
        ViewUtils.setVisible(listView, true);
    }

    public void showPinItems(List<CustomObjectPin.Item> items) {
        pinItemsAreShowing = true;
        ViewUtils.setVisible(detailsProgress, false);
        showListView();
        ViewUtils.setVisible(buttonDetails, false);
        pinItemsAdapter.clear();
        for (CustomObjectPin.Item item : items) pinItemsAdapter.add(item);
        pinItemsAdapter.notifyDataSetChanged();
        // Each call replaces the previous listener; it reads from the shared adapter, so a
        // position always maps to the current contents.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mapView.onPinItemClick(pinItemsAdapter.getItem(position));
            }
        });
    }

    public boolean onBackPressed() {
        // For example, after showPinItems and then prepareDetailsForSiteView shows the table, back
        // returns to the list; in any other state it hides the panel. It returns false in both
        // branches.
        if (pinItemsAreShowing && ViewUtils.isVisible(scrollView)) {
            ViewUtils.setVisible(detailsProgress, false);
            ViewUtils.setVisible(buttonDetails, false);
            showListView();
        } else hide();
        return false;
    }

    /**
     * The user and site variants have the same body: show the table area and hide the details
     * button.
     */
    public void prepareDetailsForUserView() {
        showScrollView();
        ViewUtils.setVisible(buttonDetails, false);
    }

    public void prepareDetailsForSiteView() {
        showScrollView();
        ViewUtils.setVisible(buttonDetails, false);
    }

    public void clearTable() {
        detailsTable.removeAllViews();
    }

    /**
     * Progress and table replace each other, so showTable must follow once loading ends.
     */
    public void showDetailsProgress() {
        ViewUtils.setVisible(detailsTable, false);
        ViewUtils.setVisible(detailsProgress, true);
    }

    public void showTable() {
        ViewUtils.setVisible(detailsProgress, false);
        ViewUtils.setVisible(detailsTable, true);
    }

    public void showDetails(Map<String, String> details) {
        // The table is rebuilt from scratch, with rows in the map's iteration order.
        detailsTable.removeAllViews();

        for (Map.Entry<String, String> entry : details.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Inflating with a null parent ignores the layout parameters of the row's root
            // element.
            TableRow tableRow = (TableRow) inflater.inflate(R.layout.table_row, null);
            TextView textViewKey = ViewUtils.getTextView(tableRow, R.id.key);
            TextView textViewValue = ViewUtils.getTextView(tableRow, R.id.value);

            textViewKey.setText(key + ":");
            textViewKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // A null value shows as an empty cell instead of the text "null".
            textViewValue.setText((value != null) ? value.toString() : "");
            textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            detailsTable.addView(tableRow);
        }
        detailsTable.invalidate();
    }
}
