package com.lanberix.streamline.co_core.action;

/**
 * Context-menu constants are reached by long clicks, and button constants by overflow menus or map
 * buttons. UNDEFINED has no placement.
 */
public enum CustomActionType {
	FORM_CONTEXT_MENU,  // CAs that will be available from long click on form field; field specific
	FORM_BUTTON,        // CAs associated with form; available in overflow menu
	VIEW_CONTEXT_MENU,  // CAs that will be available from long click on instance; set card behavior
	VIEW_BUTTON,        // CAs associated with view (edit screen); available in overflow menu
	FIELD_RELATED,      // CAs that available from long click on edit screen field; field specific
	MAP_BUTTON,         // CAs that available as buttons at Map screen
	MAP_ITEM,           // CAs that available after Map item click
	MAP_CONTEXT_ITEM,   // CAs that available after Map item long click

	CALENDAR_ACTION,

	UNDEFINED,
	;
}
