/*
 * Shows a list of selectable items in a dialog and reports which one the user picks. newInstance
 * packs the items and the preselected id into the arguments bundle, and onViewCreated reads them
 * back and hands them to SwitchViewDialogUI. That UI builds the list and sends clicks back here
 * through SwitchViewDialogUIListener. A click stores the id in selectedId, calls the listener set
 * by setViewSelectListener, then dismisses; cancel goes through the base class's interrupt.
 */
package com.lanberix.streamline.ui.dialog.switch_view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.dialog.BaseDialogFragment

class SwitchViewDialogFragment : BaseDialogFragment(SwitchViewDialogFragment::class.java),
    SwitchViewDialogUIListener {

    companion object {
        const val ARGS_ITEMS = "args__items"

        @JvmStatic
        fun newInstance(items: Array<ViewItem>, selectedId: Int): SwitchViewDialogFragment {
            val args = Bundle()
            args.putParcelableArray(ARGS_ITEMS, items)
            args.putInt(ARGS_SELECTED_ID, selectedId)
            val fragment = SwitchViewDialogFragment()
            fragment.arguments = args
            return fragment
        }

        const val ARGS_SELECTED_ID = "args__selected_view_id"
    }

    private val ui = SwitchViewDialogUI(this)
    /**
     * Stays null until setViewSelectListener is called; while null, a click only updates
     * selectedId and dismisses.
     */
    private var onViewSelectListener: ((Int) -> Unit)? = null
    var selectedId: Int = -1

    fun setViewSelectListener(listener: (Int) -> Unit) {
        this.onViewSelectListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? = ui.createView(inflater)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing or differently typed item array becomes an empty list. With no arguments at
        // all, the selected id falls back to -1.
        ui.setItems(
            arguments?.getParcelableArray(ARGS_ITEMS) as? Array<ViewItem> ?: emptyArray(),
                selectedId = arguments?.getInt(ARGS_SELECTED_ID) ?: -1)
    }

    override fun injectDependencies() {}

    override fun getFocusedView(): View? = view

    override fun needToShowKeyBoard(): Boolean = false

    /**
     * The id is stored before the listener runs, so a listener reading selectedId sees the new
     * value.
     */
    override fun onItemClick(viewId: Int) {
        selectedId = viewId
        onViewSelectListener?.invoke(viewId)
        dismiss()
    }

    override fun onCancelClick() {
        interrupt()
    }
}
