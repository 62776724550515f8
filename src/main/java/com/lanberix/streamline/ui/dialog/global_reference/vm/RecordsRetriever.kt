/*
 * Supplies records to the dialog. The suspending init takes the reference field and the owner's
 * object, instance and fields. getRecordsPart then returns GlobRefItem lists for a page number and
 * a query, and getReferenceValue turns a record into a ReferenceValue, the type
 * OnRecordSelectListener receives.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.ReferenceValue
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CField

interface RecordsRetriever {

    val syncLimit: Int

    suspend fun init(
        server: String,
        cfGlobRef: CFGlobalReference,
        referenceItem: CFGlobalReferenceItem,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>
    )

    fun getReferenceValue(recordItem: RecordItem): ReferenceValue

    fun getRecordsPart(page: Int, query: String): List<GlobRefItem>

    fun resetOffset()

    fun clearCache()
}
