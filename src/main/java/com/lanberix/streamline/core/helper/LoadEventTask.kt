/*
 * Finds the event for the record in a custom action result, then opens it. doInBackground checks
 * the local database first and asks the server only if nothing was found there. When the result
 * carries a callback script, it also attaches a COToCoreRelation holding the form view to the
 * stored event. onCompleted shows an error toast when no event was found, or opens the event
 * through OpenEventTask. onInterrupted shows the StatusException message instead.
 */
package com.lanberix.streamline.core.helper

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.entities.COToCoreRelation
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView
import com.lanberix.streamline.co.utils.COAttachmentHelper
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.core.controller.EventProvider
import com.lanberix.streamline.core.controller.provider.EventProviderImpl
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.model.Event
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog

class LoadEventTask(private val result: CustomActionExecutionResult, private val formView: CustomFormView?) : ProgressTaskDialog() {
    /**
     * Written in doInBackground and read in onCompleted, which treats null as not found.
     */
    private var event: Event? = null

    @Throws(StatusException::class)
    override fun doInBackground() {
        val eventProvider: EventProvider = DependencyInjector.getInstance(EventProviderImpl::class.java)
        event = eventProvider.findEventInDB(result.coreTableRecord)
        if (event == null) {
            event = eventProvider.findEventOnServer(result.coreTableRecord)
        }
        if (!TextUtils.isEmpty(result.callbackScript)) {
            try {
                // This re-reads the event from the database instead of using the field, so the
                // relation is saved on the stored copy. Any exception from the lookup or the save
                // is logged, and the task still completes.
                val event = eventProvider.findEventInDB(result.coreTableRecord)
                event.coRelation = COToCoreRelation(formView, result.callbackScript)
                eventProvider.saveEventToDB(event)
                // The saved object can differ from the one that will be opened, so the relation is
                // copied onto the field as well.
                this.event?.coRelation = event.coRelation
            } catch (ex: Exception) {
                COAttachmentHelper.log.toError(ex)
            }
        }
    }

    /**
     * A local copy is taken so the null check smart-casts the value for OpenEventTask.
     */
    override fun onCompleted() {
        val event = event
        if (event == null) {
            DependencyInjector.getInstance(ToastProviderImpl::class.java).showError("Event not found")
            return
        }
        OpenEventTask(event, null).open()
    }

    override fun onInterrupted(se: StatusException) {
        DependencyInjector.getInstance(ToastProviderImpl::class.java).showError(se.message)
    }

}
