/*
 * Adapts a CustomInstancesFragment to the ScriptExecutorView interface, so script execution can
 * query and drive that fragment. Most calls go straight to the fragment. Calls that lock, unlock
 * or reload records are instead posted to the main looper through runOnUiThread. Those run later,
 * and are dropped when the fragment has no context. Each method reads the fragment at call time,
 * so the wrapper keeps no state of its own.
 */
package com.lanberix.streamline.co.ui.fragments.grid

import android.app.Activity
import android.os.Handler
import com.lanberix.streamline.co.ui.fragments.form.CoreInventoryChecklistData
import com.lanberix.streamline.co.ui.fragments.grid.hotbuttons.ScriptExecutorView
import com.lanberix.streamline.co_core.ext.PrivilegeLevel
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import java.net.URISyntaxException

class ScriptExecutorViewWrapper(private val instancesFragment: CustomInstancesFragment) : ScriptExecutorView {
    override fun getPrivilegeLevel(): PrivilegeLevel? {
        return null
    }

    override fun hasParentInstance(): Boolean {
        return instancesFragment.parentInstance != null
    }

    override fun getParentInstanceFields(): List<CField> {
        return instancesFragment.parentInstanceFields
    }

    override fun getSelectedViewId(): Int {
        // Falls back to -1 when the fragment has no selected custom view.
        return instancesFragment.selectedCustomView?.id ?: -1
    }

    override fun showError(error: String) {
        instancesFragment.showError(error)
    }

    override fun showError(title: String, error: String) {
        // Title and message are joined by a newline and passed to the fragment's one-argument
        // error display. For example, "Save" and "Failed" become "Save\nFailed".
        instancesFragment.showError(title + "\n" + error)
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

    override fun showDialog(dialog: BaseDialogFragment, tag: String) {
    }

    override fun onUrlReceived(url: String) {
        try {
            // Only URISyntaxException is caught. Its message is shown, or the URL itself when the
            // message is null.
            instancesFragment.handleUrlStrategy.onUrlReceived(url)
        } catch (e: URISyntaxException) {
            // malformed URLs are reported to the user
            showError(e.message ?: url)
        }
    }

    override fun lockRecord(id: Int) {
        // The call is posted rather than run directly, so the lock takes effect after this method
        // has returned.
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
        // Throws NullPointerException when the fragment is not attached to an activity.
        return instancesFragment.activity!!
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

    override fun onUIRuleRepeat(field: CField, oldValue: String, newValue: String) {
    }

    override fun showCoreInventoryChecklist(data: CoreInventoryChecklistData) {
    }

    override fun refreshViewInstances() {
        // Reloads the whole instance list, whereas refreshInstance below reloads only the item
        // with the given id.
        runOnUiThread {
            instancesFragment.loadAndShowInstances(false)
        }
    }

    override fun refreshInstance(id: Int) {
        runOnUiThread {
            instancesFragment.reloadItem(id)
        }
    }

    // Posts the action to the main looper; skipped if the fragment has no context
    private fun runOnUiThread(action: () -> Unit) {
        // A new Handler is made for each call. With a null context, the action never runs.
        instancesFragment.context?.let { context ->
            Handler(context.mainLooper).post { action() }
        }
    }
}
