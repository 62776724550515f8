package com.lanberix.streamline.core.model;

import java.util.Map;

/**
 * A simple class that wraps a config from the server and allows to get access to the value
 */

public class ServerConfig {

    protected Map<String, Object> serverConfig;

    /**
     * Keeps the given map itself, so later changes to it show through getServerConfig.
     */
    public ServerConfig(Map<String, Object> serverConfig) {
        this.serverConfig = serverConfig;
    }

    public Map<String, Object> getServerConfig() {
        return serverConfig;
    }
}
