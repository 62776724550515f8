/*
 * Lets callers register a listener per NetCommands value. The listener is told either that a
 * Request completed, with its response, or that it was interrupted, with a StatusException.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.json.Request;

public interface OfflineRequestWatcher {


    void listen(NetCommands command, OfflineRequestCompletedListener requestCompletedListener);

    public interface OfflineRequestCompletedListener {

        void requestCompleted(final Request request, Object response);

        void onInterrupted(Request request, StatusException exception);
    }

}
