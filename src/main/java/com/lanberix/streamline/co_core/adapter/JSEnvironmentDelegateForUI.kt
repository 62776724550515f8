/*
 * Builds a fully equipped JS environment for scripts that run behind a custom object's UI and
 * exposes it through the JSEnvironmentDelegate interface. Construction resolves the model's view,
 * the current user with location, privilege and resource providers, the network and device
 * managers, and the custom object and instance providers from DependencyInjector. It then
 * registers them as the script globals ctx, window, custom and system, together with alert,
 * confirm and prompt handlers and the builder's UI, progress and popup form objects. After
 * construction every delegate method forwards to that environment.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.JSUserLocationProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_js.wrapper.JSCustom
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper
import com.lanberix.streamline.co_js.wrapper.JSSystem
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.co_js.wrapper.JSWindow
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.net.NetworkManagerImpl

class JSEnvironmentDelegateForUI(builder: JSEnvironmentBuilder) : JSEnvironmentDelegate {

    private val logger = LoggerFactory.getLogger(JSEnvironmentDelegateForUI::class.java)

    /**
     * Assigned once in init and holds the environment that all interface methods forward to.
     */
    private var coreJsEnvironment: JSEnvironment

    init {
        coreJsEnvironment = initCoreEnvironment(builder)
    }

    /**
     * Reads server, modelId, viewId, androidView, jsUiObject and popupFormWrapper from the
     * builder. androidView must also implement JSProgressDialogWrapper, because it is cast to that
     * type when the progress dialog wrapper is defined.
     */
    private fun initCoreEnvironment(builder: JSEnvironmentBuilder): JSEnvironment {
        val ctx = JSCustomContext(builder.server)

        val viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        // The view is looked up by server, model and view id. When none is found, ctx.view is left
        // unset and scripts run without a view wrapper.
        val customView = viewProvider.getResource(
                builder.server,
                builder.modelId,
                builder.viewId
        ) as CustomView?

        if (customView != null) {
            ctx.view = JSCustomViewWrapper(customView)
        }

        val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java) as UserProvider
        val resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl::class.java) as StreamlineResourceProvider
        val repositoryProvider = DependencyInjector.getInstance(RepositoryProvider::class.java)
        val positionsRepo = repositoryProvider.positionsRepository
        val networkManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java) as NetworkManager
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        val ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java) as CustomInstanceProvider
        val coPrivilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java) as CustomObjectPrivilegeProvider

        // The user wrapper is built for the current user of builder.server. It takes its location
        // from the positions repository and its privilege from the level the custom object grants
        // on that server.
        val user = JSUserWrapper(userProvider.getCurrentUser(builder.server))
        user.setCurrentUserLocationProvider(JSUserLocationProvider(positionsRepo))

        val coPrivilege: PrivilegeLevel = coPrivilegeProvider.getPrivilegeForCO(builder.server, builder.modelId)

        user.setCurrentUserPrivilegeProvider(JSUserDirectionPrivilegeProvider(coPrivilege))
        user.setResourceProvider(resourceProvider)

        ctx.currentUser = user
        ctx.networkManager = networkManager
        // Every environment made by this class marks its context with the DRAWING_TOOL UI type.
        ctx.setUIType(JSCustomContext.UIType.DRAWING_TOOL)

        val deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java) as DeviceManager

        // The custom global gets its own ToastAlertWrapper plus the providers and managers
        // resolved above.
        val jsCustom = JSCustom(builder.server, ToastAlertWrapper())
        jsCustom.customObjectProvider = coProvider
        jsCustom.ciProvider = ciProvider
        jsCustom.networkManager = networkManager
        jsCustom.deviceManager = deviceManager

        // If a JSSystem.Creator is already registered, it is reused and the providers passed here
        // are ignored. They only matter the first time, when they are used to build the creator.
        val jsSystemCreator =
                provideJSSystemCreator(coProvider, ciProvider, networkManager, deviceManager)


        // Alerts show as toasts, while confirm and prompt are bound to the builder's androidView.
        val coreBuilder = JSEnvironmentCore.Builder(builder.server)
        coreBuilder.defineSystemAlertFunction(ToastAlertWrapper())
        coreBuilder.defineSystemConfirmFunction(ConfirmWrapper(builder.androidView))
        coreBuilder.defineSystemPromptFunction(PromptWrapper(builder.androidView))
        // These names are the globals scripts see. ctx carries the view, user, network manager and
        // UI type, window and custom are the wrappers built here, and system comes from the shared
        // creator for this server.
        coreBuilder.insertJSField("ctx", ctx)
        coreBuilder.insertJSField("window", JSWindow())
        coreBuilder.insertJSField("custom", jsCustom)
        coreBuilder.insertJSField("system", jsSystemCreator.create(builder.server))
        coreBuilder.defineUiObject(builder.jsUiObject)
        coreBuilder.defineProgressDialogWrapper(builder.androidView as JSProgressDialogWrapper)
        coreBuilder.definePopupFormWrapper(builder.popupFormWrapper)
        // buildEnvironment is called last, after every function, field and wrapper has been
        // defined on the builder.
        val environment = coreBuilder.buildEnvironment()

        return environment
    }

    /**
     * Returns the JSSystem.Creator registered in DependencyInjector. If that lookup throws
     * IllegalStateException, it builds one from the given providers and registers it as a
     * singleton so later environments reuse it.
     */
    private fun provideJSSystemCreator(
            coProvider: COProvider,
            ciProvider: CustomInstanceProvider,
            networkManager: NetworkManager,
            deviceManager: DeviceManager
    ): JSSystem.Creator {
        return try {
            DependencyInjector.getInstance(JSSystem.Creator::class.java)
        } catch (ex: IllegalStateException) {
            val creator = JSSystem.Creator(coProvider, ciProvider, networkManager, deviceManager)
            DependencyInjector.putSingleton(JSSystem.Creator::class.java, creator)
            creator
        }
    }

    override fun getCoId(): Int {
        return coreJsEnvironment.getCoId()
    }

    /**
     * A null server from the core environment is returned as an empty string to satisfy the
     * non-null return type.
     */
    override fun getServer(): String {
        return coreJsEnvironment.getServer() ?: ""
    }

    override fun compileScript(script: String): Boolean {
        return coreJsEnvironment.compileScript(script)
    }

    override fun compileScriptOrThrow(script: String): Boolean {
        return coreJsEnvironment.compileScriptOrThrow(script)
    }

    override fun changeFieldOnRuntime(name: String, obj: Any?) {
        coreJsEnvironment.changeFieldOnRuntime(name, obj)
    }

    override fun release() {
        coreJsEnvironment.release()
    }

    /**
     * The compileFunction overloads forward to the matching core overloads, and a null script is
     * passed on as is.
     */
    override fun compileFunction(script: String?): Boolean {
        return coreJsEnvironment.compileFunction(script)
    }

    override fun compileFunction(
            script: String?,
            listener: ExceptionListener?
    ): Boolean {
        return coreJsEnvironment.compileFunction(script, listener)
    }

    override fun compileFunction(
            script: String?,
            defaultResult: Boolean,
            showAlert: Boolean
    ): Boolean {
        return coreJsEnvironment.compileFunction(script, defaultResult, showAlert)
    }
}
