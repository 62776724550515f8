/*
 * Base fragment that binds a MvvmViewModel's title, subtitle, progress and toast streams to the
 * action bar, the dialog provider and the toast provider once the activity is created. Observers
 * are tied to viewLifecycleOwner. Progress uses a single dialog slot: showProgress clears the
 * previous dialog before creating a new one, and hideProgress empties the slot, including on
 * detach.
 */
package com.lanberix.streamline.ui.fragments.base

import android.os.Bundle
import com.lanberix.streamline.R
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.navigation.AboveFragment
import com.lanberix.streamline.ui.dialog.BaseDialogFragment
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment
import java.util.concurrent.TimeUnit

abstract class MvvmFragment(
    clazz: Class<*> = MvvmFragment::class.java,
) : AboveFragment(clazz) {

    /**
     * Supplied by subclasses; it is read in onActivityCreated and by title, so it must be ready
     * before either runs.
     */
    abstract val viewModel: MvvmViewModel

    private var progressDialog: ProgressDialogFragment? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.observeTitle(viewLifecycleOwner) { title ->
            mainView.setActionBarTitle(title)
        }

        viewModel.observeSubtitle(viewLifecycleOwner) { data ->
            data.text?.let { mainView.setActionBarSubTitle(it) }
            data.iconRes?.let { resId ->
                mainView.showActionBarSubTitleIcon(resId) { data.onIconClick() }
            }
        }

        viewModel.observeProgressState(viewLifecycleOwner) { data ->
            if (data.isShowing) showProgress(data)
            else hideProgress()
        }

        viewModel.observeToastState(viewLifecycleOwner) { title, message, type ->
            when (type) {
                ToastType.INFO -> toastProvider.showInfo(title, message)
                ToastType.WARNING -> toastProvider.showWarning(title, message)
                ToastType.ERROR -> toastProvider.showError(title, message)
                else -> {}
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dismisses any open progress dialog when the fragment detaches and empties the slot.
        hideProgress()
    }

    override val title: String
        get() = viewModel.getTitle()

    /**
     * True from showProgress until the next hideProgress; it tracks the slot, not whether a dialog
     * is visible.
     */
    protected val isProgressShowing get() = progressDialog != null

    protected fun showProgress() {
        // Uses the localized please-wait message; every other field keeps the ProgressData
        // defaults.
        val message = l10n.getStringFor(R.string.progress_please_wait)
        showProgress(ProgressData(isShowing = true, message = message))
    }

    protected fun showProgress(progressData: ProgressData) {
        hideProgress()
        progressDialog = ProgressDialogFragment().apply {
            setTitle("")
            setMessage(progressData.message)
            setCancelable(progressData.cancelable)

            // 可取消的进度阈值为 5 秒，不可取消的进度阈值为 1 天
            setThresholdInMillis(if (progressData.cancelable)
                TimeUnit.SECONDS.toMillis(5)
            else
                TimeUnit.DAYS.toMillis(1))

            // A listener is set only when the dialog is cancelable and an action exists; otherwise
            // cancelAction is never invoked from here.
            if (progressData.cancelable && progressData.cancelAction != null) {
                setOnInterruptListener(BaseDialogFragment.OnInterruptListener {
                    progressData.cancelAction.invoke()
                })
            }
        }
        // The tag includes this fragment's hashCode, so dialogs from different fragments get
        // distinct tags.
        val tag = "blocking_progress_${hashCode()}"
        // If dialogProvider is null, nothing is shown, yet progressDialog stays set and
        // isProgressShowing reports true.
        dialogProvider?.show(progressDialog!!, tag)
    }

    protected fun hideProgress() {
        val dialog = progressDialog
        // The field is nulled before the hide call, so the slot is empty even when dialogProvider
        // is null; dialog may itself be null and is passed on as is.
        progressDialog = null
        dialogProvider?.hide(dialog)
    }

}
