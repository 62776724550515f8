/*
 * Assembles the JavaScript environment for a global custom action by connecting injected app
 * services to the objects a script can reach. Construction fills the annotated fields through the
 * injector and then fetches the positions repository. build records the server and registers the
 * ctx, window, custom and system fields on a core builder. It also defines the alert function and
 * a callback that redraws the menu, then returns the built environment. The private helpers read
 * the server field, so they work only after build has set it.
 */
package com.lanberix.streamline.co.builders

import com.lanberix.common.injector.Dependency
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.Global
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.JSUserLocationProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_js.wrapper.JSCustom
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSSystem
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.co_js.wrapper.JSWindow
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.js.InvalidateActionsDelegate
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.js.wrapper.JSAlertWrapper
import com.lanberix.streamline.net.NetworkManagerImpl
import com.lanberix.streamline.ui.activity.main.MainView

@Global
class JSEnvironmentBuilderForGlobalActions {

    /**
     * This is set again at the start of every build call, so reusing this builder for another
     * server overwrites it before the helpers read it.
     */
    private lateinit var server: String

    /**
     * This field is nullable but is dereferenced with !! when the user wrapper is prepared, so a
     * null value fails there rather than at construction.
     */
    @Dependency(type = UserProviderImpl::class)
    private var userProvider: UserProvider? = null

    @Dependency(type = StreamlineResourceProviderImpl::class)
    private lateinit var streamlineResourceProvider: StreamlineResourceProvider

    /**
     * If this is null, the system field is inserted with a null value instead of being left out.
     */
    @Dependency(type = JSSystem.Creator::class)
    private var jsSystemCreator: JSSystem.Creator? = null

    @Dependency(type = CustomInstanceProviderImpl::class)
    private lateinit var instanceProvider: CustomInstanceProvider

    @Dependency(type = COProviderImpl::class)
    private lateinit var coProvider: COProvider

    /**
     * If this is null, alerts are dropped silently, because every branch of the alert uses a safe
     * call.
     */
    @Dependency(type = ToastProviderImpl::class)
    private var toastProvider: ToastProvider? = null

    @Dependency(type = NetworkManagerImpl::class)
    private lateinit var networkManager: NetworkManager

    @Dependency(type = DeviceManagerImpl::class)
    private lateinit var deviceManager: DeviceManager

    /**
     * This is not annotated; init fills it from the RepositoryProvider after the annotated fields
     * are injected.
     */
    private lateinit var positionsRepository: PositionsRepository

    // -------- Initialization --------

    // Must stay after the property initializers so injected values are not overwritten
    init {
        DependencyInjector.injectDependency(this)
        positionsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
    }

    // -------- Build --------

    fun build(server: String, mainView: MainView, cAction: CustomAction): JSEnvironment {
        this.server = server

        val jsCoreBuilder = JSEnvironmentCore.Builder(server)
        jsCoreBuilder.insertJSField("ctx", prepareJSContext(cAction))
        jsCoreBuilder.insertJSField("window", JSWindow())
        // The same wrapper instance goes to the custom object and to the system alert function, so
        // both paths show their messages through this builder's toast provider.
        val alertWrapper = ToastAlertWrapper()
        jsCoreBuilder.insertJSField("custom", prepareJSCustom(alertWrapper))
        jsCoreBuilder.insertJSField("system", jsSystemCreator?.create(server))
        jsCoreBuilder.defineSystemAlertFunction(alertWrapper)

        // The redraw is wrapped in runOnUI so that the action bar menu is changed on the UI
        // thread, whichever thread calls invalidate.
        jsCoreBuilder.defineInvalidateActionsDelegate(object : InvalidateActionsDelegate {
            override fun invalidate() {
                mainView.runOnUI {
                    mainView.invalidateActionbarMenu()
                }
            }
        })

        return jsCoreBuilder.buildEnvironment()
    }

    // -------- JSContext --------

    private fun prepareJSContext(cAction: CustomAction): JSCustomContext {
        // A new context is made on each build call, and it carries the current user, the network
        // manager and the action being run.
        val ctx = JSCustomContext(server)
        ctx.currentUser = prepareJSUserWrapper()
        ctx.networkManager = networkManager
        ctx.cAction = cAction
        return ctx
    }

    private fun prepareJSUserWrapper(): JSUserWrapper {
        // The user is looked up for the server that build stored just before.
        val user = userProvider!!.getCurrentUser(server)
        val jsUser = JSUserWrapper(user)
        jsUser.currentUserLocationProvider = JSUserLocationProvider(positionsRepository)
        jsUser.resourceProvider = streamlineResourceProvider
        return jsUser
    }

    // -------- JSCustom --------

    private fun prepareJSCustom(alertWrapper: ToastAlertWrapper): JSCustom {
        val jsCustom = JSCustom(server, alertWrapper)
        jsCustom.customObjectProvider = coProvider
        jsCustom.ciProvider = instanceProvider
        jsCustom.networkManager = networkManager
        jsCustom.deviceManager = deviceManager
        return jsCustom
    }

    // -------- Nested Classes --------

    inner class ToastAlertWrapper : JSAlertWrapper {
        override fun alert(msg: String, type: Int) {
            // Any result other than INFO or WARNING, including a value getByValue does not
            // recognise, shows an error toast.
            when (ToastType.getByValue(type)) {
                ToastType.INFO -> toastProvider?.showInfo(null, msg)
                ToastType.WARNING -> toastProvider?.showWarning(null, msg)
                else -> toastProvider?.showError(null, msg)
            }
        }
    }

}
