/*
 * Adapts the custom-instances screen contract to a USchedulerUserInterface, so code built for that
 * screen can reach the scheduler's toast and progress display. The custom object and the selected
 * view are looked up by modelId and server through DependencyInjector on every call rather than
 * cached, and getActivity returns the injector's MainActivity. Message methods drop null texts and
 * forward the rest to ui as Toast objects of the matching ToastType. Because ui is nullable and
 * always reached by a safe call, every display call does nothing when it is absent. Runnables
 * given to runOnUI are launched in the supplied uiScope.
 */
package com.lanberix.streamline.co_core.adapter

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomViewProviderImpl
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView
import com.lanberix.streamline.co.ui.ocr.OCRDialog
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult
import com.lanberix.streamline.co_core.action.CustomActionViewMode
import com.lanberix.streamline.co_core.action.CustomActionViewType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.json.parameters.custom.ExecBy
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener
import com.lanberix.streamline.domain.uscheduler.USchedulerUserInterface
import com.lanberix.streamline.ui.activity.main.MainActivity
import com.lanberix.streamline.ui.dialog.ListDialogFragment

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * server and modelId together identify the custom object and view this adapter serves; ui may be
 * null.
 */
class USchedulerInstancesView(
    private val uiScope: CoroutineScope,
    private val ui: USchedulerUserInterface?,
    private val server: String,
    private val modelId: Int
) : CustomInstancesView {
    override fun getParentFormId(): Int? = getParentFormId_2()
    /**
     * Resolved through COProviderImpl on every call, so the result reflects the provider's current
     * data for this modelId and server.
     */
    override fun getCustomObject(): CustomObject =
        DependencyInjector.getInstance(COProviderImpl::class.java).getCustomBy(modelId, server)

    /**
     * Returns null when ui is null or has no viewArg; otherwise the provider's resource for that
     * id is cast to CustomView, and a non-null resource of another type would throw
     * ClassCastException.
     */
    override fun getSelectedCustomView(): CustomView? =
        ui?.viewArg?.let {
            DependencyInjector.getInstance(CustomViewProviderImpl::class.java)
                .getResource(server, modelId, it) as CustomView?
        }

    override fun setProgressTaskDialogListener(listener: ProgressTaskDialogListener?) = TODO("Not yet implemented")
    override fun getGroupId(): String? = ""
    /**
     * There is no parent context here: parent instance, parent field id and exec-by are null, and
     * related mode is false.
     */
    override fun getParentInstance(): CustomInstance? = null
    /**
     * Returns a new empty list on each call rather than null, so callers can iterate it directly.
     */
    override fun getParentInstanceFields(): ArrayList<CField>? = ArrayList(0)
    /**
     * Progress show and hide forward straight to ui and are skipped when ui is null.
     */
    override fun hideProgressDialog() {
        ui?.hideProgress()
    }

    /**
     * The activity comes from the injector, not from ui, so it is whatever MainActivity instance
     * the injector currently supplies.
     */
    override fun getActivity(): Activity = DependencyInjector.getInstance(MainActivity::class.java)
    override fun showActionsDialog(
        items: MutableList<ListDialogFragment.ListItem>?,
        style: ListDialogFragment.Style?,
        listener: ListDialogFragment.ListItemClickListener?
    ) = TODO("not implemented")

    override fun reopenView() = TODO("not implemented")
    override fun trySyncInstancesWithServer(doNotUseProgress: Boolean) = TODO("not implemented")
    /**
     * The single-argument show methods build a toast with no title; a null message means nothing
     * is shown.
     */
    override fun showError(error: String?) {
        error?.let {
            ui?.showToast(Toast(message = it, type = ToastType.ERROR))
        }
    }

    /**
     * In the titled variants a null title is passed on as an empty title, but a null message still
     * suppresses the toast.
     */
    override fun showError(title: String?, error: String?) {
        error?.let {
            ui?.showToast(Toast(title = title ?: "", message = it, type = ToastType.ERROR))
        }
    }

    override fun showWarning(warning: String?) {
        warning?.let {
            ui?.showToast(Toast(message = it, type = ToastType.WARNING))
        }
    }

    override fun showWarning(title: String?, warning: String?) {
        warning?.let {
            ui?.showToast(Toast(title = title ?: "", message = it, type = ToastType.WARNING))
        }
    }

    override fun showInfo(info: String?) {
        info?.let {
            ui?.showToast(Toast(message = it, type = ToastType.INFO))
        }
    }

    override fun showInfo(title: String?, message: String?) {
        message?.let {
            ui?.showToast(Toast(title = title ?: "", message = it, type = ToastType.INFO))
        }
    }

    override fun showActionToast(
        message: String?,
        subtitle: String?,
        actionLabel: String?,
        onAction: Runnable?
    ) = TODO("Not yet implemented")

    override fun openInstanceDetailsFragment(coID: Int, ciID: Int, args: Bundle?) = TODO("not implemented")
    override fun openInstanceDetailsFragment(
        coID: Int,
        ciID: Int,
        args: Bundle?,
        viewID: Int,
        readOnly: Boolean,
        forceLoadInstanceFromDB: Boolean
    ) = TODO("not implemented")

    override fun openInstanceDetailsFragment(
        actionResult: CustomActionExecutionResult?,
        args: Bundle?
    ) = TODO("not implemented")

    override fun isInRelatedMode(): Boolean = false
    /**
     * Reports false when ui is null, in line with the show and hide calls doing nothing in that
     * case.
     */
    override val isProgressDialogShowing: Boolean get() = ui?.isProgressShowing() ?: false
    override fun openViewFragment(result: CustomActionExecutionResult?) = TODO("not implemented")
    override fun requestCameraPermissions(listener: OCRDialog.OCRPermissionsListener?) = TODO("Not yet implemented")
    override fun showSyncIcon(resId: Int, listener: View.OnClickListener?) = TODO("not implemented")
    override fun reopenViewAndSyncInstances() = TODO("not implemented")
    override fun getParentFieldId(): Int? = null
    fun getParentFormId_2(): Int = TODO("Not yet implemented")
    override fun getServer(): String = server
    override fun onDatePickFromAction(date: Date?) = TODO("not implemented")
    override fun navigateBack() = TODO("not implemented")
    override fun showProgressDialog() {
        ui?.showProgress()
    }

    /**
     * The runnable is not run inline: it is launched as a coroutine in uiScope, so when and where
     * it runs depends on that scope's dispatcher, and a null runnable launches a coroutine that
     * does nothing.
     */
    override fun runOnUI(runnable: Runnable?) {
        uiScope.launch {
            runnable?.run()
        }
    }

    /**
     * A new default mode is created on each call, so a caller that changes it does not affect
     * later calls.
     */
    override fun getActionViewMode() = CustomActionViewMode()
    /**
     * Each call returns a new view type with calendar set to true.
     */
    override fun getActionViewType(): CustomActionViewType? =
        CustomActionViewType().apply { this.calendar = true }

    override fun getExecBy(): ExecBy? = null
    override fun invalidateActionbarMenu() = TODO("Not yet implemented")
}
