package com.lanberix.streamline.ui.activity.zxing.old;

/**
 * Indicates the source of the Intent launching the CaptureActivity.
 */
enum IntentSource {
	NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
