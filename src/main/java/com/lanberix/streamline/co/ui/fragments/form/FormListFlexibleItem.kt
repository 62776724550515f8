/*
 * Related-list item for a form's flexible list, shown as a grid, with no ExecBy. Before opening
 * instance details, it looks up the entry in the form's flexible list whose id matches this item
 * and passes it on as "flexible_item".
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.os.Bundle

import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.core.json.parameters.custom.ExecBy

class FormListFlexibleItem(server: String, id: Long, name: String, count: String) : FormListRelatedItem(server, id, name, count) {

    override fun getType() = FormListItemType.FLEXIBLE_LIST

    /**
     * With a flexible list that is present but empty, nothing opens. A missing list or a missing
     * match sends null arguments to super, dropping the caller's bundle. A match sends a copy of
     * the bundle with the entry added.
     */
    override fun openInstanceDetailsFragment(coID: Int, ciID: Int, bundle: Bundle?) {
        var args: Bundle? = null
        val flexibleList = formView?.form?.flexibleList
        if (flexibleList != null) {
            if (flexibleList.isEmpty()) {
                return
            }
            val item = flexibleList.find { it.id == id }
            if (item != null) {
                args = Bundle().apply {
                    // The caller's extras are copied first, so a "flexible_item" key already in
                    // the bundle is replaced by the matched entry.
                    bundle?.also { putAll(it) }
                    putSerializable("flexible_item", item)
                }
            }
        }

        super.openInstanceDetailsFragment(coID, ciID, args)
    }

    override fun getActionViewMode() = CustomActionViewMode()

    override fun getActionViewType() = CustomActionViewType()
            .apply {
                grid = true
            }

    override fun getParentFieldId(): Int? {
        return parentFieldId
    }

    override fun getParentFormId(): Int? {
        return parentFormId
    }

    /**
     * Flexible items give no ExecBy to action handling.
     */
    override fun getExecBy(): ExecBy? {
        return null
    }
}
