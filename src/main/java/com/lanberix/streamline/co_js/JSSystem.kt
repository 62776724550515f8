/*
 * Lets scripts look up a model by its table alias on one host and get it wrapped for script use,
 * along with instance, network and device access. Instances come only from the nested Creator,
 * which holds the injected providers and fixes the host, view id and view group for each instance.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.Global
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.NetworkManager

import java.util.NoSuchElementException

class JSSystem private constructor(private val coProvider: COProvider, private val ciProvider: CustomInstanceProvider, private val networkManager: NetworkManager, private val deviceManager: DeviceManager, private val host: String, private var viewId: Int, private var viewGroupId: String?) {

    fun getModelByTable(alias: String): JSCustomObjectWrapper? {
        try {
            // The alias is wrapped in double underscores, e.g. orders is looked up as __orders__;
            // a NoSuchElementException during lookup or wrapping yields null.
            val customObject: CustomObject = coProvider.getCustomBy("__" + alias + "__", host)
            val wrapDelegate = CustomInstanceWrapDelegate(customObject, host, viewId, viewGroupId)
            return JSCustomObjectWrapper(host, customObject, ciProvider, networkManager, deviceManager, wrapDelegate)
        } catch (e: NoSuchElementException) {
            return null
        }

    }

    @Global
    class Creator
    constructor(private val coProvider: COProvider, private val ciProvider: CustomInstanceProvider, private val networkManager: NetworkManager, private val deviceManager: DeviceManager) {

        fun create(host: String): JSSystem {
            // Defaults to view id 0 and no view group.
            return create(host, 0, null)
        }

        fun create(host: String, viewId: Int, viewGroupId: String?): JSSystem {
            return JSSystem(coProvider, ciProvider, networkManager, deviceManager, host, viewId, viewGroupId)
        }
    }
}
