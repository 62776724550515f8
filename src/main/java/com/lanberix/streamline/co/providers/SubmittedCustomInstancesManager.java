package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomInstance;

/**
 * Holds the last submitted instance for each server until it is reset.
 */
public interface SubmittedCustomInstancesManager {
    CustomInstance getLastSubmittedInstance(String server);
    void markLastSubmittedInstance(String server, CustomInstance instance);
    void resetSubmittedInstance(String server);
}
