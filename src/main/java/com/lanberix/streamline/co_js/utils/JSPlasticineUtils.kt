/*
 * Exposes native helpers to Rhino scripts: the object registers itself in the given JSEnvironment
 * under a per-instance global name and then defines a JS `require` function on that global, which
 * calls back into tryRequire. Scripts call it to scan barcodes, capture a signature for a record,
 * turn byte buffers into attachments, show list dialogs and evaluate condition scripts stored on
 * "appearance" records. readBarcode and sign block the calling thread on a CountDownLatch until a
 * UI callback counts it down, so they must run on a thread other than the one delivering that
 * callback. Services are fetched from DependencyInjector at call time rather than held as fields.
 */
package com.lanberix.streamline.co_js.utils

import android.content.Intent
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.ui.ocr.OCRDialog
import com.lanberix.streamline.co.ui.ocr.OpenOCRWrapper
import com.lanberix.streamline.co.ui.ocr.TypeRecognizer
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.co_js.wrapper.JsAttachment
import com.lanberix.streamline.core.controller.DialogProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.StorageManager
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.domain.js.NonUIJSProgressDialogWrapper
import com.lanberix.streamline.ui.activity.SignatureActivity
import com.lanberix.streamline.ui.activity.main.MainActivity
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Undefined
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.CountDownLatch

/**
 * JS utils object that registers itself in the JS environment.
 */
class JSPlasticineUtils(
    private val logger: Logger,
    private val jsEnvironment: JSEnvironment,
    private val openOCRWrapper: OpenOCRWrapper?,
    private val progressDialogWrapper: JSProgressDialogWrapper?
) {

    /**
     * TAG prefixes debug and error log lines; WRONG_PARAMS_EXCEPTION is one shared instance, so
     * every wrong-parameter error in openListDialog throws the very same exception object.
     */
    companion object {
        val TAG = JSPlasticineUtils::class.qualifiedName

        val WRONG_PARAMS_EXCEPTION =
            JavaScriptException("Wrong parameters are specified","",0)
    }

    /**
     * Resolved on first openListDialog call only; with no progress wrapper passed to the
     * constructor, the non-UI wrapper is used instead.
     */
    private val openListDialogDelegate: OpenListDialogDelegate by lazy {
        val dialogProvider: DialogProvider =
            DependencyInjector.getInstance(DialogProviderImpl::class.java)
        OpenListDialogDelegateImpl(
            dialogProvider,
            progressDialogWrapper ?: NonUIJSProgressDialogWrapper
        )
    }

    // Assigned from JS by the require function defined in defineRequireMethod
    var require : Any? = null

    // Name under which this object is registered in the JS environment
    private var nameInJS: String = String.format("rec_%s", this.hashCode())

    /**
     * Order matters: nameInJS is initialised above this block, and the object must be registered
     * under that name before defineRequireMethod compiles a script that refers to it as a global.
     */
    init {
        jsEnvironment.changeFieldOnRuntime(nameInJS, this)
        defineRequireMethod(jsEnvironment)
    }

    /**
     * Last OCR result handed back by readBarcode; it starts as Undefined so scripts see
     * `undefined`, not null.
     */
    private var ocrResult: Any = Undefined.instance
    /**
     * Created anew by readBarcode before the dialog is shown; the listener counts it down, so the
     * dialog must not report before that assignment.
     */
    private lateinit var ocrLatch: CountDownLatch

    private val ocrResultListener = object : OCRDialog.ResultListener {
        override fun onResult(recognisedText: String?) {
            // A null recognition maps to Undefined, so a cancelled or failed scan reads as
            // `undefined` in JS.
            ocrResult = if (recognisedText != null) recognisedText else Undefined.instance
            ocrLatch.countDown()
        }
    }

    /**
     * Returns Undefined at once when no OCR wrapper exists; otherwise shows the barcode dialog and
     * waits until the listener stores a result. An interrupt while waiting also yields Undefined.
     */
    fun readBarcode(): Any {
        if (openOCRWrapper == null)
            return Undefined.instance

        ocrLatch = CountDownLatch(1)
        openOCRWrapper.showOCRDialog(ocrResultListener, TypeRecognizer.BARCODE, false)
        try { ocrLatch.await() } catch (ignore: InterruptedException) {
            return Undefined.instance
        }
        return ocrResult
    }

    /**
     * Gives scripts a plain JS object whose `client_type` property is the string "client".
     */
    fun who(): NativeObject {
        return NativeObject().apply {
            put("client_type", this, "client")
        }
    }

    /**
     * Creates an empty temp file, opens SignatureActivity for it and blocks until MainActivity
     * reports back. It returns false if the file cannot be created or the wait is interrupted,
     * otherwise the result the activity reported. NotEnoughFreeSpaceException from file creation
     * is not caught and reaches the script.
     */
    @Throws(StorageManager.NotEnoughFreeSpaceException::class)
    fun sign(record: JSCustomRecordWrapper): Boolean {
        val mainActivity =
            DependencyInjector.getInstance(MainActivity::class.java)

        val tempSignatureFile: File
        try {
            tempSignatureFile = createTempSignatureFile(record.instanceWrapper.ciID)
        } catch (e: IOException) {
            logger.toError(e)
            return false
        }

        // signatureResult is written before countDown, and CountDownLatch guarantees that write is
        // visible once await returns.
        val signatureLatch = CountDownLatch(1)
        var signatureResult = false
        val intent = Intent(mainActivity, SignatureActivity::class.java)
        intent.putExtra("file_name", tempSignatureFile.name)
        val signatureResultListener = object: MainActivity.SignatureResultListener {
            override fun onResult(result: Boolean) {
                // The listener detaches itself first, so a later signature is not routed to this
                // record.
                mainActivity.setOnSignatureListener(null)

                // The attachment is saved only on success, still inside the callback and before
                // the latch is released.
                if (result) {
                    saveSignatureAttachment(
                        record.server,
                        record.instanceWrapper.instance,
                        tempSignatureFile)
                }

                signatureResult = result
                signatureLatch.countDown()
            }
        }
        // The listener is registered before the activity starts, so a result cannot arrive with no
        // listener set.
        mainActivity.setOnSignatureListener(signatureResultListener)
        mainActivity.startActivityForResult(intent, 407)

        try {
            signatureLatch.await()
        } catch (e: InterruptedException) {
            logger.toError(e)
            return false
        }

        return signatureResult
    }

    @Throws(StorageManager.NotEnoughFreeSpaceException::class, IOException::class)
    private fun createTempSignatureFile(recordId: Int): File {
        val deviceManager: DeviceManagerImpl =
            DependencyInjector.getInstance(DeviceManagerImpl::class.java)
        val storageManager: StorageManager =
            DependencyInjector.getInstance(StorageManagerImpl::class.java)
        // Fixed pattern and locale keep names stable across device settings; record 12 gives
        // "signature__12_<MM-dd-yyyy_HH-mm-ss>.jpg".
        val dateFormat = SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.UK)
        val signatureDate = dateFormat.format(deviceManager.currentRealDate)

        val tempSignatureFileName = "signature__" +
                recordId.toString() + "_" +
                signatureDate + ".jpg"

        // The file is created through the storage manager and then fetched back by the same name
        // to obtain its File handle.
        storageManager.createTempFile(tempSignatureFileName)
        logger.toDebug("$TAG Temp signature file created: $tempSignatureFileName")

        return storageManager.getFile(tempSignatureFileName)
    }

    private fun saveSignatureAttachment(
        server: String,
        recordStub: CustomInstance,
        recordSignature: File
    ) {
        val l10NProvider: L10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
        // Hands the server, the record instance and the signature file to
        // CreateSignatureAttachmentTask.
        CreateSignatureAttachmentTask(
            l10NProvider, server, recordStub, recordSignature
        ).execute()
    }

    /**
     * Missing options fall back to literal names: {} produces "file_name.type", while
     * {file_name:"scan", type:"pdf"} produces "scan.pdf". It returns null when createFile fails.
     */
    @Throws(NoSuchMethodException::class)
    fun bufferToAttachment(buffer: ByteArray, options: NativeObject): JsAttachment? {
        val fileName = if (options.containsKey("file_name"))
            options["file_name"].toString() else "file_name"

        val type = if (options.containsKey("type"))
            options["type"].toString() else "type"

        val file = createFile(buffer, fileName, "." + type)

        if (file != null) {
            val positionsRepository =
                DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
            // The current device position is mapped to a point; with no point, latitude and
            // longitude stay null.
            val point = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition())

            // Filled from the written file: its name, the type string, its length as a float, the
            // current time in milliseconds, its absolute path and the environment's server.
            return JsAttachment(
                Int.MIN_VALUE,
                null,
                -1,
                file.name,
                null,
                false,
                type,
                file.length().toFloat(),
                null,
                point?.latitude,
                point?.longitude,
                Date().time,
                null,
                null,
                null,
                file.absolutePath,
                jsEnvironment.getServer(),
                Int.MIN_VALUE,
                Int.MIN_VALUE
            )
        } else {
            return null
        }
    }

    /**
     * File.createTempFile only locates the temp directory; that file is deleted and the buffer is
     * written to name+extension in the same directory. An existing file with that name is
     * overwritten, since FileOutputStream truncates by default.
     */
    fun createFile(buffer: ByteArray, name: String, extension: String): File? {
        var tempFile: File? = null
        try {
            tempFile = File.createTempFile(name, extension)
            tempFile.delete()
            val dir = tempFile.parent
            val targetFile = File(dir, name + extension)
            val baseDirPath = File(dir).canonicalPath
            // The trailing separator makes the prefix check exact: a name such as "../x" resolves
            // outside the directory and is rejected, and a sibling directory like "/tmp2" cannot
            // match a base of "/tmp".
            if (!targetFile.canonicalPath.startsWith(baseDirPath + File.separator)) {
                logger.toError("$TAG File name points outside of the temp directory: $name$extension")
                return null
            }
            tempFile = targetFile
            FileOutputStream(tempFile).use { fos ->
                fos.write(buffer)
            }
        } catch (e: IOException) {
            // Any I/O failure is reported as null, not thrown.
            e.printStackTrace()
            return null
        }

        return tempFile
    }

    /**
     * Returns false for a null or empty name or an unknown rule; otherwise the rule's script is
     * compiled into this same environment, so its globals become visible to the caller, and true
     * is returned.
     */
    fun tryRequire(globalScriptName: String?): Boolean {
        if (globalScriptName == null || globalScriptName.isEmpty()) return false

        val script = getGlobalScript(jsEnvironment.getServer(), globalScriptName) ?: return false
        jsEnvironment.compileScript(script)

        return true
    }

    private fun getGlobalScript(server: String, name: String): String? {
        val repositoryProvider: RepositoryProvider =
            DependencyInjector.getInstance(RepositoryProvider::class.java)
        val globalScriptsRepository = repositoryProvider.globalScriptsRepository

        // Looked up by server and name; a missing rule is logged and yields null.
        val rule = globalScriptsRepository.getRuleAsync(server, name) ?: run {
            val errorText =
                String.format(
                    "GlobalScriptRule not found for server: %s and name: %s", server, name)
            logger.toError(errorText)
            return null
        }

        return rule.script
    }

    /**
     * For nameInJS "rec_42" this compiles `rec_42.require = function(args){...}`. Only the first
     * argument is used, and a JS Error is thrown when there is none or when tryRequire returns
     * false.
     */
    fun defineRequireMethod(environment: JSEnvironment) {
        val script =
            nameInJS +
                    ".require = function(args){ " +
                    "  if (arguments.length == 0) " +
                    "      throw new Error('Failed to load global script'); " +
                    "  var result = " + nameInJS + ".tryRequire(arguments[0]); " +
                    "  if (result == false) " +
                    "       throw new Error('Failed to load global script (' + arguments[0] +')'); " +
                    "}"
        environment.compileScript(script)
    }

    /**
     * Requires a string `title` and an array `options` of {text, value} objects; `text` is
     * optional. A repeated option text overwrites the earlier value:
     * [{text:"A",value:1},{text:"A",value:2}] gives {"A":2}.
     */
    @Throws(Throwable::class)
    fun openListDialog(params: NativeObject): Any? {
        if (!params.containsKey("title")) {
            throw WRONG_PARAMS_EXCEPTION
        }
        // A missing key throws the shared JavaScriptException, while a present but non-string
        // value throws a plain Exception.
        val title = params["title"] as? String
                ?: throw Exception("Wrong parameters are specified")

        val text = if (params.containsKey("text"))
            params["text"] as? String else null

        if (!params.containsKey("options")) {
            throw WRONG_PARAMS_EXCEPTION
        }
        val optionsArray = params["options"] as? NativeArray
                ?: throw Exception("Wrong parameters are specified")

        val options = mutableMapOf<String, Any>()
        for (pair in optionsArray) {
            val opt = pair as? NativeObject
            // A non-object entry, or one without a string `text`, fails here; `value` may be of
            // any type but not null.
            val optTitle = opt?.get("text") as? String ?: throw WRONG_PARAMS_EXCEPTION
            val optValue = opt.get("value") ?: throw WRONG_PARAMS_EXCEPTION
            options[optTitle] = optValue
        }

        return openListDialogDelegate.showDialog(title, text, options)
    }

    /**
     * Separate overloads let scripts pass three, four or five arguments; the missing trailing ones
     * become null.
     */
    @Throws(Throwable::class)
    fun getConditionResult(model: Any?, recordId: Int?, fieldAlias: String?): Any? {
        return getConditionResult(model, recordId, fieldAlias, null)
    }

    @Throws(Throwable::class)
    fun getConditionResult(model: Any?, recordId: Int?, fieldAlias: String?, parentRecord: Any?): Any? {
        return getConditionResult(model, recordId, fieldAlias, parentRecord, null)
    }

    /**
     * Arguments are checked in order model, record, field. The model may be an alias string or a
     * number; JS numbers arrive as Double, so 5.0 becomes id 5.
     */
    @Throws(Throwable::class)
    fun getConditionResult(model: Any?, recordId: Int?, fieldAlias: String?, parentRecord: Any?, ignoredErrObj: Any?): Any? {
        if (model == null || (model is String && model.isBlank()))
            throw JavaScriptException(IllegalArgumentException("Missing parameter 'model' in utils.getConditionResult(...)"))

        if (recordId == null)
            throw JavaScriptException(IllegalArgumentException("Missing parameter 'record' in utils.getConditionResult(...)"))

        if (fieldAlias == null || fieldAlias.isBlank())
            throw JavaScriptException(IllegalArgumentException("Missing parameter 'field' in utils.getConditionResult(...)"))

        val coProvider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject: CustomObject? = when (model) {
            is String -> coProvider.getCustomBy(model, jsEnvironment.getServer())
            is Number -> coProvider.getCustomBy(model.toInt(), jsEnvironment.getServer())
            else      -> null
        }

        // Only a model whose alias is "appearance" is accepted; in the message a model of 5.0 is
        // printed as "5".
        if (customObject == null || customObject.alias != "appearance")
            throw JavaScriptException(
                NoSuchElementException(
                    "model(${model.toString().replace(".0", "")}) not found in utils.getConditionResult(...)"
                )
            )

        // The case-insensitive field lookup only checks that the field exists; the script itself
        // is read from the record by the alias as given.
        val field = customObject.getCopyCustomFieldIgnoreCase(fieldAlias)
            ?: throw JavaScriptException(
                NoSuchElementException(
                    "Specified wrong condition field alias in utils.getConditionResult(...)"
                )
            )

        val customInstanceProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        // Only the DYNAMICS parts of the record are loaded, which is where the condition script is
        // read from.
        val record = customInstanceProvider.getInstance(
            jsEnvironment.getServer(), customObject.id, recordId, RecordParts.DYNAMICS
        ) ?: throw JavaScriptException(
            NoSuchElementException(
                "record(model:${customObject.id}, id:$recordId) not found in utils.getConditionResult(...)"
            )
        )

        val conditionScript = COFieldHelper.getDynamicValueByAlias(record, fieldAlias)

        // A missing or blank condition counts as false rather than an error.
        if (conditionScript.isNullOrBlank())
            return false

        // A parentRecord that is not a JSCustomRecordWrapper is treated as absent; any Exception
        // thrown by the script is logged at debug level and turned into false.
        return try {
            compileScriptWithParentRecord(
                jsEnvironment,
                conditionScript,
                parentRecord as? JSCustomRecordWrapper
            )
        } catch (e: Exception) {
            logger.toDebug("$TAG Error during execution utils.getConditionResult(...) script: $conditionScript")
            false
        }
    }

    /**
     * Compile script with parent record in JS Environment; the previous parent record is restored afterwards.
     */
    private fun compileScriptWithParentRecord(jsEnvironment: JSEnvironment, conditionScript: String, parentRecord: JSCustomRecordWrapper?): Boolean {
        if (parentRecord == null) {
            return JSEnvironmentHelper.compileScriptOrThrow(jsEnvironment, conditionScript, false)
        }

        // changeParentRecord returns the wrapper it replaced; the finally block puts it back even
        // when the script throws.
        val forPropertyRecordWrapper = JSEnvironmentHelper.changeParentRecord(jsEnvironment, parentRecord)

        try {
            return JSEnvironmentHelper.compileScriptOrThrow(jsEnvironment, conditionScript, false)
        } finally {
            JSEnvironmentHelper.changeParentRecord(jsEnvironment, forPropertyRecordWrapper)
        }
    }

}
