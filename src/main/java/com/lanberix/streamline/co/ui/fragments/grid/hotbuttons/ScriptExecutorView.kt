/*
 * Callbacks a screen offers to code that runs custom scripts: progress dialog control, error,
 * warning and info messages with or without a title, record refresh, locking and unlocking,
 * dialogs, and access to the activity, privilege level and parent instance fields.
 */
package com.lanberix.streamline.co.ui.fragments.grid.hotbuttons

import android.app.Activity

import com.lanberix.streamline.co.ui.fragments.form.CoreInventoryChecklistData
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.ui.dialog.BaseDialogFragment

interface ScriptExecutorView {
    fun onUrlReceived(url: String)

    fun showProgressDialog()

    fun hideProgressDialog()

    fun isProgressDialogShowing(): Boolean

    fun showError(error: String)

    fun showError(title: String, error: String)

    fun showWarning(message: String)

    fun showWarning(title: String, message: String)

    fun showInfo(message: String)

    fun showInfo(title: String, message: String)

    fun refreshInstance(instanceId: Int)

    fun refreshViewInstances()

    fun showDialog(dialog: BaseDialogFragment, tag: String)

    fun getActivity(): Activity

    /**
     * May return null, so callers must handle a missing privilege level.
     */
    fun getPrivilegeLevel(): PrivilegeLevel?

    fun onUIRuleRepeat(field: CField, oldValue: String, newValue: String)

    fun showCoreInventoryChecklist(dialogData: CoreInventoryChecklistData)

    /**
     * Lock and unlock take the same instance id as refreshInstance.
     */
    fun lockRecord(instanceId: Int)

    fun unlockRecord(instanceId: Int)

    fun hasParentInstance(): Boolean

    fun getParentInstanceFields(): List<CField>

    fun getSelectedViewId(): Int
}
