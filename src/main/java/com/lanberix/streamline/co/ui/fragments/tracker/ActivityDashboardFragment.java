/*
 * Hosts the activity dashboard: a ViewPager with tabs whose pages come from an
 * ActivityDashboardPageAdapter, while an ActivityDashboardPresenter decides what is shown. The
 * ActivityDashboardView methods implemented here are how the presenter drives the screen, and most
 * of them delegate to the adapter. So the adapter must be built in onViewCreated before
 * presenter.onViewCreated runs. Tab switches flow back to the presenter through
 * PagesChangeListener, and the sync menu goes to onSyncClick. The progress dialog is tracked in
 * one field, shared by the show and hide runnables, both of which are posted to the UI thread.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanberix.streamline.R;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivityDashboardFragment extends AboveFragment implements ActivityDashboardView {
    /**
     * Arguments key read by getTabArg, which returns null when the fragment has no arguments.
     */
    final static public String ARG_TAB = "dashboard_tab";
    /**
     * Key under which saveState writes the scheduler date as epoch milliseconds, and from which
     * initScheduler reads it back out of the arguments.
     */
    private static final String KEY_SCHEDULER_DATE = "scheduler_date";
    TabLayout tabs;
    ViewPager viewPager;
    ActivityDashboardPageAdapter pageAdapter;
    /**
     * Created with the fragment; it is also the events listener given to the page adapter, so page
     * callbacks reach it directly.
     */
    ActivityDashboardPresenter presenter = new ActivityDashboardPresenterImpl();

    /**
     * Non-null only between showProgressDialog and hideProgressDialog; isProgressDialogShowing
     * also requires it to be added.
     */
    protected ProgressDialogFragment progressDialogFragment;

    public ActivityDashboardFragment() {
        super(ActivityDashboardFragment.class);
    }

    @Override
    public String getTitle() {
        return presenter.getInitialTitle();
    }

    @Override
    protected boolean forbidUpdateTitlesOnActivityCreated() {
        return true;
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.sync;
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        // The selected item is ignored, so any item in this menu starts a sync.
        presenter.onSyncClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dashboard_fragment, container, false);
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new PagesChangeListener());
        // A limit of 3 keeps up to three pages on each side alive, so with at most four pages none
        // is destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        tabs = view.findViewById(R.id.tabs);
        // The tabs are linked before any adapter exists; showData links them again once the
        // adapter is set.
        tabs.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Centering the title is optional; a failure is logged and creation continues.
            getMainView().showActionBarTitleCentered();
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built before presenter.onViewCreated, because the view methods the presenter can call,
        // such as initScheduler, initGrid and showData, dereference pageAdapter.
        pageAdapter = new ActivityDashboardPageAdapter(getActivity(), getChildFragmentManager(), presenter);
        presenter.onViewCreated(this);
    }

    @Override
    protected void saveState(Bundle bundle) {
        // Only a scheduler page has its own date; without one, getSchedulerDate falls back to the
        // device date, so nothing is written.
        if (withScheduler()) {
            if (getSchedulerDate() != null) {
                bundle.putLong(KEY_SCHEDULER_DATE, getSchedulerDate().getTime());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter.onViewDetach();
    }

    @Override
    public void initScheduler(String host, int coId, int viewId, String title) {
        // The scheduler page is created first so that setLastSchedulerDate has a fragment to write
        // into; a date stored under KEY_SCHEDULER_DATE becomes its first visible day.
        pageAdapter.initScheduler(host, coId, viewId, title);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey(KEY_SCHEDULER_DATE)) {
                pageAdapter.setLastSchedulerDate(bundle.getLong(KEY_SCHEDULER_DATE));
            }
        }
    }

    @Override
    public void initGrid(String host, int coId, int viewId) {
        pageAdapter.initGrid(host, coId, viewId);
    }

    @Override
    public void initTracker() {
        pageAdapter.initTracker();
    }

    @Override
    public void showData() {
        viewPager.setAdapter(pageAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter and drops any icons, so
        // refreshTabIcons must follow; autoRefresh true keeps the tabs in step with later adapter
        // changes.
        tabs.setupWithViewPager(viewPager, true);
        refreshTabIcons();
    }

    @Override
    public void refreshTabIcons() {
        // Icons are recomputed on every call, so the notifications badge shows the current
        // new-notification count.
        for (int idx = 0; idx < pageAdapter.getCount(); idx++)
            setIconForTabAt(idx, pageAdapter.getIconAt(idx));
    }

    private void setIconForTabAt(int idx, Drawable icon) {
        TabLayout.Tab tab = tabs.getTabAt(idx);
        if (tab != null) tab.setIcon(icon);
    }

    @Override
    public void setActiveTab(int tabIdx) {
        // With neither scheduler nor grid there are only two pages, so any index of 2 or more
        // becomes 1; for example, index 3 opens notifications at position 1. Negative indexes
        // become 0 below.
        if (tabIdx >= 2) {
            if (!pageAdapter.withScheduler()) {
                if (!pageAdapter.withGrid())
                    tabIdx = 1;
            }
        }
        if (tabIdx < 0) tabIdx = 0;
        viewPager.setCurrentItem(tabIdx);
        TabLayout.Tab tab = tabs.getTabAt(tabIdx);
        if (tab != null) tab.select();
    }

    @Override
    public Date getSchedulerDate() {
        return pageAdapter.getSchedulerDate();
    }

    @Override
    public boolean withScheduler() {
        // False until onViewCreated builds the adapter, so saveState writes nothing if called
        // before then.
        return pageAdapter != null && pageAdapter.withScheduler();
    }

    @Override
    public boolean withGrid() {
        return pageAdapter != null && pageAdapter.withGrid();
    }

    @Override
    public void showTrackerActivities(List<ActivityTrackerItem> activities) {
        pageAdapter.showTrackerActivities(activities);
    }

    @Override
    public void showTrackerStartedItem(ActivityTrackerItem activity) {
        pageAdapter.showTrackerStartedItem(activity);
    }

    @Override
    public void initNotifications(NotificationsFragment.EventsListener eventsListener) {
        pageAdapter.initNotifications(eventsListener);
    }

    @Override
    public void reopen() {
        // Replaces the current page with a fresh instance of this fragment, so the same arguments,
        // ARG_TAB included, reach the new instance.
        NavigationPage currentPage = new NavigationPage.Builder().setArguments(getArguments()).buildForClass(ActivityDashboardFragment.class);
        navigationManager.navigateInstead(currentPage);
    }

    @Override
    public int getActiveTab() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void showTitle(String title) {
        getMainView().setActionBarTitle(title);
    }

    @Override
    public void showSubTitle(String title) {
        getMainView().setActionBarSubTitle(title);
    }

    @Override
    public boolean isProgressDialogShowing() {
        return progressDialogFragment != null && progressDialogFragment.isAdded();
    }

    @Override
    public void showProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // Prevents stacking a second dialog while one is already added.
                if (isProgressDialogShowing()) return;
                progressDialogFragment = new ProgressDialogFragment();
                progressDialogFragment.setTitle("");
                progressDialogFragment.setMessage(l10n.getStringFor(R.string.progress_please_wait));
                progressDialogFragment.setCancelable(false);
                progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));

                // hashCode gives each dialog instance its own tag.
                String tag = "act_dshbrd_progress_" + progressDialogFragment.hashCode();
                dialogProvider.show(progressDialogFragment, tag);
            }
        });
    }

    @Override
    public String getTabArg() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            return bundle.getString(ARG_TAB);
        }
        return null;
    }

    @Override
    public int getPositionFor(ActivityDashboardTab tab) {
        return pageAdapter.getPositionFor(tab);
    }

    @Override
    public void hideProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // Nothing to hide if no dialog was shown or it was already hidden; clearing the
                // field lets the next showProgressDialog create a new one.
                if (progressDialogFragment == null) return;
                dialogProvider.hide(progressDialogFragment);
                progressDialogFragment = null;
            }
        });
    }

    final class PagesChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Selections reach the presenter only while the fragment is added to its activity.
            if (isAdded()) {
                presenter.onTabChanged(position);
            }
        }
    }


}
