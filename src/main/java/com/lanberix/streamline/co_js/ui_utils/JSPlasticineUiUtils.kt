/*
 * Gives scripts in a Rhino JavaScript environment a set of UI helpers. They can open views and
 * forms, re-check action conditions, evaluate condition scripts against a record or UI object, and
 * call a server web service over HTTP. View and form calls go to two delegates that are built
 * lazily from DependencyInjector instances, so none of those dependencies are resolved until a
 * script first opens a view or form. Condition checks place the object under a temporary global
 * name in the shared JSEnvironment and compile the rewritten query there. Web service calls build
 * a URL from the environment's server, POST the stringified params with the user's JWT, and
 * convert the response text back into a JS value.
 */
package com.lanberix.streamline.co_js.ui_utils

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co_js.JSEnvironmentUtils
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper
import com.lanberix.streamline.co_js.wrapper.JSPlasticineMicrophone
import com.lanberix.streamline.co_js.wrapper.JSPlasticinePlayer
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.UserProvider
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.domain.js.JSUiObject
import com.lanberix.streamline.domain.js.NonUIJSProgressDialogWrapper
import com.lanberix.streamline.domain.js.PopupFormWrapper
import com.lanberix.streamline.js.InvalidateActionsDelegate
import com.lanberix.streamline.navigation.NavigationHelper
import com.lanberix.streamline.navigation.NavigationHelperProvider
import com.lanberix.streamline.net.helper.ConnectionHelper
import com.lanberix.streamline.utils.Converter
import org.mozilla.javascript.NativeObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * With a null invalidateActionsDelegate, both triggerActionCondition overloads do nothing.
 * popupFormWrapper is passed unchanged to the form delegate, even when null.
 */
class JSPlasticineUiUtils(
    private val globalEnvironment: JSEnvironment,
    private val invalidateActionsDelegate: InvalidateActionsDelegate?,
    // can be null; NonUIJSProgressDialogWrapper is used instead
    private val progressDialogWrapper: JSProgressDialogWrapper?,
    private val popupFormWrapper: PopupFormWrapper?
) {

    companion object {
        /**
         * makeURL picks one of these two schemes, depending on whether the server is marked
         * secure.
         */
        private const val HTTPS_SCHEME = "https://"
        private const val HTTP_SCHEME = "http://"
        /**
         * Placed between the server part and the web service alias when makeURL builds the URL.
         */
        private val WEB_SERVICE_SUB_PATH = "/api/v1/web_service/call"
        private val CONTENT_TYPE = "application/json; charset=UTF-8"
    }

    /**
     * Used as a prefix in thrown exception messages and in the debug log of response bodies.
     */
    private val TAG = JSPlasticineUiUtils::class.qualifiedName
    private val logger = LoggerFactory.getLogger(JSPlasticineUiUtils::class.java)

    val microphone = JSPlasticineMicrophone(globalEnvironment)

    val player = JSPlasticinePlayer()

    /**
     * Built on the first openView call and then reused for the life of this object.
     */
    private val openViewDelegate: OpenViewDelegate by lazy { buildOpenViewDelegate() }

    /**
     * The same coProvider, viewProvider and l10n instances go both into the record picker and into
     * the returned delegate, so both work against the same providers.
     */
    private fun buildOpenViewDelegate(): OpenViewDelegate {
        val coProvider: COProvider =
            DependencyInjector.getInstance(COProviderImpl::class.java)
        val viewProvider: CustomViewProvider =
            DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
        val l10n: L10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)
        val recordPickerLogger = LoggerFactory.getLogger(RecordPickerImpl::class.java)
        val instanceProvider: CustomInstanceProvider =
            DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        val dialogProvider = DependencyInjector.getInstance(DialogProviderImpl::class.java)
        val toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java)

        // without a progress dialog wrapper NonUIJSProgressDialogWrapper is used
        val progressDialogWrapper = progressDialogWrapper ?: NonUIJSProgressDialogWrapper
        val recordPicker = RecordPickerImpl(
            logger = recordPickerLogger,
            coProvider = coProvider,
            instanceProvider = instanceProvider,
            viewProvider = viewProvider,
            l10n = l10n,
            dialogProvider = dialogProvider,
            toastProvider = toastProvider,
            progressDialogWrapper = progressDialogWrapper
        )

        val locationPicker = LocationPickerImpl(globalEnvironment)
        val multiServerProvider: MultiServerProvider =
            DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
        val permissionProvider: CustomPermissionProvider =
            DependencyInjector.getInstance(CustomPermissionProvider::class.java)
        return OpenViewDelegateImpl(
            coProvider = coProvider,
            viewProvider = viewProvider,
            serverProvider = multiServerProvider,
            l10n = l10n,
            permissionProvider = permissionProvider,
            recordPicker = recordPicker,
            locationPicker = locationPicker
        )
    }

    /**
     * Built on the first openForm call. Any dependency lookup it fails on surfaces at that call,
     * not at construction.
     */
    private val openFormDelegate: OpenFormDelegate by lazy { buildOpenFormDelegate() }

    private fun buildOpenFormDelegate(): OpenFormDelegate {
        val logger = LoggerFactory.getLogger(OpenFormDelegateImpl::class.java)
        val coProvider: COProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val instanceProvider: CustomInstanceProvider =
            DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        val multiServerProvider: MultiServerProvider =
            DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
        val deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java)
        val configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)

        val toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java)
        val l10nProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)

        val permissionProvider: CustomPermissionProvider =
            DependencyInjector.getInstance(CustomPermissionProvider::class.java)

        // without a progress dialog wrapper NonUIJSProgressDialogWrapper is used
        val progressDialogWrapper = progressDialogWrapper ?: NonUIJSProgressDialogWrapper
        // Read once, when the delegate is built, so later forms keep using the helper that was
        // current at the first openForm call.
        val navigation: NavigationHelper = NavigationHelperProvider.navigationHelper
        return OpenFormDelegateImpl(
            logger = logger,
            coProvider = coProvider,
            instanceProvider = instanceProvider,
            serverProvider = multiServerProvider,
            deviceManager = deviceManager,
            configProvider = configProvider,
            toastProvider = toastProvider,
            l10n = l10nProvider,
            permissionProvider = permissionProvider,
            popupFormWrapper = popupFormWrapper,
            progressDialogWrapper = progressDialogWrapper,
            navigationHelper = navigation
        )
    }

    fun openView(): Any? = openViewDelegate.openView()

    /**
     * Anything that is not a NativeObject is passed as a string, so a script value 5 arrives as
     * "5". A null argument stays null.
     */
    fun openView(modelOrOptions: Any?): Any? = if (modelOrOptions is NativeObject) {
        openViewDelegate.openView(modelOrOptions)
    } else {
        openViewDelegate.openView(modelOrOptions?.toString())
    }

    /**
     * A NativeObject second argument is treated as options with no view alias. Any other value
     * becomes the view alias with no options.
     */
    fun openView(modelAlias: String?, viewAliasOrOptions: Any?): Any? =
        if (viewAliasOrOptions is NativeObject) {
            openViewDelegate.openView(modelAlias, null, viewAliasOrOptions)
        } else {
            openViewDelegate.openView(modelAlias, viewAliasOrOptions?.toString(), null)
        }

    fun openView(modelAlias: String?, viewAlias: String?, options: NativeObject?): Any? =
        openViewDelegate.openView(modelAlias, viewAlias, options)

    fun openForm(): Any? = openFormDelegate.openForm()

    fun openForm(modelAlias: String?): Any? = openFormDelegate.openForm(modelAlias)

    fun openForm(modelAlias: String?, recordAttributes: NativeObject?): Any? =
        openFormDelegate.openForm(modelAlias, recordAttributes)

    fun openForm(
        modelAlias: String?,
        recordAttributes: NativeObject?,
        options: NativeObject?
    ): Any? = openFormDelegate.openForm(modelAlias, recordAttributes, options)

    /**
     * Behaves exactly like the no-argument overload, because alias is never read.
     */
    fun triggerActionCondition(alias: String) {
        // alias is currently not used
        invalidateActionsDelegate?.invalidate()
    }

    fun triggerActionCondition() {
        invalidateActionsDelegate?.invalidate()
    }

    /**
     * The record wrapper is checked first, so a value matching both types takes the "p.record"
     * replacement. Null or other types are logged and give false without running the query.
     */
    fun getConditionResult(uiObject: Any?, query: String?): Boolean {
        return when (uiObject) {
            is JSCustomRecordWrapper -> {
                handleConditionResult(uiObject, query, "p.record")
            }

            is JSUiObject -> {
                handleConditionResult(uiObject, query, "p.this")
            }

            else -> {
                logger.toError(
                    if (uiObject != null) {
                        "Wrong type '" + uiObject::class.simpleName + "' of ui_object for cmd p.uiUtils.getConditionResult"
                    } else {
                        "Null ui_object for cmd p.uiUtils.getConditionResult"
                    }
                )
                false
            }
        }
    }

    private fun handleConditionResult(uiObject: Any?, query: String?, replacement: String): Boolean {
        // Trimming removes spaces and control characters at both ends. A null or blank query
        // counts as a passed condition.
        var preparedScript = query?.trim { it <= ' ' } ?: ""
        if (preparedScript.isEmpty()) return true
        // single-line conditions are turned into a return statement
        if (preparedScript.split("\n").size <= 1) {
            preparedScript = "return " + preparedScript.replace("return ", "")
        }
        // The global name comes from the current time, giving for example "ui_object_123". It
        // stays set in the environment after the call.
        val tempJsName = "ui_object_${System.currentTimeMillis()}"
        globalEnvironment.changeFieldOnRuntime(tempJsName, uiObject)
        // Every occurrence of the replacement text is swapped, so "p.record.state" becomes
        // "ui_object_123.state" before compileFunction evaluates it.
        return globalEnvironment.compileFunction(preparedScript.replace(replacement, tempJsName))
    }

    fun invokeWebService(): Any? = invokeWebService(null, null)

    fun invokeWebService(webServiceAlias: String?): Any?  = invokeWebService(webServiceAlias, null)

    fun invokeWebService(webServiceAlias: String?, params: NativeObject?): Any? {
        // The zero- and one-argument overloads also arrive here. The no-argument one always
        // throws, because its alias is null.
        if (webServiceAlias == null) throw Exception("$TAG| Web service alias is empty")
        val server: String = globalEnvironment.getServer()
        try {
            val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java) as UserProvider
            // The URL is the scheme, the server without a trailing slash, the sub path, and then
            // "/" plus the alias.
            val url: URL = makeURL(server, WEB_SERVICE_SUB_PATH, webServiceAlias)
            val requestContent: String = stringify(params)
            // The method is always POST. When params is null the body is empty, and connect then
            // sets no content type.
            val connection: HttpURLConnection = connect(requestContent, "POST", url, userProvider.getJwt(server))
            // Only 200, 201 and 202 count as success. Any other code disconnects and throws a
            // plain Exception, which the IOException catch below does not log.
            if (isSuccessByResponseCode(connection.responseCode)) {
                return JSEnvironmentUtils.toJS(getResponse(connection))
            } else {
                val message = connection.responseMessage
                connection.disconnect()
                throw Exception("$TAG| $message")
            }
        } catch (e: IOException) {
            // Network and read failures, including the missing HTTPS connection from connect, are
            // logged here and rethrown to the script.
            logger.toError(e)
            throw e
        }
    }

    private fun makeURL(server: String, vararg relativeParts: String): URL {
        // Only the chosen scheme is stripped from the server string, and the regex removes one
        // trailing slash, so "host/" becomes "host".
        val protocol = if (isSecureConnectionOn(server)) HTTPS_SCHEME else HTTP_SCHEME
        val urlBuilder = StringBuilder(protocol)
        val trimmed = server.replace(protocol.toRegex(), "").trim { it <= ' ' }
        urlBuilder.append(trimmed.replace("\\/$".toRegex(), ""))
        for (relativePart in relativeParts) {
            // A part without a leading slash gets one, so "alias" is appended as "/alias".
            if (relativePart.startsWith("/")) {
                urlBuilder.append(relativePart)
            } else {
                urlBuilder.append("/$relativePart")
            }
        }
        return URL(urlBuilder.toString())
    }

    /**
     * If the injector returns no provider, this is false and plain HTTP is used.
     */
    private fun isSecureConnectionOn(server: String) =
        DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
            ?.isSecureConnectionOn(server) ?: false

    /**
     * Null params give an empty string, which connect treats as having no body.
     */
    private fun stringify(args: Any?): String = args?.let { Converter.toJSON(it, false, true) } ?: ""

    private fun isSuccessByResponseCode(code: Int): Boolean {
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_ACCEPTED
    }

    fun connect(requestContent: String?, method: String?, url: URL, jwt: String?): HttpURLConnection {
        // URL.port is -1 when the URL names no port, so the host-only form is used then.
        val port = url.port
        var builder = ConnectionHelper.Builder(logger).run {
            if (port > 0) to(url.host, port, port) else to(url.host)
        }
            .withFile(url.file)
            .byHttpMethod(method)
            .withJwt(jwt)

        // TextUtils.isEmpty is true for both null and "". In that case no content type or body is
        // attached.
        if (!TextUtils.isEmpty(requestContent)) {
            builder = builder.withContentType(CONTENT_TYPE).withRequestContent(requestContent)
        }
        // Here the secure check uses only the URL host. makeURL used the full server string.
        return if (isSecureConnectionOn(url.host)) {
            builder.httpsConnection ?: throw IOException("Cannot open connection")
        } else {
            builder.connect()
        }
    }

    private fun getResponse(connection: HttpURLConnection): String {
        val responseString = try {
            // Lines are joined with no separators, so the newlines in the response are lost. The
            // finally block disconnects even when reading throws.
            BufferedReader(InputStreamReader(connection.inputStream), 8192).use { `in` ->
                var inputLine: String?
                val response = StringBuilder()
                inputLine = `in`.readLine()
                while (inputLine != null) {
                    response.append(inputLine)
                    inputLine = `in`.readLine()
                }
                response.toString()
            }
        } finally {
            connection.disconnect()
        }
        // The full response body is written to the debug log.
        logger.toDebug("$TAG| Response data: $responseString")
        return responseString
    }
}
