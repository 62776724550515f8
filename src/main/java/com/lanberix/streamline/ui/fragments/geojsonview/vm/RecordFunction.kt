/*
 * A Rhino function object that, when called from JavaScript, ignores its arguments and the
 * receiver and returns the parent record wrapper it was built with.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

internal class RecordFunction(private val parentRecordWrapper: JSCustomRecordWrapper) : BaseFunction() {
        override fun call(
            cx: Context,
            scope: Scriptable,
            thisObj: Scriptable,
            args: Array<Any>
        ): Any = parentRecordWrapper

        /**
         * Reports zero declared parameters as the function's length.
         */
        override fun getLength(): Int {
            return 0
        }
    }
