package com.lanberix.common.task

import android.os.Handler
import android.os.Looper

/**
 * Base wrapper runnable-task which executes code on the thread it is run on.
 * Allows to override two methods: one of which is called on the UI thread
 * when 'execute' finished without error and another one which is called
 * when 'execute' was interrupted by an exception.
 */
abstract class RunnableTask(private val onFinish: Runnable? = null) : Runnable {

    /**
     * onFinish runs once either way: on the main thread after onCompleted, or on the calling
     * thread after onInterrupted.
     */
    override fun run() {
        try {
            execute()
            runCompletedOnUI()
        } catch (exception: Exception) {
            onInterrupted(exception)
            notifyOnFinishCallback()
        }
    }

    private fun runCompletedOnUI() {
        Handler(Looper.getMainLooper()).post {
            onCompleted()
            notifyOnFinishCallback()
        }
    }

    protected open fun onCompleted() {
        // just wrapper method, must be overridden if it necessary.
    }

    private fun notifyOnFinishCallback() {
        onFinish?.run()
    }

    protected open fun onInterrupted(exception: Exception) {
        // just wrapper method, must be overridden if it necessary.
    }
    /**
     * Only Exception is caught, so an Error from execute skips both onInterrupted and onFinish.
     */
    @Throws(Exception::class)
    protected abstract fun execute()
}
