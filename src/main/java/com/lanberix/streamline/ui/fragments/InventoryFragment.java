/*
 * Lists inventories per site and lets the user fetch the inventory for a chosen site. When the
 * view is created, RestoreInventoryProcess restores the saved state and fills the list. The user
 * picks a site from the auto-complete field, which sets selectedSite; Search then runs
 * SyncInventoryProcess for that site. Both tasks end by handing inventoryProvider.getInventories()
 * to the adapter and notifying it. Tapping a row opens InventoryUnitsFragment for that inventory's
 * site.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.InventoryProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.InventoryProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.AutoCompleteAdapter;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class InventoryFragment extends AboveFragment {

    @Dependency(type = InventoryProviderImpl.class)
    protected InventoryProvider inventoryProvider;

    @Dependency
    protected NavigationManager navigationManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    protected Site selectedSite;

    protected InventoryAdapter adapter;

    protected ListView listView;
    protected AutoCompleteTextView autoCompleteTextView;

    public InventoryFragment() {
        super(InventoryFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.inventory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. listView is captured here because onViewCreated needs it to
        // attach the adapter and the click listener.
        View view = inflater.inflate(R.layout.inventory_fragment, null);
        listView = ViewUtils.getListView(view, R.id.listView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter has to exist before RestoreInventoryProcess starts, because that task's
        // onCompleted writes into it.
        adapter = new InventoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new InventoryItemClickListener());

        initSitePanelViews(view);

        new RestoreInventoryProcess().execute();
    }

    public void initSitePanelViews(View view) {

        autoCompleteTextView = ViewUtils.getAutoCompleteTextView(view, R.id.siteName);

        // Suggestions are drawn from the default host's sites, taken once when the panel is set
        // up.
        final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(serverProvider.getDefaultHost(), getActivity(), Site.class);

        autoCompleteTextView.setAdapter(autoCompleteAdapter);
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedSite = (Site) autoCompleteAdapter.getItem(position);
            }
        });

        ViewUtils.getSimpleView(view, R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				log.toInfo("'Search' btn clicked");
                // Nothing happens until a suggestion has been picked. The field is cleared, but
                // selectedSite keeps its value, so pressing Search again syncs the same site
                // again.
                if (selectedSite != null) {
                    autoCompleteTextView.setText("");
                    new SyncInventoryProcess().execute();
                }
            }
        });
    }

    class RestoreInventoryProcess extends ProgressTaskDialog {

        public RestoreInventoryProcess() {
            super(l10n.getStringFor(R.string.progress_please_wait));
        }

        @Override
        protected void doInBackground() throws StatusException {
            inventoryProvider.restoreState();
            // The list is swapped in and rows are redrawn in onCompleted through
            // notifyDataSetChanged.
        }

        @Override
        public void onCompleted() {
            adapter.setInventories(inventoryProvider.getInventories());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    class SyncInventoryProcess extends ProgressTaskDialog {

        public SyncInventoryProcess() {
            super(l10n.getStringFor(R.string.progress_getting_inventory));
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Reads selectedSite, which the Search button has already checked for null before
            // starting this task.
            inventoryProvider.syncInventoryBySite(selectedSite);
        }

        @Override
        public void onCompleted() {
            adapter.setInventories(inventoryProvider.getInventories());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * getCount, isEmpty and getItem read the adapter's own inventories list instead of
     * ArrayAdapter's internal storage, so ArrayAdapter's add or clear would not affect what is
     * shown. The layout resource 0 passed to super is never used, because getView inflates its own
     * row layout.
     */
    class InventoryAdapter extends ArrayAdapter<Inventory> {

        List<Inventory> inventories = Collections.emptyList();

        public InventoryAdapter() {
            super(getActivity(), 0);
        }

        @Override
        public int getCount() {
            return inventories.size();
        }

        @Override
        public boolean isEmpty() {
            return inventories.isEmpty();
        }

        /**
         * Stores the given list reference without copying it. Callers must call
         * notifyDataSetChanged afterwards for the list to redraw.
         */
        public void setInventories(List<Inventory> inventories) {
            this.inventories = inventories;
        }

        @Override
        public Inventory getItem(int position) {
            return inventories.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view gets a ViewHolder attached as its tag, and recycled rows reuse that
            // holder instead of searching for the views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inventory_item, null, false);
                ViewHolder holder = new ViewHolder();
                holder.siteID = (TextView) convertView.findViewById(R.id.siteId);
                holder.isAvailableOffline = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            Inventory item = inventories.get(position);

            // The site is looked up on every bind, using the default host and the inventory's site
            // ID, to get the name shown in the row.
            Site site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), item.getSiteID());

            holder.siteID.setText(site.getName());
            // Visibility is set in both branches because a recycled row may still carry the icon
            // state of the previous item.
            if (item.isAvailableOffline()) {
                holder.isAvailableOffline.setVisibility(View.VISIBLE);
            } else {
                holder.isAvailableOffline.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {

            TextView siteID;
            ImageView isAvailableOffline;
        }
    }

    class InventoryItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Inventory item = adapter.getItem(position);

            // The site ID is passed to InventoryUnitsFragment under the key "id", and the Bundle
            // is sized for that single entry.
            Bundle bundle = new Bundle(1);
            bundle.putInt("id", item.getSiteID());
            NavigationPage page = new NavigationPage.Builder().setArguments(bundle).buildForClass(InventoryUnitsFragment.class);
            navigationManager.navigateTo(page);
        }
    }
}
