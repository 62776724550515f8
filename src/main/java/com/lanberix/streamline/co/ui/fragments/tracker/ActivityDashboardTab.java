/*
 * The four dashboard pages, which the page adapter maps to pager positions.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

public enum ActivityDashboardTab {SCHEDULER, TRACKER, GRID, NOTIFICATIONS}
