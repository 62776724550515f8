/*
 * Adapts a ReferenceToListFragment to the ScriptExecutorView interface by forwarding progress,
 * message, record-lock and refresh calls to that fragment. Construction initialises the
 * HandleUrlStrategy with the fragment's activity, server and customObject, so the fragment must
 * already be attached when the wrapper is built. Locking, unlocking and list refreshes are posted
 * to the main looper. Progress and message calls run directly on the caller's thread. showDialog,
 * onUIRuleRepeat and showCoreInventoryChecklist do nothing here, and getPrivilegeLevel returns
 * null.
 */
package com.lanberix.streamline.co.ui.fragments.rtl

import android.app.Activity
import android.os.Handler
import com.lanberix.streamline.co.ui.fragments.form.CoreInventoryChecklistData
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.ScriptExecutorView
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.navigation.HandleUrlStrategy
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import java.net.URISyntaxException

class ScriptExecutorViewWrapper(private val instancesFragment: ReferenceToListFragment, private val handleUrlStrategy: HandleUrlStrategy): ScriptExecutorView {

    init {
        // getActivity uses !!, so building the wrapper throws NullPointerException if the fragment
        // has no activity yet.
        handleUrlStrategy.init(getActivity(), instancesFragment.server, instancesFragment.customObject)
    }

    override fun isProgressDialogShowing(): Boolean {
        return instancesFragment.isProgressDialogShowing
    }

    override fun showProgressDialog() {
        instancesFragment.showProgressDialog()
    }

    override fun hideProgressDialog() {
        instancesFragment.hideProgressDialog()
    }

    override fun lockRecord(id: Int) {
        runOnUiThread {
            instancesFragment.lockRecord(id)
        }
    }

    override fun unlockRecord(id: Int) {
        runOnUiThread {
            instancesFragment.unlockRecord(id)
        }
    }

    override fun getActivity(): Activity {
        // Throws NullPointerException when the fragment is detached and activity is null.
        return instancesFragment.activity!!
    }

    override fun getPrivilegeLevel(): PrivilegeLevel? {
        return null
    }

    override fun hasParentInstance(): Boolean {
        return instancesFragment.parentInstance != null
    }

    override fun getParentInstanceFields(): MutableList<CField> {
        return instancesFragment.parentInstanceFields
    }

    override fun getSelectedViewId(): Int {
        // Returns -1 when no custom view is selected.
        return instancesFragment.selectedCustomView?.id ?: -1
    }

    override fun showError(error: String) {
        instancesFragment.showError(error)
    }

    override fun showError(title: String, error: String) {
        // The fragment's showError is called here with one string, so the title and error are
        // joined by a newline, e.g. "Script\nfailed".
        instancesFragment.showError("$title\n$error")
    }

    override fun showWarning(message: String) {
        instancesFragment.showWarning(message)
    }

    override fun showWarning(title: String, message: String) {
        instancesFragment.showWarning(title, message)
    }

    override fun showInfo(message: String) {
        instancesFragment.showInfo(message)
    }

    override fun showInfo(title: String, message: String) {
        instancesFragment.showInfo(title, message)
    }

    override fun showDialog(dialog: BaseDialogFragment, tag: String) {}

    override fun onUrlReceived(url: String) {
        try {
            // A malformed URL is reported to the user through showError.
            handleUrlStrategy.onUrlReceived(url)
        } catch (e: URISyntaxException) {
            //TODO: сделать более аккуратную обработку
            showError(e.message ?: url)
        }
    }

    override fun onUIRuleRepeat(field: CField, oldValue: String, newValue: String) {}
    override fun showCoreInventoryChecklist(data: CoreInventoryChecklistData) {}

    override fun refreshViewInstances() {
        runOnUiThread { instancesFragment.rebuildBaseAdapter() }
    }

    override fun refreshInstance(id: Int) {
        runOnUiThread { instancesFragment.reloadItem(id) }
    }

    private fun runOnUiThread(action: () -> Unit) {
        // If the fragment has no context, the action is dropped without running. Otherwise it is
        // posted, so it runs later even when called from the main thread.
        instancesFragment.context?.mainLooper?.let {
            Handler(it).post(action)
        }
    }

}
