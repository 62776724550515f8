/*
 * Runs PrintBaseClientInfoTask with argument true as a progress-dialog task and reports the
 * outcome by toast. It overrides three hooks of ProgressTaskDialog. doInBackground does the work,
 * onCompleted shows a localized success message, and onInterrupted logs the StatusException and
 * shows its message. Its logger, toast provider and localization provider are resolved when the
 * task is constructed, not passed in.
 */
package com.lanberix.streamline.ui.fragments.debug

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.ToastProvider
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.controller.task.PrintBaseClientInfoTask
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog

class SaveMetaTask(message: String) : ProgressTaskDialog(message) {

    private val log: Logger = LoggerFactory.getLogger(SaveMetaTask::class.java)
    private var toastProvider: ToastProvider =
        DependencyInjector.getInstance(ToastProviderImpl::class.java)
    private var l10N: L10NProvider = DependencyInjector.getInstance(L10NProviderImpl::class.java)

    /**
     * Calls run() directly, so the task executes on whatever thread invokes this hook.
     */
    override fun doInBackground() {
        val task = PrintBaseClientInfoTask(true)
        task.run()
    }

    override fun onCompleted() {
        toastProvider.showInfo(l10N.getStringFor(R.string.success))
    }

    override fun onInterrupted(statusException: StatusException) {
        log.toError(statusException)
        toastProvider.showError(statusException.message)
    }
}
