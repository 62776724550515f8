/*
 * Logs the action of each broadcast it receives at debug level and does nothing else.
 */
package com.lanberix.streamline.receivers.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

/**
 * Logs received SIM card change broadcasts.
 */
public class SimCardsChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger log = LoggerFactory.getLogger(SimCardsChangeReceiver.class);

        // The logger is fetched again for each broadcast instead of being kept in a field.
        log.toDebug(String.format("Receive broadcast %s", intent.getAction()));
    }

}
