/*
 * Assembles the JavaScript environment that runs custom-object scripts for a map view. The
 * constructor gathers shared services from the DependencyInjector once. build then creates a
 * JSEnvironmentCore.Builder for the view's server, inserts the ctx, window, custom and system
 * objects, and wires alert, confirm and prompt to Android UI. The ctx object carries the current
 * user, the map listeners and the optional action. The user wrapper pairs a privilege level fixed
 * at build time with a location provider that reads positions live.
 */
package com.lanberix.streamline.co.builders;

import android.app.Activity;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_js.wrapper.JSCustom;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper;
import com.lanberix.streamline.co_js.wrapper.JSSystem;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;

public class JSEnvironmentBuilderForMapView {
    private CustomObjectPrivilegeProvider privilegeProvider;
    private UserProvider userProvider;
    private PositionsRepository positionsRepository;
    ToastProvider toastProvider;
    private NetworkManager networkManager;
    private DeviceManager deviceManager;
    private COProvider coProvider;
    private CustomInstanceProvider instanceProvider;
    private StreamlineResourceProvider streamlineResourceProvider;
    private JSSystem.Creator jsSystemCreator;

    /**
     * Each dependency is fetched here once, so one builder reuses the same service instances
     * across every build call.
     */
    public JSEnvironmentBuilderForMapView() {
        privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
        userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
        positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
        toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        streamlineResourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        jsSystemCreator = DependencyInjector.getInstance(JSSystem.Creator.class);
    }

    /**
     * Builds an environment with no custom action, so ctx.cAction is then null.
     */
    public JSEnvironment build(CustomObjectMapView mapView) {
        return build(mapView, null);
    }

    public JSEnvironment build(CustomObjectMapView mapView, CustomAction cAction) {
        JSEnvironmentCore.Builder jsEnvironmentBuilder = new JSEnvironmentCore.Builder(mapView.getServer());
        jsEnvironmentBuilder.insertJSField("ctx", prepareJSContext(mapView, cAction));
        jsEnvironmentBuilder.insertJSField("window", new JSWindow());

        // One alert wrapper serves both the custom object and the global alert function, so alerts
        // from either path end up as toasts through the same toast provider.
        ToastAlertWrapper alertWrapper = new ToastAlertWrapper();
        jsEnvironmentBuilder.insertJSField("custom", prepareJSCustom(mapView, alertWrapper));
        // The system object is created on each build, for the view's server, by the injected
        // JSSystem.Creator.
        jsEnvironmentBuilder.insertJSField("system", jsSystemCreator.create(mapView.getServer()));
        jsEnvironmentBuilder.defineSystemAlertFunction(alertWrapper);
        jsEnvironmentBuilder.defineSystemConfirmFunction(new ConfirmWrapper(mapView.getActivity()));
        jsEnvironmentBuilder.defineSystemPromptFunction(new PromptWrapper(mapView.getActivity()));

        // build the final js environment
        return jsEnvironmentBuilder.buildEnvironment();
    }

    /**
     * Fills the script context. form_mode is the string "map" and the UI type is MAP, so scripts
     * can tell they run in the map screen. The three map listeners are copied from the view as
     * they are at build time.
     */
    private JSCustomContext prepareJSContext(CustomObjectMapView mapView, CustomAction cAction) {
        JSCustomContext ctx = new JSCustomContext(mapView.getServer());
        ctx.currentUser = prepareJSUserWrapper(mapView);
        ctx.networkManager = networkManager;
        ctx.form_mode = "map";
        ctx.cAction = cAction;
        ctx.onCreateOnViewListener = mapView.getOnCreateOnViewListener();
        ctx.onGetMapViewCoordinatesListener = mapView.getOnGetMapViewCoordinatesListener();
        ctx.mapModeListener = mapView.getMapModeListener();
        ctx.setUIType(JSCustomContext.UIType.MAP);

        // The view wrapper is set only when the map view has a custom view; otherwise ctx.view
        // keeps the value JSCustomContext starts with.
        if (mapView.getCustomView() != null) {
            ctx.view = new JSCustomViewWrapper(mapView.getCustomView());
        }

        return ctx;
    }

    /**
     * The privilege level is looked up once for the view's server and custom object id, so a later
     * change in privileges is not seen by this environment. The location provider, by contrast,
     * reads the positions repository on every call.
     */
    private JSUserWrapper prepareJSUserWrapper(CustomObjectMapView mapView) {
        String server = mapView.getServer();
        int coID = mapView.getCOIdArg();

        PrivilegeLevel privilegeLevel = privilegeProvider.getPrivilegeForCO(server, coID);

        JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
        userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
        userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(privilegeLevel));
        userWrapper.setResourceProvider(streamlineResourceProvider);

        return userWrapper;
    }

    /**
     * Hands the script the object and instance providers plus the network and device managers, and
     * routes its alerts through the given wrapper.
     */
    private JSCustom prepareJSCustom(CustomObjectMapView mapView, JSAlertWrapper alertWrapper) {
        JSCustom jsCustom = new JSCustom(mapView.getServer(), alertWrapper);
        jsCustom.customObjectProvider = coProvider;
        jsCustom.ciProvider = instanceProvider;
        jsCustom.networkManager = networkManager;
        jsCustom.deviceManager = deviceManager;

        return jsCustom;
    }

    /**
     * Turns script prompt calls into a JSPromptDialog on the view's activity, pre-filled with the
     * default answer. Whatever the dialog's show returns becomes the script's answer.
     */
    private final static class PromptWrapper implements JSPromptWrapper {
        Activity activity;

        public PromptWrapper(Activity activity) {
            this.activity = activity;
        }

        @Override
        public String prompt(String question, String defaultAnswer) {
            JSPromptDialog promptDialog = new JSPromptDialog(activity);
            promptDialog.setQuestion(question);
            promptDialog.setAnswer(defaultAnswer);
            return promptDialog.show();
        }
    }

    /**
     * Turns script confirm calls into a JSConfirmDialog titled with the fixed text "Confirm" and
     * returns the dialog's result.
     */
    private final static class ConfirmWrapper implements JSConfirmWrapper {
        Activity activity;

        public ConfirmWrapper(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean confirm(String msg) {
            JSConfirmDialog promptDialog = new JSConfirmDialog(activity);
            promptDialog.setTitle("Confirm");
            promptDialog.setMessage(msg);
            return promptDialog.show();
        }
    }

    /**
     * Not static, because it reaches the outer builder's toastProvider field.
     */
    private final class ToastAlertWrapper implements JSAlertWrapper {
        @Override
        public void alert(String msg, int code) {
            // The numeric code from the script is mapped to a ToastType. INFO and WARNING get
            // their own toast styles, and every other type falls to the error toast; a code that
            // maps to ERROR, for example, shows an error toast.
            ToastType tType = ToastType.Companion.getByValue(code);

            switch (tType) {
                case INFO:
                    toastProvider.showInfo(null, msg);
                    break;
                case WARNING:
                    toastProvider.showWarning(null, msg);
                    break;
                default:
                    toastProvider.showError(null, msg);
                    break;
            }
        }
    }
}
