/*
 * Builds a minimal JS environment for evaluating simple conditions and forwards every
 * JSEnvironmentDelegate call to it. The only script global is ctx, a JSCustomContext for the
 * builder's server with nothing else set on it. The only system function is alert, which goes to
 * the debug log. Nothing from the builder except its server is read here.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.js.wrapper.JSAlertWrapper

class JSEnvironmentDelegateSimpleCondition(builder: JSEnvironmentBuilder) : JSEnvironmentDelegate {

    private val logger = LoggerFactory.getLogger(JSEnvironmentDelegateSimpleCondition::class.java)

    /**
     * Set once in init and never replaced, and all interface methods forward to it.
     */
    private val coreJsEnvironment: JSEnvironment

    init {
        val ctx = JSCustomContext(builder.server)
        val coreBuilder = JSEnvironmentCore.Builder(builder.server)
        // Alerts from simple conditions are only written to the debug log
        coreBuilder.defineSystemAlertFunction(object : JSAlertWrapper {
            // The int argument is ignored, and a null message is logged as an empty string.
            override fun alert(msg: String?, ignored: Int) {
                logger.toDebug(msg ?: "")
            }
        })
        coreBuilder.insertJSField("ctx", ctx)
        val environment = coreBuilder.buildEnvironment()
        coreJsEnvironment = environment
    }

    override fun getCoId(): Int {
        return coreJsEnvironment.getCoId()
    }

    /**
     * Unlike the UI delegate, this returns the server exactly as the core gives it, with no
     * empty-string fallback.
     */
    override fun getServer(): String {
        return coreJsEnvironment.getServer()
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

    override fun compileFunction(script: String?): Boolean {
        return coreJsEnvironment.compileFunction(script)
    }

    override fun compileFunction(
            script: String?,
            listener: ExceptionListener?
    ): Boolean {
        return coreJsEnvironment.compileFunction(script, listener)
    }

    /**
     * Each compileFunction overload maps onto the core overload with the same parameters.
     */
    override fun compileFunction(
            script: String?,
            defaultResult: Boolean,
            showAlert: Boolean
    ): Boolean {
        return coreJsEnvironment.compileFunction(script, defaultResult, showAlert)
    }
}
