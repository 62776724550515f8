/*
 * Mutable journal dialog arguments; title and message may be null.
 */
package com.lanberix.streamline.ui.dialog.journal

data class ViewArgs(
    var server: String,
    var ownerCoId: Int,
    var ownerCiId: Int,
    var fieldId: Int,
    var title: String?,
    var message: String?,
    var readOnly: Boolean
)
