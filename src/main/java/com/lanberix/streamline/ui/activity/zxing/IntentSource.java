package com.lanberix.streamline.ui.activity.zxing;

/**
 * Indicates the source of the Intent launching the CaptureActivity.
 */
enum IntentSource {
	/**
	 * Reordering these constants changes their ordinal values.
	 */
	NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
