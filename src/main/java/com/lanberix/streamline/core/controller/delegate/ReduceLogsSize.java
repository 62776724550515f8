/*
 * Housekeeping for log files that can be handed to any thread or scheduler as a Runnable. run
 * first passes a cutoff time to the storage manager to clear older logs, then calls the logger
 * factory's zip step. The cutoff is now minus a number of days read from config, with a default of
 * 2.
 */
package com.lanberix.streamline.core.controller.delegate;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReduceLogsSize implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ReduceLogsSize.class);
    /**
     * Config key for how many days of logs to keep. When no value is stored, getIntBy falls back
     * to 2.
     */
    private static final String KEY_MAX_LOG_DAY = "settingMaxLog";

    @Override
    public void run() {
        log.toDebug("Reduce logs size task started");
        removeOldLogFiles();
        LoggerFactory.zipOldLogs();
        log.toDebug("Reduce logs size task ended");
    }


    private void removeOldLogFiles() {
        log.toDebug("Remove old log files");
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        int days = configProvider.getIntBy(KEY_MAX_LOG_DAY, 2);
        Date date = new Date();
        // Cutoff in epoch milliseconds. With the default 2 days, a run at time T passes T minus
        // 172,800,000. A day count of zero puts the cutoff at the current time.
        long keepLimit = date.getTime() - TimeUnit.DAYS.toMillis(days);
        storageManager.clearLogs(keepLimit);
    }
}
