/*
 * One notification row. The id keys list diffing and expansion state, and opened selects the grey
 * text color.
 */
package com.lanberix.streamline.ui.fragments.notification.logic

data class NotificationItem(
    val id: Int,
    val ciId: Int,
    val coId: Int,
    val viewId: Int,
    val server: String,
    val title: String,
    val message: String,
    val iconFilePath: String,
    val target: RedirectTarget,
    val opened: Boolean,
    val timestamp: String,
)
