/*
 * Runs a subclass's background job on an AsyncTask while a non-cancelable progress dialog fragment
 * is shown, then reports success or a StatusException on the main thread. onPreExecute shows the
 * dialog under a per-instance tag and calls onStarted. The worker saves any thrown exception into
 * statusException instead of rethrowing it. onPostExecute hides the dialog and calls onCompleted
 * or onInterrupted depending on that field. Interrupting the dialog cancels the task and
 * interrupts the captured worker thread; execute() starts everything on the executor from
 * getExecutor().
 */
package com.lanberix.streamline.ui.dialog

import android.os.AsyncTask
import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DebugInfoManager
import com.lanberix.streamline.core.controller.DialogProvider
import com.lanberix.streamline.core.controller.MultiServerProvider
import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.controller.manager.DebugInfoManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.AsyncTaskHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.utils.stopwatch.Stopwatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * A negative showCrossInMillis, the default, selects the five-second wait for thresholdInMillis;
 * zero or more is used as given.
 */
abstract class TypedProgressTaskDialog<P> @JvmOverloads constructor(message: String, title: String = "", showCrossInMillis: Long = -1) : AsyncTask<Any, P, Any?>(), BaseDialogFragment.OnInterruptListener {
    private val log: Logger = LoggerFactory.getLogger(TypedProgressTaskDialog::class.java)

    @JvmField
    protected val statusProvider: ResponseStatusProvider = DependencyInjector.getInstance(ResponseStatusProviderImpl::class.java)
    @JvmField
    protected val dialogProvider: DialogProvider = DependencyInjector.getInstance(DialogProviderImpl::class.java)
    @JvmField
    protected val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
    private val multiServerProvider: MultiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl::class.java)
    private val debugInfoManager: DebugInfoManager = DependencyInjector.getInstance(DebugInfoManagerImpl::class.java)
    /**
     * Appending the instance keeps two tasks with the same message from sharing a tag, as long as
     * their toString values differ, so hide(tag) removes only this task's dialog.
     */
    private val tag: String = "Progress: " + message + "_" + this
    protected var useDialogShowing: Boolean = true

    /**
     * Written on the main thread in onPostExecute; volatile makes the write visible to reads from
     * other threads.
     */
    @Volatile
    protected var isFinished: Boolean = false
        private set
    private var statusException: StatusException? = null
    protected var progressDialog: ProgressDialogFragment? = null
    /**
     * Captured when the background work starts, so onInterrupt can interrupt blocking work
     * directly.
     */
    private var workingThread: Thread? = null

    val manageableDialog: ManageableDialog
        get() {
            return progressDialog as ManageableDialog
        }

    init {
        progressDialog = ProgressDialogFragment().apply {
            setMessage(message)
            setTitle(title)
            setCancelable(false)
            setOnInterruptListener(this@TypedProgressTaskDialog)
            thresholdInMillis = if (showCrossInMillis < 0) DEFAULT_CROSS_APPEAR_WAIT_TIME else showCrossInMillis
        }
    }

    protected fun hideMessageView() {
        progressDialog?.messageIsHidden = true
    }

    fun doNotUseDialog() {
        useDialogShowing = false
    }

    fun useDialogShowing(useDialogShowing: Boolean) {
        this.useDialogShowing = useDialogShowing
    }

    fun setCancelOnBackButtonPress(cancelOnBackButtonPress: Boolean) {
        progressDialog?.cancelOnBackButtonPress = cancelOnBackButtonPress
    }

    /**
     * Always returns null; the outcome travels to onPostExecute only through statusException. The
     * stopwatch is stopped, posted and reset after both success and failure.
     */
    override fun doInBackground(vararg params: Any?): Any? {
        workingThread = Thread.currentThread()
        val stopwatch = createStopwatch()
        stopwatch?.start()
        try {
            doInBackground()
        } catch (e: StatusException) {
            statusException = e
            log.toError(e)
        } catch (e: Exception) {
            // Wrapping any other exception keeps onPostExecute on a single error path that only
            // knows StatusException.
            statusException = StatusException(e.message)
            log.toError("Background task get caught error: " + e.message + " \nstackTrace: " + listOf(*e.stackTrace).toString())
        }

        stopwatch?.apply {
            stop()
            debugInfoManager.postStopwatch(multiServerProvider.getDefaultHost(), stopwatchName, elapsedMilliseconds)
            reset()
        }
        return null
    }

    protected open fun createStopwatch(): Stopwatch? {
        return null
    }

    @Throws(StatusException::class)
    protected abstract fun doInBackground()

    override fun onPreExecute() {
        showProgressDialog()
        onStarted()
    }

    /**
     * False when dialogs are disabled, when progressDialog is null, or when the fragment is not
     * yet attached.
     */
    protected val isProgressDialogShowing: Boolean
        get() = useDialogShowing && progressDialog?.isAdded ?: false

    protected fun showProgressDialog() {
        if (useDialogShowing) {
            dialogProvider.show(progressDialog, tag)
        }
    }

    protected open fun onStarted() {

    }

    override fun onPostExecute(anObject: Any?) {
        isFinished = true
        // hideProgressAfterCompleted picks the order. With false the dialog closes before
        // onCompleted or onInterrupted runs. With true it stays visible until those callbacks
        // return.
        if (useDialogShowing && !hideProgressAfterCompleted()) {
            dialogProvider.hide(tag)
        }

        // When the task is cancelled, neither onCompleted nor onInterrupted is called from here.
        if (!isCancelled) {
            if (statusException == null) {
                onCompleted()
            } else {
                throwException()
            }
        }
        if (useDialogShowing && hideProgressAfterCompleted()) {
            dialogProvider.hide(tag)
        }
    }

    // Fills in a message for the status code when the exception carries none
    private fun throwException() {
        // For example, an exception carrying a status but an empty message is replaced by one
        // whose message comes from statusProvider.getMessageForCode for that status.
        if (statusException != null && TextUtils.isEmpty(statusException!!.message)) {
            statusException = StatusException(statusProvider.getMessageForCode(statusException!!.status), statusException!!.status)
        }

        onInterrupted(statusException!!)
    }

    abstract fun onCompleted()

    abstract fun onInterrupted(statusException: StatusException)

    protected fun hideCurrentProgress() {
        if (useDialogShowing) {
            dialogProvider.hide(tag)
        }
    }

    protected open fun hideProgressAfterCompleted(): Boolean {
        return false
    }

    override fun onInterrupt() {
        // cancel(true) marks the task cancelled so the result callbacks are skipped. The explicit
        // interrupt on workingThread lets blocking calls in doInBackground stop early. Failures
        // from interrupt are logged, not rethrown.
        cancel(true)
        try {
            workingThread?.interrupt()
        } catch (e: Exception) {
            log.toError(e)
        }
    }

    fun execute() {
        // With the default THREAD_POOL_EXECUTOR, tasks may run in parallel rather than one after
        // another. Subclasses can supply a different executor.
        AsyncTaskHelper.execute(this, getExecutor())
    }

    protected open fun getExecutor(): Executor {
        return THREAD_POOL_EXECUTOR
    }

    companion object {
        private val DEFAULT_CROSS_APPEAR_WAIT_TIME = TimeUnit.SECONDS.toMillis(5)
    }
}
