/*
 * Horizontal placement for summary text and images, where unrecognised strings map to LEFT.
 */
package com.lanberix.streamline.ui.fragments.co_report

enum class HorizontalAlign {
    CENTER, LEFT, RIGHT
}
