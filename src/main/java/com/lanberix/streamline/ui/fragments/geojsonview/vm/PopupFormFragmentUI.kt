/*
 * Builds and holds the popup's views. createView inflates the layout, stores the context and binds
 * the toolbar and the form container. Every other method uses these lateinit fields, so createView
 * must run first or they throw. Clicks on the toolbar's navigation icon go to the
 * PopupFormUIListener.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import android.content.Context
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.lanberix.streamline.R

class PopupFormFragmentUI(private val uiListener: PopupFormUIListener) {
    private lateinit var context: Context
    private lateinit var formContainer: FrameLayout
    private lateinit var toolbar: Toolbar

    fun createView(inflater: LayoutInflater, parent: ViewGroup?): View {
        context = inflater.context
        val parentView = inflater.inflate(R.layout.fragment_popup_form_view, parent, false)
        initViews(parentView)
        return parentView
    }

    private fun initViews(parentView: View) {
        // Toolbar
        toolbar = parentView.findViewById(R.id.toolbar)
        // This is the only route by which toolbar navigation reaches the fragment.
        toolbar.setNavigationOnClickListener { uiListener.onPopupFormToolbarClick() }

        // Container
        formContainer = parentView.findViewById(R.id.form_container)
    }

    fun addFormView(formView: View) {
        formContainer.addView(formView)
    }

    fun showToolbarNavigationIcon(showBack: Boolean) {
        // true selects the left arrow, used when going back; false selects the open-in-new icon.
        if (showBack) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_open_in_new_white_24dp)
        }
    }

    fun getToolbarMenu(): Menu {
        return toolbar.menu
    }

    fun setToolbarTitle(title: String) {
        toolbar.title = title
    }

}
