package com.lanberix.streamline.co_core.action;

/**
 * The trailing notes give the screen each constant leads to. NONE and UNKNOWN name no destination.
 */
public enum CustomActionResultTarget {
	OBJECT,         // open object announced in message
	BACK,           // go back to previous screen
	BACK_TO_FORM,   // go back to form
	BACK_TO_VIEW,   // go back to view
	FORM,           // switch to form with values modified by custom action
	VIEW,           // go to edit view associated with this custom action
	URL,            // open url in external browser
	CORE,           // open core screen assigned to custom action
	ACTIVITY_TRACKER, // switch to tracker

	MAIN_MENU, // go to core main menu

	NONE,

	UNKNOWN
}
