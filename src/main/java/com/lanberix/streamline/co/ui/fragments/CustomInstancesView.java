/*
 * Declares what a screen showing custom instances must provide to the code that drives it. That
 * includes parent form, instance and field context for related mode, navigation to instance
 * details and views, info, warning and error messages, and the progress dialog inherited from
 * JSProgressDialogWrapper. It also covers an actions list dialog, syncing instances with the
 * server, action result toasts, the sync icon, camera permission requests for OCR, and the current
 * custom object and selected view. Implementations are expected to run UI work through runOnUI.
 */
package com.lanberix.streamline.co.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface CustomInstancesView extends JSProgressDialogWrapper {

    /**
     * The parent getters describe the instance this list is shown under, which matters when
     * isInRelatedMode is true.
     */
    Integer getParentFormId();

    ArrayList<CField> getParentInstanceFields();

    Integer getParentFieldId();

    CustomInstance getParentInstance();

    Activity getActivity();

    boolean isInRelatedMode();

    void navigateBack();

    String getGroupId();

    String getServer();

    void openInstanceDetailsFragment(CustomActionExecutionResult result, Bundle arguments);

    void openViewFragment(CustomActionExecutionResult action);

    /**
     * The overloads differ in how much context they take: a result with arguments, or explicit
     * form and instance ids, optionally with a parent action id, an edit flag and a
     * pending-changes flag.
     */
    void openInstanceDetailsFragment(final int formId, final int instanceId, final Bundle args);

    void openInstanceDetailsFragment(int actionFormId, int parentInstanceId, Bundle args, final int parentActionId, boolean canEdit, boolean usePendingChanges);

    void runOnUI(final Runnable runnable);

    void onDatePickFromAction(Date fillData);

    void showInfo(String title, String text);

    void showInfo(String text);

    void showError(String title, String text);

    void showError(String text);

    void showWarning(String title, String text);

    void showWarning(String text);

    CustomActionViewType getActionViewType();

    CustomActionViewMode getActionViewMode();

    /**
     * These redeclare the progress dialog methods from JSProgressDialogWrapper.
     */
    @Override
    boolean isProgressDialogShowing();

    @Override
    void showProgressDialog();

    @Override
    void hideProgressDialog();

    void setProgressTaskDialogListener(ProgressTaskDialogListener progressTaskDialogListener);

    void showActionsDialog(List<ListDialogFragment.ListItem> actions, ListDialogFragment.Style stand_alone, ListDialogFragment.ListItemClickListener listener);

    void reopenViewAndSyncInstances();

    void trySyncInstancesWithServer(boolean showDialog);

    /**
     * Shows a toast naming the executed action and any error, with a retry label whose click runs
     * the given Runnable.
     */
    void showActionToast(String actionExecuted, String errorMsg, String retry, Runnable runnable);

    void showSyncIcon(int icon, View.OnClickListener listener);

    void invalidateActionbarMenu();

    ExecBy getExecBy();

    void requestCameraPermissions(OCRDialog.OCRPermissionsListener permissionsListener);

    CustomObject getCustomObject();

    CustomView getSelectedCustomView();

    void reopenView();
}
