/*
 * Base for coroutine-run background tasks that show a progress dialog while they work. The
 * ProgressDialogFragment is built lazily and copies the message, title, back-press flag and cross
 * delay only when it is created, so the setters must run before the dialog is first touched.
 * onPreExecute shows the dialog through the DialogProvider. onPostExecute hides it only when a
 * subclass opts in through hideProgressAfterCompleted. cancel hides it if it is attached. With
 * useDialogShowing off, showing, hiding and progress updates are skipped.
 */
package com.lanberix.streamline.ui.dialog

import com.lanberix.streamline.core.controller.DialogProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.domain.Logger

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

abstract class BaseProgressDialog(
    logger: Logger,
    statusProvider: ResponseStatusProvider,
    protected val dialogProvider: DialogProvider
) : CoroutineAsyncTask(logger, statusProvider),
    ProgressDialog,
    ManageableDialog,
    BaseDialogFragment.OnInterruptListener,
    CoroutineScope {

    /**
     * The tag is fixed on first access, so show and hide always use the same string even if the
     * message changes later; hashCode keeps apart two instances that have the same message.
     */
    private val TAG_PROGRESS by lazy { "Progress: ${message}_${hashCode()}" }

    private var message: String? = null
    private var title: String? = null
    private var cancelOnBackButtonPress: Boolean = false

    // a negative value means DEFAULT_CROSS_APPEAR_WAIT_TIME is used
    private var showCrossInMillis: Long = -1L

    protected fun setMessage(message: String?) { this.message = message }
    protected fun setTitle(title: String?) { this.title = title }
    protected fun setCancelOnBackButtonPress(cancel: Boolean) { cancelOnBackButtonPress = cancel }
    protected fun setShowCrossInMillis(millis: Long) { showCrossInMillis = millis }

    private val DEFAULT_CROSS_APPEAR_WAIT_TIME = TimeUnit.SECONDS.toMillis(5)
    private val progressDialog by lazy {
        ProgressDialogFragment().apply {
            message = this@BaseProgressDialog.message
            title = this@BaseProgressDialog.title
            // Setting isCancelable to false stops the fragment from being dismissed directly;
            // back-press behaviour is passed in through cancelOnBackButtonPress instead.
            isCancelable = false
            cancelOnBackButtonPress = this@BaseProgressDialog.cancelOnBackButtonPress
            onInterruptListener = this@BaseProgressDialog
            // For example, a showCrossInMillis left at -1 gives 5000 ms, while 0 is kept as 0.
            thresholdInMillis = if (this@BaseProgressDialog.showCrossInMillis < 0) DEFAULT_CROSS_APPEAR_WAIT_TIME else this@BaseProgressDialog.showCrossInMillis
        }
    }

    private var useDialogShowing = true

    override fun forbidCancel() {
        progressDialog.forbidCancel()
    }

    override fun addInfo(name: String, value: String) {
        progressDialog.addInfo(name, value)
    }

    override fun updateInfo(infos: Map<String, String>) {
        progressDialog.updateInfo(infos)
    }

    override fun updateMessage(message: String) {
        progressDialog.updateMessage(message)
    }

    override fun showMessage() {
        progressDialog.showMessage()
    }

    override fun updateProgress(percent: Int) {
        progressDialog.updateProgress(percent)
    }

    /**
     * isAdded is false both before the dialog is shown and after it is removed; it is always false
     * while useDialogShowing is off.
     */
    protected open fun isProgressDialogShowing() = useDialogShowing && progressDialog.isAdded

    protected open fun showProgressDialog() {
        if (useDialogShowing) {
            dialogProvider.show(progressDialog, TAG_PROGRESS)
        }
    }

    protected open fun onProgressUpdate(vararg progress: Int) {
        if (useDialogShowing) {
            // Only the first value is read, so callers must pass at least one percent.
            progressDialog.updateProgress(progress[0])
        }
    }

    override fun onPreExecute() {
        // The dialog is shown before the parent's pre-execute step runs.
        showProgressDialog()
        super.onPreExecute()
    }

    override suspend fun onPostExecute() {
        super.onPostExecute()
        if (useDialogShowing && hideProgressAfterCompleted()) {
            dialogProvider.hide(TAG_PROGRESS)
        }
    }

    protected open fun hideProgressAfterCompleted(): Boolean = false

    protected fun hideMessageView() {
        progressDialog.setMessageIsHidden(true)
    }

    protected fun hideCurrentProgress() {
        if (useDialogShowing) {
            dialogProvider.hide(TAG_PROGRESS)
        }
    }

    protected fun useDialogShowing(useDialogShowing: Boolean) {
        this.useDialogShowing = useDialogShowing
    }

    override fun cancel() {
        // The guard avoids asking the provider to hide a dialog that was never added.
        if (isProgressDialogShowing()) {
            hideCurrentProgress()
        }

        super.cancel()
    }
}
