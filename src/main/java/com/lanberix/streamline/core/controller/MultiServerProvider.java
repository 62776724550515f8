/*
 * Declares per-host server configuration: a default host and port, up to a second and a third
 * host, settings looked up by host string, and login errors stored per host. Registered
 * EventsListener instances get a callback naming the host whose login errors changed. Stored
 * settings are read under the string keys declared at the bottom.
 */
package com.lanberix.streamline.core.controller;

import java.util.List;

public interface MultiServerProvider {

    int getDefaultPort();
    String getDefaultHost();

    List<String> getAllAvailableHosts();


    void clearLoginErrors();

    int getPort(String host);
    String getDisplayName(String host);
    boolean isPackageCompressionOn(String host);
    boolean isSecureConnectionOn(String host);
    String getAdditionalPath(String host);

    String geHostForSendCrashLogs(PreferencesProvider preferencesProvider);
    int gePortForSendCrashLogs(PreferencesProvider preferencesProvider);


    Exception  getLoginError(String host);
    void putLoginError(String host, Exception error);
    void clearLoginError(String host);

    String getSecondHost();
    String getThirdHost();

    void init();
    void clear();
    void updateConfiguration();

    void addEventsListener(MultiServerProvider.EventsListener listener);

    /**
     * Callback for listeners added through addEventsListener. It receives only the host, so a
     * listener has to call getLoginError to read the current error.
     */
    public interface EventsListener {

        void onLoginErrorsChange(String host);

    }

    /**
     * Interface fields are implicitly public static final, so these keys are shared by every
     * implementation. Changing a value changes which stored setting is read.
     */
    final String KEY_DEFAULT_HOST = "settingHost";
    final String KEY_DEFAULT_PORT = "settingPort";
    final String KEY_DEFAULT_GZIP_ON = "settingPackageCompress";
    final String KEY_DEFAULT_SSL_ON = "settingUseHTTPS";
    final String KEY_HOST_ADDITIONAL_PATH = "settingHostAdditionalPath";

    final String KEY_MULTIPLE_SERVERS = "settingMultipleServers";

    final String KEY_HOST_SECOND_DISPLAY_NAME = "settingHostSecondDisplayName";
    final String KEY_HOST_SECOND = "settingHostSecond";
    final String KEY_PORT_SECOND = "settingPortSecond";

    final String KEY_HOST_THIRD_DISPLAY_NAME = "settingHostThirdDisplayName";
    final String KEY_HOST_THIRD = "settingHostThird";
    final String KEY_PORT_THIRD = "settingPortThird";

}
