/*
 * Shows a list dialog of option keys and blocks the calling thread on a one-shot latch until a
 * dialog callback releases it. It then returns the value mapped to the picked key, or Rhino's
 * Undefined. Each list item id is its key's hashCode, and a click is mapped back by finding a key
 * with the same hashCode. A progress dialog that was showing is hidden while the list is up and
 * shown again on dismiss.
 */
package com.lanberix.streamline.co_js.utils

import com.lanberix.streamline.core.controller.DialogProvider
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.ListDialogFragment
import java.util.concurrent.CountDownLatch
import org.mozilla.javascript.Undefined

class OpenListDialogDelegateImpl(private val dialogProvider : DialogProvider, private val progressDialogWrapper: JSProgressDialogWrapper) :
    OpenListDialogDelegate {
    private val TAG_LIST_DIALOG: String = "tag_open_list_dialog"

    /**
     * Replaced on every showDialog call; the listeners read this field when they fire, not a
     * captured copy.
     */
    private lateinit var latch: CountDownLatch
    private var progressShowingBefore : Boolean = false
    private var result : Any? = null

    override fun showDialog(title: String, subtitle: String?, optionsMap : Map<String, Any>): Any {
        latch = CountDownLatch(1)
        // Cleared so a value from an earlier call is not returned.
        result = null
        buildAndShowDialog(title= title, subtitle= subtitle, optionsMap= optionsMap)
        try {
            latch.await()
        } catch (ignore: InterruptedException) {
            // An interrupted wait returns Undefined even if a selection was made.
            return Undefined.instance
        }
        return buildResult()
    }

    private fun buildAndShowDialog(title: String, subtitle: String?, optionsMap : Map<String, Any>) {
        val dialog = ListDialogFragment()
        dialog.showToolbar(true)
        dialog.setTitle(title)
        dialog.setSubTitle(subtitle)
        dialog.showDeleteButton(false)
        dialog.setListener(object : ListDialogFragment.ListItemClickListener {
            override fun onListItemClick(id: Int) {
                // Example: key "Yes" is added with id "Yes".hashCode(); a click with that id finds
                // "Yes" and stores optionsMap["Yes"]. An id matching no key leaves result null.
                val key = optionsMap.keys.find {it.hashCode() == id }
                if(key != null) {
                    result = optionsMap[key]
                }
                latch.countDown()
            }

            // Delete and interrupt release the latch without setting result, so the caller
            // receives Undefined.
            override fun onDeleteClick() {
                latch.countDown()
            }
        })
        dialog.setOnInterruptListener(object : BaseDialogFragment.OnInterruptListener {
            override fun onInterrupt() {
                latch.countDown()
            }
        })
        dialog.addOnDismissListener(object : BaseDialogFragment.DismissListener {
            override fun onDismiss(fragment: BaseDialogFragment?) {
                if(progressShowingBefore) {
                    progressDialogWrapper.showProgressDialog()
                }
            }
        })
        for(option in optionsMap) {
            dialog.addListItem(option.key.hashCode(), option.key)
        }
        // Read before hiding, so the dismiss listener restores only a progress dialog that was
        // already showing.
        progressShowingBefore = progressDialogWrapper.isProgressDialogShowing
        if(progressShowingBefore) {
            progressDialogWrapper.hideProgressDialog()
        }
        dialogProvider.show(dialog, TAG_LIST_DIALOG, true)
    }

    private fun buildResult() : Any {
        return result ?: Undefined.instance
    }

}
