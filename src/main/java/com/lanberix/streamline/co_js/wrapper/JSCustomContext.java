/*
 * Context object that scripts see for the current form, view or map: the current instance, core
 * record, view, parent, user and network state. Script calls such as clientBack, createOnView,
 * openRecord and setMapMode are forwarded to listener fields set by the host, and are skipped when
 * the listener is null. getMapViewCoordinates runs a small script in a fresh JS environment for
 * the same server, which writes the picked location into pickerCoordinates before it is returned.
 */
package com.lanberix.streamline.co_js.wrapper;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.presenter.comap.MapMode;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;

public class JSCustomContext {

    private static final String TYPE_CLIENT="client";
    private String server;

    public JSCustomInstanceWrapper instance;
    public JSCoreEventWrapper core_record;
    public JSCustomViewWrapper view;
    public JSCustomInstanceWrapper parent;
    public CField parentField;
    public OpenFormListener openFormListener;
    public CustomAction cAction;
    public OnCreateOnViewListener onCreateOnViewListener;
    public JSUserWrapper currentUser;
    public OnClientBackCalledListener onClientBackCalledListener;
    public OnGetMapViewCoordinatesListener onGetMapViewCoordinatesListener;
    public Object pickerCoordinates;
    private UIType uiType;
    public MapModeListener mapModeListener;
    public String form_mode;
    public String action;

    public NetworkManager networkManager;


    public JSCustomContext(String server) {
        this.server = server;
    }

    public void setCoreRecord(JSCoreEventWrapper record) {
        this.core_record = record;
    }

    public String getClientType() {
        return TYPE_CLIENT;
    }

    /**
     * networkManager must be assigned before scripts call this.
     */
    public boolean isOnlineMode() {
        return networkManager.isInternetAvailable();
    }

    public JSUserWrapper getCurrentUser() {
        return currentUser;
    }

    public void clientBack() {
        if (onClientBackCalledListener != null) {
            onClientBackCalledListener.clientBack();
        }
    }

    public String getViewAlias() {
        if (view != null) {
            return view.getAlias();
        }
        return null;
    }

    public void createOnView(NativeObject instanceValues) {
        createOnView(instanceValues, null);
    }

    /**
     * Does nothing without a listener or values. Keys become strings and values are passed as raw
     * script values; an empty or null formMode means NORMAL.
     */
    public void createOnView(NativeObject instanceValues, String formMode) {
        if (onCreateOnViewListener != null && instanceValues != null) {
            Object[] rawKeys = instanceValues.getAllIds();
            List<AliasValuePair> aliasValuePairs = new ArrayList<>(rawKeys.length);
            for (Object key : rawKeys) {
                aliasValuePairs.add(new AliasValuePair(key.toString(), instanceValues.get(key)));
            }
            FormMode form_mode;
            if (TextUtils.isEmpty(formMode)) {
                form_mode = FormMode.NORMAL;
            } else {
                form_mode = FormMode.fromString(formMode);
            }
            onCreateOnViewListener.createOnView(aliasValuePairs, form_mode);
        }
    }

    public void openRecord(JSCustomInstanceWrapper instance) {
        if (openFormListener != null && instance != null) {
            openFormListener.openForm(instance);
        }
    }

    /**
     * Each call rebuilds and overwrites pickerCoordinates.
     */
    public Object getMapViewCoordinates() {
        makePickerCoordinates();
        return pickerCoordinates;
    }

    /**
     * Acts only when the form is opened in "map" mode; mode strings other than "choose_location"
     * and "normal" are ignored.
     */
    public void setMapMode(String mode) {
        if (mapModeListener != null && this.form_mode != null) {
            if (this.form_mode.equals("map") && mode != null) {
                if (mode.equals("choose_location")) {
                    mapModeListener.setMapMode(MapMode.SELECT_LOCATION);
                }
                if (mode.equals("normal")) {
                    mapModeListener.setMapMode(MapMode.NORMAL);
                }
            }
        }
    }

    /**
     * Reports the listener's mode for "map" and "actions_only" forms, and "Not applicable"
     * otherwise or without a listener.
     */
    public String getMapMode() {
        if (mapModeListener != null) {
            if (isFormOpenedOnMap()) {
                if (mapModeListener.getCurrentMapMode().equals(MapMode.SELECT_LOCATION)) {
                    return "choose_location";
                }
                return "normal";
            }
        }
        return "Not applicable";
    }

    public void setUIType(UIType uiType) {
        this.uiType = uiType;
    }

    public String getUIType() {
        // setUIType must have been called first; DRAWING_TOOL is reported as "drawing_tool".
        return this.uiType.name().toLowerCase(Locale.ROOT);
    }

    public void setInstance(JSCustomInstanceWrapper instance) {
        this.instance = instance;
    }

    public interface OnClientBackCalledListener {
        void clientBack();
    }

    public interface OnCreateOnViewListener {
        void createOnView(List<AliasValuePair> instanceValuePairs, FormMode formMode);
    }

    public interface OpenFormListener {
        void openForm(JSCustomInstanceWrapper instanceWrapper);
    }

    public enum UIType {
        FORM,
        VIEW,
        MAP,
        CALENDAR,
        DRAWING_TOOL
    }



    public interface MapModeListener {
        void setMapMode(MapMode mode);

        MapMode getCurrentMapMode();
    }

    public interface OnGetMapViewCoordinatesListener {
        IGeoPoint getPickedLocationGeoPoint();
    }

    private boolean isFormOpenedOnMap() {
        return form_mode != null && (form_mode.equals("map") || form_mode.equals("actions_only"));
    }

    // Runs a script that stores the picked location as a JS object in pickerCoordinates
    private void makePickerCoordinates() {
        // Binding "ctx" to this object makes the script's assignment land in this instance's
        // pickerCoordinates field.
        JSEnvironment environment = new JSEnvironmentCore.Builder(server)
                .insertJSField("ctx", this)
                .buildEnvironment();
        StringBuilder sb = new StringBuilder();
        sb.append("ctx.pickerCoordinates = {");
        sb.append("'latitude':");
        // Without a listener both coordinates are 0.0. A picked point at 52.1, 4.3 builds
        // "ctx.pickerCoordinates = {'latitude':52.1,'longitude':4.3};".
        if (onGetMapViewCoordinatesListener != null) {
            sb.append(onGetMapViewCoordinatesListener.getPickedLocationGeoPoint().getLatitude());
        } else {
            sb.append("0.0");
        }
        sb.append(",");
        sb.append("'longitude':");
        if (onGetMapViewCoordinatesListener != null) {
            sb.append(onGetMapViewCoordinatesListener.getPickedLocationGeoPoint().getLongitude());
        } else {
            sb.append("0.0");
        }
        sb.append("}");
        sb.append(";");
        environment.compileScript(sb.toString());
        // Released right after compiling, because the value is already held in the field.
        environment.release();
    }

    public String getServer() {
        return server;
    }
}
