package com.lanberix.streamline.core.controller;

import android.view.View;

import com.lanberix.streamline.core.entity.PingCommand;
import com.lanberix.streamline.core.entity.PingContainer;
import com.lanberix.streamline.core.entity.TraceRouteContainer;

import java.net.SocketException;
import java.util.Date;
import java.util.List;

public interface DeviceManager {

    void copyToClipboard(String text);

    boolean is24HourFormat();

    boolean isDebugMode();

    void hideKeyboard(View anyViewInContext);

    void showKeyboard(View anyViewInContext);

    void vibrate(long vibratorTime);

    int getScreenWidth();

    int getScreenHeight();

    String getOldDeviceIdentifier();

    /**
     * Passing true selects the old way of computing the id. The first-start check compares this
     * against the stored "unique_id".
     */
    String getDeviceIdentifier(boolean needToUseOldWay);

    /**
     * This no-argument form is the value written to "unique_id" on every first-start check.
     */
    String getDeviceIdentifier();

    /**
     * Declared to throw Throwable, so callers must catch Throwable, Errors included.
     */
    String getPhoneNumber() throws Throwable;

    String getDeviceModel();

    String getAndroidVersion();

    String getNetworkType();

    int getNetworkTypeCode();

    String getApplicationVersion();

    Date getVersionChangedOn();

    String getReleaseCode();

    int getApplicationVersionCode();

    /**
     * @return real device time
     */
    Date getCurrentRealDate();

    String getConnectionBandwidth();

    boolean playServicesAvailable();

    String getIPAddress() throws SocketException;

    void onClientFirstStart();

    PingContainer makePing(String url, int count);

    PingContainer makePing(PingCommand pingCommand);

    /**
     * Declared to throw Exception, so callers catch broadly here, unlike makePing, which declares
     * none.
     */
    List<TraceRouteContainer> makeTraceRoute(String url) throws Exception;

    /**
     * Returns device current time for this time zone
     *
     * @param timeFromServer long - (i.e. eventStart) -  time that users see on screen and want to get(for server time zone)
     * @return long - server real time for user time zone
     */
    long getRealTime(long timeFromServer);
}
