/*
 * Declares recording an offline reference-to-list value for an instance field, and a callback run
 * after an instance is saved on the server.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomInstance;

public interface OfflineRTLValuesProvider {

    void saveOfflineValue(CustomInstance instance, int fieldId, int value);

    void onSaveInstanceOnServer(String server, CustomInstance sent, CustomInstance received);
}
