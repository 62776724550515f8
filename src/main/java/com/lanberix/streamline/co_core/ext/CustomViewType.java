/*
 * Kinds of custom view; CLIENT is marked as the grid.
 */
package com.lanberix.streamline.co_core.ext;

public enum CustomViewType {
	CLIENT,   // Grid
	NOTIFICATION_PANEL,
	MAP,
	CALENDAR,
	CO_REPORT,
	MAP_CO2,
	CARD,
}
