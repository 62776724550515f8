/*
 * Adapts an already built JSEnvironment to the JSEnvironmentDelegate interface. Every method
 * passes its arguments to the wrapped environment and returns its result unchanged. It configures
 * nothing itself, so which fields, alerts and providers scripts see depends entirely on how the
 * caller built the environment.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate

class JSEnvironmentDelegateDefault(
        private val coreJsEnvironment: JSEnvironment
) : JSEnvironmentDelegate {

    override fun getCoId(): Int {
        return coreJsEnvironment.getCoId()
    }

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

    /**
     * The three compileFunction overloads map one to one onto the environment's overloads, and
     * nullable script and listener values are passed on as they are.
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
        return coreJsEnvironment.compileFunction(
                script,
                defaultResult,
                showAlert
        )
    }
}
