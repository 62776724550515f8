/*
 * Loads further pages of quick-search results while the list scrolls. syncOtherItems overrides the
 * base listener and starts a background task. That task asks the provider for items matching the
 * current query, starting at the number of items the view already shows. A page shorter than the
 * provider's sync limit clears the more-items flag. On the UI thread, the results are appended
 * only if the view is still visible and loading has not been forbidden, and the processing flag is
 * cleared half a second later.
 */
package com.lanberix.streamline.co.presenters.listeners;

import android.os.AsyncTask;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.DownloadOtherItemsListener;
import com.lanberix.streamline.co.presenters.quick_search.QuickSearchItem;
import com.lanberix.streamline.co.ui.fragments.QuickSearchView;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

import java.util.Collections;
import java.util.List;

public class QuickSearchListScrollListener extends DownloadOtherItemsListener {

    static final Logger log = LoggerFactory.getLogger(QuickSearchListScrollListener.class);

    /**
     * The first constructor leaves this null until setQuery is called, and the provider receives
     * it unchanged.
     */
    String query;
    QuickSearchView view;
    SyncByOffsetProvider provider;
    /**
     * This flag is read both by isForbidden and in onPostExecute, so setting it while a task is
     * running also discards that task's results.
     */
    boolean isForbidden;

    public QuickSearchListScrollListener(QuickSearchView view, SyncByOffsetProvider provider) {
        this.view = view;
        this.provider = provider;
    }

    public QuickSearchListScrollListener(QuickSearchView view, String query, SyncByOffsetProvider provider) {
        this.view = view;
        this.query = query;
        this.provider = provider;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setForbidden(boolean forbidden) {
        isForbidden = forbidden;
    }

    @Override
    protected boolean isForbidden() {
        return isForbidden;
    }

    @Override
    protected void syncOtherItems() {
        SyncInstancesByScrollTask task = new SyncInstancesByScrollTask();
        // The offset is the count of items already shown, so if 20 are on screen the next request
        // starts at 20.
        task.execute( view.getShowingSynchronizedInstancesCount() );
    }

    public interface SyncByOffsetProvider {
        List<? extends QuickSearchItem> getItemsByOffset(String query, int offset) throws StatusException;
        int getItemsSyncLimit();
    }

    private class SyncInstancesByScrollTask extends AsyncTask<Integer, Void, List<? extends QuickSearchItem>> {

        @Override
        protected void onPreExecute() {
            view.showListSyncFooter();
            view.showSearchProgress();
        }

        @Override
        protected List<? extends QuickSearchItem> doInBackground(Integer... params) {
            // This guard covers execute being called with no arguments; the task then yields an
            // empty list.
            if (params.length > 0) return syncByOffset(params[0]);
            return Collections.emptyList();
        }

        List<? extends QuickSearchItem> syncByOffset(int offset) {
            try {
                List<? extends QuickSearchItem> instances = provider.getItemsByOffset(query, offset);
                // A short or empty page means the server has nothing more to give
                if (instances == null || instances.isEmpty() || instances.size() < provider.getItemsSyncLimit())
                    setMoreInstancesExist(false);
                return instances;
            } catch (StatusException e) {
                log.toError(e);
                return Collections.emptyList();
            }
        }

        @Override
        protected void onPostExecute(List<? extends QuickSearchItem> instances) {
            // If the view has gone or is no longer visible, the task stops here without touching
            // it.
            if (view == null || !view.isStillVisible()) return;

            view.hideListSyncFooter();
            view.hideSearchProgress();

            // An empty or null page adds nothing, and results that arrive after loading was
            // forbidden are dropped.
            if (instances != null && !instances.isEmpty() && !isForbidden) view.appendSearchResults(instances);

            // The processing flag stays set for another 500 ms after the results are shown.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProcessWork(false);
                }
            }, 500);
        }
    }
}
