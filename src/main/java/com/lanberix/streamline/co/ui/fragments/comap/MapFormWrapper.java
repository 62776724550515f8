/*
 * Drives a form for one custom-object record, shown in a sliding-up panel over a map. To show a
 * record it starts a ShowCustomInstanceTask. The task first sizes the panel and greys the toolbar,
 * then loads the record from the local provider or syncs it from the server in the background.
 * Finally it builds a MapFormFragment from merged arguments, puts it in the form container and
 * sets up the toolbar's navigation icon. The views, fragment manager and map presenter come from
 * setters and must be set before a record is shown or the form is closed, since those paths use
 * them without null checks. closeForm removes the fragment, collapses the panel, drops the form
 * arguments and notifies the presenter, while saveState and restoreState carry the form arguments
 * across recreation.
 */
package com.lanberix.streamline.co.ui.fragments.comap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.form.MapFormFragment;
import com.lanberix.streamline.co.ui.fragments.comap.form.MapFormMainViewWrapper;
import com.lanberix.streamline.co.ui.fragments.comap.form.MapFormNavigationManager;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.presenter.comap.CustomObjectMapPresenter;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFormWrapper {

    /**
     * Key under which saveState stores the fragment's state, and which restoreState reads back;
     * closeForm also removes it from the map's arguments.
     */
    public static final String KEY_FORM_ARGS = "map_form_args";
    /**
     * Flag checked by restoreState that reopens the form even without a back-button source or the
     * location-picking mode.
     */
    public static final String KEY_NEED_RESTORE = "need_restore";

    private static final String KEY_FORM_OBJECT_ID = "map_form_object_id";
    private static final String KEY_FORM_INSTANCE_ID = "map_form_instance_id";

    static final Logger log = LoggerFactory.getLogger(MapFormWrapper.class);

    CustomObjectMapView mapView;
    NavigationManager navigationManager;
    Context context;
    /**
     * The load in progress; a new request cancels it first, so only the latest request fills the
     * form.
     */
    private ShowCustomInstanceTask showCustomInstanceTask;

    /**
     * Set once the first load completes and not cleared by closeForm, which is why callers also
     * check isAdded.
     */
    MapFormFragment formFragment;

    FrameLayout formContainer;
    SlidingUpPanelLayout slidingUpPanelLayout;
    Toolbar toolbar;

    FragmentManager fragmentManager;
    CustomInstanceProvider instanceProvider;
    CustomObjectMapPresenter mapPresenter;

    BurgerButtonClickListener burgerButtonClickListener;
    /**
     * Created by setupToolbar for the current record; forceBurgerButtonClick does nothing until
     * one exists.
     */
    NavigationIconClickListener navigationIconClickListener;

    /**
     * Only the provider, navigation manager and context come from the injector; the views,
     * fragment manager and presenter must be supplied later through the setters.
     */
    public MapFormWrapper(CustomObjectMapView mapView) {
        this.mapView = mapView;
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        context = DependencyInjector.getInstance(Context.class);
    }

    public void setFormContainer(FrameLayout formContainer) {
        this.formContainer = formContainer;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The toolbar becomes the drag handle only outside ACTIONS_ONLY mode; in that mode touch
     * dragging is switched off, so the panel keeps the height the load task gives it.
     */
    public void setViews(SlidingUpPanelLayout slidingUpPanelLayout, Toolbar toolbar) {
        this.slidingUpPanelLayout = slidingUpPanelLayout;
        this.toolbar = toolbar;
        if (this.slidingUpPanelLayout != null) {
            if (toolbar != null && mapView.getFormMode() != FormMode.ACTIONS_ONLY) {
                slidingUpPanelLayout.setDragView(toolbar);
            }
            slidingUpPanelLayout.setTouchEnabled(mapView.getFormMode() != FormMode.ACTIONS_ONLY);
        }
    }

    /**
     * Shows a record already held under "form_instance", so no database lookup is needed; nothing
     * happens when the key is absent.
     */
    public void showCustomInstance(Bundle args) {
        CustomInstance instance = (CustomInstance) args.getSerializable("form_instance");
        if (instance != null) {
            showCustomInstance(instance, args);
        }
    }

    public void showCustomInstance(int coID, int ciID) {
        showCustomInstance(coID, ciID, null);
    }

    /**
     * Cancelling the running task first keeps a slow earlier load from replacing the form of a
     * record requested later.
     */
    protected void showCustomInstance(int coID, int ciID, Bundle args) {
        if (showCustomInstanceTask != null) {
            showCustomInstanceTask.cancel(true);
        }
        showCustomInstanceTask = new ShowCustomInstanceTask(coID, ciID, args);
        showCustomInstanceTask.execute();
    }

    private void showCustomInstance(CustomInstance instance, Bundle args) {
        if (showCustomInstanceTask != null) {
            showCustomInstanceTask.cancel(true);
        }
        showCustomInstanceTask = new ShowCustomInstanceTask(instance, args);
        showCustomInstanceTask.execute();
    }

    /**
     * The panel counts as visible whenever its height is above zero; closeForm sets it to 0, and
     * the load task sets it to getMapFormMaxHeight.
     */
    public boolean isVisible() {
        return this.slidingUpPanelLayout.getPanelHeight() > 0;
    }

    /**
     * The form closes only when the fragment's own back handling returns true.
     */
    public void onBackButtonPressed() {
        if (formFragment != null
                && formFragment.isAdded()
                && formFragment.onBackButtonPressed()) {
            closeForm();
        }
    }

    /**
     * The removal allows state loss, so closing after the activity has saved its state does not
     * throw.
     */
    public void closeForm() {
        if (formFragment != null
                && formFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(formFragment).commitAllowingStateLoss();
        }

        // Runs the removal at once, so the fragment is gone before the panel collapses and the
        // presenter is told; any failure to do so is ignored.
        try {
            // wait for transaction commit
            fragmentManager.executePendingTransactions();
        } catch (Exception ignored) { }

        slidingUpPanelLayout.setPanelHeight(0);
        slidingUpPanelLayout.setShadowHeight(0);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        // Drops the form arguments from the map's arguments so they are not carried into the next
        // form.
        mapView.getArguments().remove(KEY_FORM_ARGS);
        mapView.invalidatePickPointPosition();

        mapPresenter.onMapFormClosed();
    }

    /**
     * Requires a loaded form, because formFragment is used without a null check.
     */
    public void rebuildToolbarMenu() {
        toolbar.getMenu().clear();
        formFragment.onActionBarMenuCreated(toolbar.getMenu());
    }

    public void setActionBarLongClickListener(View.OnLongClickListener listener) {
        toolbar.setOnLongClickListener(listener);
    }

    /**
     * Returns a new wrapper around the map's main view on each call, bound to this form wrapper.
     */
    public MainView getMainView() {
        return new MapFormMainViewWrapper(this, mapView.getMainView());
    }

    public void setBurgerButtonClickListener(BurgerButtonClickListener listener) {
        burgerButtonClickListener = listener;
    }

    /**
     * Acts like a tap on the toolbar icon, so the burger listener can still veto the navigation.
     */
    public void forceBurgerButtonClick() {
        if (navigationIconClickListener != null) {
            navigationIconClickListener.onClick(null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (formFragment != null) {
            formFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setMapPresenter(CustomObjectMapPresenter mapPresenter) {
        this.mapPresenter = mapPresenter;
    }

    /**
     * Reopens the form only if the record is saved in the local database and at least one of these
     * holds: a back-button source is present, the need-restore flag is true, or the mode is
     * SELECT_LOCATION. For example, NORMAL mode with neither key leaves the form closed. A
     * restored form always has auto_snapshot forced to true.
     */
    public void restoreState(Bundle args) {
        if (args.containsKey(KEY_FORM_ARGS) &&
                args.getBundle(KEY_FORM_ARGS) != null) {
            // Bundle.getInt reads missing ids as 0, and those ids then go to the database check.
            int coID = args.getBundle(KEY_FORM_ARGS).getInt("form_co_id");
            int ciID = args.getBundle(KEY_FORM_ARGS).getInt("form_ci_id");

            // check if instances was saved to DB
            if (!instanceProvider.isSavedToDB(mapView.getServer(), coID, ciID)) return;

            if (args.containsKey("extra_back_button_source")
                    || args.getBoolean(KEY_NEED_RESTORE, false)
                    || findMode(args) == MapMode.SELECT_LOCATION) {
                args.putBoolean("auto_snapshot", true);
                showCustomInstance(coID, ciID, args);
            }
        }
    }

    /**
     * Falls back to NORMAL when the arguments are null or lack the mode key; a key stored with a
     * null value returns null.
     */
    private MapMode findMode(Bundle arguments) {
        if (arguments != null && arguments.containsKey("co_map_map_mode")) {
            return (MapMode) arguments.getSerializable("co_map_map_mode");
        }
        return MapMode.NORMAL;
    }

    /**
     * Writes nothing when no form is attached, so a later restoreState finds no form arguments.
     */
    public void saveState(Bundle outState) {
        if (formFragment != null && formFragment.isAdded()) {
            Bundle formArgs = new Bundle(10);
            formFragment.saveState(formArgs);

            outState.putBundle(KEY_FORM_ARGS, formArgs);
        }
    }

    public void forceSyncMap() {
        mapView.forceSync();
    }

    /**
     * Returns null until the first load, and after closeForm it still returns the last fragment's
     * form.
     */
    public CustomForm geCurrentFormView() {
        if (formFragment != null) {
            return formFragment.getForm();
        }
        return null;
    }

    /**
     * Tells the presenter the form session ended but leaves the fragment and panel as they are.
     */
    public void onSavedLocally() {
        mapPresenter.onMapFormClosed();
    }

    public CustomInstance getShowingInstance() {
        if (formFragment != null) {
            return formFragment.getInstance();
        }
        return null;
    }

    public FormMode geFormMode() {
        return mapView.getFormMode();
    }

    public int getToolbarHeight() {
        return toolbar.getMeasuredHeight();
    }

    /**
     * In ACTIONS_ONLY mode the panel holds only the toolbar, at its measured height, or at its
     * minimum height before it has been measured. Otherwise the panel gets half the main view's
     * maximum content height, for example 800 px out of 1600.
     */
    int getMapFormMaxHeight() {
        if (mapView.getFormMode() == FormMode.ACTIONS_ONLY) {
            return toolbar.getMeasuredHeight() > 0 ? toolbar.getMeasuredHeight() : toolbar.getMinimumHeight();
        } else {
            return mapView.getMainView().getContentMaxHeight() / 2;
        }
    }

    /**
     * Builds the arguments in layers, where later puts override earlier ones: the view id, then
     * the caller's form args, then all map arguments, then the server and both ids. For example,
     * instanceID 42 with no auto_snapshot gets true, and 0 gets false. As a side effect the map's
     * arguments are cut back to the map keys, so form keys passed through them are used once only.
     */
    Bundle makeFieldFragmentArgs(int objectID, int instanceID, Bundle formArgs) {
        Bundle args = new Bundle(15);
        args.putInt("view_id", mapView.getViewIdArg());

        if (formArgs != null) {
            args.putAll(formArgs);
        }

        args.putAll(mapView.getArguments());
        removeFormArgsFrom(mapView.getArguments());

        args.putString("server", mapView.getServer());
        args.putInt("form_co_id", objectID);
        args.putInt("form_ci_id", instanceID);

        if (!args.containsKey("auto_snapshot")) {
            args.putBoolean("auto_snapshot", instanceID > 0);
        }

        return args;
    }

    /**
     * Rebuilds the bundle in place with only the co_map_ keys. Int keys are copied only when
     * present, while the string, parcelable and serializable keys are always written, as null when
     * missing.
     */
    private void removeFormArgsFrom(Bundle arguments) {
        Bundle mapArgs = new Bundle(10);

        if (arguments.containsKey("co_map_co_id")) {
            mapArgs.putInt("co_map_co_id", arguments.getInt("co_map_co_id"));
        }
        if (arguments.containsKey("co_map_server")) {
            mapArgs.putString("co_map_server", arguments.getString("co_map_server"));
        }
        if (arguments.containsKey("co_map_view_id")) {
            mapArgs.putInt("co_map_view_id", arguments.getInt("co_map_view_id"));
        }
        if (arguments.containsKey("co_map_zoom_level")) {
            mapArgs.putInt("co_map_zoom_level", arguments.getInt("co_map_zoom_level"));
        }
        mapArgs.putString("co_map_conditions", arguments.getString("co_map_conditions"));
        mapArgs.putString("co_map_geo_data", arguments.getString("co_map_geo_data"));
        mapArgs.putString("co_map_map_layers", arguments.getString("co_map_map_layers"));
        mapArgs.putParcelable("co_map_last_seen_map_center", arguments.getParcelable("co_map_last_seen_map_center"));
        mapArgs.putSerializable("co_map_map_mode", arguments.getSerializable("co_map_map_mode"));
        if (arguments.containsKey("co_map_map_record")) {
            mapArgs.putInt("co_map_map_record", arguments.getInt("co_map_map_record"));
        }

        arguments.clear();
        arguments.putAll(mapArgs);
    }

    /**
     * Works in three phases: onPreExecute opens the panel on the main thread, doInBackground
     * fetches the record unless one was given, and onPostExecute shows the fragment or closes the
     * form. Errors pass from the background phase to the last one through the exception field.
     */
    final class ShowCustomInstanceTask extends AsyncTask<Void, Void, Void> {

        int coID;
        int ciID;
        Bundle args;
        CustomInstance customInstance;
        StatusException exception;

        public ShowCustomInstanceTask(int coID, int ciID, Bundle args) {
            this.coID = coID;
            this.ciID = ciID;
            this.args = args;
        }

        /**
         * Given a ready instance, doInBackground returns at once and never touches the provider.
         */
        public ShowCustomInstanceTask(CustomInstance instance, Bundle args) {
            this.customInstance = instance;
            this.coID = instance.getCoID();
            this.ciID = instance.getID();
            this.args = args;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clears the previous record's menu and icon so its actions cannot be used while the
            // next one loads.
            toolbar.getMenu().clear();
            toolbar.setNavigationIcon(null);
            toolbar.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.grey, null));

            Resources res = context.getResources();
            int panelHeight = getMapFormMaxHeight();
            // The shadow is set only when the height changes, so reopening at the same height
            // keeps the shadow already in place.
            if (slidingUpPanelLayout.getPanelHeight() != panelHeight) {
                slidingUpPanelLayout.setPanelHeight(panelHeight);
                slidingUpPanelLayout.setShadowHeight(res.getDimensionPixelSize(R.dimen.dp4));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (customInstance != null) return null;

            String server = mapView.getServer();
            customInstance = instanceProvider.getInstance(server, coID, ciID);

            // A cached record without fill parameters counts as incomplete and is synced again by
            // its single id. The first result replaces the cached copy, and an empty or null
            // response becomes a "Record not found" error.
            if (customInstance == null || customInstance.getFillParameters() == null) {
                ArrayList<Integer> instancesId = new ArrayList<>(1);
                instancesId.add(ciID);

                try {
                    List<CustomInstance> response = instanceProvider.syncInstancesFor(
                            server, instancesId, coID);

                    if (response != null && !response.isEmpty()) {
                        customInstance = response.get(0);
                    } else {
                        exception = new StatusException("Record not found");
                    }
                } catch (StatusException e) {
                    log.toError(e);
                    exception = e;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // If the map was hidden during the load, the result is dropped and the panel stays as
            // onPreExecute left it.
            if (isCancelled() || !mapView.isVisible()) return;

            // A load error is shown in a toast and the form closes.
            if (exception != null) {
                ToastProvider toastProvider =
                        DependencyInjector.getInstance(ToastProviderImpl.class);
                toastProvider.showError(exception.getMessage());
                closeForm();
                return;
            }

            // A missing record with no recorded error also closes the form.
            if (customInstance == null) {
                closeForm();
                return;
            }

            // A new fragment is built for each load, and the transaction below replaces the old
            // one in the container.
            formContainer.removeAllViews();
            formFragment = new MapFormFragment(MapFormWrapper.this);
            DependencyInjector.injectDependency(formFragment);
            // The loaded record is passed under the same "form_instance" key that
            // showCustomInstance(Bundle) reads.
            Bundle args = makeFieldFragmentArgs(coID, ciID, this.args);
            args.putSerializable("form_instance", customInstance);

            formFragment.setArguments(args);
            // Wraps the fragment's own navigation manager with this wrapper and the map's main
            // view, and hands the result back to the fragment.
            MapFormNavigationManager navigationManager =
                    new MapFormNavigationManager(MapFormWrapper.this,
                            formFragment.getNavigationManager());
            navigationManager.setMainView(mapView.getMainView());
            formFragment.setNavigationManager(navigationManager);
            formFragment.setOnGetMapViewCoordinatesListener(
                    mapView.getOnGetMapViewCoordinatesListener());
            // Mode changes are posted through runOnUI before they reach the presenter, so the
            // presenter is always called on the UI thread.
            formFragment.setMapModeListener(new JSCustomContext.MapModeListener() {
                @Override
                public void setMapMode(final MapMode mode) {
                    mapView.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            mapPresenter.changeMode(mode);
                        }
                    });
                }

                @Override
                public MapMode getCurrentMapMode() {
                    return mapView.getMode();
                }
            });

            // A failed commit is only logged; the toolbar is still set up afterwards.
            try {
                fragmentManager
                        .beginTransaction()
                        .replace(formContainer.getId(), formFragment)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                log.toError(e);
            }

            setupToolbar();

            // In location-picking mode the pick point is repositioned after the form is shown.
            if (mapView.getMode() == MapMode.SELECT_LOCATION) {
                mapView.invalidatePickPointPosition();
            }
        }

        /**
         * In ACTIONS_ONLY mode no icon or listener is installed, so navigationIconClickListener
         * keeps an earlier record's listener or stays null.
         */
        private void setupToolbar() {
            if (mapView.getFormMode() != FormMode.ACTIONS_ONLY) {
                toolbar.setNavigationIcon(R.drawable.ic_open_in_new_white_24dp);
                navigationIconClickListener = new NavigationIconClickListener(coID, ciID);
                toolbar.setNavigationOnClickListener(navigationIconClickListener);
            }
        }

    }

    /**
     * Opens the record in the full CustomFieldsFragment screen, using the ids captured when the
     * toolbar was set up.
     */
    final class NavigationIconClickListener implements View.OnClickListener {

        int objectID;
        int instanceID;

        public NavigationIconClickListener(int objectID, int instanceID) {
            this.objectID = objectID;
            this.instanceID = instanceID;
        }

        @Override
        public void onClick(View view) {
            // A burger listener that returns false stops the navigation; with no listener set,
            // navigation always goes ahead.
            if (burgerButtonClickListener != null
                    && !burgerButtonClickListener.onBurgerButtonClick()) return;

            // This call also cuts the map's arguments back to the map keys, just as when a form is
            // loaded.
            Bundle args = makeFieldFragmentArgs(objectID, instanceID, null);
            args.putBoolean("auto_snapshot", true);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomFieldsFragment.class);
            // Uses the wrapper's injected navigation manager, not the MapFormNavigationManager
            // given to the fragment.
            navigationManager.navigateTo(navigationPage, false);
        }

    }

}
