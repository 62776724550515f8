/*
 * Declares a JavaScript environment, identified by a server string and an integer id, that
 * compiles script text or Rhino functions and mostly reports the outcome as a Boolean. Several
 * overloads have default bodies that return false or null, so an implementer must supply only the
 * abstract members.
 */
package com.lanberix.streamline.domain.js

import java.util.ListIterator

import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeFunction

interface JSEnvironment {
    fun getServer(): String
    fun getCoId(): Int

    fun compileScript(script: String): Boolean
    fun compileScriptOrThrow(script: String): Boolean {
        return false
    }
    fun compileScript(script: String?, showAlert: Boolean): Boolean {
        return false
    }

    fun compileFunction(script: String?): Boolean
    /**
     * Forwards with showAlert set to true, so alerts stay on unless the three-argument form is
     * called directly.
     */
    fun compileFunction(script: String?, defaultResult: Boolean): Boolean {
        return this.compileFunction(script, defaultResult, true)
    }

    fun compileFunction(
        script: String?,
        defaultResult: Boolean,
        showAlert: Boolean
    ): Boolean

    fun compileFunctionOrThrow(script: String?, defaultResult: Boolean): Boolean {
        return false
    }
    fun compileFunction(script: String?, listener: ExceptionListener?): Boolean

    fun changeFieldOnRuntime(field: String, content: Any?)

    fun compileFunction(func: Function, args: Array<Any?>): Any? {
        return null
    }

    fun compileFunction(successFunc: NativeFunction, args: String) {
    }

    /**
     * Defaults to null when an implementation does not override it.
     */
    val loggedException: ListIterator<Exception?>?
        get() = null

    fun compileScript(script: String, listener: ExceptionListener): Boolean {
        return false
    }

    fun release()
}
