/*
 * Supplies the dialog's records page by page, filtered by a query string, once the suspending init
 * has received the owner context. resetOffset and clearCache let callers restart paging.
 */
package com.lanberix.streamline.ui.dialog.rtl.vm

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.ui.dialog.rtl.list.RTLListItem

interface RecordsRetriever {

    val syncLimit: Int

    suspend fun init(server: String, cfRtl: CFReferenceToList, ownerObject: CustomObject, ownerInstance: CustomInstance, ownerInstanceFields: List<CField>, ownerFormId: Int)

    fun getRecordsPart(page: Int, query: String): List<RTLListItem>
    fun resetOffset()
    fun clearCache()
}
