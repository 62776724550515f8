/*
 * Holds network tuning values with built-in defaults and replaces them with configured values when
 * load is called.
 */
package com.lanberix.streamline.net;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;

public class NetworkConfig {
    private static final Logger log = LoggerFactory.getLogger(NetworkConfig.class);
    private ConfigProvider configProvider;

    /**
     * Public mutable fields read directly by callers; values set in the constructor hold only
     * until load runs.
     */
    public int maxLengthRequestQueue;
    public int maxWrongAttempts;
    public int maxMediaConnections;
    public int packetSizeInBytes;
    public int defaultTimeWaitingBeforeSend;
    public int socketTimeoutForConnection;
    public boolean connectionChecking;

    /**
     * maxMediaConnections is not set here, so it stays 0 until load.
     */
    public NetworkConfig(ConfigProvider configProvider) {
        this.configProvider = configProvider;
        this.maxWrongAttempts = 5;
        this.packetSizeInBytes = 102400;
        this.maxLengthRequestQueue = 12;
        this.defaultTimeWaitingBeforeSend = 15;
        this.socketTimeoutForConnection = 15;
        this.connectionChecking = false;
    }

    /**
     * Reassigns every field. Only maxMediaConnections has a fallback value (2) in its lookup, and
     * the packet size comes through ConfigHelper rather than a direct key lookup.
     */
    public void load() {
        maxLengthRequestQueue = configProvider.getIntBy("settingLimitSendQueue");
        packetSizeInBytes = ConfigHelper.getPacketSizeInBytes(configProvider);
        maxWrongAttempts = configProvider.getIntBy("settingMaxWrongAttempts");
        socketTimeoutForConnection = configProvider.getIntBy("settingSocketTimeoutWaiting");
        defaultTimeWaitingBeforeSend = configProvider.getIntBy("settingHolderWaiting");
        maxMediaConnections = configProvider.getIntBy("settingMaxMediaConnections", 2);
        connectionChecking = configProvider.getBoolBy("settingConnectionChecking");
    }
}
