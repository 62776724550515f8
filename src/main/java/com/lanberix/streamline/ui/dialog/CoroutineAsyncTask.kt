package com.lanberix.streamline.ui.dialog

import com.lanberix.streamline.core.controller.ResponseStatusProvider
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Coroutine-based version of AsyncTask for Android development.
 *
 * @property logger a Logger instance.
 * @property statusProvider a ResponseStatusProvider instance.
 * @property coroutineContext the Coroutine Context of the Task.
 */
abstract class CoroutineAsyncTask(protected val logger: Logger, protected val statusProvider: ResponseStatusProvider) : CoroutineScope {

    /**
     * Prefix for every log line this class writes.
     */
    private val TAG: String? = CoroutineAsyncTask::class.qualifiedName

    private var job : Job? = null

    private var statusException : StatusException? = null

    /**
     * A flag to indicate whether the Task is finished.
     */
    private var finished = false

    /**
     * Logs uncaught coroutine exceptions by message only, so they do not propagate to the default
     * handler.
     */
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) = logger.toError(TAG + " Coroutine exception: " + exception.message)
    }

    /**
     * Work starts on IO. Only the pre- and post-execute steps switch to Main.
     */
    override val coroutineContext = Dispatchers.IO + exceptionHandler

    /**
     * The method evoked before executing task.
     */
    protected open fun onPreExecute() {
        // Subclasses that override onPreExecute without calling super also skip onStarted.
        onStarted()
    }

    /**
     * The method evoked from the onPreExecute() method.
     */
    protected open fun onStarted() {

    }

    /**
     * Carries out the suspend doInBackground method and captures the exceptions and errors.
     */
    internal suspend fun doInBackgroundSafe() {

        try {

            doInBackground()

        } catch (canceledException: CancellationException) {

            // Cancellation is logged but leaves statusException unset, so it is not reported
            // through onInterrupted.
            logger.toError(TAG + " doInBackground exception: " + canceledException.message)

        } catch (statusException: StatusException) {

            this.statusException = statusException

            logger.toError(statusException)

        } catch (e: Exception) {

            // Other exceptions are wrapped without a status, so onPostExecute still routes them to
            // onInterrupted.
            statusException = StatusException(e.message)

            e.also {
                logger.toError(TAG + " background task get caught unknown error: " + it.stackTrace.toList().toString())
            }

        }


    }

    /**
     * The method will be executed after the execution of the
     * doInBackground method completed.
     */
    protected open suspend fun onPostExecute() {

        // set the flag
        finished = true

        // finished is already set, so isFinished is true even when this returns early.
        if (!isActive) return

        if (statusException == null) {

            onCompleted()

        } else {

            throwException()

        }
    }

    /**
     * Will be executed when exception is captured.
     */
    protected fun throwException() {

        statusException?.also {

            if (it.message.isNullOrEmpty()) {

                // An empty or null message is replaced with the provider's text for the same
                // status code. The status is kept.
                statusException = StatusException(statusProvider.getMessageForCode(it.status), it.status)
            }
        }

        onInterrupted(statusException)
    }

    /**
     * Abstract method, carries out the task in background.
     */
    @Throws(StatusException::class)
    protected abstract suspend fun doInBackground()

    /**
     * Will be executed after the completion of the doInBackground method.
     */
    protected abstract suspend fun onCompleted()

    /**
     * Will be executed when the doInBackground method failed with an exception.
     */
    protected abstract fun onInterrupted(statusException: StatusException?)

    /**
     * Will be executed when the task is cancelled.
     */
    open fun onInterrupt() { }

    /**
     * A getter method of the flag to indicate the Task is finished.
     */
    protected val isFinished: Boolean
        get() = finished

    /**
     * Cancel the task and call the onInterrupt method.
     */
    open fun cancel() {

        // If execute was never called, job is null and only onInterrupt runs.
        job?.cancel()

        onInterrupt()
    }

    /**
     * The entrance method, will start the execution of the task.
     */
    suspend open fun execute() {

        // The job is kept so cancel() can stop this run.
        job = CoroutineScope(coroutineContext).launch {

            // main thread is set to pre-execution
            withContext(Dispatchers.Main) {
                onPreExecute()
            }

            // background task
            doInBackgroundSafe()

            // main thread is set to post-execution
            withContext(Dispatchers.Main) {
                onPostExecute()
            }
        }

        // execute suspends until pre-execute, background work and post-execute have all finished.
        job?.join()

    }

}
