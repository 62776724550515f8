/*
 * Shows a custom-fields form inside a popup. The form view from the base class is wrapped in a
 * toolbar layout built by PopupFormFragmentUI. Back navigation, closing and custom-action results
 * are sent on to a PopupFormCallback that the host sets. The base class's action bar hooks are
 * stubs; the menu and the attachments title go to the popup's own toolbar instead. The toolbar's
 * navigation icon either leaves attachments or opens the form as a full CustomFieldsFragment page.
 */
package com.lanberix.streamline.ui.fragments.geojsonview.vm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.navigation.NavigationPage
import java.io.Serializable

class PopupFormFragment : CustomFieldsFragment(), PopupFormUIListener {
    private val ui = PopupFormFragmentUI(this)
    private var popupFormCallback: PopupFormCallback? = null
    /**
     * Passes each result to the callback only if one is set, and returns true even when none is
     * set.
     */
    private val onCustomActionExecutionListener: CustomActionsOnFormPresenter.OnCustomActionExecutionListener =
        object : CustomActionsOnFormPresenter.OnCustomActionExecutionListener {
            override fun onCustomActionExecuted(result: CustomActionExecutionResult): Boolean {
                val callback = popupFormCallback
                callback?.onCustomActionExecuted(result)
                return true
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        state: Bundle?
    ): View {
        // Inflates the popup layout first so its container exists. The base class's view, which
        // may be null, goes inside it, and the popup layout is returned as the root.
        val parentView = ui.createView(inflater, parent)
        super.onCreateView(inflater, parent, state)?.let {
            ui.addFormView(it)
        }
        return parentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hooks the listener to the presenter once the base class has finished its own view setup.
        customActionsPresenter.setOnCustomActionExecutionListener(onCustomActionExecutionListener)
    }

    override fun canUseNavigateBack(): Boolean = true

    fun setPopupFormCallback(listener: PopupFormCallback) {
        popupFormCallback = listener
    }

    override fun showSyncIcon(@DrawableRes resId: Int, callback: View.OnClickListener?) {
        // stub
    }

    override fun navigateBack() {
        popupFormCallback?.onNavigateBack()
    }

    /**
     * Asks about restoring only when a saved form snapshot exists.
     */
    override fun needAskUserRestoreFromSnapshot(): Boolean = formSnapshotExists()

    override fun setActionBarTitle(title: String) {
        // stub
    }

    override fun setActionBarSubTitle(subTitle: String?) {
        // stub
    }

    override fun setActionBarSubTitleClickListener(callback: View.OnClickListener?) {
        // stub
    }

    override fun hideActionBarTitleIcon() {
        // stub
    }

    override fun hideActionBarSubTitleIcon() {
        // stub
    }

    /**
     * Does nothing if the fragment is not attached. Otherwise it shows the back arrow while
     * attachments are shown, and the open-in-new icon when they are not.
     */
    override fun invalidateActionbarMenu() {
        if (!isAdded) return
        ui.showToolbarNavigationIcon(isShowingAttachments)
        customActionsPresenter.onCreateActionbarMenu(ui.getToolbarMenu())
    }

    override fun showExpandCollapseIcon(@DrawableRes resId: Int, listener: View.OnClickListener?) {
        // stub
    }

    override fun setAttachmentsTitle() {
        ui.setToolbarTitle(getString(R.string.attachments))
    }

    override fun onPopupFormToolbarClick() {
        // While attachments are shown, a toolbar click goes back. Otherwise it opens the form on
        // its own page.
        if (isShowingAttachments) onBackButtonPressed() else showCustomFieldsFragment()
    }

    override fun onBackButtonPressed(): Boolean {
        // Clears the title that setAttachmentsTitle set before the base class handles back.
        ui.setToolbarTitle("")
        return super.onBackButtonPressed()
    }

    /**
     * Every close goes to the host, whatever byBackButton is.
     */
    override fun closeFragment(byBackButton: Boolean) {
        popupFormCallback?.onNavigateBack()
    }

    private fun showCustomFieldsFragment() {
        val page = NavigationPage.Builder()
            .setArguments(makeFormFragmentArgs())
            .buildForClass(CustomFieldsFragment::class.java)
        navigationManager.navigateTo(page, false)
    }

    /**
     * Uses -1 when there is no view or no instance. The capacity of 6 covers the keys added here.
     * form_instance is added only when an instance exists.
     */
    private fun makeFormFragmentArgs(): Bundle {
        val args = Bundle(6)
        args.putInt("view_id", view?.id ?: -1)
        args.putString("server", server)
        args.putInt("form_co_id", co.id)
        args.putInt("form_ci_id", instance?.ciID ?: -1)
        args.putBoolean("auto_snapshot", true)

        instance?.let { args.putSerializable("form_instance", it as Serializable) }

        return args
    }

    override fun onDestroy() {
        // Drops the callback before the base teardown, so the host gets no later events.
        popupFormCallback = null
        super.onDestroy()
    }
}
