/*
 * Wraps a JavaScript environment built for background jobs behind the JSEnvironmentDelegate
 * interface. The inner environment is created once, when the wrapper is constructed, through
 * JSEnvironmentHelper.makeForBackgroundJobs. Every method passes its arguments unchanged to that
 * environment and returns its result, so the wrapper adds no behaviour of its own.
 */
package com.lanberix.streamline.co_core.adapter

import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate

class JSEnvironmentForBackgroundJobs(builder: JSEnvironmentBuilder) : JSEnvironmentDelegate {
    /**
     * Built eagerly in the constructor, so each wrapper owns exactly one environment for its
     * lifetime; the property is public, so callers can also use that environment directly.
     */
    val coreJsEnvironment: JSEnvironment = JSEnvironmentHelper.makeForBackgroundJobs(builder)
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

    /**
     * Releases the environment built in the constructor; the wrapper keeps no flag of its own, so
     * any later call still goes to the same inner environment.
     */
    override fun release() {
        coreJsEnvironment.release()
    }

    override fun compileFunction(script: String?): Boolean {
        return coreJsEnvironment.compileFunction(script)
    }

    override fun compileFunction(script: String?, listener: ExceptionListener?): Boolean {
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
