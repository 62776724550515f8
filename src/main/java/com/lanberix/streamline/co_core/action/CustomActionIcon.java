/*
 * Enumerates the icons a custom action can show and maps each constant to two drawable resource
 * ids, a white one and a grey600 one, both 24dp. Both lookup methods switch on the constant and
 * fall back to the tag drawable for anything without a case. TAG has no case of its own and
 * resolves through that fallback, as would a new constant added without a case. isDefault singles
 * out the same constant that the fallback serves.
 */
package com.lanberix.streamline.co_core.action;

import com.lanberix.streamline.R;

public enum CustomActionIcon {
	PENCIL,
	CHECK,
	CLOSE,
	FILE,
	FILTER,
	LINK,
	MAP_PIN,
	MAP_ROUTE,
	CREATE,
	SEND,
	TIMER,
	REPAIR,
	SYNC,
	NEXT,
	BACK,
	USER,
	SAVE,
	FORM,
	ALARM,
	INVENTORY,
	DELETE,
	SETTINGS,
	ATTACHMENT,
	TAG,          // our default
	;

	/**
	 * True only for TAG, the constant that both icon getters serve through their default branch
	 * rather than through a case of its own.
	 */
	public boolean isDefault() {
		return this == TAG;
	}

	/**
	 * Resource for light colour of action icon
	 */
	public int getWhiteIcon() {
		// Each case returns the white variant. A new constant needs a case here and a matching
		// case in getGreyIcon, or it quietly gets the tag icon.
		switch (this) {
			case PENCIL:        return R.drawable.ic_pencil_white_24dp;
			case CHECK:         return R.drawable.ic_check_white_24dp;
			case CLOSE:         return R.drawable.ic_close_white_24dp;
			case FILE:          return R.drawable.ic_file_white_24dp;
			case FILTER:        return R.drawable.ic_filter_white_24dp;
			case LINK:          return R.drawable.ic_link_white_24dp;
			case MAP_PIN:       return R.drawable.ic_map_marker_white_24dp;
			case MAP_ROUTE:     return R.drawable.ic_map_white_24dp;
			case CREATE:        return R.drawable.ic_plus_white_24dp;
			case SEND:          return R.drawable.ic_telegram_white_24dp;
			case TIMER:         return R.drawable.ic_update_white_24dp;
			case REPAIR:        return R.drawable.ic_wrench_white_24dp;
			case SYNC:          return R.drawable.ic_sync_white_24dp;
			case NEXT:          return R.drawable.ic_arrow_right_bold_white_24dp;
			case BACK:          return R.drawable.ic_arrow_left_bold_white_24dp;
			case USER:          return R.drawable.ic_account_white_24dp;
			case SAVE:          return R.drawable.ic_content_save_white_24dp;
			case FORM:          return R.drawable.ic_equal_box_white_24dp;
			case ALARM:         return R.drawable.ic_alert_white_24dp;
			case INVENTORY:     return R.drawable.ic_package_variant_white_24dp;
			case DELETE:        return R.drawable.ic_delete_white_24dp;
			case SETTINGS:      return R.drawable.ic_settings_white_24dp;
			case ATTACHMENT:    return R.drawable.ic_attachment_white_24dp;
			// Reached by TAG and by any constant that has no case above.
			default:            return R.drawable.ic_tag_white_24dp;
		}
	}

	/**
	 * Resource for heavy colour of action icon
	 */
	public int getGreyIcon() {
		// Uses the same order and mapping as getWhiteIcon, but points at the grey600 drawables.
		switch (this) {
			case PENCIL:        return R.drawable.ic_pencil_grey600_24dp;
			case CHECK:         return R.drawable.ic_check_grey600_24dp;
			case CLOSE:         return R.drawable.ic_close_grey600_24dp;
			case FILE:          return R.drawable.ic_file_grey600_24dp;
			case FILTER:        return R.drawable.ic_filter_grey600_24dp;
			case LINK:          return R.drawable.ic_link_grey600_24dp;
			case MAP_PIN:       return R.drawable.ic_map_marker_grey600_24dp;
			case MAP_ROUTE:     return R.drawable.ic_map_grey600_24dp;
			case CREATE:        return R.drawable.ic_plus_grey600_24dp;
			case SEND:          return R.drawable.ic_telegram_grey600_24dp;
			case TIMER:         return R.drawable.ic_update_grey600_24dp;
			case REPAIR:        return R.drawable.ic_wrench_grey600_24dp;
			case SYNC:          return R.drawable.ic_sync_grey600_24dp;
			case NEXT:          return R.drawable.ic_arrow_right_bold_grey600_24dp;
			case BACK:          return R.drawable.ic_arrow_left_bold_grey600_24dp;
			case USER:          return R.drawable.ic_account_grey600_24dp;
			case SAVE:          return R.drawable.ic_content_save_grey600_24dp;
			case FORM:          return R.drawable.ic_equal_box_grey600_24dp;
			case ALARM:         return R.drawable.ic_alert_grey600_24dp;
			case INVENTORY:     return R.drawable.ic_package_variant_grey600_24dp;
			case DELETE:        return R.drawable.ic_delete_grey600_24dp;
			case SETTINGS:      return R.drawable.ic_settings_grey600_24dp;
			case ATTACHMENT:    return R.drawable.ic_attachment_grey600_24dp;

			// Same fallback as the white getter, so TAG and any unlisted constant get the grey tag
			// icon.
			default:            return R.drawable.ic_tag_grey600_24dp;
		}
	}
}
