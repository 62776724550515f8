/*
 * Each execute fetches the log request provider from the injector and has it process log requests
 * that were deferred earlier.
 */
package com.lanberix.streamline.jobs.lrqueue;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.LogRequestProvider;
import com.lanberix.streamline.core.controller.provider.LogRequestProviderImpl;

public class LogRequestQueueJobImpl implements LogRequestQueueJob {

    @Override
    public void execute() {
        LogRequestProvider logRequestProvider = DependencyInjector.getInstance(LogRequestProviderImpl.class);
        logRequestProvider.processDeferredLogRequests();
    }
}
