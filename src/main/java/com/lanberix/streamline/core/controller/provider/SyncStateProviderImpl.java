/*
 * Base for providers that sync from the server no more often than every 30 seconds. lastUpdate is
 * persisted in ConfigProvider under "lastUpdateTime_" plus the key from generateConfigKey.
 * markLastUpdateNow records a sync, and markLastUpdateEmpty resets to the default so the next
 * needToSync returns true.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.SyncStateProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.concurrent.TimeUnit;

abstract class SyncStateProviderImpl extends BaseProviderImpl implements SyncStateProvider {
    private static final String PART_UPDATE_KEY = "lastUpdateTime_";
    /**
     * Computed once at class load as 8760 hours, or 365 days, before that moment, so it is always
     * far older than the 30-second threshold.
     */
    private static final long EMPTY_UPDATE_DATE = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(8760);

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    protected long lastUpdate = EMPTY_UPDATE_DATE;
    protected long minimumThreshold = TimeUnit.SECONDS.toMillis(30);

    protected SyncStateProviderImpl(Class tClass) {
        super(tClass);
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public abstract void syncStateFromServer() throws StatusException;

    @Override
    public void restoreState() {
        String keyLastUpdate = PART_UPDATE_KEY.concat(generateConfigKey());

        // The stored value replaces lastUpdate even when the key has never been written. What
        // comes back in that case depends on ConfigProvider.getLongBy.
        lastUpdate = configProvider.getLongBy(keyLastUpdate);
    }

    @Override
    public void saveState() {
        String keyLastUpdate = PART_UPDATE_KEY.concat(generateConfigKey());

        configProvider.putLong(keyLastUpdate, lastUpdate);
    }

    @Override
    public boolean needToSync() {
        long timeLeft = System.currentTimeMillis() - lastUpdate;

        log.toTrace( String.format("From last update time left time: %d", timeLeft) );

        // Example: a lastUpdate 10 000 ms ago gives 10 000 < 30 000, so the result is false. At 30
        // 000 ms or later the result is true.
        return timeLeft >= minimumThreshold;
    }

    protected String generateConfigKey() {
        return providerClass.getSimpleName();
    }

    protected void markLastUpdateNow() {
        lastUpdate = System.currentTimeMillis();
    }

    protected void markLastUpdateEmpty() {
        lastUpdate = EMPTY_UPDATE_DATE;
    }
}
