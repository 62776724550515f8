/*
 * Synchronizes time with the server. Each HTTP Date header value is parsed on a background
 * single-thread executor, and the offset between local and server time is compared with the last
 * applied offset. The server time goes to DateUtils with the config provider only when no offset
 * is stored yet or the offset moved by a minute or more. stopWork shuts the worker down and resets
 * the offset, so the next valid header always causes a sync.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Global
public class ServerTimeSynchronizerImpl implements ServerTimeSynchronizer {

    private static final Logger log = LoggerFactory.getLogger(ServerTimeSynchronizerImpl.class);
    private static final long ONE_MINUTE_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Static, so the last applied offset is shared by every instance. Zero is treated as not yet
     * synced.
     */
    private static long currentServerDelta = 0L;
    /**
     * The US locale makes English day and month names parse whatever the device locale is.
     */
    private static SimpleDateFormat SERVER_TIME_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
            Locale.US);

    private ExecutorService executorService;

    @Override
    public void onGetServerTime(final String dateResponseHeader) {
        // Null or empty headers return before any thread is created.
        if (TextUtils.isEmpty(dateResponseHeader)) return;
        // The executor is created lazily and recreated after stopWork has shut it down, so calls
        // made after a stop still work.
        if (executorService == null || executorService.isShutdown())
            executorService = Executors.newFixedThreadPool(1);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    //Format of the "Date" response header: "EEE, dd MMM yyyy HH:mm:ss zzz"
                    Date serverTime = SERVER_TIME_DATE_FORMAT.parse(dateResponseHeader);
                    // Positive when the local clock is ahead. A local 12:00:30 against a server
                    // 12:00:00 gives 30,000 ms.
                    long newDelta = Calendar.getInstance().getTime().getTime() - serverTime.getTime();
                    // Skip when the new offset is within a minute of the stored one, unless
                    // nothing is stored yet. With 30,000 stored, a new 45,000 differs by 15,000
                    // and is skipped, while a new 95,000 differs by 65,000 and triggers a sync.
                    if (Math.abs(currentServerDelta - newDelta) < ONE_MINUTE_IN_MILLIS) {
                        if (currentServerDelta != 0) {
                            return;
                        }
                    }
                    currentServerDelta = newDelta;
                    ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
                    DateUtils.synchronizeTimeWithServer(configProvider, serverTime);
                } catch (Exception ex) {
                    log.toError(ex);
                }
            }
        });
    }

    @Override
    public void stopWork() {
        if (executorService != null && !executorService.isShutdown())
            executorService.shutdownNow();
        // Clearing the offset means the next parsed header always passes the check and triggers a
        // sync.
        currentServerDelta = 0L;
    }


}
