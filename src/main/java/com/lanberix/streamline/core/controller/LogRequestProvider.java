package com.lanberix.streamline.core.controller;

/**
 * startBackgroundAction is redeclared only to document it. cancelBackgroundActions stops the
 * observers it starts.
 */
public interface LogRequestProvider extends BackgroundAction {

    /**
     * Processes log requests that have been failed
     */
    void processDeferredLogRequests();

    /**
     * Cancels running background action observers
     */
    void cancelBackgroundActions();

    /**
     * Starts background tasks which are gathering data about available server log requests
     */
    @Override
    void startBackgroundAction();

    /**
     * Sends log request to get server logs immediately
     */
    void getAndProcessLogRequestsFromServer();
}
