package com.lanberix.streamline.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.KnowledgeArticleProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.KnowledgeArticleProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.KnowledgeArticle;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Manages the searching and displaying of knowledge articles. The fragment allows the worker to view
 * articles that are stored on the device and those that are available online, and to search the
 * online articles by keyword. The displaying of full articles is not handled by this fragment but the
 * {@link KnowledgeArticleFragment} is invoked from here to manage that
 */

public class KnowledgeDBFragment extends AboveFragment {

    @Dependency(type = KnowledgeArticleProviderImpl.class)
    protected KnowledgeArticleProvider articleProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency
    NavigationManager navigationManager;

    protected List<KnowledgeArticle> onlineArticles;
    protected List<KnowledgeArticle> storedArticles;

    protected ListView listView;
    protected ViewGroup searchHeader;

    protected KnowledgeArticleFragment knowledgeArticleFragment;

    public KnowledgeDBFragment() {
        super(KnowledgeDBFragment.class);
        // openArticle passes the title and file name only through this instance's setters, and
        // then navigates by class.
        this.knowledgeArticleFragment = DependencyInjector.getInstance(KnowledgeArticleFragment.class);
    }

    /**
     * Retrieves the title for the page, which will appear in the action bar.
     * @return Title of the page as a string
     */

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.knowledge_database);
    }

    /**
     * Creates the view for the fragment, inflates the view's layout and the search header. Finds the
     * listview, sets onclick listeners for the list and the search header and sets up the fragment tabs.
     * @param inflater Inflater that inflates the layouts
     * @param container Container ViewGroup
     * @param savedInstanceState Saved instance state
     * @return View of the fragment
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.knowledge_db_fragment, null);

        listView = ViewUtils.getListView(view, R.id.listView);
        // The search header is inflated once. It is added and removed as a list header when the
        // tabs switch.
        searchHeader = (ViewGroup) inflater.inflate(R.layout.search_panel, null);

        setOnclickListeners();
        initTabs(view);

        return view;
    }

    /**
     * Sets the onclick listeners for the list and the header elements. Clicking an article in the list
     * opens it. Clicking the search button looks up the online articles matching the keyword in the
     * search box through the nested class 'KnowledgeSync'; nothing happens if the search box is empty.
     */

    protected void setOnclickListeners() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asks the list's own adapter, because it may be the header wrapper and its
                // positions count the search header row.
                Object obj = listView.getAdapter().getItem(position);
                if (!(obj instanceof KnowledgeArticle)) {
                    return;
                }
                KnowledgeArticle article = (KnowledgeArticle) obj;
                log.toInfo(String.format("List item clicked, article id: %d", article.getId()));

                openArticle(article);
            }
        });

        final EditText searchEditText = ViewUtils.getEditText(searchHeader, R.id.editSearch);
        View buttonSearch = ViewUtils.getSimpleView(searchHeader, R.id.buttonSearch);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = searchEditText.getText().toString();
                log.toInfo(String.format("'Search' btn clicked, keyword: %s", keyword));
                // An empty keyword does nothing. A keyword of spaces is still searched.
                if (!TextUtils.isEmpty(keyword)) {
                    new KnowledgeSync(keyword).execute();
                }
            }
        });
    }

    /**
     * Opens an article. Fetches the article details in a background 'ProgressTaskDialog', marks the
     * article as stored and navigates to the {@link KnowledgeArticleFragment} to display it.
     * @param article  Article that will be displayed to the worker
     */

    protected void openArticle(final KnowledgeArticle article) {
        new ProgressTaskDialog(l10n.getStringFor(R.string.progress_open_article)) {
            String error;
            KnowledgeArticle fullArticle;

            @Override
            protected void doInBackground() throws StatusException {
                // The StatusException is caught here, so onInterrupted is not reached for it. The
                // message is shown in onCompleted instead.
                try {
                    fullArticle = articleProvider.getArticleDetails(article.getId());
                } catch (StatusException e) {
                    error = e.getMessage();
                }
            }

            @Override
            public void onCompleted() {
                // On failure fullArticle stays null: nothing is opened and only the error toast is
                // shown.
                if (fullArticle != null) {
                    String title = fullArticle.getName();
                    String fileName = articleProvider.getFileName(fullArticle);

                    knowledgeArticleFragment.setSubTitle(title);
                    knowledgeArticleFragment.setFileName(fileName);

                    // Marks the listed article as stored so its icon shows without reloading the
                    // list.
                    article.setStored(true);
                    updateList();

                    NavigationPage newPage = new NavigationPage.Builder().buildForClass(KnowledgeArticleFragment.class);
                    navigationManager.navigateTo(newPage);
                }

                if(!TextUtils.isEmpty(error)) {
                    toastProvider.showError(error);
                }
            }

            @Override
            public void onInterrupted(StatusException e) {

            }
        }.execute();
    }

    /**
     * Notifies the list's adapter that its data has changed, unwrapping it from the header adapter
     * when the search header is shown.
     */

    protected void updateList() {
        BaseAdapter adapter;
        // Once a header was added, getAdapter may return a HeaderViewListAdapter, even after the
        // header is removed. The notification must reach the wrapped KnowledgeAdapter, which is a
        // BaseAdapter.
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            adapter = (BaseAdapter) headerAdapter.getWrappedAdapter();
        } else {
            adapter = (BaseAdapter) listView.getAdapter();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the online articles tab by default.
     * @param savedInstanceState Saved instance state
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showTabOnline();
    }

    /**
     * Sets an onclick listener on the online and 'stored for offline use' tabs that switches to the
     * clicked tab.
     * @param rootView Main view that is used to access the included tab views
     */

    protected void initTabs(View rootView) {
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tabArticles:
                        showTabOnline();
                        break;
                    case R.id.tabStored:
                        showTabStored();
                        break;
                }
            }
        };

        ViewUtils.getRelativeLayout(rootView, R.id.tabArticles).setOnClickListener(tabClickListener);
        ViewUtils.getRelativeLayout(rootView, R.id.tabStored).setOnClickListener(tabClickListener);
    }

    /**
     * Shows the online articles with the search header. Loads all online articles if they have not
     * been loaded yet.
     */

    protected void showTabOnline() {
        changeTab(false);
        // The adapter is removed before adding the header. Older Android versions throw if
        // addHeaderView is called after setAdapter. The count check keeps the header from being
        // added twice.
        listView.setAdapter(null);
        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(searchHeader);
        }

        // Online articles are loaded only once, with "*". After a search they hold the search
        // result, so returning to this tab shows the last result rather than all articles.
        if (onlineArticles == null) {
            new KnowledgeSync().execute();
        } else {
            showArticles(onlineArticles);
        }
    }

    /**
     * Shows the articles stored for offline viewing. Hides the search keyboard and the search header
     * before loading the stored articles.
     */

    protected void showTabStored() {
        // The keyboard is hidden and focus cleared before the search header is taken off the list.
        changeTab(true);

        EditText searchEdit = ViewUtils.getEditText(searchHeader, R.id.editSearch);
        deviceManager.hideKeyboard(searchEdit);
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }

        // The previous adapter stays in place until the stored articles arrive.
        listView.removeHeaderView(searchHeader);
        new KnowledgeStored().execute();
    }

    /**
     * Highlights the title and the underline of the active tab.
     * @param isStored is a boolean flag used to distinguish between the 'online' and 'offline' tab
     *                 positions
     */

    private void changeTab(boolean isStored) {
        final TextView target = ViewUtils.getTextView(getView(), R.id.articles);
        final TextView plan = ViewUtils.getTextView(getView(), R.id.stored);

        int inactiveColor = getResources().getColor(R.color.disabled);
        int activeColor = getResources().getColor(R.color.blue);
        ViewUtils.setVisible(ViewUtils.getSimpleView(getView(), R.id.tabLineArticleActive), !isStored);
        ViewUtils.setVisible(ViewUtils.getSimpleView(getView(), R.id.tabLineStoredActive), isStored);
        target.setTextColor(isStored ? inactiveColor : activeColor);
        plan.setTextColor(isStored ? activeColor : inactiveColor);
    }

    /**
     * Shows the list of articles from either the online or offline tab in the list view. The
     * {@link KnowledgeAdapter} is used to handle the loading of the data into the listview.
     * @param articles is a list of the articles to show
     */

    protected void showArticles(List<KnowledgeArticle> articles) {
        // A new adapter is built on every call, so the old list is replaced rather than merged.
        KnowledgeAdapter adapter = new KnowledgeAdapter(getActivity());
        for (KnowledgeArticle article : articles) {
            adapter.add(article);
        }
        listView.setAdapter(adapter);
    }


    /**
     * Adapter to allow the fetched Knowledge Articles to be placed into the listview.
     */

    protected static class KnowledgeAdapter extends ArrayAdapter<KnowledgeArticle> {

        /**
         * Uses a 12-hour clock with AM/PM; 14:05 prints as "02:05 PM". The "yyy" pattern prints
         * the full year.
         */
        protected SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a dd.MM.yyy");

        protected Context context;

        public KnowledgeAdapter(Context context) {
            super(context, 0);
            this.context = context;
        }

        /**
         * Places the name, update date and stored flag of each article into the list item layout.
         * @param position The position of the article in the list
         * @param convertView Converted view of the layout
         * @param parent Parent viewgroup
         * @return The view of the list item
         */

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            KnowledgeArticle article = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(context);

            ViewHolder holder;
            // Recycled rows reuse the holder stored in the tag, so the child views are looked up
            // only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.knowledge_item, null);
                holder = new ViewHolder();
                holder.name = ViewUtils.getTextView(convertView, R.id.name);
                holder.date = ViewUtils.getTextView(convertView, R.id.date);
                holder.stored = ViewUtils.getImageView(convertView, R.id.iconStored);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(article.getName());
            String dateString = dateFormat.format(article.getUpdated());
            holder.date.setText(dateString);
            ViewUtils.setVisible(holder.stored, article.isStored());

            return convertView;
        }

        private static class ViewHolder {
            TextView name;
            TextView date;
            ImageView stored;
        }
    }

    /**
     * Handles the listing of articles stored for offline viewing using the listview layout.
     */

    protected class KnowledgeStored extends ProgressTaskDialog {

        public KnowledgeStored() {
            super(l10n.getStringFor(R.string.progress_getting_stored_articles));
        }

        @Override
        protected void doInBackground() throws StatusException {
            storedArticles = articleProvider.getStoredArticles();

        }

        @Override
        public void onCompleted() {
            // A null result means nothing is stored yet. An info toast is shown and the list is
            // not replaced.
            if (storedArticles != null) {
                showArticles(storedArticles);
            } else {
                toastProvider.showInfo(l10n.getStringFor(R.string.no_stored_articles_yet));
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Loads and lists the online articles matching a keyword; "*" is used when no keyword is given.
     */

    protected class KnowledgeSync extends ProgressTaskDialog {

        String keyword;

        public KnowledgeSync() {
            // "*" requests all online articles.
            this("*");
        }

        public KnowledgeSync(String keyword) {
            super(l10n.getStringFor(R.string.progress_getting_new_articles));
            this.keyword = keyword;
        }

        @Override
        protected void doInBackground() throws StatusException {
            onlineArticles = articleProvider.getOnlineArticlesByKeyword(keyword);
        }

        @Override
        public void onCompleted() {
            // A null result leaves the current list unchanged.
            if (onlineArticles != null) {
                showArticles(onlineArticles);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }
}
