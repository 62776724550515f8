/*
 * Builds the hot buttons shown for one record of a custom object. At construction it gets its
 * providers from the dependency injector and loads the object's actions once, sorted by order.
 * Each create call stores the record and builds a JavaScript environment whose ctx holds the
 * record's filled fields, the current user, the network manager and a create-or-edit flag. It then
 * keeps only hot-button form actions whose condition script returns true, maps them to HotButton
 * values and releases the environment, while the user wrapper is built once and reused.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.JSUserLocationProvider
import com.lanberix.streamline.co.providers.CustomActionProvider
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl
import com.lanberix.streamline.co.providers.CustomResourceProvider
import com.lanberix.streamline.co.utils.COComparators
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomFillParameterHolder
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.action.CustomAction
import com.lanberix.streamline.co_core.action.CustomActionType
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.js.wrapper.JSAlertWrapper
import com.lanberix.streamline.net.NetworkManagerImpl

class RecordHotButtonsCreatorDefault(private val customObject: CustomObject) : RecordHotButtonsCreator {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    private val server = customObject.server
    private val modelId = customObject.id

    /**
     * Assigned in initDependencies during init, except jsUserWrapper, which initJsUserWrapper sets
     * on the first create call.
     */
    private lateinit var privilegeProvider: CustomObjectPrivilegeProvider
    private lateinit var actionProvider: CustomResourceProvider<CustomAction>
    private lateinit var positionsRepository: PositionsRepository
    private lateinit var coreResourcesProvider: StreamlineResourceProvider
    private lateinit var userProvider: UserProvider
    private lateinit var netManager: NetworkManager
    private lateinit var jsUserWrapper: JSUserWrapper

    /**
     * Fixed at construction, so actions added or reordered later are not seen until a new creator
     * is made.
     */
    private val sortedActions: List<CustomAction>

    init {
        // Must run before the next line, because actionProvider is lateinit and reading it while
        // unassigned throws.
        initDependencies()

        sortedActions = actionProvider.getResources(server, modelId).sortedWith(COComparators.actionsByOrder())
    }

    private fun initDependencies() {
        actionProvider = DependencyInjector.getInstance(CustomActionProvider::class.java)
        userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        positionsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
        coreResourcesProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl::class.java)
        privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl::class.java)
        netManager = DependencyInjector.getInstance(NetworkManagerImpl::class.java)
    }

    override fun create(record: CustomInstance): List<HotButton> {
        // Kept in a field because initJsInstanceWrapper and the isNew call in createJsEnvironment
        // read it, so it must be set before the environment is built.
        this.record = record

        val jsEnvironment = createJsEnvironment()

        // filter keeps the sorted order, so buttons come out in action order; both steps run
        // eagerly, so every condition script has run before the release below.
        val result = sortedActions
                .filter { isValid(it, jsEnvironment) }
                .map(this::createHotButton)

        jsEnvironment.release()

        return result
    }

    /**
     * Replaced on each create call; calls on one creator share these fields, so one create must
     * finish before the next begins.
     */
    private lateinit var record: CustomInstance
    private lateinit var jsInstanceWrapper: JSCustomInstanceWrapper

    private fun createJsEnvironment(): JSEnvironment = JSEnvironmentCore.Builder(server).apply {
        initJsUserWrapper()
        initJsInstanceWrapper()

        val jsCustomContext = JSCustomContext(server).apply {
            instance = jsInstanceWrapper
            currentUser = jsUserWrapper
            networkManager = netManager
            // Scripts see "create" when isNew holds for the record and "edit" otherwise.
            action = if (this@RecordHotButtonsCreatorDefault.isNew(record)) "create" else "edit"
        }

        defineSystemAlertFunction(object: JSAlertWrapper {
            override fun alert(msg: String?, `val`: Int) {
                // Script alerts are only written to the debug log; a null message becomes empty
                // and the int argument is ignored.
                logger.toDebug(msg ?: "")
            }
        })
        // Exposed to condition scripts under the global name ctx.
        insertJSField("ctx", jsCustomContext)

    }.buildEnvironment()



    private fun initJsUserWrapper() {
        // Built once per creator, so the user, privilege and providers captured here stay the same
        // for every later record.
        if (this::jsUserWrapper.isInitialized) return

        val user = userProvider.getCurrentUser(server)
        jsUserWrapper = JSUserWrapper(user)

        val jsLocationProvider = JSUserLocationProvider(positionsRepository)
        jsUserWrapper.setCurrentUserLocationProvider(jsLocationProvider)

        val privilege = privilegeProvider.getPrivilegeForCO(server, customObject.id)
        val jsDirectionPrivilegeProvider = JSUserDirectionPrivilegeProvider(privilege)
        jsUserWrapper.setCurrentUserPrivilegeProvider(jsDirectionPrivilegeProvider)

        jsUserWrapper.setResourceProvider(coreResourcesProvider)
    }

    private fun initJsInstanceWrapper() {
        // The record must also be a CustomFillParameterHolder, or this cast throws
        // ClassCastException.
        val fields = COFieldHelper.makeFilledFields(customObject, (record as CustomFillParameterHolder))

        jsInstanceWrapper = JSCustomInstanceWrapper(server, customObject, fields, record)
    }


    private fun isValid(action: CustomAction, jsEnvironment: JSEnvironment): Boolean {
        // Cheap checks come first, so the condition script is compiled only for hot-button actions
        // of type FORM_BUTTON.
        if (!action.isHotButton) return false
        if (action.type != CustomActionType.FORM_BUTTON) return false

        val validByCondition: Boolean = jsEnvironment.compileScript(action.condition)

        return validByCondition
    }

    private fun createHotButton(action: CustomAction): HotButton {
        // A missing options block or icon gives resource id 0.
        val iconResId = action.hotButtonOptions?.icon?.whiteIcon ?: 0
        return HotButton(
                actionId = action.id,
                iconResId = iconResId,
                label = action.name,
                isBold = action.hotButtonOptions?.isBold ?: false,
                colorHex = parseTextColor(action.hotButtonOptions?.textColorHex)
        )
    }

    /**
     * A null or empty color falls back to the fixed hex #778899; any other string is passed
     * through unchecked.
     */
    private fun parseTextColor(colorHexString: String?): String {
        if (colorHexString.isNullOrEmpty()) {
            return "#778899"
        }

        return colorHexString
    }

    // On engines above 1 a record is new until inserted; otherwise its own new flag decides.
    fun isNew(instance: CustomInstance?) : Boolean {
        val configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        val engine = ConfigHelper.getCoEngine(configProvider)
        var isCO2 = false
        if (engine > 1.0) {
            isCO2 = true;
        }

        // Null gives false; an engine value of exactly 1.0 is not above 1, so 2.0 with isInserted
        // false gives true while 1.0 decides by isNew.
        return !(instance == null || listOf(
            isCO2 && !instance.isInserted,
            !isCO2 && instance.isNew
        ).none { it })
    }
}
