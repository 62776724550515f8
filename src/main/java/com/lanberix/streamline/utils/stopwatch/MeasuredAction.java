package com.lanberix.streamline.utils.stopwatch;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;

/**
 * Contains all actions, where performance measuring is used
 *
 */
public enum MeasuredAction {
	LOGIN (R.string.stopwatch_login),

	BG_SYNC (R.string.stopwatch_bg_sync),

	CREATE_EVENT (R.string.stopwatch_create_event),

	REPORT_SEND (R.string.stopwatch_send_report);

    private final String actionName;

	MeasuredAction(int stringId) {
		// Runs once, when the enum is first used, so the injector must already provide
		// L10NProviderImpl. The localized name then stays fixed for the process.
		L10NProviderImpl l10NProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
        this.actionName = l10NProvider.getStringFor(stringId);
	}

	/**
	 * Provides localized action name
	 *
	 * @return localized name of action
	 */
    public String getActionName() {
        return actionName;
    }
}
