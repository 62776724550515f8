/*
 * Turns off the text selection and insertion action menus, long click and autofill on a TextView.
 * An extension function delegates to a static helper that Java callers can also use.
 */
package com.lanberix.streamline.ui.widget

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.os.Build.VERSION_CODES.O
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View.IMPORTANT_FOR_AUTOFILL_NO
import android.widget.TextView

fun TextView.disableActionModeMenu() {
    TextViewUtils.disableActionModeMenu(this)
}

internal object TextViewUtils {
    @JvmStatic
    fun disableActionModeMenu(textView: TextView) {
        // The insertion action mode callback exists from API 23 and autofill importance from API
        // 26, hence the version checks.
        if (SDK_INT >= M) {
            textView.customInsertionActionModeCallback = EmptyActionModeCallback
        }
        textView.customSelectionActionModeCallback = EmptyActionModeCallback
        textView.isLongClickable = false
        textView.setTextIsSelectable(false)
        if (SDK_INT >= O) {
            textView.importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    object EmptyActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false aborts the action mode, so no menu appears.
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {}
    }
}
