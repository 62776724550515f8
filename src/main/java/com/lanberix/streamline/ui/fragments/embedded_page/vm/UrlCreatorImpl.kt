/*
 * Builds a mobile page URL by running a JavaScript attributes script and passing its JSON-encoded
 * result to UrlUtils.makeMobile. create copies the view arguments into fields that the private
 * steps then read, so concurrent calls on one instance share that state. The script runs in an
 * environment built for the instance's custom object, after the global scripts have run in it.
 * Failures are logged and give an empty attributes string instead of an exception.
 */
package com.lanberix.streamline.ui.fragments.embedded_page.vm

import com.google.gson.Gson
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co_core.CustomFillParameterHolder
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.toDomain
import com.lanberix.streamline.utils.UrlUtils
import java.util.concurrent.atomic.AtomicReference
import org.mozilla.javascript.NativeObject

class UrlCreatorImpl(
    private val logger: Logger,
    private val coProvider: COProvider,
    private val globalScriptExecutor: GlobalScriptExecutor
) : UrlCreator {

    /**
     * Set on each create call; being lateinit, they throw if read before create has run.
     */
    private lateinit var server: String
    private lateinit var link: String
    private lateinit var attributesScript: String
    private lateinit var instance: CustomInstance
    private lateinit var instanceFields: ArrayList<CField>
    private val TAG = UrlCreatorImpl::class.qualifiedName

    /**
     * Stores the arguments for the helper steps first, then builds the URL from them.
     */
    override suspend fun create(viewArgs: ViewArgs): String {
        server = viewArgs.server
        link = viewArgs.link
        attributesScript = viewArgs.attributesScript
        instance = viewArgs.instance
        instanceFields = viewArgs.instanceFields

        return makeUrl()
    }

    private suspend fun makeUrl(): String {
        val jsonAttributes = parseAttributes()
        return UrlUtils.makeMobile(link, jsonAttributes)
    }

    /**
     * Returns the script's object as JSON, or an empty string when the script is blank, yields no
     * object, or anything throws.
     */
    private suspend fun parseAttributes(): String {
        var result = ""
        var environment: JSEnvironment? = null
        try {
            environment = getConfiguredEnvironment()
            executeAttributesScript(environment)?.let {
                result = Gson().toJson(it) ?: result
            }
        } catch (e: Exception) {
            logger.toError("$TAG parse attributes script error: ${e.message}")
        } finally {
            // the environment is released whether or not the script succeeded
            environment?.release()
        }
        return result
    }

    private suspend fun getConfiguredEnvironment(): JSEnvironment {
        val co = coProvider.getCustomBy(instance.coID, server)
        val environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(
            server, co, instanceFields, instance as CustomFillParameterHolder
        )
        // The global scripts run in this environment before it is returned, so they come before
        // the attributes script.
        globalScriptExecutor.execute(environment.toDomain())
        return environment
    }

    private fun executeAttributesScript(environment: JSEnvironment): NativeObject? {
        val jsScript = removeBreakSymbols(attributesScript)
        if (jsScript.isBlank()) {
            logger.toError("$TAG attributes script is blank")
            return null
        }

        // The timestamp suffix gives the runtime field a name unlikely to clash with names used by
        // the scripts.
        val localValName = "result_${System.currentTimeMillis()}"

        // the script's return value is handed back through the runtime field bound to localValName
        val script = """{
            let attributes = (function() { $jsScript; })(); 
            $localValName.set(attributes);
        }""".trimIndent()

        val result = AtomicReference<Any>()
        environment.changeFieldOnRuntime(localValName, result)
        environment.compileScriptOrThrow(script)

        // Gives null when the script's value is not a NativeObject, such as a number or nothing at
        // all.
        return result.get() as? NativeObject
    }

    /**
     * Removes the two-character texts backslash-r and backslash-n, not real carriage returns or
     * newlines.
     */
    private fun removeBreakSymbols(str: String): String {
        return str.replace("\\r", "").replace("\\n", "")
    }
}
