package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomInstance;

/**
 * Holds the last submitted instance for each view sign until it is reset.
 */
public interface SubmittedCustomInstancesManager {
    CustomInstance getLastSubmittedInstance(String viewSign);
    void markLastSubmittedInstance(String viewSign, CustomInstance instance);
    void resetSubmittedInstance(String viewSign);
}
