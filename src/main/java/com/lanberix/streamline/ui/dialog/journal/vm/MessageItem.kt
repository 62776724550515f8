/*
 * One journal message for display; alignment stays mutable and defaults to RIGHT.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

import java.util.Date

data class MessageItem(
    val text: String,
    val createDate: Date,
    val userName: String,
    val isSync: Boolean,
    var alignment: Alignment = Alignment.RIGHT
)
