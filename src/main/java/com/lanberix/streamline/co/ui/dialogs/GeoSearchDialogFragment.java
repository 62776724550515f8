/*
 * A dialog that searches geographic results on a server for a text field and lets the user pick
 * one. It acts as both the view and the search provider of a QuickSearchPresenter: typing in
 * searchEdit goes to the presenter through a text-change listener, the presenter fetches pages
 * through findInstancesByQueryOnServer or getItemsByOffset, which call fieldProvider.geoSearch,
 * and it pushes results back through showLocalSearchResults and appendSearchResults into the
 * adapter. The presenter is bound on the first onResume and unbound in onDetach. Tapping a row
 * dismisses the dialog and hands the chosen GeoSearchResult to the EventsListener. Interface
 * methods for local instance lists return empty lists, since results come only from the server.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchEditTextChangedListener;
import com.lanberix.streamline.co.presenters.listeners.QuickSearchListScrollListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenter;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.GeoSearchResult;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class GeoSearchDialogFragment extends BaseDialogFragment implements QuickSearchPresenter.SearchProvider,
        View.OnClickListener, QuickSearchView, QuickSearchListScrollListener.SyncByOffsetProvider {

    /**
     * These collaborators are null until injectDependencies has assigned them.
     */
    protected DeviceManager deviceManager;
    protected CustomFieldProvider fieldProvider;
    protected COProvider coProvider;
    protected CustomInstanceProvider instanceProvider;
    protected CustomResourceProvider<CustomView> viewProvider;
    protected CustomResourceProvider<CustomLayout> layoutProvider;
    protected NetworkManager networkManager;

    /**
     * The field's name becomes the dialog title and its value the initial search query.
     */
    protected CFText field;
    protected CustomObject customObject;
    protected CustomView customView;
    protected CustomLayout layout;
    protected CustomInstance instance;

    protected View view;
    protected View quickSearch;
    protected View noSearchResults;
    protected EditText searchEdit;
    protected View searchProgress;
    protected View searchStop;
    protected ListView listView;
    /**
     * Holds the rows on screen; its count is what getShowingSynchronizedInstancesCount reports to
     * the presenter.
     */
    protected Geosearchdapter adapter;
    /**
     * Read only in getContentView, so setPlaceholder has to be called before the dialog is created
     * for the hint to appear.
     */
    private String placeholder;

    /**
     * Keeps presenter binding and the initial query to the first onResume, so returning to the
     * dialog does not reset the text the user typed.
     */
    private boolean firstResume = true;

    protected QuickSearchPresenter quickSearchPresenter;
    private QuickSearchListScrollListener quickSearchListScrollListener;
    protected EventsListener eventsListener;

    public GeoSearchDialogFragment(
            CFText field, CustomObject customObject, CustomView customView, CustomLayout layout) {
        super(GeoSearchDialogFragment.class);
        this.field = field;
        this.customObject = customObject;
        this.customView = customView;
        this.layout = layout;
    }

    @Override
    protected void injectDependencies() {
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        quickSearchPresenter = DependencyInjector.getInstance(QuickSearchPresenterImpl.class);
    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public boolean needToShowKeyBoard() {
        // The keyboard is instead shown by hand in onResume, after the search field has focus.
        return false;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getContentView());
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, bundle);
    }

    public View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.geosearch_dialog, null);
        quickSearch = view.findViewById(R.id.quickSearch);
        noSearchResults = view.findViewById(R.id.noSearchResults);

        searchEdit = (EditText) view.findViewById(R.id.searchEdit);
        searchEdit.setHint(placeholder);
        // Each edit of the query is forwarded to the presenter, which decides when to search.
        searchEdit.addTextChangedListener(new QuickSearchEditTextChangedListener(quickSearchPresenter, log));

        searchProgress = view.findViewById(R.id.searchProgress);

        searchStop = view.findViewById(R.id.searchStop);
        searchStop.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        adapter = new Geosearchdapter(getActivity());
        listView.setAdapter(adapter);
        TextView title = ViewUtils.getTextView(view, R.id.title);
        // Lets a field name too long for the title area scroll instead of being cut off.
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setText(field.getName());
        return view;
    }

    public void setEventsListener(EventsListener listener) {
        eventsListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            // The presenter gets its view and search provider before setText, so the text-change
            // event that setText fires reaches a presenter that is already wired to this fragment.
            quickSearchPresenter.setView(this);
            quickSearchPresenter.setSearchProvider(this);
            searchEdit.setText(field.getValue());
            firstResume = false;
            // After 100 ms the field takes focus, the caret moves to the end of the prefilled
            // value and the keyboard opens.
            searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchEdit.requestFocus();
                    searchEdit.setSelection(searchEdit.length());
                    deviceManager.showKeyboard(searchEdit);
                }
            }, 100);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinding the view stops the presenter from calling back into a fragment that is no
        // longer attached.
        quickSearchPresenter.onViewDetach();
        quickSearchPresenter.setView(null);
    }

    @Override
    public List<GeoSearchResult> findInstancesByQueryOnServer(int coID, int viewID, int offset, String query) throws StatusException {
        String server = customObject.getServer();
        int limit = instanceProvider.getInstancesSyncLimit();
        return fieldProvider.geoSearch(server, query, offset, limit);
    }

    @Override
    public void onClick(View v) {
        // Only the stop button is registered with this listener; it asks the presenter to cancel
        // the running search.
        switch (v.getId()) {
            case R.id.searchStop:
                quickSearchPresenter.onSearchStopClick();
                break;
        }
    }

    @Override
    public void clearSearchEdit() {
        searchEdit.setText("");
    }

    @Override
    public void hideSearchProgress() {
        ViewUtils.setVisible(searchProgress, false);
    }

    @Override
    public void hideSearchStopButton() {
        ViewUtils.setVisible(searchStop, false);
    }

    @Override
    public void showSearchStopButton() {
        ViewUtils.setVisible(searchStop, true);
    }

    @Override
    public CustomObject getCustomObject() {
        return customObject;
    }

    @Override
    public String getEnteredSearchQuery() {
        return searchEdit.getText().toString();
    }

    @Override
    public void hideNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, false);
    }

    @Override
    public void showLastInstancesForView() {
        // There are no local instances for a geo search, so this just empties the list.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showLocalSearchResults(final List<? extends QuickSearchItem> items) {
        // Skipped before getContentView has run or once the fragment is detached; posting through
        // the list view runs the update on the UI thread, so callers on other threads may use it,
        // and clearing plus appending happen in one step.
        if (listView != null && isAdded()) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    appendSearchResults(items);
                }
            });
        }
    }

    @Override
    public void showSearchProgress() {
        // Uses the same guard and UI-thread posting as showLocalSearchResults.
        if (listView != null && isAdded()) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(searchProgress, true);
                }
            });

        }
    }

    @Override
    public void showError(String message) {
        toastProvider.showError(message);
    }

    @Override
    public void showWarning(String message) {
        toastProvider.showWarning(message);
    }

    @Override
    public CustomView getCustomView() {
        return customView;
    }

    @Override
    public void appendSearchResults(List<? extends QuickSearchItem> items) {
        for (QuickSearchItem item : items) {
            adapter.add((GeoSearchResult) item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getShowingSynchronizedInstancesCount() {
        return adapter.getCount();
    }

    @Override
    public void showNoSearchResultsMessage() {
        ViewUtils.setVisible(noSearchResults, true);
    }

    @Override
    public List<CustomInstance> getAllItemsFromCurrentView() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends QuickSearchItem> getSuitItemsFromCurrentView() {
        return Collections.emptyList();
    }

    @Override
    public void enableSearchScrollListener(String query) {
        // A new listener is built for each query and kept so forbidSearchScrollListener can reach
        // it; the fragment is passed twice because it implements both QuickSearchView and
        // SyncByOffsetProvider.
        quickSearchListScrollListener = new QuickSearchListScrollListener(this, query, this);
        listView.setOnScrollListener(quickSearchListScrollListener);
    }

    @Override
    public void enableDefaultScrollListener() {

    }

    @Override
    public void showListSyncFooter() {

    }

    @Override
    public void hideListSyncFooter() {

    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        // When the list is missing or the fragment is detached, the runnable is dropped without
        // ever running.
        if (listView != null && isAdded()) {
            listView.postDelayed(runnable, delay);
        }
    }

    @Override
    public boolean isStillVisible() {
        return isAdded();
    }

    @Override
    public void forbidSearchScrollListener() {
        // quickSearchListScrollListener stays null until enableSearchScrollListener has run, hence
        // the check.
        if (quickSearchListScrollListener != null) {
            quickSearchListScrollListener.setForbidden(true);
        }
    }

    @Override
    public List<CustomInstance> getShowingItems() {
        return Collections.emptyList();
    }

    @Override
    public boolean isNoSearchResultsVisible() {
        return noSearchResults.getVisibility() == View.VISIBLE;
    }

    @Override
    public List<String> getFieldsForQuickSearch() {
        return Collections.emptyList();
    }

    @Override
    public String getServer() {
        return customObject.getServer();
    }

    @Override
    public void disableAppendByScroll() {
        // Removing the listener stops further paging by scroll; the stored listener object itself
        // is kept.
        listView.setOnScrollListener(null);
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismissWithValue(adapter.getItem(position));
        }

        void dismissWithValue(GeoSearchResult value) {
            // The dialog is dismissed first, then the selection is reported, so the listener runs
            // after the dismiss request.
            dismiss();
            if (eventsListener != null) {
                eventsListener.onItemSelected(value);
            }
        }
    }

    @Override
    public List<GeoSearchResult> getItemsByOffset(String query, int offset) throws StatusException {
        // Paging by offset goes through the same server search; the object and view ids are passed
        // but not used by that method.
        return findInstancesByQueryOnServer(customObject.getId(), customView.getId(), offset, query);
    }

    @Override
    public int getItemsSyncLimit() {
        return instanceProvider.getInstancesSyncLimit();
    }


    private static class Geosearchdapter extends ArrayAdapter<GeoSearchResult> {

        Geosearchdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The root of geosearch_list_item is cast to TextView just below, so that layout
                // must consist of a single TextView.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.geosearch_list_item, null);
            }
            TextView textView = (TextView) convertView;
            GeoSearchResult item = getItem(position);
            textView.setText(item.value);
            return convertView;
        }
    }

    public interface EventsListener {
        void onItemSelected(GeoSearchResult value);
    }

    public void setPlaceholder(String placeholder) {
        // Takes effect only if called before getContentView builds the search field.
        this.placeholder = placeholder;
    }
}
