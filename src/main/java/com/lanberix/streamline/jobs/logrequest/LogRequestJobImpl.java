/*
 * Each execute fetches the log request provider from the injector and has it fetch and process log
 * requests from the server.
 */
package com.lanberix.streamline.jobs.logrequest;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.LogRequestProvider;
import com.lanberix.streamline.core.controller.provider.LogRequestProviderImpl;

public class LogRequestJobImpl implements LogRequestJob {

    @Override
    public void execute() {
        LogRequestProvider logRequestProvider = DependencyInjector.getInstance(LogRequestProviderImpl.class);
        logRequestProvider.getAndProcessLogRequestsFromServer();
    }
}
