/*
 * Presenter contract, driven by the view's lifecycle, the sync menu and tab changes, that also
 * receives page events.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

public interface ActivityDashboardPresenter extends ActivityDashboardEventsListener {

    void onViewCreated(ActivityDashboardView view);

    String getInitialTitle();

    void onSyncClick();

    String KEY_LAST_ACTIVE_TAB = "last_active_tab";

    void onTabChanged(int tabIdx);

    void onViewDetach();

}
