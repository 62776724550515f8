/*
 * Detects the soft keyboard by checking, on each global layout pass of the field's window, how far
 * the root view extends below the visible display frame. Each listener gets its own layout
 * callback. The callback is stored in a map so removeListener can find and detach it, and it is
 * also detached when the field leaves the window.
 */
package com.lanberix.streamline.ui.listener

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.EditText

object KeyboardListener {

    private val listeners = mutableMapOf<KeyboardVisibilityListener, OnGlobalLayoutListener>()

    private fun isKeyboardVisible(rootView: View): Boolean {
        // Threshold in dp, scaled by density below, so at density 2.0 a gap over 200 px counts as
        // an open keyboard.
        val softKeyboardHeight = 100
        val r = Rect()

        rootView.getWindowVisibleDisplayFrame(r)
        val dm = rootView.resources.displayMetrics
        // The part of the root view hidden below the visible frame, such as the area covered by
        // the keyboard.
        val heightDiff = rootView.bottom - r.bottom

        return heightDiff > softKeyboardHeight * dm.density
    }

    @JvmStatic
    fun addListener(editText: EditText, listener: KeyboardVisibilityListener) {
        val onGlobalListener = OnGlobalLayoutListener {
            val isOpen = isKeyboardVisible(rootView = editText.rootView)
            // Runs on every layout pass, not only on changes, so the listener may get the same
            // value repeatedly.
            listener.onVisibilityChanged(isOpen)
        }
        editText
            .viewTreeObserver
            .addOnGlobalLayoutListener(onGlobalListener)
        // The window's observer is reachable only while the field is attached; fragments (1.3+)
        // reach onDestroyView after their view is detached, so the callback also goes on detach.
        editText.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalListener)
        })

        // Registering the same listener again replaces its stored callback, so removeListener can
        // only detach the newest one.
        listeners[listener] = onGlobalListener
    }

    @JvmStatic
    fun removeListener(editText: EditText, listener: KeyboardVisibilityListener) {
        // A listener that was never added, or was already removed, returns without touching the
        // observer.
        val onGlobalListener = listeners.remove(key = listener) ?: return
        editText
            .viewTreeObserver
            .removeOnGlobalLayoutListener(onGlobalListener)
    }
}
