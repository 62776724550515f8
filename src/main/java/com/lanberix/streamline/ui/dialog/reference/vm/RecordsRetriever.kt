/*
 * Abstracts where dialog records come from. A suspending init binds it to a server, a reference
 * field and the owner record; results are then fetched page by page for a query, and each picked
 * RecordItem maps back to a ReferenceValue.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.ReferenceValue
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CField

interface RecordsRetriever {
    suspend fun init(server: String, cfReference: CFReference, ownerObject: CustomObject, ownerInstance: CustomInstance, ownerInstanceFields: List<CField>)
    fun clearCache()
    fun resetOffset()
    val syncLimit: Int
    fun getRecordsPart(page: Int, query: String): List<RecordItem>?
    fun getReferenceValue(recordItem: RecordItem): ReferenceValue?
}
