package com.lanberix.streamline.co.presenters;

import android.view.Menu;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectMapPresenter;

/**
 * The contract between the view (fragment) and the controller (presenter), as it relates to the (JS)
 * custom actions, on a map of a CO (view).
 */
public interface CustomActionsOnMapViewPresenter {

    /**
     * Aliases for the map-related actions. As interface fields they are implicitly public static
     * final, so every implementation and caller shares these exact strings, and editing a value
     * changes it for all of them at once.
     */
    String MAP_ACTION_CACHED_AREAS_ALIAS = "map_action_cached_areas";
    String MAP_ACTION_SAVE_AREA_ALIAS = "map_action_save_area";
    String MAP_ACTION_LEGEND_ALIAS = "map_action_legend";
    String MAP_ACTION_UPDATE_ALIAS = "map_action_update";

    /**
     * Called when a ref. for the CO's map view is available
     */
    void setView(CustomObjectMapView customObjectMapView);

    /**
     * Called when a ref. for the CO's map presenter is available
     */
    void setPresenter(CustomObjectMapPresenter customObjectMapPresenter);

    /**
     * Rebuilds the map action related items of the actions menu
     * @param menu  The menu to add the items to
     */
    void rebuildActionsMenu(Menu menu);

    /**
     * Called when updates are available
     */
    void onUpdatesAvailable();

    /**
     * Called when we should show the actionbar progress animation
     */
    void onShowActionbarProgress();

    /**
     * Called when we should hide the actionbar progress animation
     */
    void onHideActionbarProgress();

}
