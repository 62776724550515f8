/*
 * Builds the dialog's view tree and connects it to the listener. createView must run first because
 * it sets the context and every lateinit field; calling setItems before it throws
 * UninitializedPropertyAccessException. Item clicks reach the listener as ids through the adapter,
 * and the cancel button calls onCancelClick.
 */
package com.lanberix.streamline.ui.dialog.switch_view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.ui.dialog.base.OffsetDecoration

class SwitchViewDialogUI(private val uiListener: SwitchViewDialogUIListener) {

    private lateinit var context: Context
    private lateinit var btnCancel: View
    private lateinit var viewsAdapter: ViewsAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager

    fun createView(inflater: LayoutInflater): View {
        context = inflater.context
        // With a null parent, the layout params declared on the layout's root are not applied
        // against any container.
        val rootView = inflater.inflate(R.layout.dialog_switch_view, null)
        initViews(rootView)
        return rootView
    }

    private fun initViews(rootView: View) {
        initRecyclerView(rootView)
    }

    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recycler_view)
        layoutManager = object : LinearLayoutManager(context) {
            override fun supportsPredictiveItemAnimations(): Boolean = false
        }
        recyclerView.addItemDecoration(OffsetDecoration(context))
        recyclerView.layoutManager = layoutManager
        // The method reference forwards the item id that the adapter resolves from the clicked
        // position.
        viewsAdapter = ViewsAdapter().apply { setOnItemClickListener(uiListener::onItemClick) }
        recyclerView.adapter = viewsAdapter
        btnCancel = rootView.findViewById<View>(R.id.btn_cancel).apply {
            setOnClickListener { uiListener.onCancelClick() }
        }
    }

    fun setItems(items: Array<ViewItem>, selectedId: Int) {
        viewsAdapter.updateItems(items, selectedId)
    }
}
