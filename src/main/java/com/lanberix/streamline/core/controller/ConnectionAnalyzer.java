package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.net.entity.Connection;

/**
 * Simple class that allows to keep current connection state and provide it on request.
 * It's needed just for simplify designing network-oriented communications (
 * in most cases mobile device network state provided through the ConnectivityManager, but this
 * state doesn't provide information about server status
 */
public interface ConnectionAnalyzer {

    /**
     * If ConnectionAnalyzer is online currently it sends check request to the server and saves
     * current connection state into Connection object
     */
    void analyzeConnection();

    /**
     * Initializes ConnectionAnalyzer
     */
    void initialize();

    /**
     * Returns last connection state exists
     * @return current connection state
     */
    Connection getCurrentConnection();
}
