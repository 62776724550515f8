/*
 * Holds a JS environment that is either supplied ready-made or built on first request from a
 * server, a custom object and a fill-parameter instance. release frees whichever environment is
 * currently held.
 */
package com.lanberix.streamline.co.utils;

import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co_core.CustomFillParameterHolder;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor;
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutorProvider;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.js.JSEnvironmentMapper;

class JSEnvironmentHolder {
    /**
     * This is null until the second constructor supplies an environment or getEnvironment builds
     * one.
     */
    private JSEnvironment environment;
    private String server;
    private CustomObject co;
    private CustomFillParameterHolder instance;

    /**
     * These three values are used only when getEnvironment has to build the environment.
     */
    public JSEnvironmentHolder(String server, CustomObject co, CustomFillParameterHolder instance) {
        this.server = server;
        this.co = co;
        this.instance = instance;
    }

    /**
     * The supplied environment is returned as it is and no global scripts are run for it; server,
     * co and instance stay null.
     */
    public JSEnvironmentHolder(JSEnvironment environment) {
        this.environment = environment;
    }

    public JSEnvironment getEnvironment() {
        if (environment != null) {
            return environment;
        }

        // Only a lazily built environment runs global scripts, and it runs them to the end before
        // it is returned. Later calls return the cached environment.
        environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(server, co, instance);
        GlobalScriptExecutor globalScriptExecutor = GlobalScriptExecutorProvider.getExecutor();
        try {
            globalScriptExecutor.executeSync(JSEnvironmentMapper.toDomain(environment));
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the environment is still returned and cached.
            Thread.currentThread().interrupt();
        }
        return environment;
    }

    public void release() {
        // If no environment was ever built or supplied, there is nothing to release.
        if (environment != null) {
            environment.release();
        }
    }
}
