/*
 * Lists what a map screen must offer to the code that drives it: the hosting Activity, the
 * osmdroid MapView and projections, the screen arguments, and operations for pins, legend, details
 * panel, map form, sync state, messages and navigation. Implementations also act as
 * ClusterMaker.ClusterClickListener. The methods return plain values or take Runnables and
 * listeners, so callers stay unaware of the concrete fragment.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectPin;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.fragments.map.Pin;
import com.lanberix.streamline.ui.widget.LegendView;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Because of this parent, an implementation can be passed as the ClusterClickListener argument of
 * the pin methods declared below.
 */
public interface CustomObjectMapView extends ClusterMaker.ClusterClickListener {

    Activity getActivity();

    Projection getCurrentProjection();

    Projection getLastSyncedProjection();

    MainView getMainView();

    void runOnUI(Runnable runnable);

    void updateTitle();

    /**
     * These argument getters return plain ints and strings, while getArguments exposes the raw
     * Bundle.
     */
    int getCOIdArg();

    int getViewIdArg();

    String getConditionsArg();

    String getMapLayersArg();

    String getServer();

    Bundle getArguments();

    void listenMapScrollEvents();

    /**
     * The manual-check queries come in pairs, one asking whether the state changed and one asking
     * for its value, first for a single title and then for a group title.
     */
    boolean isManuallyCheckChanged(String title);

    boolean getManuallyCheck(String title);

    boolean isGroupManuallyCheckChanged(String title);

    boolean getGroupManuallyCheck(String title);

    void zoomTo(BoundingBox roundBoundingBox, int maxZoom);

    void showMapCacheDownloadingDialog(MapCacheItem item);

    MapView getMapView();

    MapMode getMode();

    void setMode(MapMode mode);

    void setPickLocationViewVisible(boolean visible);

    FormMode getFormMode();

    void setFormMode(FormMode formMode);

    JSCustomContext.OnCreateOnViewListener getOnCreateOnViewListener();

    void setOnCreateOnViewListener(JSCustomContext.OnCreateOnViewListener onCreateOnViewListener);

    JSCustomContext.OnGetMapViewCoordinatesListener getOnGetMapViewCoordinatesListener();

    void refreshLegend(List<LegendView.LegendGroup> legendGroups);

    /**
     * StatusException is checked, so every caller has to catch it or declare it.
     */
    MapCacheItem prepareMapCacheItem(String projectName, int minZoom, int maxZoom) throws StatusException;

    /**
     * This overload takes CustomObjectPin objects, while the two after it take Pin lists together
     * with a leaf count and a cluster click listener.
     */
    void removeOldAndShowPinsOnMap(String layerName, Collection<CustomObjectPin> pins);

    void removeOldAndShowPinsOnMap(String layerName, List<Pin> pins, int leafs, ClusterMaker.ClusterClickListener listener);

    /**
     * Same parameters as the Pin overload above, but the method name points to the cache rather
     * than the visible map.
     */
    void removeOldAndAddPinsToCache(String layerName, List<Pin> pins, int leafs, ClusterMaker.ClusterClickListener listener);

    boolean isVisible();

    void invalidateActionbarMenu();

    void showActionbarProgress();

    void hideActionbarProgress();

    void setQuickSearchVisible(boolean show);

    void setQuickLegendVisible(boolean show);

    GeoPoint getMyPosition();

    void addMyPositionToMap();

    void showMyPosition();

    void showMyPositionAtStreetLevel();

    void zoomToMyPositionWithPins(List<Pin> addedPins);

    void checkZoomLevelAndSaveArea();

    void forceSync();

    void hideAllPins();

    void showLastSyncTime(String lastSyncTime);

    void showSyncIcon(int resId, View.OnClickListener onClickListener);

    void hideSyncIcon();

    void showInfo(String info);

    void showInfo(String title, String info);

    void showWarning(String info);

    void showWarning(String title, String info);

    /**
     * Like showInfo and showWarning, errors come in a one-string and a two-string form.
     */
    void showError(String error);

    void showError(String info, String error);

    /**
     * Takes both an action string and a Runnable, so the caller supplies the code that runs for
     * the action.
     */
    void showActionToast(String message, String actionLable, String action, Runnable executeAction);

    void showDetails(Map<String, String> mapPinDetails);

    boolean isLegendShown();

    void invalidatePickPointPosition();

    void showCacheTip();

    void reopenView();

    void animateToPointOverMapForm(IGeoPoint pinPoint);

    IGeoPoint getPickedLocation();

    void prepareDetailsForSiteView();

    void prepareDetailsForUserView();

    void hideDetailsView();

    boolean isDetailsViewShown();

    void showPinItems(List<CustomObjectPin.Item> items);

    void onPinItemClick(CustomObjectPin.Item item);

    void showLoadDetailsProgress();

    void showDetailsTable();

    void openViewFragment(CustomActionExecutionResult result);

    /**
     * Instance details open either from an action result with extra Bundle data or from explicit
     * ids and two flags.
     */
    void openInstanceDetailsFragment(CustomActionExecutionResult actionResult, Bundle extras);

    void openInstanceDetailsFragment(int coId, int viewId, int instanceId, boolean canEdit, boolean newInstance);

    void showCustomInstance(int coId, int instanceId);

    CustomInstance getMapFormInstance();

    void hideMapForm();

    boolean isMapFormShown();

    CustomForm getCurrentMapForm();

    JSCustomContext.MapModeListener getMapModeListener();

    boolean isLegendGroupEnabled(String groupName);

    void toggleLegend();

    void hideLegend();

    void startListenGlobalEvents();

    void navigateBack();

    boolean isShowingSearchResults();

    /**
     * Pins report click, touch start and touch end separately, each with the CustomObjectPin
     * involved.
     */
    void onPinClick(CustomObjectPin customObjectPin);

    public void onPinStartTouch(CustomObjectPin customObjectPin);

    void onPinEndTouch(CustomObjectPin customObjectPin);

    CustomView getCustomView();
}
