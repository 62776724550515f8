/*
 * Returns a field's journal messages synchronously; the view model calls it on IO.
 */
package com.lanberix.streamline.ui.dialog.journal.vm

interface MessagesRetriever {

    fun getMessages(
        server: String,
        ownerCoId: Int,
        ownerCiId: Int,
        fieldId: Int
    ): List<MessageItem>
}
