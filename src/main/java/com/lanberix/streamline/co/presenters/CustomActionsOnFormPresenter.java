package com.lanberix.streamline.co.presenters;

import android.view.Menu;

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.ui.fab.FabMenu;

import java.util.List;

/**
 * The contract between the view (fragment) and the controller (presenter), as it relates to the (JS)
 * custom actions, on a form of a CO (view).
 */
public interface CustomActionsOnFormPresenter {

    /**
     * Used to callback when the FAB is modified
     */
    interface FabActionsCallback {
        /**
         * Fired when the FAB ui is ready, pass a reference
         * @param fabMenu The FAB reference
         */
        void onReady(FabMenu fabMenu);
    }

    /**
     * Called when the view is created
     * @param customFormView    The form view
     * @param coActions List of the custom object's custom actions
     * @param coPermissions List of the custom object's custom permissions
     */
    void onViewCreated(CustomFormView customFormView, List<CustomAction> coActions, List<CustomPermission> coPermissions);

    /**
     * Called when the view is detached
     */
    void onViewDetach();

    /**
     * Called when the user has pulled down to refresh the form
     */
    void onSwipeRefresh();

    /**
     * Called when the actionbar should be created
     * @param menu  The ref. to the actionbar
     */
    void onCreateActionbarMenu(Menu menu);

    /**
     * Called when the actionbar is long pressed
     */
    boolean onActionBarLongClick();

    /**
     * Called when the CO's metadata has been updated
     */
    void onCOMetaUpdated();

    /**
     * Called when the CO has a new instance of itself
     */
    void onInstanceUpdatesAvailable();

    /**
     * Called when a custom action is triggered from a field
     * @param action    The triggered action
     */
    void onCustomActionCalledOnField(CustomAction action);

    /**
     * Sets the listener notified when a custom action has executed
     * @param listener OnCustomActionExecutionListener
     */
    void setOnCustomActionExecutionListener(OnCustomActionExecutionListener listener);

    /**
     * Build the FAB's actions if they exist, and update the view of the fab
     * @param callback  Used to observe when the FAB menu is created
     */
    void buildFabActions(FabActionsCallback callback);

    /**
     * Sets the listener for map mode changes
     * @param listener MapModeListener
     */
    void setMapModeListener(JSCustomContext.MapModeListener listener);

    /**
     * Allows to set a listener to retrieve the map view's coordinates
     * @param listener OnGetMapViewCoordinatesListener
     */
    void setGetMapViewCoordinatesListener(JSCustomContext.OnGetMapViewCoordinatesListener listener);

    /**
     * Called when back button is pressed to determine if any custom behaviour is required
     */
    boolean hasBackAction();

    /**
     * Callback when a JS custom action has executed
     */
    interface OnCustomActionExecutionListener {

        /**
         * Fired when a custom action has been executed
         */
        boolean onCustomActionExecuted(CustomActionExecutionResult executionResult);
    }


}
