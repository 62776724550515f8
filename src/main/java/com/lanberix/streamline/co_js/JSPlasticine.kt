/*
 * Exposes the current record, user, logger, utilities and helper calls to a script through one
 * object, built around the given context and script environment. Record lookups read a local
 * instance provider and sync from the server when a record is missing or a reload is forced; they
 * can also sync the records the loaded one points to. Script callbacks such as iteration, mapping
 * and request building are run through jsEnvironment. Every server-scoped call uses
 * context.server, or an empty string when there is no context. Translations are read from a
 * repository with a locale fallback chain.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.common.log.LoggerFactory
import com.lanberix.common.utils.apache.CollectionUtils
import com.lanberix.streamline.co.providers.COProvider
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

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runBlocking

import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.ImporterTopLevel
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.TopLevel
import org.mozilla.javascript.Undefined

/**
 * Every collaborator may be null except jsEnvironment; a null context leaves record, parentRecord
 * and currentUser null and makes action reads return "update".
 */
class JSPlasticine(
    val context: JSCustomContext?,
    private val jsCustom: JSCustom?,
    private val jsEnvironment: JSEnvironment,
    openOCRWrapper: OpenOCRWrapper?,
    invalidateActionsDelegate: InvalidateActionsDelegate?,
    progressDialogWrapper: JSProgressDialogWrapper?,
    popupFormWrapper: PopupFormWrapper?,
    plasticineLogger: Logger?) {

    /**
     * Stays null until set from outside; getRequest passes its current value into the request
     * data, so it must be assigned before getRequest is called.
     */
    var ui_params: NativeObject? = null
    // Exposed to scripts as "this"
    @get:JvmName("getThis")
    @set:JvmName("setThis")
    var this_: JSUiObject? = JSUiObjectDefault()
    /**
     * Typed Any? so a script can replace the default wrapper with any value.
     */
    var response: Any? = JSPlasticineResponseWrapper(jsEnvironment)
    /**
     * Built only when both context and its instance are present; inside the let, context is known
     * to be non-null, so context.server is read directly.
     */
    var record = context?.instance?.let {
        JSCustomRecordWrapper(it, context.server)
    }
    var parentRecord = context?.parent?.let {
        JSCustomRecordWrapper(it, context.server)
    }
    var http: JSHttp = JSHttp()

    /**
     * Falls back to a logger for the utils class when no plasticineLogger is given; log below does
     * the same with its own class.
     */
    val utils: JSPlasticineUtils = JSPlasticineUtils(
        plasticineLogger ?: LoggerFactory.getLogger(JSPlasticineUtils::class.java),
        jsEnvironment, openOCRWrapper, progressDialogWrapper)
    val uiUtils: JSPlasticineUiUtils = JSPlasticineUiUtils(
        jsEnvironment, invalidateActionsDelegate, progressDialogWrapper, popupFormWrapper)
    val encryptor: JSPlasticineEncryptor = JSPlasticineEncryptor()

    /**
     * Wraps a loaded instance in RECORD_DYNAMICS_ONLY mode before handing it to scripts, which is
     * how getRecord builds its result.
     */
    private fun createCustomRecordWrapper(
        co: CustomObject,
        instance: CustomInstance): JSCustomRecordWrapper {
        val ci = CustomInstanceWrapDelegate(co, context?.server ?: "", -1, null)
            .wrap(instance, CustomInstanceWrapDelegate.WrapFieldsMode.RECORD_DYNAMICS_ONLY,
                jsEnvironment, context)
        return JSCustomRecordWrapper(ci, context?.server ?: "")
    }

    /**
     * Only a value whose text is "true", in any letter case, counts as true; a missing key, a null
     * value, "yes" or 1 all give false.
     */
    private fun findBooleanArg(arguments: NativeObject, key: String): Boolean {
        return if (arguments.containsKey(key)) {
            (arguments[key] ?: return false).toString().toBoolean()
        } else false
    }

    /**
     * Reads coId even though it is declared further down; that is fine because coId is a getter
     * with no backing field and only uses constructor values.
     */
    var currentUser = context?.currentUser?.let {
        JSPlasticineUserWrapper(context.server, it, coId, jsEnvironment) }
    var log: JSPlasticineLogWrapper? = JSPlasticineLogWrapper(plasticineLogger
        ?: LoggerFactory.getLogger(JSPlasticineLogWrapper::class.java))
    var actions: JSPlasticineActionsWrapper? = JSPlasticineActionsWrapper(jsEnvironment)

    /**
     * Prefers the model of the current instance and falls back to the environment's model when
     * there is no context or instance.
     */
    private val coId: Int
        get() = context?.instance?.coID ?: jsEnvironment.coId

    // Only "create" is kept as is; any other action is read as "update" and stored as "edit"
    var action: String
        get() = if (context?.action == "create") "create"
                else "update"
        set(value) {
            // With no context the assignment is dropped. For example, setting "update" stores
            // "edit", and reading it back gives "update".
            context?.action =
                if (value == "create") "create"
                else "edit"
        }

    /**
     * Null when there is no context or the context has no view.
     */
    private val viewId: Int?
        get() = context?.view?.id

    /**
     * Returns null when jsCustom is absent or no model has that id; the alias overload below
     * behaves the same way.
     */
    fun getModel(id: Int): JSPlasticineModelWrapper? {
        val co = jsCustom?.getModelByID(id)
        return co?.let { JSPlasticineModelWrapper(context, currentUser, co) }
    }

    fun getModel(alias: String): JSPlasticineModelWrapper? {
        val co = jsCustom?.getModelByAlias(alias)
        return co?.let { JSPlasticineModelWrapper(context, currentUser, co) }
    }

    /**
     * Each read builds a new empty script object whose prototype is Object from a fresh top-level
     * scope. It must run on a thread that has entered a Rhino Context.
     */
    val params: NativeObject
        get() {
            val cx: Context = Context.getCurrentContext()
            val scope = ImporterTopLevel(cx)
            val map = NativeObject()
            ScriptRuntime.setBuiltinProtoAndParent(map, scope, TopLevel.Builtins.Object);
            return map;
        }

    /**
     * Short form with empty options, so neither force_load nor load_extra_fields applies.
     */
    fun getRecord(coID: Int, ciID: Int): Any {
         return getRecord(coID, ciID, NativeObject())
    }

    /**
     * An unknown model gives Undefined.instance rather than null, so the script sees undefined.
     */
    fun getRecord(coID: Int, ciID: Int, options: NativeObject): Any {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        val co = coProvider.getCustomBy(coID, context?.server ?: "")
        return co?.let {
            getRecord(it, ciID, options) } ?: Undefined.instance
    }

    fun getRecord(alias: String, ciID: Int): Any {
        return getRecord(alias, ciID, NativeObject())
    }

    fun getRecord(alias: String, ciID: Int, options: NativeObject): Any {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        val co = coProvider.getCustomBy(alias, context?.server ?: "")
        return co?.let { getRecord(it, ciID, options) } ?: Undefined.instance
    }

    /**
     * Does at most one sync per call. With force_load it syncs first and then reads once. Without
     * it, it reads, syncs only on a local miss, and reads again. If the record is still missing,
     * the script gets undefined.
     */
    private fun getRecord(co: CustomObject, ciID: Int, options: NativeObject): Any {
        val ciProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
            as CustomInstanceProvider

        val forceLoad = findBooleanArg(options, "force_load")
        if (forceLoad) {
            syncAndUpdateInstance(ciProvider, ciID, co.id)
        }

        // FULL parts are loaded because the wrapper and the extra-field pass read the fill
        // parameters.
        var ci = ciProvider.getInstance(context?.server ?: "", co.id, ciID, RecordParts.FULL)
        if (ci == null && !forceLoad) {
            syncAndUpdateInstance(ciProvider, ciID, co.id)

            ci = ciProvider.getInstance(context?.server ?: "", co.id, ciID, RecordParts.FULL)
        }
        if (ci == null) {
            return Undefined.instance
        }

        // Syncs referenced records only after the main record is known to exist; it works on the
        // loaded instance's own parameters.
        if (findBooleanArg(options, "load_extra_fields")) {
            loadExtraRecords(ciProvider, co, ci)
        }

        return createCustomRecordWrapper(co, ci)
    }

    /**
     * Goes over the instance's fill parameters and, for each one that has a value and belongs to a
     * reference-type field of the model, syncs the target record when it is missing locally.
     * Parameters of any other field are skipped.
     */
    private fun loadExtraRecords(
        ciProvider: CustomInstanceProvider,
        co: CustomObject,
        ci: CustomInstance
    ) {
        val fields = co.makeFieldsListByTypes(listOf(
            CFType.REFERENCE_TO_LIST, CFType.REFERENCE, CFType.GLOBAL_REFERENCE))

        val parameters = ci.fillParameters
        parameters?.forEach { parameter ->
            if (parameter.value.isNullOrEmpty()) {
                return@forEach
            }

            // A parameter whose id matches none of the reference-type fields is skipped.
            val field = CollectionUtils.find(fields, COPredicates.fieldById(parameter.id))
                ?: return@forEach
            when (field.type) {
                CFType.REFERENCE_TO_LIST ->
                    syncRtlRecordsIfNeed(parameter, field, ciProvider)
                CFType.REFERENCE -> syncReferenceRecordsIfNeed(parameter, field, ciProvider)
                CFType.GLOBAL_REFERENCE -> syncGlobalRefRecordsIfNeed(parameter, ciProvider)
                else -> {}
            }
        }
    }

    /**
     * A StatusException from the sync is logged and swallowed, so the caller goes on to a local
     * read that may still find nothing.
     */
    private fun syncAndUpdateInstance(ciProvider: CustomInstanceProvider, instanceID: Int, coID: Int) {
        try {
            ciProvider.syncAndUpdateInstance(context?.server ?: "", instanceID, coID)
        } catch (e: StatusException) {
            log?.error(e.stackTrace)
        }
    }

    /**
     * The parameter value must be a JSON object whose numeric "id" and "model" are cast to Double.
     * For example, {"id": 12, "model": 3} checks record 12 of model 3. A missing key or a
     * non-number fails the cast, and the catch below logs it.
     */
    private fun syncGlobalRefRecordsIfNeed(
        parameter: CustomFillParameter,
        ciProvider: CustomInstanceProvider
    ) {
        try {
            // Marks the parameter's field type on the instance before parsing, so the mark stays
            // even if parsing then fails.
            parameter.fieldType = CFType.GLOBAL_REFERENCE

            val v = Converter.fromJSON(
                HashMap::class.java,
                parameter.value
            ) as HashMap<String, Any?>
            val globalRefId = (v["id"] as Double).toInt()
            // A negative id or model ends the check without syncing.
            if (globalRefId < 0) {
                return
            }

            val globalRefResourceId = (v["model"] as Double).toInt()
            if (globalRefResourceId < 0) {
                return
            }

            // A HEADER read is enough to tell whether the record exists locally.
            if (ciProvider.getInstance(context?.server ?: "", globalRefResourceId,
                    globalRefId, RecordParts.HEADER) == null) {
                syncAndUpdateInstance(ciProvider, globalRefId, globalRefResourceId)
            }
        } catch (e: Exception) {
            log?.error(e.stackTrace)
        }
    }

    /**
     * The value is read as a decimal record id; text that is not a number throws
     * NumberFormatException, which the catch logs.
     */
    private fun syncReferenceRecordsIfNeed(
        parameter: CustomFillParameter,
        field: CField,
        ciProvider: CustomInstanceProvider
    ) {
        try {
            parameter.fieldType = CFType.REFERENCE

            if (parameter.value.toInt() < 0) {
                return
            }

            // Falls back to model -1 when the field is not a CFReference.
            val resourceId = (field as? CFReference)?.coID ?: -1
            if (ciProvider.getInstance(context?.server ?: "", resourceId,
                    parameter.value.toInt(), RecordParts.HEADER) == null) {
                syncAndUpdateInstance(ciProvider, parameter.value.toInt(), resourceId)
            }
        } catch (e: Exception) {
            log?.error(e.stackTrace)
        }
    }

    /**
     * Unlike the other two sync helpers, this one has no catch of its own, so only a
     * StatusException from the sync itself is absorbed.
     */
    private fun syncRtlRecordsIfNeed(
        parameter: CustomFillParameter,
        field: CField,
        ciProvider: CustomInstanceProvider
    ) {
        parameter.fieldType = CFType.REFERENCE_TO_LIST

        val l = parameter.valueAsRTL
        if (l.isNullOrEmpty()) {
            return
        }

        l.forEach {
            // Skips placeholder ids, meaning zero and negatives, and goes on with the rest of the
            // list.
            if (it == 0 || it < 0) {
                return@forEach
            }

            // The target model is taken from the field and is -1 when the field is not a
            // CFReferenceToList.
            val resourceId = (field as? CFReferenceToList)?.coID ?: -1
            if (ciProvider.getInstance(context?.server ?: "", resourceId, it,
                    RecordParts.HEADER) == null) {
                syncAndUpdateInstance(ciProvider, it, resourceId)
            }
        }
    }

    // Builds the request object on the script side and hands it back through an AtomicReference
    fun getRequest(): NativeObject {
        // Holds everything the script-side request needs: server, model, view, parent field,
        // current and parent instances, and ui_params as they are at this moment.
        val data = JSPlasticineRequestData(
            context?.server ?: "",
            coId,
            viewId,
            context?.parentField,
            context?.instance?.instance,
            context?.parent?.instance,
            context,
            ui_params,
            jsEnvironment
        )
        val reference = AtomicReference<Any?>()
        // These two bound names must match the identifiers used in the script below.
        jsEnvironment.changeFieldOnRuntime("plasticineRequestData", data)
        jsEnvironment.changeFieldOnRuntime("plasticineRequestResult", reference)
        jsEnvironment.compileScript("let plasticineRequest = {\n" +
                "    ui_params: plasticineRequestData.ui_params,\n" +
                "    record: plasticineRequestData.record(),\n" +
                "    getRecord: function() {\n" +
                "        return plasticineRequestData.getRecord();\n" +
                "    },\n" +
                "    modelAlias: plasticineRequestData.modelAlias,\n" +
                "    getAttributesFromFilter: function(args) {\n" +
                "        return plasticineRequestData.getAttributesFromFilter(args);\n" +
                "    }\n\n" +
                "};\n" +
                "plasticineRequestResult.set(plasticineRequest);")
        // Relies on compileScript having run the script before it returns; if the reference was
        // never set, casting its null value throws.
        return reference.get() as NativeObject
    }

    @Throws(StatusException::class)
    fun iterEach(q: JSPlasticineQuery, batchSize: Int, func: Function) {
        iterEach(q, func)
    }

    @Throws(StatusException::class)
    fun iterEach(q: JSPlasticineQuery, func: Function) {
        // A result that is not a List is treated as empty, and null entries are dropped before
        // func is called.
        val records = q.run() as? List<Any?> ?: arrayListOf()
        iterEach(records.filterNotNull(), func)
    }

    fun iterEach(records: List<JSCustomRecordWrapper>, batchSize: Int, func: Function) {
        iterEach(records, func)
    }

    /**
     * Calls func once per record, in list order, through the environment; the return values are
     * discarded.
     */
    fun iterEach(records: List<Any>, func: Function) {
        records.forEach {
            jsEnvironment.compileFunction(func, arrayOf(it))
        }
    }

    @Throws(StatusException::class)
    fun iterMap(q: JSPlasticineQuery, batchSize: Int, func: Function): List<Any?> {
        return iterMap(q, func)
    }

    @Throws(StatusException::class)
    fun iterMap(q: JSPlasticineQuery, func: Function): List<Any?> {
        val records = q.run() as? List<Any?> ?: arrayListOf()
        return iterMap(records.filterNotNull(), func)
    }

    fun iterMap(records: List<JSCustomRecordWrapper>, batchSize: Int, func: Function)
        : List<Any?> {
        return iterMap(records, func)
    }

    /**
     * The results follow record order, and the list has exactly one entry per record, including
     * null returns from func.
     */
    fun iterMap(records: List<Any>, func: Function): List<Any?> {
        val result = ArrayList<Any?>(records.size)
        records.forEach {
            result.add(jsEnvironment.compileFunction(func, arrayOf(it)))
        }
        return result
    }

    @Throws(InterruptedException::class)
    fun translate(key: String): String {
        return translate(key, NativeObject())
    }

    /**
     * Looks up the "static_translation" model; if it does not exist, id -1 is passed to the
     * repository. runBlocking holds the calling thread until the repository calls finish.
     */
    @Throws(InterruptedException::class)
    fun translate(key: String, options: NativeObject): String {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java) as COProvider
        val l10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
            as L10NProvider
        val static_translations = coProvider.getCustomBy("static_translation", context?.server)
        val static_translations_id: Int = static_translations?.id ?: -1
        val repository = DependencyInjector.getInstance(RepositoryProvider::class.java)
            .translationsRepository
        return runBlocking {
            // A missing key gives options.defaultValue as text, or the key itself when there is no
            // default.
            if (!repository.exists(
                    context?.server ?: "",
                    static_translations_id,
                    key
                )) {
                return@runBlocking options["defaultValue"]?.toString() ?: key
            }

            val translation = repository.get(
                context?.server ?: "",
                static_translations_id,
                key
            )
            if (translation == null) {
                return@runBlocking options["defaultValue"]?.toString() ?: key
            }

            // Current locale first, then English, then the caller's default value
            val locale = l10NProvider.currentLocaleName
            // A locale that is present but has a null value goes straight to defaultValue and does
            // not try English. For example, with locale "de" and only "en" stored, the English
            // text is returned; with neither stored and no default, the key comes back.
            val value = when {
                translation.containsLocale(locale) -> {
                    translation.getValue(locale) ?: options["defaultValue"]?.toString()
                }
                translation.containsLocale("en") -> {
                    translation.getValue("en") ?: options["defaultValue"]?.toString()
                }
                else -> options["defaultValue"]?.toString()
            }
            value ?: key
        }
    }
}
