/*
 * Declares the calls a custom-instances screen makes on its presenter: attaching and detaching the
 * view, refresh and update events, list, date-picker and menu actions, forced creation from a
 * Bundle, and building a floating action menu.
 */
package com.lanberix.streamline.co.presenters;

import android.os.Bundle;
import android.view.Menu;

import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.ui.fab.FabMenu;

public interface CustomActionsOnViewPresenter {
    void onViewCreated(CustomInstancesView view);
    void onViewDetach();

    void onSwipeRefresh();
    void onUpdatesAvailable();

    void onListItemLongClick();
    void onSystemDatePickActionClick();

    ActionsMenuBuilder createActionsMenu();

    void onCreateActionbarMenuWithoutToolbar();
    void onCreateActionbarMenu(Menu menu);

    void onForceCreateClick(Bundle args);

    /**
     * The menu is passed to the callback's onReady instead of being returned, so an implementation
     * can deliver it after this call has finished.
     */
    void buildFabActions(FabActionsCallback callback);

    interface FabActionsCallback {
        void onReady(FabMenu menu);
    }
}
