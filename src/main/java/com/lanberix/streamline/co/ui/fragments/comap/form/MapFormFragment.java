/*
 * A custom-fields form that lives inside a MapFormWrapper rather than as its own page. It takes
 * its main view and form mode from the wrapper, and it reports local saves back to the wrapper. It
 * also passes map callbacks to the inherited customActionsPresenter. The JS form mode is
 * "actions_only" for FormMode.ACTIONS_ONLY and "map" for any other mode.
 */
package com.lanberix.streamline.co.ui.fragments.comap.form;

import com.lanberix.streamline.co.ui.fragments.comap.MapFormWrapper;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.ui.activity.main.MainView;

/**
 * The form for map action
 */
public class MapFormFragment extends CustomFieldsFragment {
    private MapFormWrapper mapFormWrapper;
    private MainView mainView;
    private JSCustomContext.MapModeListener mapModeListener;

    public MapFormFragment(MapFormWrapper mapFormWrapper) {
        this.mapFormWrapper = mapFormWrapper;
    }

    @Override
    public MainView getMainView() {
        // Fetched from the wrapper on first use and cached. If the wrapper returns null, the next
        // call asks again.
        if (mainView == null)
            mainView = mapFormWrapper.getMainView();

        return mainView;
    }

    @Override
    protected boolean canUseNavigateBack() {
        return true;
    }

    @Override
    public String getJSFormMode() {
        // Any mode other than ACTIONS_ONLY, including null, yields "map".
        if (mapFormWrapper.geFormMode() == FormMode.ACTIONS_ONLY)
            return "actions_only";
        else
            return "map";
    }

    @Override
    public FormMode getFormMode() {
        return mapFormWrapper.geFormMode();
    }

    @Override
    public void onSavedLocally() {
        // The parent's save handling runs first, then the wrapper is told.
        super.onSavedLocally();

        mapFormWrapper.onSavedLocally();
    }

    public void setOnGetMapViewCoordinatesListener(JSCustomContext.OnGetMapViewCoordinatesListener listener) {
        // The inherited presenter must already exist when this is called.
        customActionsPresenter.setGetMapViewCoordinatesListener(listener);
    }

    @Override
    public JSCustomContext.MapModeListener getMapModeListener() {
        return mapModeListener;
    }

    public void setMapModeListener(JSCustomContext.MapModeListener listener) {
        // Kept here so getMapModeListener can return it, and also handed to the presenter.
        mapModeListener = listener;
        customActionsPresenter.setMapModeListener(listener);
    }

    @Override
    protected boolean needAskUserRestoreFromSnapshot() {
        // The user is asked about restoring only when a saved snapshot of the form exists.
        return formSnapshotExists();
    }
}
