/*
 * Turns a custom-object instance into a JSCustomRecordWrapper bound to the object's server. One
 * overload builds the inner instance wrapper with CustomInstanceWrapDelegate, including empty
 * model fields. The other reuses a JSCustomInstanceWrapper that was built beforehand.
 */
package com.lanberix.streamline.co_js

import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper

class PlasticineRecordWrapDelegate (private val customObject: CustomObject, private val viewId: Int) {

    fun wrap(instance: CustomInstance, context: JSCustomContext?): JSCustomRecordWrapper {
        // A new delegate is created on each call with this viewId, and the context may be null.
        val wrapDelegate = CustomInstanceWrapDelegate(customObject, customObject.server, viewId, null)
        return JSCustomRecordWrapper(
            wrapDelegate.wrap(instance, CustomInstanceWrapDelegate.WrapFieldsMode.WITH_EMPTY_MODEL_FIELDS, context),
            customObject.server
        )
    }

    /**
     * The fields are left as they are and viewId is not used.
     */
    fun wrap(instanceWrapper: JSCustomInstanceWrapper): JSCustomRecordWrapper {
        return JSCustomRecordWrapper(
            instanceWrapper,
            customObject.server
        )
    }

}
