/*
 * Contract for feeding server Date headers into clock sync and stopping it.
 */
package com.lanberix.streamline.core.controller.delegate;

public interface ServerTimeSynchronizer {

    void onGetServerTime(String dateResponseHeader);

    void stopWork();
}
