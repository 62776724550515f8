/*
 * Exposes model lookup, record loading, iteration, request building and translation to script code
 * running in a Rhino JS environment. Construction wraps the context's current record, parent
 * record and user, and builds the utility, logging and action helpers that scripts reach as
 * properties. The iteration helpers run a query or take a list, then call the script function once
 * per element through jsEnvironment. getRecord reads a record from the local provider, asks the
 * server to sync it when it is missing, and can also sync the records its reference fields point
 * to before wrapping it. getRequest and the translation lookup both read the server name from
 * context, so a null context makes them use an empty server string.
 */
package com.lanberix.streamline.co_js.wrapper

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.common.utils.apache.CollectionUtils
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper
import com.lanberix.streamline.co_core.COPredicates
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate
import com.lanberix.streamline.co_js.ui_utils.JSPlasticineUiUtils
import com.lanberix.streamline.co_js.utils.JSPlasticineUtils
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.containsLocale
import com.lanberix.streamline.domain.entity.getValue
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.domain.js.JSUiObject
import com.lanberix.streamline.domain.js.PopupFormWrapper
import com.lanberix.streamline.js.InvalidateActionsDelegate
import com.lanberix.streamline.utils.Converter
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ImporterTopLevel
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.TopLevel
import org.mozilla.javascript.Undefined

class JSPlasticine(
    val context: JSCustomContext?,
    private val jsCustom: JSCustom?,
    private val jsEnvironment: JSEnvironment,
    openOCRWrapper: OpenOCRWrapper?,
    invalidateActionsDelegate: InvalidateActionsDelegate?,
    progressDialogWrapper: JSProgressDialogWrapper?,
    popupFormWrapper: PopupFormWrapper?,
    plasticineLogger: Logger?
) {

    /**
     * Starts as a default UI object. Being a var, the script side or the host can replace it.
     */
    var `this`: JSUiObject? = JSUiObjectDefault()
    var ui_params: NativeObject? = null
    /**
     * Typed Any? so a caller can replace the default response wrapper with any value.
     */
    var response: Any? = JSPlasticineResponseWrapper(jsEnvironment)
    /**
     * The getter reports only "create" or "update". Any other context action, or a null context,
     * reads as "update". The setter stores "edit" for every value except "create", so setting
     * "update" and reading it back gives "update". With a null context the setter does nothing.
     */
    var action: String
        get() {
            return if (context?.action != "create") {
                "update"
            } else "create"
        }
        set(value) {
            if (value == "create") {
                context?.action = "create"
            } else {
                context?.action = "edit"
            }
        }
    /**
     * Built once when the object is created. Replacing context.instance later does not change this
     * wrapper.
     */
    var record: JSCustomRecordWrapper? =
        context?.instance?.let { JSCustomRecordWrapper(it, context.server) }
    var parentRecord: JSCustomRecordWrapper? =
        context?.parent?.let { JSCustomRecordWrapper(it, context.server) }
    var http: JSHttp = JSHttp()
    val utils: JSPlasticineUtils
    val uiUtils: JSPlasticineUiUtils
    val encryptor: JSPlasticineEncryptor
    /**
     * This initializer calls getCoId() before the init block runs. That works because getCoId
     * reads only constructor parameters and not utils, log or actions.
     */
    var currentUser: JSPlasticineUserWrapper? =
        context?.currentUser?.let { JSPlasticineUserWrapper(context.server, it, getCoId(), jsEnvironment) }
    var log: JSPlasticineLogWrapper? = null
    var actions: JSPlasticineActionsWrapper?

    init {
        // When no logger is passed in, utils and log each fall back to a logger named after their
        // own class.
        utils = JSPlasticineUtils(
            plasticineLogger ?: LoggerFactory.getLogger(JSPlasticineUtils::class.java),
            jsEnvironment,
            openOCRWrapper, progressDialogWrapper
        )
        uiUtils = JSPlasticineUiUtils(jsEnvironment, invalidateActionsDelegate, progressDialogWrapper, popupFormWrapper)
        encryptor = JSPlasticineEncryptor()
        log = JSPlasticineLogWrapper(
            plasticineLogger ?: LoggerFactory.getLogger(JSPlasticineLogWrapper::class.java)
        )
        actions = JSPlasticineActionsWrapper(jsEnvironment)
    }

    @Suppress("unused")
    fun getModel(id: Int): JSPlasticineModelWrapper? {
        // Returns null both when jsCustom is null and when no model has this id.
        val co = this.jsCustom?.getModelByID(id)
        return if (co != null)
            JSPlasticineModelWrapper(context, currentUser, co)
        else
            null
    }

    @Suppress("unused")
    fun getModel(alias: String): JSPlasticineModelWrapper? {
        val co = this.jsCustom?.getModelByAlias(alias)
        return if (co != null)
            JSPlasticineModelWrapper(context, currentUser, co)
        else
            null
    }

    @Throws(Throwable::class)
    fun iterEach(query: JSPlasticineQuery, func: Function) {
        // If run() does not return a MutableList (including null), the query is treated as empty.
        // Null elements are dropped before the script function is called.
        val list = query.run() as? MutableList<Any?> ?: mutableListOf()
        iterEach(list.filterNotNull(), func)
    }

    fun iterEach(records: List<Any>, func: Function) {
        records.forEach { ciID ->
            val args = arrayOf<Any?>(ciID)
            // Elements are processed one at a time in list order. Each element is the function's
            // only argument, and the function's return value is discarded.
            this.jsEnvironment.compileFunction(func, args)
        }
    }

    @Suppress("unused")
    @Throws(Throwable::class)
    fun iterEach(query: JSPlasticineQuery, batchSize: Int, func: Function) {
        return iterEach(query, func)
    }

    fun iterEach(records: List<JSCustomRecordWrapper>, batchSize: Int, func: Function) {
        return iterEach(records, func)
    }

    @Throws(Throwable::class)
    fun iterMap(query: JSPlasticineQuery, func: Function): MutableList<Any?> {
        val list = query.run() as? MutableList<Any?> ?: mutableListOf()
        return iterMap(list.filterNotNull(), func)
    }

    fun iterMap(records: List<Any>, func: Function): MutableList<Any?> {
        // The result list is in input order, with one entry per element, holding whatever the
        // function returned.
        return records.map { ciID ->
            val args = arrayOf<Any?>(ciID)
            this.jsEnvironment.compileFunction(func, args)
        }.toMutableList()
    }

    @Suppress("unused")
    @Throws(Throwable::class)
    fun iterMap(query: JSPlasticineQuery, batchSize: Int, func: Function): MutableList<Any?> {
        return iterMap(query, func)
    }

    @Suppress("unused")
    fun iterMap(records: List<JSCustomRecordWrapper>, batchSize: Int, func: Function): MutableList<Any?> {
        return iterMap(records, func)
    }

    @Suppress("unused")
    fun getRequest(): NativeObject {
        // Collects the server, model id, view id, parent field, current and parent instances and
        // ui_params for the script-side request object.
        val jsRequestData =
            JSPlasticineRequestData(
                this.context?.server ?: "",
                getCoId(),
                getViewId(),
                this.context?.parentField,
                this.context?.instance?.instance,
                this.context?.parent?.instance,
                this.context,
                this.ui_params,
                this.jsEnvironment
            )
        // Acts as a holder the script can write into. compileScript sets it, and it is read back
        // only after the script has run.
        val result = AtomicReference<NativeObject?>()

        // Both fields must be published before compileScript, because the script refers to them by
        // name.
        this.jsEnvironment.changeFieldOnRuntime(
            "plasticineRequestData",
            jsRequestData
        )
        this.jsEnvironment.changeFieldOnRuntime("plasticineRequestResult", result)

        // record is evaluated once, when this snippet runs. getRecord and getAttributesFromFilter
        // call back into plasticineRequestData each time they are invoked.
        this.jsEnvironment.compileScript(
            "let plasticineRequest = {\n" +
                    "    ui_params: plasticineRequestData.ui_params,\n" +
                    "    record: plasticineRequestData.record(),\n" +
                    "    getRecord: function() {\n" +
                    "        return plasticineRequestData.getRecord();\n" +
                    "    },\n" +
                    "    modelAlias: plasticineRequestData.modelAlias,\n" +
                    "    getAttributesFromFilter: function(args) {\n" +
                    "        return plasticineRequestData.getAttributesFromFilter(args);\n" +
                    "    }\n" +
                    "\n" +
                    "};\n" +
                    "plasticineRequestResult.set(plasticineRequest);"
        )
        // If the script fails before the set call, the holder stays null and this throws
        // NullPointerException.
        return result.get()!!
    }

    @Throws(InterruptedException::class)
    fun translate(key: String): String = translate(key, NativeObject())

    @Suppress("unused")
    @Throws(InterruptedException::class)
    fun translate(key: String, options: NativeObject): String {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val l10nProvider = (DependencyInjector.getInstance(L10NProviderImpl::class.java) as L10NProvider)
        val staticTranslationCO = coProvider.getCustomBy("static_translation", context?.server)
        // When the static_translation model is not found, -1 is still used as the model id in the
        // repository lookups.
        val coId = staticTranslationCO?.id ?: -1
        val translationsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).translationsRepository
        // Blocks the calling thread until the suspending repository calls finish.
        return runBlocking {
            // Fallback order: current locale, then "en", then options.defaultValue, then the key
            // itself. Example: with locale "de" and translations holding only "en", the "en" text
            // is returned. If neither locale is present, control falls through to the default at
            // the end.
            if (translationsRepository.exists(context?.server ?: "", coId, key)) {
                val translations = translationsRepository.get(context?.server ?: "", coId, key) ?: return@runBlocking options.get("defaultValue")?.toString() ?: key
                val currentLocale = l10nProvider.getCurrentLocaleName()
                if (translations.containsLocale(currentLocale)) {
                    return@runBlocking translations.getValue(currentLocale) ?: options.get("defaultValue")?.toString() ?: key
                } else if (translations.containsLocale("en")) {
                    return@runBlocking translations.getValue("en") ?: options.get("defaultValue")?.toString() ?: key
                }
            }
            options.get("defaultValue")?.toString() ?: key
        }
    }

    private fun getCoId(): Int {
        // Prefers the model id of the context's current instance, otherwise asks the JS
        // environment.
        return this.context?.instance?.coID ?: this.jsEnvironment.getCoId()
    }

    private fun getViewId(): Int? {
        return this.context?.view?.id
    }

    @Suppress("unused")
    fun getParams(): NativeObject {
        // Uses the Rhino Context current on the calling thread. The returned empty object gets the
        // standard Object prototype from a fresh ImporterTopLevel scope.
        val context = Context.getCurrentContext()
        val scope: Scriptable = ImporterTopLevel(context)
        val obj = NativeObject()
        ScriptRuntime.setBuiltinProtoAndParent(obj, scope, TopLevel.Builtins.Object)
        return obj
    }

    @Suppress("unused")
    fun getRecord(alias: String, ciID: Int): Any? {
        return getRecord(alias, ciID, NativeObject())
    }

    @Suppress("unused")
    fun getRecord(coID: Int, ciID: Int): Any? {
        return getRecord(coID, ciID, NativeObject())
    }

    @Suppress("unused")
    fun getRecord(alias: String, ciID: Int, options: NativeObject): Any? {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        
        // An unknown alias yields Undefined.instance rather than null, so script code sees
        // undefined.
        coProvider.getCustomBy(alias, this.context?.server ?: "")?.let {
            return getRecord(it, ciID, options)
        } ?: return Undefined.instance
    }

    /**
     * Flow: with force_load, sync first and skip the later sync. Then load the FULL record. If it
     * is missing and no sync has happened yet, sync and retry once. Still missing gives Undefined.
     * Example: options {force_load: true} with an id unknown on the server syncs once, loads null
     * and returns Undefined.
     */
    private fun getRecord(co: CustomObject, ciID: Int, options: NativeObject): Any? {
        val ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        
        var shouldSync = true
        if (findBooleanArg(options, "force_load")) {
            syncAndUpdateInstance(ciProvider, ciID, co.id)
            shouldSync = false
        }
        var loadedRecord = ciProvider.getInstance(this.context?.server ?: "", co.id, ciID, RecordParts.FULL)

        if (loadedRecord == null && shouldSync) {
            syncAndUpdateInstance(ciProvider, ciID, co.id)
            loadedRecord = ciProvider.getInstance(this.context?.server ?: "", co.id, ciID, RecordParts.FULL)
            if (loadedRecord == null) {
                return Undefined.instance
            }
        }

        // Reached when force_load already synced but the record is still not stored locally.
        if (loadedRecord == null) {
            return Undefined.instance
        }

        // With load_extra_fields, referenced records are synced into the provider before the
        // wrapper is built.
        if (findBooleanArg(options, "load_extra_fields")) {
            loadExtraRecords(ciProvider, co, loadedRecord)
        }

        return createCustomRecordWrapper(co, loadedRecord)
    }

    private fun loadExtraRecords(ciProvider: CustomInstanceProvider, co: CustomObject, instance: CustomInstance) {
        // Only REFERENCE_TO_LIST, REFERENCE and GLOBAL_REFERENCE fields of the model are
        // candidates.
        val fields = co.makeFieldsListByTypes(listOf(CFType.REFERENCE_TO_LIST, CFType.REFERENCE, CFType.GLOBAL_REFERENCE))
        val filledParameters = instance.fillParameters ?: return
        if (filledParameters.isEmpty()) return

        for (parameter in filledParameters) {
            // Parameters with a null or empty value have nothing to resolve and are skipped.
            if (TextUtils.isEmpty(parameter.value)) {
                continue
            }
            val field = CollectionUtils.find(fields, COPredicates.fieldById(parameter.id))
            // A parameter whose id matches none of the reference fields above is skipped.
            if (field == null ||
                (field.type != CFType.REFERENCE && field.type != CFType.REFERENCE_TO_LIST &&
                        field.type != CFType.GLOBAL_REFERENCE)) {
                continue
            }

            when (field.type) {
                CFType.REFERENCE_TO_LIST -> {
                    syncRtlRecordsIfNeed(parameter, field, ciProvider)
                }
                CFType.REFERENCE -> {
                    syncReferenceRecordsIfNeed(parameter, field, ciProvider)
                }
                CFType.GLOBAL_REFERENCE -> {
                    syncGlobalRefRecordsIfNeed(parameter, ciProvider)
                }
                else -> {}
            }
        }
    }

    private fun syncRtlRecordsIfNeed(parameter: CustomFillParameter, field: CField, ciProvider: CustomInstanceProvider
    ) {
        parameter.setFieldType(CFType.REFERENCE_TO_LIST)
        parameter.valueAsRTL?.let { values ->
            if (values.isNotEmpty()) {
                for (refCiID: Int in values) {
                    // Ids of zero or below are not looked up.
                    if (refCiID == 0 || refCiID < 0) {
                        continue
                    }
                    // If the field is not a CFReferenceToList, -1 is used as the referenced model
                    // id.
                    val refCoID = (field as? CFReferenceToList)?.coID ?: -1
                    // Only the HEADER part is checked for presence. A sync happens only when no
                    // local copy exists.
                    val instance = ciProvider.getInstance(context?.server ?: "", refCoID, refCiID, RecordParts.HEADER)
                    if (instance == null) {
                        syncAndUpdateInstance(ciProvider, refCiID, refCoID)
                    }
                }
            }
        }
    }

    private fun syncReferenceRecordsIfNeed(parameter: CustomFillParameter, field: CField, ciProvider: CustomInstanceProvider
    ) {
        try {
            parameter.setFieldType(CFType.REFERENCE)
            // A non-numeric value throws NumberFormatException, which is caught and logged below.
            // Negative ids are skipped, but zero, unlike the list case, is still looked up.
            val refCiID = parameter.value.toInt()
            if (refCiID < 0) {
                return
            }

            val refCoID = (field as? CFReference)?.coID ?: -1
            val instance = ciProvider.getInstance(context?.server ?: "", refCoID, parameter.value.toInt(), RecordParts.HEADER)
            if (instance == null) {
                syncAndUpdateInstance(ciProvider, parameter.value.toInt(), refCoID)
            }
        } catch (e: Exception) {
            // Any failure is logged and no sync is attempted for this parameter. Processing
            // continues with the next parameter.
            log?.error((e.stackTrace))
        }
    }

    private fun syncGlobalRefRecordsIfNeed(parameter: CustomFillParameter, ciProvider: CustomInstanceProvider
    ) {
        try {
            parameter.setFieldType(CFType.GLOBAL_REFERENCE)
            // The value is parsed as a JSON object expected to hold "id" and "model". Example:
            // {"id": 12, "model": 5} leads to a lookup of record 12 in model 5.
            val value: HashMap<*, *> = Converter.fromJSON(HashMap::class.java, parameter.value)

            // A missing key makes requireNonNull throw, and a non-Double number fails the cast.
            // Both are caught and logged below.
            val ciID = Objects.requireNonNull(value["id"])
            if ((ciID as Double).toInt() < 0) {
                return
            }

            val coID = Objects.requireNonNull(value["model"])
            if ((coID as Double).toInt() < 0) {
                return
            }

            // After the casts, both values are Double, so toInt() truncates them to whole ids.
            val instance = ciProvider.getInstance(context?.server ?: "", coID.toInt(), ciID.toInt(), RecordParts.HEADER)
            if (instance == null) {
                syncAndUpdateInstance(ciProvider, ciID.toInt(), coID.toInt())
            }
        } catch (e: Exception) {
            log?.error((e.stackTrace))
        }
    }

    /**
     * Tries to sync model with server and get fresh record of instance
     */
    private fun syncAndUpdateInstance(ciProvider: CustomInstanceProvider, ciID: Int, coID: Int) {
        try {
            // Only StatusException is caught and logged. Other exceptions from the provider
            // propagate to the getRecord caller.
            ciProvider.syncAndUpdateInstance(context?.server ?: "", ciID, coID)
        } catch (e: StatusException) {
            log?.error(e.stackTrace)
        }
    }

    private fun createCustomRecordWrapper(co: CustomObject, record: CustomInstance): JSCustomRecordWrapper {
        val delegate = CustomInstanceWrapDelegate(
            co,
            this.context?.server ?: "",
            -1,
            null
        )
        // RECORD_DYNAMICS_ONLY is the wrap mode used. The wrapped instance is then placed in a
        // JSCustomRecordWrapper for the same server.
        val instance = delegate.wrap(record, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY, this.jsEnvironment, this.context)
        return JSCustomRecordWrapper(
            instance,
            this.context?.server ?: ""
        )
    }

    @Suppress("unused")
    fun getRecord(coID: Int, ciID: Int, options: NativeObject): Any? {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        // Same as the alias overload, but looks the model up by id. An unknown id yields
        // Undefined.
        coProvider.getCustomBy(coID, this.context?.server ?: "")?.let {
            return getRecord(it, ciID, options)
        } ?: return Undefined.instance
    }

    /**
     * True only when the key is present and its value's string form equals "true", ignoring case.
     * Example: true or "TRUE" give true, while "yes", 1, null or a missing key give false.
     */
    private fun findBooleanArg(arguments: NativeObject, key: String): Boolean {
        var result = false
        if (arguments.containsKey(key)) {
            result = arguments[key]?.toString().toBoolean()
        }
        return result
    }
}
