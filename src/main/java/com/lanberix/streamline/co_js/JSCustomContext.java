/*
 * Exposes a host-side context object to Rhino scripts, holding the current view, instance, parent
 * and event record plus listener hooks that the app installs. Script calls such as createOnView,
 * openRecord, setMapMode and clientBack are forwarded to those listeners, and each does nothing
 * when its listener is unset. Map mode can be read when form_mode is "map" or "actions_only", and
 * changed only when it is "map". Picked map coordinates come from running a small script in a
 * fresh environment, which writes pickerCoordinates back onto this object.
 */
package com.lanberix.streamline.co_js;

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

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;

public class JSCustomContext {

    public JSCustomViewWrapper view;
    public JSCustomInstanceWrapper instance;
    public JSCustomInstanceWrapper parent;
    public JSCoreEventWrapper core_record;
    private String server;
    private static final String TYPE_CLIENT = "client";
    private UIType uiType;
    public String form_mode;
    /**
     * Set as a side effect of getMapViewCoordinates, by script, to an object with latitude and
     * longitude properties.
     */
    public Object pickerCoordinates;
    public String action;
    public OpenFormListener openFormListener;
    public MapModeListener mapModeListener;
    public NetworkManager networkManager;
    public interface OpenFormListener {
        void openForm(JSCustomInstanceWrapper jsCustomInstanceWrapper);
    }
    public JSUserWrapper currentUser;
    public CField parentField;
    public CustomAction cAction;
    public interface MapModeListener {
        MapMode getCurrentMapMode();
        void setMapMode(MapMode newMode);
    }

    public interface OnGetMapViewCoordinatesListener {
        IGeoPoint getPickedLocationGeoPoint();
    }
    public OnCreateOnViewListener onCreateOnViewListener;
    public interface OnCreateOnViewListener {
        void createOnView(List<AliasValuePair> list, FormMode formMode);
    }

    public interface OnClientBackCalledListener {
         void clientBack();
    }
    public OnClientBackCalledListener onClientBackCalledListener;

    public OnGetMapViewCoordinatesListener onGetMapViewCoordinatesListener;

    public void setInstance(JSCustomInstanceWrapper jsCustomInstanceWrapper) {
        this.instance = jsCustomInstanceWrapper;
    }

    public void setCoreRecord(JSCoreEventWrapper coreEventWrapper) {
        this.core_record = coreEventWrapper;
    }

    public JSCustomContext(String server) {
        this.server = server;
    }

    public String getClientType() {
        return TYPE_CLIENT;
    }

    public void createOnView(final NativeObject o) {
        createOnView(o, null);
    }

    /**
     * Copies each property id of the script object into an alias/value pair, in getAllIds order. A
     * null or empty formMode becomes FormMode.NORMAL. Nothing happens when no listener is set or
     * the object is null.
     */
    public void createOnView(final NativeObject o, final String formMode) {
        if (onCreateOnViewListener != null && o != null) {
            final Object[] ids = o.getAllIds();
            List<AliasValuePair> aliasValuePairs = new ArrayList<>(ids.length);
            for (final Object id : ids)
                aliasValuePairs.add(new AliasValuePair(id.toString(), o.get(id)));
            FormMode mFormMode = TextUtils.isEmpty(formMode) ? FormMode.NORMAL : FormMode.fromString(formMode);
            onCreateOnViewListener.createOnView(aliasValuePairs, mFormMode);
        }
    }

    /**
     * Returns "Not applicable" unless a listener exists and form_mode is "map" or "actions_only".
     * Any mode other than SELECT_LOCATION is reported as "normal".
     */
    public String getMapMode() {
        if(mapModeListener == null || !isFormOpenedOnMap())
            return "Not applicable";
        if(mapModeListener.getCurrentMapMode().equals(MapMode.SELECT_LOCATION))
            return "choose_location";
        else
            return "normal";
    }

    /**
     * networkManager must be set before a script calls this.
     */
    public boolean isOnlineMode() {
        return networkManager.isInternetAvailable();
    }

    /**
     * Acts only when form_mode is exactly "map", which is narrower than the check in getMapMode,
     * so an "actions_only" form can read its mode but not change it. Strings other than the two
     * known values are ignored.
     */
    public void setMapMode(String jsObject) {
        if(mapModeListener == null || form_mode == null || !form_mode.equals("map") || jsObject == null)
            return;
        if(jsObject.equals("choose_location"))
            mapModeListener.setMapMode(MapMode.SELECT_LOCATION);
        if(jsObject.equals("normal"))
            mapModeListener.setMapMode(MapMode.NORMAL);
    }

    public String getViewAlias() {
        String alias = null;
        if (view != null)
            alias = view.getAlias();
        return alias;
    }

    public static enum UIType {
        FORM, VIEW, MAP, CALENDAR, DRAWING_TOOL
    }

    public void setUIType(UIType uiType) {
        this.uiType = uiType;
    }

    private boolean isFormOpenedOnMap() {
        return (form_mode != null && (form_mode.equals("map") || form_mode.equals("actions_only")));
    }

    /**
     * uiType must be set through setUIType first. For example, DRAWING_TOOL is returned as
     * "drawing_tool".
     */
    public String getUIType() {
        return uiType.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Rebuilds pickerCoordinates on each call rather than returning the previously stored value.
     */
    public Object getMapViewCoordinates() {
        makePickerCoordinates();
        return pickerCoordinates;
    }

    @NotNull
    public String getServer() {
        return server;
    }

    public void openRecord(JSCustomInstanceWrapper element) {
        if (openFormListener == null || element == null )
            return;
        openFormListener.openForm(element);
    }

    public void clientBack(){
        if (onClientBackCalledListener==null)
            return;
        onClientBackCalledListener.clientBack();
    }

    public JSUserWrapper getCurrentUser() {
        return currentUser;
    }
    /**
     * Builds a script such as "ctx.pickerCoordinates = {'latitude':12.5,'longitude':3.0};" and
     * runs it with this object bound as ctx, so the field receives a script object. Without a
     * listener both values are 0.0. With a listener, the picked point is requested twice, once per
     * coordinate.
     */
    private void makePickerCoordinates() {
        JSEnvironment jsEnvironment = new JSEnvironmentCore.Builder(server).insertJSField("ctx", this).buildEnvironment();
        StringBuilder builder = new StringBuilder();
        builder.append("ctx.pickerCoordinates = {");

        builder.append("'latitude':")
                .append(onGetMapViewCoordinatesListener != null ? onGetMapViewCoordinatesListener.getPickedLocationGeoPoint().getLatitude() : "0.0")
                .append(",");

        builder.append("'longitude':")
                .append(onGetMapViewCoordinatesListener != null ? onGetMapViewCoordinatesListener.getPickedLocationGeoPoint().getLongitude() : "0.0");

        builder.append("};");

        jsEnvironment.compileScript(builder.toString());

        // Releases the temporary environment once the assignment has run.
        jsEnvironment.release();
    }
}
