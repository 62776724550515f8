/*
 * Declares listening for outgoing or incoming calls to a number, each given a CountDownLatch, and
 * reading the last call of each direction as an int.
 */
package com.lanberix.streamline.core.controller;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

public interface CallLogProvider {

    void startListenOutcomingCall(
            Context context,
            String number,
            CountDownLatch countDownLatch
    );

    void startListenIncomingCall(
            Context context,
            String number,
            CountDownLatch countDownLatch
    );

    int getLastOutcomingCallDetails(Context context);

    int getLastIncomingCallDetails(Context context);
}
