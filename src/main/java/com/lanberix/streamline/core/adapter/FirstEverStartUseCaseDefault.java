/*
 * Detects a first run or a version change at startup by comparing the version code stored under
 * first_already_start_app_version with the current one. The earlier unique_id is first preserved
 * under unique_id_old, because unique_id is then overwritten with the device identifier on every
 * call. A first start resets default settings, records the new version code, calls the device
 * manager's first-start hook and clears the update manager's state.
 */
package com.lanberix.streamline.core.adapter;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.FirstEverStartUseCase;

import java.util.Locale;

/**
 * Default implementation of {@link FirstEverStartUseCase}.
 */
public class FirstEverStartUseCaseDefault implements FirstEverStartUseCase {

    private final static Logger log = LoggerFactory.getLogger(FirstEverStartUseCaseDefault.class);

    private ConfigProvider configProvider =
            DependencyInjector.getInstance(ConfigProviderImpl.class);
    private DeviceManager deviceManager =
            DependencyInjector.getInstance(DeviceManagerImpl.class);
    private UpdateAppManager updateAppManager =
            DependencyInjector.getInstance(UpdateAppManager.class);

    @Override
    public void checkForFirstStart() {
        // check first already run
        int showFirstAlreadyStartAppVersion = configProvider.getIntBy(
                "first_already_start_app_version",
                -1,
                false
        );
        log.toTrace(String.format(Locale.US, "Stored first already run version code: %d",
                showFirstAlreadyStartAppVersion));
        int currentAppVersion = deviceManager.getApplicationVersionCode();
        log.toTrace(String.format(Locale.US, "Current version code: %d", currentAppVersion));
        // this method must run before another state check methods
        storeOldestUniqueId();
        // A missing entry reads as -1 and counts as a first start; stored 41 with current 42 also
        // counts, while stored 42 with current 42 does not.
        boolean firstStart = showFirstAlreadyStartAppVersion == -1 ||
                showFirstAlreadyStartAppVersion != currentAppVersion;
        if (firstStart) {
            configProvider.setUpDefaultSettings();
            configProvider.putInt("first_already_start_app_version",
                    currentAppVersion,
                    false
            );
        }
        // Written on every call, which is why storeOldestUniqueId has to read the previous value
        // before this point.
        configProvider.putString(
                "unique_id",
                deviceManager.getDeviceIdentifier(),
                false
        );
        // A second check keeps these calls after unique_id has been rewritten.
        if (firstStart) {
            deviceManager.onClientFirstStart();
            updateAppManager.clearState();
        }
    }

    private void storeOldestUniqueId() {
        String currentUniqueId = configProvider.getStringBy(
                "unique_id",
                false
        );
        String oldestId = configProvider.getStringBy(
                "unique_id_old",
                false
        );
        String uniqueIdFromPackage = deviceManager.getDeviceIdentifier(true);
        // If a non-empty stored id differs from the identifier computed with the true flag, the
        // stored id moves to unique_id_old; otherwise unique_id_old is rewritten with its own
        // current value, so an empty or matching id never replaces it.
        if (!TextUtils.isEmpty(currentUniqueId) && !uniqueIdFromPackage.equals(currentUniqueId)) {
            // save current id to old key
            configProvider.putStringAsync(
                    "unique_id_old",
                    currentUniqueId
            );
        } else {
            // save oldest ID
            configProvider.putStringAsync(
                    "unique_id_old",
                    oldestId
            );
        }
    }
}
