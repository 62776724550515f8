/*
 * Mirrors the compile and lifecycle members of JSEnvironment with no default bodies, except that
 * showAlert defaults to true as a parameter default.
 */
package com.lanberix.streamline.domain.js

interface JSEnvironmentDelegate {
    fun getServer(): String
    fun getCoId(): Int

    fun compileScript(script: String): Boolean
    fun compileScriptOrThrow(script: String): Boolean


    fun compileFunction(script: String?): Boolean

    fun compileFunction(
        script: String?,
        defaultResult: Boolean,
        showAlert: Boolean = true
    ): Boolean

    fun compileFunction(script: String?, listener: ExceptionListener?): Boolean

    fun changeFieldOnRuntime(field: String, content: Any?)

    fun release()
}
