/*
 * Gives scripts access to custom-object models by table alias. Creator, marked @Global, holds the
 * shared providers and builds a JSSystem for a host and an optional view. getModelByTable then
 * looks up the model and wraps it in a JSCustomObjectWrapper whose delegate carries this system's
 * host and view ids.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.Global
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.NetworkManager

import java.util.NoSuchElementException

class JSSystem private constructor(private val coProvider: COProvider,
               private val ciProvider: CustomInstanceProvider,
               private val networkManager: NetworkManager,
               private val deviceManager: DeviceManager,
               private val host: String,
               private var viewId: Int,
               private var viewGroupId: String?) {

    @Global
    class Creator(private val coProvider: COProvider,
                  private val ciProvider: CustomInstanceProvider,
                  private val networkManager: NetworkManager,
                  private val deviceManager: DeviceManager) {

        /**
         * Without a view, viewId defaults to 0 and viewGroupId to null.
         */
        fun create(host: String): JSSystem {
            return create(host, 0, null)
        }

        fun create(host: String, viewId : Int, viewGroupId: String?): JSSystem {
            return JSSystem(coProvider, ciProvider, networkManager, deviceManager, host, viewId, viewGroupId)
        }
    }


    fun getModelByTable(alias: String): JSCustomObjectWrapper? {
        var coWrapper: JSCustomObjectWrapper? = null
        try {
            // The alias is wrapped in double underscores, so "orders" is looked up as
            // "__orders__".
            val co: CustomObject = coProvider.getCustomBy("__${alias}__", this.host)
            val wrapDelegate = CustomInstanceWrapDelegate(co, this.host, this.viewId, this.viewGroupId)
            coWrapper = JSCustomObjectWrapper(this.host, co, ciProvider, networkManager, deviceManager, wrapDelegate)
        } catch (e: NoSuchElementException) {
        }
        // Stays null when getCustomBy threw NoSuchElementException, so scripts receive null for an
        // unknown table.
        return coWrapper
    }

}
