/*
 * Defines the host screen of a custom form. It gives access to the form's data (object, instance,
 * field lists, modified fields, form and parent ids), controls the screen (navigation, dialogs,
 * progress, toolbar icons, keyboard), and starts actions from fields (camera, barcode, map, custom
 * actions, embedded pages, attachments). Because it extends
 * JSEnvironmentBuilderForForm.OnUIRuleExecuteRepeat and JSProgressDialogWrapper, any
 * implementation must also fill those roles for script execution. The type is only a contract, so
 * the order of calls and the sharing of state depend on the implementing class.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForForm;
import com.lanberix.streamline.co.delegates.CustomInstanceSaver;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.js.JSProgressDialogWrapper;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

public interface CustomFormView extends JSEnvironmentBuilderForForm.OnUIRuleExecuteRepeat, JSProgressDialogWrapper {

    /**
     * Returns a yes-or-no check of a candidate value against the given field, and does not change
     * any state.
     */
    boolean isValueValid(CField field, String value);

    void rebuildForm();

    CustomObject getCO();

    CustomInstance getInstance();

    /**
     * Takes work that must run on the UI thread, which lets code on other threads reach views
     * through this interface.
     */
    void runOnUI(Runnable runnable);

    List<CField> getCurrentInstanceFields();

    List<CField> getAllPagesFields();

    /**
     * A set, so each integer appears at most once however many times the same entry changes.
     */
    Set<Integer> getModifiedFields();

    List<CField> getParentInstanceFields();

    void navigateBack();

    CustomForm getForm();

    Integer getFormId();

    Integer getParentFormId();

    Integer getParentFieldId();

    CustomObject getParentCO();

    void invalidateActionbarMenu();

    void hideCoreInventoryChecklist(boolean isFinished);

    void setProgressTaskDialogListener(ProgressTaskDialogListener listener);

    /**
     * Matches the method of the same name in FieldsPageView, so one implementation can serve both
     * contracts.
     */
    void showAddCommentDialog(FormListFieldItem section);

    PrivilegeLevel getPrivilegeLevel();

    NavigationManager getNavigationManager();

    FormMode getFormMode();

    Bundle getArgsForSameForm();

    void forceBurgerButtonClick();

    void forceBackButtonClick();

    void runFieldCustomAction(CustomAction customAction);

    void openForm(int formId, int instanceID);

    boolean isNewInstance();

    void openEmbeddedPage(String label, EmbeddedView view);

    void collapseItems();

    void openFirstTabWithEmptyMandatoryField();

    void openInstanceAttachments();

    void openVideoCameraFor(FormListFieldItem item);

    void openPhotoCameraFor(FormListFieldItem item);

    void pickLocationFor(FormListFieldItem item);

    void handleRadioButtonCheck(FormListFieldItem item, int checkedRadioButtonId);

    boolean isShowingAttachments();

    Activity getActivity();

    void openMapCo2(int coId, int ciId);

    void expandInventoryItems();

    /**
     * Callers must handle URISyntaxException, which signals a string that cannot be parsed as a
     * URI.
     */
    void onUrlReceived(String url) throws URISyntaxException;

    /**
     * Paired with stopListenFieldsManualChanges; callers that start listening are expected to stop
     * again.
     */
    void startListenFieldsManualChanges();

    void stopListenFieldsManualChanges();

    List<FormListRelatedItem> getVisibleRelatedItems();

    void hideSwipeRefreshProgress();

    void expandItems();

    String getServer();

    CustomInstanceSaver geInstanceSaver();

    boolean isShowingCoreInventoryChecklist();

    void makePresave();

    Bundle getArguments();

    String getViewGroupId();

    void hideKeyboardIfShowing();

    void refreshInstanceFillParameters();

    boolean canAttachOffline();

    void onSavedLocally();

    void showSyncIcon(int resId, View.OnClickListener listener);

    void showExpandCollapseIcon(int expandCollapseIcon, View.OnClickListener listener);

    FormActionsInterceptor geActionsInterceptor();

    void requestCameraPermissions(OCRDialog.OCRPermissionsListener listener);

    JSCustomContext.MapModeListener getMapModeListener();

    CustomView getOpenedView();

    /**
     * The result is passed back through the FormBuildListener argument rather than as a return
     * value.
     */
    void onTextFieldValueChanged(CField field, String value, FormBuildListener listener);

    void showInfo(String title, String message);

    /**
     * The warning and error methods each come with and without a title.
     */
    void showWarning(String message);

    void showWarning(String title, String message);

    void showError(String message);

    void showError(String title, String message);

    void hideProgressDialog();

    void showProgressDialog();

    void refreshPages();

    String gerErrorMessage(CField field, String defaultValue);

    void openBarcodeScannerFor(FormListFieldItem item);

    void applyDynamicParameters(CustomInstance instance, List<CField> fields);

    void setInstance(CustomInstance instance);

    void highlightEmptyMandatoryFields();

    boolean isOkByMandatoryCheck(CField field);

    void showDialog(BaseDialogFragment fragment, String tag);

    void showInfo(String message);

    PagesStateHolder getPagesStateHolder();

    ExecBy getExecBy();

    void showCoreInventoryChecklist(CoreInventoryChecklistData checklistData);

    boolean formItemsExpanded();

    void handleClickOn(FormListItem item);

    String getJSFormMode();

    void close(Bundle args);

    /**
     * Returns a boolean result of running the rule for the given event in the given environment.
     */
    boolean executeUIRuleFor(JSEnvironment environment, UIEvent event);
}
