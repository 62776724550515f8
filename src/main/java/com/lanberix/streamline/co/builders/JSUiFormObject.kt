/*
 * Presents a form view to scripts as a UI object with type form and mode full. Its attributes live
 * in one Rhino object, made at construction with the form id. The parent is rebuilt on each
 * request by a creator that is fetched lazily from the Koin root scope.
 */
package com.lanberix.streamline.co.builders

import com.lanberix.streamline.co.ui.fragments.form.CustomFormView
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper
import com.lanberix.streamline.co_js.wrapper.JSUiParentObjectCreator
import com.lanberix.streamline.domain.js.JSUiObject

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

class JSUiFormObject(
    private val formView: CustomFormView,
    private val relatedField: CField?
) : JSUiObject {

    private val rootScope = getKoin()._scopeRegistry.rootScope

    private val parentObjectCreator: JSUiParentObjectCreator by lazy {
        rootScope.get()
    }

    // Created once so that changes made from JS are kept
    private val attributes: Scriptable = NativeObject().apply {
        // A null form id is stored as -1.
        put("id", this, formView.formId ?: -1)
    }

    override val type: Any
        get() = "form"

    override fun getAttributes(): Scriptable {
        return attributes
    }

    override fun getParent(): Any {
        // The parent is created again on every call. A missing custom object id becomes -1, while
        // a null parent instance or opened view id is passed on as null.
        return parentObjectCreator.create(
            formView.server,
            formView.co?.id ?: -1,
            formView.instance?.parentInstance,
            formView.openedView?.id
        )
    }

    override val execType: Any
        get() = "undefined"

    override val mode: Any
        get() = "full"


    /**
     * This returns Undefined.instance rather than null, so the script sees undefined. A new field
     * wrapper is made on every call.
     */
    fun getRelatedField(): Any {
        return if (relatedField != null) {
            JSCustomFieldWrapper(formView.server, relatedField)
        } else {
            Undefined.instance
        }
    }
}
