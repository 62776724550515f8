/*
 * Base class for provider implementations. The constructor keeps the concrete provider class and
 * creates a logger for that class, so log lines name the subclass.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

public abstract class BaseProviderImpl {
    protected final Logger log;
    final Class providerClass;

    protected BaseProviderImpl(Class providerClass) {
        this.providerClass = providerClass;
        this.log = LoggerFactory.getLogger(providerClass);
    }
}
