/*
 * Answers the JS side's reference and reference-to-list lookups for one custom instance by
 * forwarding each call to an injected CustomFieldProvider, along with the server, object and
 * instance given at construction. The two single-reference lookups catch StatusException, log it
 * and return null, while the list lookups let exceptions pass to the caller.
 */
package com.lanberix.streamline.co_js.delegates

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl
import com.lanberix.streamline.co.utils.COAttachmentHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.ReferenceToListValue
import com.lanberix.streamline.co_core.ext.ReferenceValue
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_js.ReferenceFieldsProvider
import com.lanberix.streamline.core.exception.StatusException

internal class JSCustomProvider(private val customObject: CustomObject, private val server: String,
                                private val instance: CustomInstance) : ReferenceFieldsProvider {

    /**
     * Resolved from the injector once per provider and then used through its interface.
     */
    private val fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl::class.java) as CustomFieldProvider

    override fun getReferenceValueByResource(resourceID: Int, reference: CFReference): ReferenceValue?  {

        try {
            return fieldProvider.getReferenceDetails(server, customObject, instance, reference, resourceID)
        } catch (ex: StatusException) {
            COAttachmentHelper.log.toError(ex)
        }
        return null
    }

    override fun getRTLValues(rtlField: CFReferenceToList, ids: Array<Int?>): ArrayList<ReferenceToListValue> {

        // Sends the ids of the object and instance rather than the objects themselves; null
        // entries in ids are passed on as they are.
        return fieldProvider.getRTLValues(server, customObject.id, instance.id, rtlField, 0, ids)
    }

    override fun getRTLLocally(rtlField: CFReferenceToList?, ids: Array<Int?>?): List<ReferenceToListValue> {

        // Uses only the server, not this instance or object; both nullable arguments are forwarded
        // unchanged.
        return fieldProvider.getRTLLocally(server, rtlField, ids)
    }

    override fun getGlobalReferenceValueByResource(resourceID: Int, resourceModelID: Int, globalReference: CFGlobalReference?): ReferenceValue? {

        try {
            return fieldProvider.getGlobalReferenceDetails(server, customObject, instance, globalReference,
                    resourceID, resourceModelID)
        } catch (ex: StatusException) {
            COAttachmentHelper.log.toError(ex)
        }
        return null
    }
}
