/*
 * Names the request codes used for permission requests, sent as their ordinals; the companion maps
 * an int back to its constant.
 */
package com.lanberix.streamline.data.utils

enum class PermissionRequestCode {
    UNDEFINED,

    MAIN_ACTIVITY__ALL_NEEDED,

    GALLERY_ACTIVITY__CAMERA_VIEW,

    MEDIA_ACTIVITY__CAPTURE_IMAGE,
    MEDIA_ACTIVITY__CAPTURE_VIDEO,
    MEDIA_ACTIVITY__RECORD_AUDIO,

    FLEX_ATTRIBUTE_EDITOR_FRAGMENT__CAMERA,
    AUTO_COMPLETE_BAR_CODE_DIALOG_FRAGMENT__CAMERA,
    CUSTOM_FIELDS_FRAGMENT__CAMERA,

    JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA;

    companion object {

        /**
         * Built once from ordinals, so the order of the constants above is the int code: UNDEFINED
         * is 0, MAIN_ACTIVITY__ALL_NEEDED is 1, GALLERY_ACTIVITY__CAMERA_VIEW is 2; inserting or
         * reordering constants changes every later code.
         */
        private val map = values().associateBy( keySelector = PermissionRequestCode::ordinal )

        @JvmStatic
        operator fun get(ordinal: Int): PermissionRequestCode {
            // Any ordinal outside the table, such as 99 or -1, returns UNDEFINED instead of
            // throwing.
            return map[ordinal] ?: UNDEFINED
        }
    }
}
