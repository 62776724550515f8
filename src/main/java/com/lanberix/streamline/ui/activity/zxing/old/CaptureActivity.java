package com.lanberix.streamline.ui.activity.zxing.old;

/**
 * The scanner for Android below Jelly Bean; on the supported versions it is the same screen as
 * {@link com.lanberix.streamline.ui.activity.zxing.CaptureActivity}.
 */
public class CaptureActivity extends com.lanberix.streamline.ui.activity.zxing.CaptureActivity {
}
