/*
 * Builds a script object that copies the JS form of a Kotlin value's properties and, on request,
 * exposes the public methods of its static type as callable functions. The companion invoke
 * creates an empty object, fills in the fields through the JS converter and then, if asked, the
 * methods. A hidden getValue function reads any property by name.
 */
package com.lanberix.streamline.co_js

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class JsWrapperObject private constructor(): NativeObject() {

    init {
        // getValue and the copied methods are DONTENUM, so property listings leave them out.
        defineProperty("getValue", object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<out Any>): Any? {
                // Reads from thisObj, the object the function is called on, by the first
                // argument's string form.
                return thisObj.get(args[0].toString(), null)
            }
            override fun getLength() = 0
        }, DONTENUM)
    }

    override val keys get() = super.keys
    override val values get() = super.values
    override val entries get() = super.entries
    override val size get() = super.size
    override fun getClassName() = JsWrapperObject::class.java.name

    companion object {
        /**
         * withMethods defaults to false, so by default only data properties are copied.
         */
        internal inline operator fun <reified T: Any> invoke(src: T, withMethods: Boolean = false) = JsWrapperObject().apply {
            fillFields(src = src)
            if (withMethods)
                fillMethods<T>()
        }

        /**
         * This covers every public method of the static type T, except those declared by
         * Object. Overloads share a name, so a later one replaces an earlier one.
         */
        inline fun <reified T: Any> JsWrapperObject.fillMethods() {
            T::class.java.methods.filter { it.declaringClass != Any::class.java }.forEach { method ->
                defineProperty(method.name, FunctionObject(method.name, method, this), DONTENUM)
            }
        }

        fun <T: Any> JsWrapperObject.fillFields(src: T) {
            (JSEnvironmentUtils.toJS(src, core = false) as Scriptable).let { scriptable ->
                scriptable.ids.forEach { id -> put(id.toString(), this, scriptable.get(id.toString(), null)) }
            }
        }
    }
}
