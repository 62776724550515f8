/*
 * Wraps a script environment delegate behind the JSEnvironment interface and forwards every call
 * to it unchanged. The nested builder collects the server, target, ids and optional UI pieces
 * through chained setters. On build, it passes itself to the delegate creator and wraps the
 * delegate that comes back. Values therefore have to be set before build, because that is when the
 * creator reads them from the builder.
 */
package com.lanberix.streamline.data.js

import com.lanberix.streamline.domain.js.EnvironmentTarget
import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.domain.js.JSEnvironmentBuilder
import com.lanberix.streamline.domain.js.JSEnvironmentDelegate
import com.lanberix.streamline.domain.js.JSEnvironmentDelegateCreator
import com.lanberix.streamline.domain.js.JSUiObject
import com.lanberix.streamline.domain.js.PopupFormWrapper
import com.lanberix.streamline.domain.manager.AndroidView

class JSEnvironmentDefault(
    private val jsEnvironmentDelegate: JSEnvironmentDelegate
) : JSEnvironment {

    class Builder(
        private val jsEnvironmentDelegateCreator: JSEnvironmentDelegateCreator,
        override val server: String,
        override val target: EnvironmentTarget
    ) : JSEnvironmentBuilder {

        /**
         * Both ids default to -1 until set. Their setters are private, so they change only through
         * the chained methods below.
         */
        override var modelId: Int = -1
            private set
        override var viewId: Int = -1
            private set

        /**
         * These stay null unless their setters are called.
         */
        override var androidView: AndroidView? = null
            private set

        /**
         * Assigned only by build, so reading it before build throws
         * UninitializedPropertyAccessException. Each later build replaces it with a new delegate.
         */
        lateinit var jsEnvironmentDelegate: JSEnvironmentDelegate

        override var jsUiObject: JSUiObject? = null
            private set

        override var popupFormWrapper: PopupFormWrapper? = null
            private set

        /**
         * Each setter returns this same builder, which lets calls be chained before build.
         */
        override fun modelId(modelId: Int) = apply { this.modelId = modelId }

        override fun viewId(viewId: Int) = apply { this.viewId = viewId }

        override fun androidView(androidView: AndroidView?) = apply { this.androidView = androidView }

        override fun uiObject(jsUiObject: JSUiObject?) = apply { this.jsUiObject = jsUiObject }

        override fun popupFormWrapper(popupFormWrapper: PopupFormWrapper?) = apply { this.popupFormWrapper = popupFormWrapper }

        override fun build(): JSEnvironment {
            // The creator receives the builder itself, so it sees whatever values were set up to
            // this call.
            jsEnvironmentDelegate = jsEnvironmentDelegateCreator.create(this)
            return JSEnvironmentDefault(jsEnvironmentDelegate)
        }
    }

    override fun getServer(): String = jsEnvironmentDelegate.getServer()

    override fun compileScript(script: String): Boolean {
        return jsEnvironmentDelegate.compileScript(script)
    }

    override fun compileScriptOrThrow(script: String): Boolean {
        return jsEnvironmentDelegate.compileScriptOrThrow(script)
    }

    override fun changeFieldOnRuntime(name: String, obj: Any?) {
        jsEnvironmentDelegate.changeFieldOnRuntime(name, obj)
    }

    override fun release() {
        jsEnvironmentDelegate.release()
    }

    override fun getCoId(): Int = jsEnvironmentDelegate.getCoId()

    override fun compileFunction(script: String?): Boolean {
        return jsEnvironmentDelegate.compileFunction(script)
    }

    override fun compileFunction(script: String?, listener: ExceptionListener?): Boolean {
        return jsEnvironmentDelegate.compileFunction(script, listener)
    }

    /**
     * Like the other overloads, this passes its arguments straight through, and the delegate
     * decides what a null script means.
     */
    override fun compileFunction(script: String?, defaultResult: Boolean, showAlert: Boolean): Boolean {
        return jsEnvironmentDelegate.compileFunction(script, defaultResult, showAlert)
    }
}
