/*
 * Builds a Rhino NativeObject that holds the enumerable properties of a Kotlin object converted to
 * JavaScript and, on request, its public methods as JS functions. The companion invoke is the
 * entry point. It constructs the object, whose init adds a hidden getValue function. It then
 * copies the fields with fillFields and, if withMethods is true, adds the methods with
 * fillMethods. The map-view overrides only delegate to NativeObject.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.streamline.co_js.JSEnvironmentUtils
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.FunctionObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

class JsWrapperObject private constructor(): NativeObject(){

    init {
        val getValueFunction = object : BaseFunction(){
            override fun call(
                cx: Context,
                scope: Scriptable,
                thisObj: Scriptable,
                args: Array<out Any>
            ): Any? {
                // Reads the property named by the first argument from the object the function is
                // called on, so obj.getValue("x") gives the same value as obj.x.
                return thisObj.get(args[0].toString(), null)
            }

            override fun getLength(): Int {
                return 0
            }
        }
        // DONTENUM keeps getValue out of property enumeration, so it is not listed among the
        // copied fields.
        defineProperty("getValue", getValueFunction, ScriptableObject.DONTENUM)
    }

    companion object {
        internal inline operator fun <reified T: Any> invoke(
            src: T,
            withMethods: Boolean = false
        ): JsWrapperObject {
            val obj = JsWrapperObject()
            obj.fillFields(src)
            if (withMethods) {
                obj.fillMethods<T>()
            }
            return obj
        }
        fun <T : Any> JsWrapperObject.fillFields(src: T) {
            // The cast throws ClassCastException if toJS returns something that is not a
            // Scriptable; each id is turned into a string key before copying.
            val js: Scriptable = JSEnvironmentUtils.toJS(src, false) as Scriptable
            js.ids.forEach {
                val id = it.toString()
                val value = js.get(id, null)
                this.put(id, this, value)
            }
        }
        inline fun <reified T : Any> JsWrapperObject.fillMethods() {
            // Class.methods includes inherited public methods; those of Object are left out.
            T::class.java.methods.filter { it.declaringClass != Any::class.java }.forEach {
                // Methods that share a name, such as overloads, are defined under one property
                // name, so the one defined last is the one that remains.
                defineProperty(it.name, FunctionObject(it.name, it, this), ScriptableObject.DONTENUM)
            }
        }
    }
    override val entries: MutableSet<MutableMap.MutableEntry<Any, Any>>
        get() = super.entries

    override val keys: MutableSet<Any?>
        get() = super.keys

    override val size: Int
        get() = super.size

    override val values: MutableCollection<Any?>
        get() = super.values

    override fun getClassName(): String {
        // Rhino uses this as the object's class name, so it reports the fully qualified Java class
        // name.
        return JsWrapperObject::class.java.name
    }
}
