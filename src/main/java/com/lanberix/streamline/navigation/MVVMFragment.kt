/*
 * Base fragment that binds a BaseViewModel to the screen. onViewCreated hands the fragment
 * arguments to the view model, and onActivityCreated starts observing its BaseViewState for the
 * view's lifecycle. Each state may carry a Toast, which is shown and then acknowledged back to the
 * view model. It may also carry a BlockingProgress, whose presence or absence shows or hides a
 * single non-cancelable progress dialog tracked in progressDialog.
 */
package com.lanberix.streamline.navigation

import android.os.Bundle
import android.view.View

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.base.UserInterface
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment
import com.lanberix.streamline.ui.fragments.BaseFragment

import java.util.concurrent.TimeUnit

/**
 * Base presentation layer fragment with common lifecycle logic:
 * - subscription to [BaseViewModel] state
 * - routing [Toast] to [ToastProviderImpl]
 * - showing and hiding the blocking progress dialog
 */
abstract class MVVMFragment<T : BaseFragment, V : UserInterface>(
    fragmentClass: Class<T>,
) : AboveFragment(fragmentClass) {

    /**
     * Holds the dialog this fragment showed; it is cleared before hiding, so a later state can
     * create a fresh one.
     */
    private var progressDialog: ProgressDialogFragment? = null

    abstract fun getViewModel(): BaseViewModel<V>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments become Bundle.EMPTY, so the view model never receives null.
        getViewModel().onViewCreated((arguments ?: Bundle.EMPTY))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner, so updates stop with the view rather than with the
        // fragment.
        getViewModel().observe(viewLifecycleOwner) { state: BaseViewState ->
            state.toast?.let { toast: Toast -> updateToast(toast) }
            updateBlockingProgress(state.blockingProgress)
        }
    }

    private fun updateToast(toast: Toast) {
        val toastProvider = DependencyInjector.getInstance(ToastProviderImpl::class.java)
        when (toast.type) {
            ToastType.INFO -> toastProvider.showInfo(title, toast.message)
            ToastType.WARNING -> toastProvider.showWarning(title, toast.message)
            ToastType.ERROR -> toastProvider.showError(title, toast.message)
            else -> {}
        }
        // Called after every toast, including types with no branch, which are never shown.
        getViewModel().onToastShown()
    }

    private fun updateBlockingProgress(blockingProgress: BlockingProgress?) {
        // Only a change between shown and hidden acts; a repeated non-null progress keeps the
        // current dialog and its first message.
        when {
            blockingProgress != null && !isProgressDialogShowing -> showProgressDialog(
                blockingProgress
                    .message)
            blockingProgress == null && isProgressDialogShowing -> hideProgressDialog()
        }
    }

    /**
     * A dialog that was created but is not added counts as not showing.
     */
    private val isProgressDialogShowing: Boolean
        get() = progressDialog != null && (progressDialog?.isAdded ?: false)

    private fun showProgressDialog(message: String?) {
        if (isProgressDialogShowing) return
        val dialog = ProgressDialogFragment()
        progressDialog = dialog
        dialog.setTitle("")
        dialog.setMessage(if (message != null) message else l10n.getStringFor(R.string.progress_please_wait))
        dialog.setCancelable(false)
        dialog.setThresholdInMillis(TimeUnit.DAYS.toMillis(1))
        // The hash code makes the tag differ for each dialog instance.
        val tag: String = "blocking_progress_" + dialog.hashCode()
        dialogProvider.show(dialog, tag)
    }

    private fun hideProgressDialog() {
        if (isProgressDialogShowing) {
            val dialog = progressDialog
            // The field is cleared before hiding, so isProgressDialogShowing is false from here
            // on.
            progressDialog = null
            dialogProvider.hide(dialog)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Hides any dialog still showing, so it does not stay up after the fragment detaches.
        hideProgressDialog()
    }
}
