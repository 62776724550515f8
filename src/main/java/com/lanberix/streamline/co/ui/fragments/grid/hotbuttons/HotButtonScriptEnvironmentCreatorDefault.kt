/*
 * Builds the JavaScript environment that a hot-button script runs in against one record, and acts
 * as the native callback target for that script. create stores the record, resets the
 * modified-field set, computes the filled fields and then builds the user, saver, instance,
 * parent, context, custom and system wrappers, where later steps read fields set by earlier ones,
 * before exposing ctx, window, custom and system to the script. Dialog callbacks (confirm, prompt,
 * checklist, location pick, call) block until the user answers, hiding any progress dialog
 * meanwhile and showing it again afterwards. Field-change, reference-lookup and save callbacks
 * share the record, filledFields and modifiedFields state, so create must run before any of them.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.lanberix.common.bus.interfaces.LanberixEventBus
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider
import com.lanberix.streamline.co.JSUserLocationProvider
import com.lanberix.streamline.co.builders.JSUiViewObject
import com.lanberix.streamline.co.delegates.CustomInstanceSaver
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.ui.JSConfirmDialog
import com.lanberix.streamline.co.ui.JSPickLocationDialog
import com.lanberix.streamline.co.ui.JSPromptDialog
import com.lanberix.streamline.co.ui.dialogs.CallDialogFragment
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView
import com.lanberix.streamline.co.ui.fragments.form.CoreInventoryChecklistData
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.ReferenceToListValue
import com.lanberix.streamline.co_core.ext.ReferenceValue
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.ChangedFieldProxy
import com.lanberix.streamline.co_js.JSActionListener
import com.lanberix.streamline.co_js.JsonSerializer
import com.lanberix.streamline.co_js.ReferenceFieldsProvider
import com.lanberix.streamline.co_js.wrapper.JSCMDWrapper
import com.lanberix.streamline.co_js.wrapper.JSCoreInventoriesWrapper
import com.lanberix.streamline.co_js.wrapper.JSCustom
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.co_js.wrapper.JSCustomViewWrapper
import com.lanberix.streamline.co_js.wrapper.JSSystem
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper
import com.lanberix.streamline.co_js.wrapper.JSWindow
import com.lanberix.streamline.core.controller.CallLogProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.controller.StreamlineResourceProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.repository.position.PositionsRepository
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.js.wrapper.AskActualCoordinatesWrapper
import com.lanberix.streamline.js.wrapper.JSAlertWrapper
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper
import com.lanberix.streamline.js.wrapper.JSPickLocationResult
import com.lanberix.streamline.js.wrapper.JSPromptWrapper
import com.lanberix.streamline.utils.Converter
import com.lanberix.streamline.utils.DateUtils

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeObject

/**
 * Each instance is bound at construction to one custom object, opened view, optional view group id
 * and instances view, while the record arrives later through create; the class itself implements
 * every wrapper and listener interface, so the script's native calls all land back here.
 */
class HotButtonScriptEnvironmentCreatorDefault(private val userProvider: UserProvider,
                                               private val positionsRepository: PositionsRepository,
                                               private val streamlineResourceProvider: StreamlineResourceProvider,
                                               private val coProvider: COProvider,
                                               private val recordProvider: CustomInstanceProvider,
                                               private val toastProvider: ToastProvider,
                                               private val callLogProvider: CallLogProvider,
                                               private val fieldProvider: CustomFieldProvider,
                                               private val eventBus: LanberixEventBus,
                                               private val networkManager: NetworkManager,
                                               private val deviceManager: DeviceManager,
                                               private val l10n: L10NProvider,
                                               private val jsSystemCreator: JSSystem.Creator,
                                               private val scriptExecutorView: ScriptExecutorView,
                                               private val customObject: CustomObject,
                                               private val openedView: CustomView,
                                               private val viewGroupId: String?,
                                               private val instancesView: CustomInstancesView) :
        HotButtonScriptEnvironmentCreator,
        JSAlertWrapper, JSConfirmWrapper, JSPromptWrapper, JSCoreInventoriesWrapper,
        AskActualCoordinatesWrapper, JSCMDWrapper.JSStartActivityWrapper, ChangedFieldProxy,
        JSActionListener, JsonSerializer, ReferenceFieldsProvider,
        JSCustomInstanceWrapper.ValidateFieldsListener, JSCustomInstanceWrapper.InstanceSaver {

    private val logger: Logger = LoggerFactory.getLogger(HotButtonScriptEnvironmentCreatorDefault::class.java)

    // Ids of fields changed since create or since the last successful saveInstance; onIdChanged
    // and refreshInstanceFillParameters add to it, isIdChanged reads it, and a successful save
    // clears it.
    private lateinit var modifiedFields: MutableSet<Int>

    // Set by create; this and the other lateinit properties throw
    // UninitializedPropertyAccessException if any callback runs before create.
    private lateinit var record: CustomInstance

    // The same list object goes to the instance wrapper, while the instance saver gets an
    // ArrayList copy holding the same field objects.
    private lateinit var filledFields: List<CField>

    override fun getFilledFields(): List<CField> = filledFields

    private lateinit var context: JSCustomContext

    private lateinit var userWrapper: JSUserWrapper

    // Stays null when the view supplies no parent fields, the record has no parent instance, or
    // building the wrapper fails; the script then sees a null ctx.parent.
    private var parentInstanceWrapper: JSCustomInstanceWrapper? = null

    private lateinit var instanceWrapper: JSCustomInstanceWrapper

    private lateinit var instanceSaver: CustomInstanceSaver

    private lateinit var jsCustom: JSCustom

    private lateinit var jsSystem: JSSystem

    // ToastType.getByValue maps the script's integer; INFO and WARNING get their own toasts, and
    // any other result, including an unknown value, shows an error toast, always with a null
    // title.
    override fun alert(msg: String?, type: Int) {
        val t = ToastType.getByValue(type)
        when (t) {
            ToastType.INFO -> toastProvider.showInfo(null, msg)
            ToastType.WARNING -> toastProvider.showWarning(null, msg)
            else -> toastProvider.showError(null, msg)
        }
    }

    override fun create(record: CustomInstance): JSEnvironment {
        this.record = record
        modifiedFields = LinkedHashSet()
        // The builder registers this object as the alert, confirm, prompt, checklist, coordinates
        // and start-activity handler, so those script calls return to the overrides below.
        val builder = JSEnvironmentCore.Builder(record.server)
                .defineSystemAlertFunction(this)
                .defineSystemConfirmFunction(this)
                .defineSystemPromptFunction(this)
                .defineCoreInventoriesWrapper(this)
                .defineAskActualCoordinatesWrapper(this)
                .defineSystemStartActivityFunction(this)
                .defineUiObject(JSUiViewObject(instancesView))
                .defineProgressDialogWrapper(instancesView)

        // Must come before the init calls, because the saver and both instance wrappers read
        // filledFields.
        filledFields = COFieldHelper.makeFilledFields(customObject, record)
        // Order matters: initJsContext reads userWrapper, instanceWrapper and
        // parentInstanceWrapper, so it has to follow the first, third and fourth steps; the saver
        // is created before the instance wrapper so save calls routed back here find it ready.
        initJsUserWrapper()
        initInstanceSaver()
        initJsInstanceWrapper()
        initParentJsInstanceWrapper()
        initJsContext()
        initJsCustom()
        initJsSystem()

        // These names are the global identifiers the script uses to reach the context, window,
        // custom and system objects.
        return builder
                .insertJSField("ctx", context)
                .insertJSField("window", JSWindow())
                .insertJSField("custom", jsCustom)
                .insertJSField("system", jsSystem)
                .buildEnvironment()
    }

    // The user is looked up on the record's server; the privilege level comes from the executor
    // view when the environment is built, not when the script asks for it.
    private fun initJsUserWrapper() {
        val currentUser = userProvider.getCurrentUser(record.server)
        userWrapper = JSUserWrapper(currentUser).apply {
            val userLocationProvider = JSUserLocationProvider(positionsRepository)
            setCurrentUserLocationProvider(userLocationProvider)
            val privilegeLevel = scriptExecutorView.getPrivilegeLevel()
            val privilegeProvider = JSUserDirectionPrivilegeProvider(privilegeLevel)
            setCurrentUserPrivilegeProvider(privilegeProvider)
            setResourceProvider(streamlineResourceProvider)
        }
    }

    private fun initInstanceSaver() {
        instanceSaver = CustomInstanceSaver(record.server, customObject, record, openedView.id, viewGroupId, ArrayList(filledFields))
    }

    private fun initJsInstanceWrapper() {
        // Every listener hook of the instance wrapper points back to this object, so field
        // changes, actions, JSON conversion, reference lookups, validation errors and saves are
        // all handled by the methods below.
        instanceWrapper = JSCustomInstanceWrapper(record.server, customObject, filledFields, record)
        instanceWrapper.apply {
            setChangedFieldProxy(this@HotButtonScriptEnvironmentCreatorDefault)
            setJsActionListener(this@HotButtonScriptEnvironmentCreatorDefault)
            setJsonSerializer(this@HotButtonScriptEnvironmentCreatorDefault)
            setReferenceFieldsProvider(this@HotButtonScriptEnvironmentCreatorDefault)
            setValidateFieldsListener(this@HotButtonScriptEnvironmentCreatorDefault)
            defineInstanceSaver(this@HotButtonScriptEnvironmentCreatorDefault)
        }
    }

    // Both the parent fields and the parent instance must be present. The parent's custom object
    // is fetched by its CO id (this local shadows the customObject property), and any exception is
    // only logged, leaving parentInstanceWrapper null.
    private fun initParentJsInstanceWrapper() {
        val parentFields = scriptExecutorView.getParentInstanceFields()
        val instance = record.parentInstance
        if (parentFields != null && instance != null) {
            try {
                val coID = instance.getCoID()
                val customObject = coProvider.getCustomBy(coID, record.server)
                parentInstanceWrapper = JSCustomInstanceWrapper(record.server, customObject, parentFields, instance)
            } catch (e: Exception) {
                logger.toError(e)
            }
        }
    }

    // The action is fixed to "edit" for every script run through this creator.
    private fun initJsContext() {
        context = JSCustomContext(record.server)
        context.apply {
            this.action = "edit"
            this.currentUser = userWrapper
            this.instance = instanceWrapper
            this.parent = parentInstanceWrapper
            this.networkManager = this@HotButtonScriptEnvironmentCreatorDefault.networkManager
            this.view = JSCustomViewWrapper(openedView)
        }
    }

    private fun initJsCustom() {
        // Receives this object as well; viewGroupId may be null when the view was opened outside a
        // group.
        jsCustom = JSCustom(record.server, this)
        jsCustom.apply {
            customObjectProvider = coProvider
            ciProvider = recordProvider
            networkManager = this@HotButtonScriptEnvironmentCreatorDefault.networkManager
            deviceManager = this@HotButtonScriptEnvironmentCreatorDefault.deviceManager
            viewId = openedView.id
            viewGroupId = this@HotButtonScriptEnvironmentCreatorDefault.viewGroupId
        }
    }

    private fun initJsSystem() {
        jsSystem = jsSystemCreator.create(record.server)
    }

    // Pauses 500 ms, hides the progress dialog if it was showing, and blocks on dialog.show() for
    // the user's answer. The title is the fixed text "Confirm". The progress dialog is shown again
    // only if it was showing before, followed by another 500 ms pause.
    override fun confirm(msg: String?): Boolean {
        DateUtils.sleep500millis()
        val wasShowing = scriptExecutorView.isProgressDialogShowing()
        if (wasShowing) {
            scriptExecutorView.hideProgressDialog()
        }
        val result: Boolean
        val dialog = JSConfirmDialog(scriptExecutorView.getActivity())
        dialog.setTitle("Confirm")
        dialog.setMessage(msg)
        result = dialog.show()
        if (wasShowing) {
            scriptExecutorView.showProgressDialog()
            DateUtils.sleep500millis()
        }
        return result
    }

    // Same hide/show and pause sequence as confirm; answer is placed in the dialog as its starting
    // text, and whatever show() returns is passed back to the script.
    override fun prompt(question: String?, answer: String?): String {
        DateUtils.sleep500millis()
        val wasShowing = scriptExecutorView.isProgressDialogShowing()
        if (wasShowing) {
            scriptExecutorView.hideProgressDialog()
        }
        val result: String
        val dialog = JSPromptDialog(scriptExecutorView.getActivity())
        dialog.setQuestion(question)
        dialog.setAnswer(answer)
        result = dialog.show()
        if (wasShowing) {
            scriptExecutorView.showProgressDialog()
            DateUtils.sleep500millis()
        }
        return result
    }

    // Unlike confirm there is no pause before the dialog. A one-count latch travels inside
    // checklistData; the thread waits until something counts it down, then returns
    // checklistData.values as it stands at that moment. On interruption the error is only logged
    // and the current values are returned.
    override fun openChecklist(structureInJSON: String?, values: String?): String {
        val wasShowing = scriptExecutorView.isProgressDialogShowing()
        if (wasShowing) {
            scriptExecutorView.hideProgressDialog()
        }
        val countDownLatch = CountDownLatch(1)
        val checklistData = CoreInventoryChecklistData(structureInJSON, values, countDownLatch)
        scriptExecutorView.showCoreInventoryChecklist(checklistData)
        try {
            countDownLatch.await()
        } catch (e: InterruptedException) {
            logger.toError(e)
        }

        if (wasShowing) {
            scriptExecutorView.showProgressDialog()
            DateUtils.sleep500millis()
        }
        return checklistData.values
    }

    // The dialog opens at the given latitude and longitude with message as its title, and show()
    // blocks until it returns the picked location result.
    override fun askActualCoordinates(lat: Double, lng: Double, message: String?): JSPickLocationResult {
        val wasShowing = scriptExecutorView.isProgressDialogShowing()
        if (wasShowing) {
            scriptExecutorView.hideProgressDialog()
        }
        val dialog = JSPickLocationDialog(scriptExecutorView.getActivity())
        dialog.setTitle(message)
        dialog.setInitialLatitude(lat)
        dialog.setInitialLongitude(lng)
        val result = dialog.show()

        if (wasShowing) {
            scriptExecutorView.showProgressDialog()
            DateUtils.sleep500millis()
        }
        return result
    }

    override fun startActivity(params: String, timeOut: Int): Boolean {
        var isActivityStart = false
        try {
            // The string is parsed as a URI and opened with ACTION_VIEW. If no activity can handle
            // it, the ActivityNotFoundException is logged rather than thrown, and false is returned.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(params))
            scriptExecutorView.getActivity().startActivity(intent)
            isActivityStart = true
        } catch (ex: ActivityNotFoundException) {
            logger.toError(ex)
        }

        return isActivityStart
    }

    // Hides the progress dialog without restoring it afterwards. Text after "tel:" becomes the
    // target: "tel:5551234" gives "Calling to 5551234", or "Waiting for call from 5551234" for
    // START_OUTBOUND; without a match the generic text is used. Because find() searches anywhere,
    // a "tel:" in the middle of params also matches.
    override fun startActivityAsync(action: JSCMDWrapper.JSStartActivityWrapper.ActivityAsyncActionType, params: String, timeOut: Int): Int {
        scriptExecutorView.hideProgressDialog()
        var targetUser = ""
        val latch = CountDownLatch(1)
        var dialog = CallDialogFragment(null)
        dialog.setTitle("")
        val r = "tel\\:(.*)"
        val reg = Pattern.compile(r)
        val match = reg.matcher(params)
        if (match.find()) {
            targetUser = match.group(1)
        }
        var message = "Calling..."
        if (targetUser.isNotEmpty()) {
            message = "Calling to $targetUser"
        }

        if (action === JSCMDWrapper.JSStartActivityWrapper.ActivityAsyncActionType.START_OUTBOUND) {
            message = "Waiting for call..."
            if (targetUser.isNotEmpty()) {
                message = "Waiting for call from $targetUser"
            }
        }
        dialog.setMessage(message)
        // The dialog closes itself after timeOut seconds, e.g. 30 gives 30000 ms.
        dialog.setDismissDelay(eventBus, TimeUnit.SECONDS.toMillis(timeOut.toLong()))
        dialog.isCancelable = false
        // The threshold is one day in milliseconds.
        dialog.setThresholdInMillis(TimeUnit.DAYS.toMillis(1))
        // The dialog and the call listener share this latch, so whichever releases it first lets
        // the method continue.
        dialog.setLatch(latch)

        // The tag includes the dialog's hash code so that separate call dialogs get separate tags.
        scriptExecutorView.showDialog(dialog, "call_${dialog.hashCode()}")
        // START_OUTBOUND listens for an incoming call; every other action listens for an outgoing
        // one, and the matching call-log query below supplies the return value.
        if (action === JSCMDWrapper.JSStartActivityWrapper.ActivityAsyncActionType.START_OUTBOUND) {
            callLogProvider.startListenIncomingCall(scriptExecutorView.getActivity(), params, latch)
        } else {
            callLogProvider.startListenOutcomingCall(scriptExecutorView.getActivity(), params, latch)
        }

        // Blocks until the call listener or the dialog releases the latch
        try {
            latch.await()
        } catch (e: InterruptedException) {
            logger.toError(e)
            // An interruption is logged and then thrown on as a RuntimeException with no message,
            // so the script receives no call result.
            throw RuntimeException()
        }

        // The dialog may already be gone if its own delay removed it, so it is dismissed only
        // while still attached.
        if (dialog.isAdded) {
            dialog.dismiss()
        }
        return if (action === JSCMDWrapper.JSStartActivityWrapper.ActivityAsyncActionType.START_OUTBOUND) {
            callLogProvider.getLastIncomingCallDetails(scriptExecutorView.getActivity())
        } else {
            callLogProvider.getLastOutcomingCallDetails(scriptExecutorView.getActivity())
        }
    }

    override fun isIdChanged(id: Int): Boolean {
        return modifiedFields.contains(id)
    }

    // Every reported change also stamps the record's lastMod with the device's current real date.
    override fun onIdChanged(id: Int) {
        modifiedFields.add(id)
        record.lastMod = deviceManager.getCurrentRealDate()
    }

    override fun toJson(referenceDetails: Any?): String {
        return Converter.toJSON(referenceDetails)
    }

    // Only "field_change_value" is acted on, with params expected as the changed CField, the old
    // value string and the new value string, which are forwarded to the view's UI-rule handling.
    // Any other event is ignored, and true is returned in all cases.
    override fun onFunctionCall(event: String?, vararg params: Any?): Boolean {
        if ("field_change_value" == event) {
            if (params.isNotEmpty()) {
                val changedField = params[0] as CField
                val oldValue = params[1] as String
                val newValue = params[2] as String
                scriptExecutorView.onUIRuleRepeat(changedField, oldValue, newValue)
            }
        }
        return true
    }

    override fun addOnChangeNativeCallback(name: String?, callback: Function?) {
        TODO("Not yet implemented")
    }

    // Fill parameters are refreshed first so the provider resolves the reference against the
    // record's current values. A StatusException is logged and turned into null; other exceptions
    // propagate.
    override fun getReferenceValueByResource(resourceId: Int, field: CFReference): ReferenceValue? {
        return try {
            refreshInstanceFillParameters()
            fieldProvider.getReferenceDetails(record.server, customObject, record, field, resourceId)
        } catch (e: StatusException) {
            logger.toError(e)
            null
        }

    }

    // Also refreshes fill parameters before the lookup by server, custom object id and record id.
    // A StatusException is not caught here and reaches the caller.
    override fun getRTLValues(field: CFReferenceToList, reference: Array<Int>): ArrayList<ReferenceToListValue> {

        refreshInstanceFillParameters()
        val dictionary = fieldProvider.getRTLValues(record.server, customObject.id, record.getID(), field, null, reference)

        return dictionary
    }

    // Reads the reference-to-list values locally without refreshing the record's fill parameters
    // first.
    override fun getRTLLocally(field: CFReferenceToList, referenceIds: Array<Int>): List<ReferenceToListValue> {

        return fieldProvider.getRTLLocally(record.server, field, referenceIds)
    }

    // Same refresh-then-lookup and null-on-StatusException behaviour as
    // getReferenceValueByResource, with the global reference id added.
    override fun getGlobalReferenceValueByResource(resourceId: Int, globalReferenceId: Int, field: CFGlobalReference): ReferenceValue? {
        return try {
            refreshInstanceFillParameters()
            fieldProvider.getGlobalReferenceDetails(record.server, customObject, record, field, resourceId, globalReferenceId)
        } catch (e: StatusException) {
            logger.toError(e)
            null
        }
    }

    // Rebuilds record.fillParameters from every filled field with a non-null value, so fields
    // whose value became null drop out. A field whose parameter is not already among the record's
    // parameters is marked modified. Example: A="x" already present, B="y" new, C=null gives [A,
    // B] and adds B's id to modifiedFields.
    private fun refreshInstanceFillParameters() {
        val fillParameters = ArrayList<CustomFillParameter>(filledFields.size)
        for (field in filledFields) {
            if (field.value != null) {
                val parameter = CustomFillParameter(field)
                if (!record.fillParameters.contains(parameter)) {
                    modifiedFields.add(field.id)
                }
                fillParameters.add(parameter)
            }
        }
        record.fillParameters = fillParameters
    }

    // A null field name is shown as an empty string next to the localized too-long message.
    override fun onFoundLongText(fieldName: String?) {
        val name = fieldName ?: ""
        val message = l10n.getStringFor(R.string.error_co_text_exceed_max_length)
        scriptExecutorView.showError(name, message)
    }

    override fun onFoundInvalidField() {
        val message = l10n.getStringFor(R.string.ci_fill_all_fields)
        scriptExecutorView.showError(message)
    }

    override fun isSavedSuccessfully(): Boolean = instanceSaver.isSavedSuccessfully()

    override fun update(src: JSCustomInstanceWrapper?, json: NativeObject?): JSCustomInstanceWrapper {
        return instanceSaver.update(src, json)
    }

    override fun submit(): Boolean = true

    override fun getErrorsString(): String = instanceSaver.getErrorsString()

    // Only a successful save clears modifiedFields and refreshes the listed instances. On failure
    // the joined error text is shown and the modified ids are kept, so isIdChanged still reports
    // them.
    override fun saveInstance() {
        instanceSaver.saveInstance()
        if (isSavedSuccessfully()) {
            modifiedFields.clear()
            scriptExecutorView.refreshViewInstances()
        } else {
            scriptExecutorView.showError(getErrorsString())
        }
    }

    override fun getErrors(): List<String> {
        return instanceSaver.getErrors()
    }

    // Delegates straight to the saver; the outcome is not checked and modifiedFields is left
    // unchanged.
    override fun saveInstanceLocally(onlyIfValid: Boolean) {
        instanceSaver.saveInstanceLocally(onlyIfValid)
    }
}
