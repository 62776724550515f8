/*
 * Delegates each execute call to the injected mode provider's backgroundSafetyInvoke, which does
 * the switching and notifying work.
 */
package com.lanberix.streamline.jobs.safety;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;

/**
 * Job for switch and notification safety mode
 */
public class SafetyModeJobImpl implements SafetyModeJob {
    @Override
    public void execute() {
        ModeProvider modeProvider = DependencyInjector.getInstance(ModeProviderImpl.class);
        modeProvider.backgroundSafetyInvoke();
    }
}
