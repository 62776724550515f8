/*
 * Represents a related-list entry inside a custom form and also serves as the CustomInstancesView
 * for that list, so action presenters can drive it like a standalone instances screen. Messages,
 * progress dialogs and camera permission requests are forwarded to the enclosing formView.
 * Navigation builds a Bundle carrying the parent instance, its fields and return ids, and hands a
 * NavigationPage to the injected NavigationManager. formView must be assigned before most calls,
 * because only getActivity checks it for null. Equality and hashing rest on server and id alone.
 */
package com.lanberix.streamline.co.ui.fragments.form;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonParseException;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.presenters.ActionsMenuBuilder;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FormListRelatedItem extends FormListItem implements CustomInstancesView  {
    /**
     * Tag under which dialogProvider shows the actions list dialog.
     */
    private static final String KEY_ACTIONS_MENU_ON_VIEW = "actions_menu_on_view";

    protected DialogProvider dialogProvider;
    protected NavigationManager navigationManager;

    public String server;
    /**
     * Related id passed to the constructor; with server it forms the item's identity in equals and
     * hashCode.
     */
    public long id;
    public String name;
    public String count;
    /**
     * Set to LOADING by the constructor; nothing in this class changes it afterwards.
     */
    public CustomRelatedItem.SyncStatus syncStatus;

    public CustomView relatedView;
    public CustomObject relatedCO;
    /**
     * Enclosing form; the delegating methods dereference it without a null check, so it must be
     * set before they run.
     */
    public CustomFormView formView;
    public ActionsMenuBuilder menuBuilder;
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    /**
     * Dependencies come from DependencyInjector, so the injector must be ready before
     * construction; the item always takes a single column.
     */
    public FormListRelatedItem(String server, long relatedId, String name, String count) {
        syncStatus = CustomRelatedItem.SyncStatus.LOADING;
        this.server = server;
        this.id = relatedId;
        this.name = name;
        this.count = count;
        this.columnSpan = 1;

        this.navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        this.dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
    }

    @Override
    FormListItemType getType() {
        return FormListItemType.RELATED_LIST;
    }

    @Override
    public CustomObject getCustomObject() {
        return relatedCO;
    }

    @Override
    public CustomView getSelectedCustomView() {
        return relatedView;
    }

    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public CustomInstance getParentInstance() {
        // Read live from formView on each call, so it reflects the form's current instance.
        return formView.getInstance();
    }

    @Override
    public ArrayList<CField> getParentInstanceFields() {
        // Wraps the fields in a new ArrayList, so callers can add or remove entries without
        // changing the form's own collection.
        return new ArrayList<>(formView.getCurrentInstanceFields());
    }

    @Override
    public Activity getActivity() {
        // The only accessor here that tolerates a missing formView; getMainView relies on the null
        // it returns to fall back to the injected activity.
        return formView == null ? null : formView.getActivity();
    }

    @Override
    public void showActionsDialog(List<ListDialogFragment.ListItem> menuItems, ListDialogFragment.Style style, ListDialogFragment.ListItemClickListener listAvatarItemClickListener) {
        // Items are added in list order, so the menu shows them exactly as given.
        ListDialogFragment dialog = new ListDialogFragment(style);
        for (ListDialogFragment.ListItem item : menuItems) {
            dialog.addListItem(item);
        }
        dialog.setListener(listAvatarItemClickListener);
        dialogProvider.show(dialog, KEY_ACTIONS_MENU_ON_VIEW);
    }

    @Override
    public void reopenView() {}

    @Override
    public void trySyncInstancesWithServer(boolean isUpdateProgressWillUsed) {}

    @Override
    public void showError(String error) {
        formView.showError(error);
    }

    @Override
    public void showError(String title, String error) {
        formView.showError(title, error);
    }

    @Override
    public void showWarning(String warning) {
        formView.showWarning(warning);
    }

    @Override
    public void showWarning(String title, String warning) {
        formView.showWarning(title, warning);
    }

    @Override
    public void showInfo(String info) {
        formView.showInfo(info);
    }

    @Override
    public void showInfo(String title, String info) {
        formView.showInfo(title, info);
    }

    @Override
    public void showActionToast(String message, String viewName, String objectName, Runnable runnable) {}

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments) {
        // Takes the view id from relatedView, so relatedView must be set; the overload chain below
        // leaves the read-only and force-from-DB flags false.
        openInstanceDetailsFragment(coID, ciID, arguments, relatedView.getId());
    }

    protected void openInstanceDetailsFragment(int ciID, Bundle arguments, boolean isReadOnly) {
        // Fills the object id from relatedCO and the view from relatedView, so both must be set.
        openInstanceDetailsFragment(relatedCO.getId(), ciID, arguments, relatedView.getId(), isReadOnly);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments, int viewID) {
        openInstanceDetailsFragment(coID, ciID, arguments, viewID, false);
    }

    protected void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments, int viewID, boolean isReadOnly) {
        openInstanceDetailsFragment(coID, ciID, arguments, viewID, isReadOnly, false);
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments, int viewID, boolean isReadOnly, boolean forceGetInstanceFromDB) {
        // The constructor argument is only a capacity hint for the Bundle.
        Bundle bundle = new Bundle(15);

        bundle.putString("server", getServer());
        bundle.putInt("form_co_id", coID);
        bundle.putInt("form_ci_id", ciID);

        bundle.putInt("view_id", viewID);
        bundle.putInt("return_to_ci_id", formView.getInstance().getID());
        bundle.putInt("return_to_co_id", formView.getCO().getId());

        bundle.putBoolean("force_get_instance_from_db", forceGetInstanceFromDB);

        bundle.putSerializable("parent_instance", formView.getInstance());
        bundle.putSerializable("parent_instance_fields", new ArrayList<>(formView.getCurrentInstanceFields()));
        // Lowercased enum name, for example RELATED_LIST becomes related_list.
        bundle.putString("parent_form_list_item_type", getType().name().toLowerCase());

        // Caller arguments are merged last, so any key they share with the defaults above replaces
        // the default.
        if (arguments != null) {
            bundle.putAll(arguments);
        }

        NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle)
                .buildForClass(CustomFieldsFragment.class);
        // The false flag is passed through unchanged to NavigationManager.navigateTo on each
        // navigation in this class.
        navigationManager.navigateTo(navigationPage, false);
    }

    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult cafr, Bundle bundle) {
        Bundle arguments = new Bundle(15);
        arguments.putString("server", server);

        // The target instance comes from the action result, not from an id pair as in the other
        // overload.
        arguments.putSerializable("form_instance", cafr.getInstanceForRedirect());

        // view_id is written only when the action result names a view, so an absent id leaves the
        // key out instead of unboxing null.
        if (cafr.viewID != null) {
            arguments.putInt("view_id", cafr.viewID);
        }
        arguments.putString("form_tab", cafr.tab);
        arguments.putInt("return_to_ci_id", formView.getInstance().getID());
        arguments.putInt("return_to_co_id", formView.getCO().getId());

        arguments.putSerializable("parent_instance", formView.getInstance());
        arguments.putSerializable("parent_instance_fields", new ArrayList<>(formView.getCurrentInstanceFields()));
        arguments.putString("parent_form_list_item_type", getType().name().toLowerCase());
        // parent_form_id is likewise skipped when the form has no id.
        if (formView.getFormId() != null) {
            arguments.putInt("parent_form_id", formView.getFormId());
        }

        // rtl_field_id is added only when the action targeted the same object as this related
        // list; a null relatedCO skips it.
        if (relatedCO != null && relatedCO.getId() == cafr.coID) {
            arguments.putInt("rtl_field_id", parentFieldId);
        }

        // As above, caller keys override the defaults because they are merged last.
        if (bundle != null) {
            arguments.putAll(bundle);
        }

        NavigationPage navigationPage = new NavigationPage.Builder().setArguments(arguments)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    @Override
    public boolean isInRelatedMode() {
        return true;
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult cafr) {
        Bundle bundle = new Bundle(4);
        // Server is read from formView here, while the instance-details navigation uses this
        // item's own server field.
        bundle.putString("server", formView.getServer());
        bundle.putInt("view_co_id", cafr.coID);
        if (cafr.viewID != null) {
            bundle.putInt("specified_view", cafr.viewID);
        }
        // May be null when no filter applies; the key is still written.
        bundle.putString("view_conditions", getConditions(cafr));

        NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle)
                .buildForClass(CustomInstancesFragment.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    /**
     * On the co1 config the action's conditions are returned as they are. Otherwise options are
     * parsed as a JSON map and its filter value is returned as a string; for example, options
     * {"filter":"x"} yield "x". Empty options or options without the word filter give null.
     */
    private String getConditions(CustomActionExecutionResult cafr) {
        if (ConfigHelper.isCo1()) {
            return cafr.conditions;
        } else if (!TextUtils.isEmpty(cafr.options) && cafr.options.contains("filter")) {
            try {
                Map<String, Object> map = Converter.mapFromJSON(cafr.options, String.class, Object.class);
                if (map.containsKey("filter")) {
                    return String.valueOf(map.get("filter"));
                }
            } catch (JsonParseException e) {
                Logger log = LoggerFactory.getLogger(FormListRelatedItem.class);
                log.toError(String.format("getConditions parse error: %s", e.getMessage()));
            }
        }
        return null;
    }

    @Override
    public void showSyncIcon(int newValue, View.OnClickListener onClickListener) {}

    @Override
    public void reopenViewAndSyncInstances() {
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public void onDatePickFromAction(Date date) {

    }

    @Override
    public void navigateBack() {
        this.navigationManager.navigateBack();
    }

    @Override
    public boolean isProgressDialogShowing() {
        return this.formView.isProgressDialogShowing();
    }

    @Override
    public void showProgressDialog() {
        this.formView.showProgressDialog();
    }

    @Override
    public void hideProgressDialog() {
        this.formView.hideProgressDialog();
    }

    @Override
    public void runOnUI(Runnable runnable) {
        // Runs through the main view, so it still works when formView has no activity, via
        // getMainView's fallback.
        getMainView().runOnUI(runnable);
    }

    @Override
    public CustomActionViewMode getActionViewMode() {
        CustomActionViewMode customActionViewMode = new CustomActionViewMode();
        // getType here always returns RELATED_LIST, so the rtl branch is reached only by a
        // subclass that overrides getType.
        if (getType() == FormListItemType.RELATED_LIST) {
            customActionViewMode.setRelatedView(true);
        } else {
            customActionViewMode.setRtl(true);
        }
        return customActionViewMode;
    }

    @Override
    public CustomActionViewType getActionViewType() {
        CustomActionViewType actionViewType = new CustomActionViewType();
        // Always reports the grid layout, whatever the relatedView.
        actionViewType.setGrid(true);
        return actionViewType;
    }

    @Override
    public Integer getParentFieldId() {
        return parentFieldId;
    }

    @Override
    public Integer getParentFormId() {
        return parentFormId;
    }

    @Override
    public ExecBy getExecBy() {
        ExecByType execByType;
        // Same type switch as getActionViewMode: RELATED_VIEW for this class, RTL only for a
        // subclass that overrides getType.
        if (getType() == FormListItemType.RELATED_LIST) {
            execByType = ExecByType.RELATED_VIEW;
        } else {
            execByType = ExecByType.RTL;
        }
        return new ExecBy(execByType, parentFormId, "form");
    }

    @Override
    public void setProgressTaskDialogListener(ProgressTaskDialogListener progressTaskDialogListener) {
        this.formView.setProgressTaskDialogListener(progressTaskDialogListener);
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener ocrPermissionsListener) {
        this.formView.requestCameraPermissions(ocrPermissionsListener);
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    protected MainView getMainView() {
        // The cast requires the hosting activity to be a MainActivity; when formView or its
        // activity is missing, the injected MainActivity is used instead.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            activity = DependencyInjector.getInstance(MainActivity.class);
        }
        return activity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FormListRelatedItem)) return false;
        FormListRelatedItem that = (FormListRelatedItem) o;
        // name, count and syncStatus are ignored, so two items with the same related id on the
        // same server are equal even if their labels differ.
        return id == that.id &&
                server.equals(that.server);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hash-based collections
        // consistent.
        return Objects.hash(server, id);
    }

    @Override
    public String toString() {
        // For example, id 12, name Tasks and server s1 give 12_Tasks_s1.
        return String.format("%d_%s_%s", id, name, server);
    }
}
