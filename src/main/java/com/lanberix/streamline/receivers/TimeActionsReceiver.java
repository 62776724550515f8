/*
 * Keeps a stored boot time and, on a clock or time zone change, derives a time offset from it. On
 * boot completed it saves the boot time from DateUtils.getBootTime as the baseline. On a time or
 * time zone change it compares the current boot time with that baseline and adds the stored server
 * delta. It saves the result under KEY_TIME_CHEAT and, when the bus exists, posts
 * TIME_CHANGED_EVENT. No offset is computed until a boot broadcast has stored a baseline.
 */
package com.lanberix.streamline.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.DeviceEvent;
import com.lanberix.streamline.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Tracks device time changes and boot completion to detect manual time shifts.
 */

public class TimeActionsReceiver extends BroadcastReceiver {

    public static final String KEY_TIME_CHEAT = "time_cheat";
    public static final String KEY_BOOT_TIME = "boot_time";
    public static final String KEY_SERVER_TIME_DELTA = "server_time_delta";

    /**
     * Set again at the start of every onReceive, before dispatch; both handlers read it and depend
     * on that assignment.
     */
    private SharedPreferences defaultPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        PreferencesProviderImpl preferencesProvider = new PreferencesProviderImpl(context);

        defaultPrefs = preferencesProvider.getDefault();

        String action = intent.getAction();
        boolean timeChanged = action.equals(Intent.ACTION_TIME_CHANGED);
        boolean timeZoneChanged = action.equals(Intent.ACTION_TIMEZONE_CHANGED);
        boolean bootCompleted = action.equals(Intent.ACTION_BOOT_COMPLETED);

        // A time change and a time zone change take the same path; any other action is ignored.
        if (timeChanged || timeZoneChanged) {
            onTimeChanged();
        } else if (bootCompleted) {
            onBootCompleted();
        }
    }

    private void onTimeChanged() {

        Logger log = LoggerFactory.getLogger(TimeActionsReceiver.class);

        log.toDebug("On time changed");

        Calendar calendar = Calendar.getInstance();

        long storedBootTime = defaultPrefs.getLong(KEY_BOOT_TIME, 0);

        log.toDebug(String.format(Locale.US, "Stored boot time %d date: %s",
                storedBootTime, new Date(storedBootTime)));

        // Zero is the default when no boot broadcast has been recorded yet, so there is no
        // baseline and nothing is stored or posted.
        if (storedBootTime == 0) { return; }

        long deviceTime = calendar.getTimeInMillis();

        log.toDebug(String.format(Locale.US, "Time was changed to %d date: %s",
                deviceTime, new Date(deviceTime)));

        // calculate time delta
        long bootTime = DateUtils.getBootTime();

        log.toDebug(String.format(Locale.US, "Boot time %d date: %s", bootTime, new Date(bootTime)));

        // A change landing within 15 seconds of the boot time counts as the boot-time clock
        // adjustment and is ignored; for example, a device time 10,000 ms after the boot time
        // returns here.
        if (deviceTime - bootTime < TimeUnit.SECONDS.toMillis(15)) {
            log.toDebug("Time change after boot just completed");
            return;
        }

        long serverDelta = defaultPrefs.getLong(KEY_SERVER_TIME_DELTA, 0);

        log.toDebug(String.format("Server time delta%d", serverDelta));

        // Example: stored boot 1,000,000, new boot 1,060,000 and server delta 5,000 give 65,000
        // ms, which is logged as 65 seconds.
        long timeCheat = bootTime - storedBootTime + serverDelta;

        // commit writes synchronously, so the value is saved before the event below is posted.
        defaultPrefs.edit().putLong(KEY_TIME_CHEAT, timeCheat).commit();

        log.toDebug(String.format("Time cheat in seconds : %d", TimeUnit.MILLISECONDS.toSeconds(timeCheat)));

        // When the injector holds no bus singleton, the saved preference is the only effect.
        if (DependencyInjector.containsSingleton(GreenRobotEventBus.class)) {
            DependencyInjector.getInstance(GreenRobotEventBus.class)
                    .post(DeviceEvent.TIME_CHANGED_EVENT);
        }
    }

    private void onBootCompleted() {

        Logger log = LoggerFactory.getLogger(TimeActionsReceiver.class);

        long bootTime = DateUtils.getBootTime();

        log.toDebug(String.format(Locale.US,
                "Boot completed, save boot time %d date: %s", bootTime, new Date(bootTime)));

        // apply writes asynchronously; this value becomes the baseline that onTimeChanged
        // subtracts.
        defaultPrefs.edit().putLong(KEY_BOOT_TIME, bootTime).apply();
    }
}
