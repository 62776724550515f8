/*
 * Shows at most one permission AttentionDialog at a time, using the context and fragment manager
 * given in onAttach. Each show call first dismisses the current dialog. The new dialog's button
 * listeners dismiss it before running the caller's callback. Opening app settings sets a flag that
 * resetPermissionsSettingsShown reads and clears.
 */
package com.lanberix.streamline.utils

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.data.utils.IntentUtils

class PermissionDialogHelper {

    private var context: Context? = null
    private var fragmentManager: FragmentManager? = null
    private var dialog: DialogFragment? = null
    /**
     * Set only in onAttach, so a show call before onAttach throws because the property is still
     * uninitialised.
     */
    private lateinit var l10n: L10NProvider

    /**
     * Set when the settings screen is opened and cleared only by resetPermissionsSettingsShown.
     */
    private var permissionsSettingsShown: Boolean = false

    fun onAttach(context: Context, fragmentManager: FragmentManager) {
        this.context = context
        this.fragmentManager = fragmentManager
        l10n = DependencyInjector.getInstance(L10NProviderImpl::class.java)
    }

    /**
     * Leaves the current dialog and the flag in place, so a later close still dismisses that
     * dialog.
     */
    fun onDetach() {
        context = null
        fragmentManager = null
    }

    fun showRequiredPermissionOKDialog(
            @StringRes messageResId: Int,
            positiveListener: OnPositiveListener
    ) {
        // A null negative listener makes AttentionDialog hide its negative button, leaving only
        // the positive one.
        showAttentionDialog(messageResId, View.OnClickListener {
            closeAttentionDialog()
            positiveListener.onPositive()
        }, null)
    }

    fun showRequiredPermissionDialog(
            @StringRes messageResId: Int,
            positiveListener: OnPositiveListener
    ) {
        showRequiredPermissionDialog(messageResId, positiveListener, null)
    }

    fun showRequiredPermissionDialog(
            @StringRes messageResId: Int,
            positiveListener: OnPositiveListener,
            negativeListener: OnNegativeListener? = null
    ) {
        showAttentionDialog(messageResId, View.OnClickListener {
            closeAttentionDialog()
            positiveListener.onPositive()
        }, View.OnClickListener {
            closeAttentionDialog()
            negativeListener?.onNegative()
        })
    }

    fun resetPermissionsSettingsShown() : Boolean {
        // Returns the value held before the reset, so true is given once per settings visit.
        return permissionsSettingsShown.also {
            permissionsSettingsShown = false
        }
    }

    fun showAllowPermissionInSettingsDialog(@StringRes messageResId: Int) {
        showAllowPermissionInSettingsDialog(messageResId, null)
    }

    fun showAllowPermissionInSettingsDialog(
            @StringRes messageResId: Int,
            negativeListener: OnNegativeListener? = null
    ) {
        showAttentionDialog(messageResId, View.OnClickListener {
            // Without a context the settings screen is skipped and the dialog only closes.
            context?.let {
                showAppSettingsDialog(it)
            }
            closeAttentionDialog()
        }, View.OnClickListener {
            closeAttentionDialog()
            negativeListener?.onNegative()
        })
    }

    private fun showAttentionDialog(
            @StringRes messageResId: Int,
            onPositiveListener: View.OnClickListener?,
            onNegativeListener: View.OnClickListener?
    ) {
        closeAttentionDialog()

        // A message the provider cannot resolve is shown as empty text.
        dialog = AttentionDialog(l10n.getStringFor(messageResId) ?: "").apply {
            onPositiveClick = onPositiveListener
            onNegativeClick = onNegativeListener
        }

        dialog?.let {
            // With no fragment manager, the new dialog is stored but never shown, so
            // isDialogVisible stays false.
            fragmentManager?.let { fm ->
                it.show(fm, "permission_dialog_helper_attention_dialog")
            }
        }
    }

    private fun closeAttentionDialog() {
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    fun showAppSettingsDialog(context: Context) {
        context.startActivity(IntentUtils.appSettings(context))
        permissionsSettingsShown = true
    }

    fun isDialogVisible() : Boolean {
        // False when no dialog is held, or when its underlying Dialog is not yet created or is not
        // showing.
        return dialog?.dialog?.isShowing == true
    }

}
