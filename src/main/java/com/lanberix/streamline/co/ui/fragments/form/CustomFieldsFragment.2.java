package com.lanberix.streamline.co.ui.fragments.form;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.AttrsUtils;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Form screen for one custom instance: field pages with tabs, UI rule scripts, camera, gallery and
 * scanner results, back handling and saved state.
 */
public class CustomFieldsFragment extends AboveFragment implements
        LanberixEventSubscriber, CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {

    /**
     * Empty until the rules are loaded, so executeUIRuleFor returns true before then.
     */
    protected List<CustomUIRule> allUIRules = Collections.emptyList();
    protected String server;

    protected FrameLayout overForm;
    protected View pagesContainer;
    protected View pagesShimmer;
    protected CustomFieldsPagesAdapter pagesAdapter;
    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    protected CustomForm customForm;
    protected CoreInventoryChecklistFragment coreInventoryChecklistFragment;
    protected CustomAttachmentsFragment attachmentsFragment;
    protected Handler handler = new Handler();
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    private final PermissionDialogHelper permissionDialogHelper;

    protected FormActionsInterceptor actionsInterceptor = new FormActionsInterceptor(this);
    protected PreSaveCondition preSaveCondition;
    protected ActivityResultHolder activityResultHolder;
    protected boolean forceGetInstanceFromDB;

    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

    //Список полей, в которые человек руками внес данные
    protected HashSet<Integer> modifiedFields;
    //Состояние страниц
    protected PagesStateHolder pagesStateHolder;

    protected CustomActionsOnFormPresenter customActionsPresenter;

    protected CustomInstance instance;

    //поля для возврата со сканера штрихкодов и из галереи: ID поля, для которого открыт экран
    protected int lastFieldForScanBarcode;
    protected int lastFieldForShowAttachments;

    protected ArrayList<CField> parentInstanceFields;

    private int columnsCount;

    protected CustomView openedView;
    protected CustomObject object;

    //код группировки
    protected String groupId;

    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.custom_fields_fragment, null);

        pagesShimmer = v.findViewById(R.id.shimmer_layout);
        pagesContainer = v.findViewById(R.id.pages_layout);

        viewPager = ViewUtils.getViewPager(v, R.id.viewPager);
        viewPager.addOnPageChangeListener(new PagesChangeListener());

        tabLayout = v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The guard skips the padding when the first child of the TabLayout is not a ViewGroup.
        View tabsLayout = tabLayout.getChildAt(0);
        if (tabsLayout instanceof ViewGroup) {
            ViewGroup tabsLayoutParent = (ViewGroup)tabsLayout;
            // Start and end padding of 16 dp, in pixels: 32 px at density 2.0. With clipping off,
            // the tabs still draw inside that padding while scrolling.
            int tabStartEndPadding = Math.round(16 * getResources().getDisplayMetrics().density);
            tabsLayoutParent.setPadding(tabStartEndPadding, tabsLayoutParent.getPaddingTop(), tabStartEndPadding, tabsLayoutParent.getPaddingBottom());
            tabsLayoutParent.setClipToPadding(false);
        }
        overForm = v.findViewById(R.id.overForm);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Two columns on tablets, one otherwise; set before the loading task starts.
        columnsCount = AttrsUtils.isTablet(requireContext()) ? 2 : 1;
        new LoadInitialDataTask().execute();
    }

    protected void applyRelatedChanges(Bundle arguments){
        // Only parameters for fields the user already edited by hand are replaced, and each one is
        // then applied to its field. modifiedFields must be set before this is called.
        if (fieldsAlreadyModified(arguments)) {
            List<CustomFillParameter> newFillParameters = (List<CustomFillParameter>) arguments.getSerializable("ci_fill_parameters");
            for (CustomFillParameter newFillParameter : newFillParameters) {
                if (modifiedFields.contains(newFillParameter.id)) {
                    replaceDynamic(newFillParameter);
                    CField field = CollectionUtils.find(currentInstanceFields, COPredicates.fieldById(newFillParameter.id));
                    if (field != null) {
                        COFieldHelper.findAndApplyDynamic(field, instance);
                    }
                }
            }
        }
    }

    /**
     * Keeps one fill parameter per id: an existing one is updated in place, otherwise the new one
     * is appended.
     */
    private void replaceDynamic(CustomFillParameter newFillParameter) {
        CustomFillParameter currentDynamic = CollectionUtils.find(instance.getFillParameters(),
                COPredicates.dynamicById(newFillParameter.id));
        if (currentDynamic == null) {
            instance.getFillParameters().add(newFillParameter);
        } else {
            currentDynamic.update(newFillParameter);
        }
    }

    boolean fieldsAlreadyModified(Bundle arguments) {
        return !modifiedFields.isEmpty() && arguments.containsKey("ci_fill_parameters");
    }

    /**
     * The new instance starts with no fill parameters, the current real date and NOT_DEFINED
     * status, and is marked as not inserted.
     */
    protected void createNewCustomInstance(int coID, int ciID, Bundle arguments) {
        //create new instance
        instance = new CustomInstance(
                getServer(),
                coID,
                ciID,
                deviceManager.getCurrentRealDate().getTime(),
                Collections.<CustomFillParameter>emptyList(),
                InstanceStatuses.NOT_DEFINED);
        instance.setInserted(false);

        // A new instance saved in saveState keeps its original creation time here, instead of the
        // current date set above.
        if (arguments.containsKey("ci_time_created")) {
            instance.setTime(arguments.getLong("ci_time_created"));
        }
    }

    protected void showToastIfSyncedWithError() {
        // Shows the stored sync error only for offline edits that were synced with an error.
        if (instance.isEditedOffline() && instance.getOfflineEdit().isSyncedWithError())
            toastProvider.showError(instance.getOfflineEdit().getException().getMessage());
    }

    protected void showLastSyncTime(long lastSyncTime) {
        String lastSyncTitle = l10n.getStringFor(R.string.last_sync);
        // Two-line subtitle: the localized last-sync label, then the date.
        String subTitle = lastSyncTitle + ":\n" +
                Converter.toSubtitleDate(l10n, lastSyncTime, deviceManager.getCurrentRealDate().getTime());
        setActionBarSubTitle(subTitle);
    }

    @Override
    public boolean executeUIRuleFor(JSEnvironment jsEnvironment, UIEvent event) {
        // Runs every rule whose action matches the event, in list order. For ON_SUBMIT the first
        // script that returns false stops the loop: the fill parameters are refreshed and a
        // snapshot saved, and afterExecuteUIRule is skipped. For other events every matching rule
        // still runs, and the result is false if any one of them failed.
        boolean result = true;
        for (CustomUIRule rule : allUIRules)
            if (rule.action == event) {
                log.toDebug(String.format("Execute UI rule '%s'", rule.name));

                // Manual-change listening is on only while one rule runs, and every path turns it
                // off again before leaving.
                startListenFieldsManualChanges();
                preSaveCondition.beforeExecuteUIRule(this);
                if (event == UIEvent.ON_SUBMIT) {
                    boolean funcResult = jsEnvironment.compileFunction(rule.script, true);
                    refreshInstanceFillParameters();
                    if (!funcResult) {
                        saveSnapshot();
                        stopListenFieldsManualChanges();
                        return false;
                    }
                } else {
                    boolean local = jsEnvironment.compileScript(rule.script);
                    result = result && local;
                }
                stopListenFieldsManualChanges();
                preSaveCondition.afterExecuteUIRule(this);
            }
        return result;
    }

    @Override
    public void startListenFieldsManualChanges() {
        for (CField field : currentInstanceFields) {
            field.setListenManualChanges(true);
        }
    }

    @Override
    public void stopListenFieldsManualChanges() {
        for (CField field : currentInstanceFields) {
            field.setListenManualChanges(false);
        }
    }

    @Override
    public CustomForm getForm() {
        return customForm;
    }

    protected void closeFragment(boolean isBackButtonClick) {
        closeFragment(Bundle.EMPTY, isBackButtonClick);
    }

    protected void closeFragment(Bundle extras, boolean isBackButtonClick) {

        if (isProgressDialogShowing())
            hideProgressDialog();

        if (isBackButtonClick) {

            // Back-button exits return only the source marker, not the form ids.
            Bundle result = new Bundle(1);
            result.putString("extra_back_button_source", CustomFieldsFragment.class.getSimpleName());
            navigationManager.navigateBack(result, false);
            return;
        }

        Bundle result = new Bundle(extras.size() + 5);

        int viewId = getArguments() != null ? getArguments().getInt("return_to_co_id", -1) : -1;
        if (viewId < 0 && object != null) viewId = object.getId();
        // Integer.MAX_VALUE means no return_to_ci_id was given, so the instance's own ciID is
        // used. For the co id, a negative value falls back to the object id.
        int formId = getArguments() != null ? getArguments().getInt("return_to_ci_id", Integer.MAX_VALUE) : Integer.MAX_VALUE;
        if (formId == Integer.MAX_VALUE && instance != null) formId = instance.getCiID();
        result.putInt("form_co_id", viewId);
        result.putInt("form_ci_id", formId);
        result.putString("server", getServer());
        // Extras go in last, so a caller can override the ids and the server set above.
        result.putAll(extras);

        // Going back needs a page under this one. Without it, the list of the object's instances
        // is opened, or, with no object, navigateBack is tried anyway.
        if (canUseNavigateBack()) {
            navigationManager.navigateBack(result, false);
            return;
        }

        if (object != null) {
            result.putInt("view_co_id", object.getId());
            result.putString("server", getServer());
            NavigationPage listPage = new NavigationPage.Builder()
                    .setArguments(result)
                    .buildForClass(CustomInstancesFragment.class);
            navigationManager.navigateTo(listPage);
            return;
        }

        navigationManager.navigateBack(result, false);
    }

    /**
     * More than one page means there is a page under this one to return to.
     */
    protected boolean canUseNavigateBack() {
        return navigationManager != null && navigationManager.getPagesStackSize() > 1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null adapter means the pages are not built yet, for example when the form is being
        // recreated. The result is kept in activityResultHolder instead of being handled now;
        // otherwise it is handled 800 ms later on the main handler.
        boolean activityWasKilled = pagesAdapter == null;
        if (activityWasKilled) {
            activityResultHolder = new ActivityResultHolder(requestCode, resultCode, data);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleActivityResult(requestCode, resultCode, data);
                }
            }, 800);
        }
    }

    /**
     * An open checklist or attachments screen takes every result first. The request codes below
     * are handled only when neither is open; 406 is the only one that passes forField as true.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (coreInventoryChecklistFragment != null) {
            coreInventoryChecklistFragment.onActivityResult(requestCode, resultCode,
                    data);
        } else if (attachmentsFragment != null) {
            attachmentsFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 204) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.PHOTO, false);
        } else if (requestCode == 708) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.VIDEO, false);
        } else if (requestCode == 305) {
            onBarcodeActivityResult(data);
        } else if (requestCode == 406) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.PHOTO, true);
        }
    }

    /**
     * Uses the field remembered when the gallery was opened; if that field is gone or the result
     * is not OK, the result is dropped. Edited items are listed in both mediaPaths and
     * editedMedia.
     */
    protected void onAttachmentsActivityResult(int resultCode, Intent data, FlexMediaType type, boolean forField) {
        CField field = findFieldByID(lastFieldForShowAttachments);
        if (field == null) return;

        if (resultCode == Activity.RESULT_OK) {
            ArrayList<GalleryItem> result = data.getParcelableArrayListExtra("gallery_items");
            ArrayList<String> mediaPaths = new ArrayList<>(result.size());
            ArrayList<String> editedMedia = new ArrayList<>(result.size());

            for (GalleryItem item : result) {
                mediaPaths.add(item.getFileName());
                if (item.edited){
                    log.toTrace(String.format("Edited: %s", item.getFileName()));
                    editedMedia.add(item.getFileName());
                }

            }
            new ProcessMediaResultTask(field, mediaPaths, editedMedia, forField, type).execute();
        }
    }

    /**
     * The scanned value goes through the same change listener as a user edit, with the field's
     * current value as the old one. No data, an empty scan or a missing field changes nothing.
     */
    protected void onBarcodeActivityResult(Intent data) {
        if (data == null) return;
        String valueFromScanner = data.getStringExtra("SCAN_RESULT");
        if (!TextUtils.isEmpty(valueFromScanner)) {

            CField field = findFieldByID(lastFieldForScanBarcode);
            if (field == null) return;

            FieldValueChangedListener valueChangedListener = new FieldValueChangedListener(field);
            valueChangedListener.onValueChanged(field.getValue(), valueFromScanner);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.get(requestCode);

        // Unknown request codes fall through to an empty default and are ignored.
        switch (permissionRequestCode) {
            case CUSTOM_FIELDS_FRAGMENT__CAMERA:
                handleCameraPermissionResult(grantResults);
                break;
            case JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA:
                handleOCRCameraPermissionResult(grantResults);
            default:
        }
    }

    private void handleCameraPermissionResult(int[] grantResults) {
        // Only the first grant result is checked. When Android no longer offers a rationale, the
        // user can only be sent to the system settings.
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            showBarcodeScreenFor();
        } else if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
            permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required,
                    this::showBarcodeScreenFor);
        } else {
            permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
        }
    }

    /**
     * In the first and last branches the OCR listener gets exactly one answer. In the rationale
     * branch, Retry asks again with the same code, so the answer comes back here, and dismissing
     * reports denial. ocrPermissionsListener must be set beforehand.
     */
    private void handleOCRCameraPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            ocrPermissionsListener.onPermissionsGranted();
        } else if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
            permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required,
                    () -> PermissionHelper.requestCameraPermission(this, PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA),
                    ocrPermissionsListener::onPermissionsDenied);
        } else {
            permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
            ocrPermissionsListener.onPermissionsDenied();
        }
    }

    /**
     * With co_attach_path "attach" and file "a.jpg" this gives "/attach/a.jpg"; with no configured
     * folder the bare file name is returned.
     */
    String makeRelativeUrlToFile(String fileName) {
        String folderOnServer = configProvider.getStringBy("co_attach_path");

        if (TextUtils.isEmpty(folderOnServer)) {
            return fileName;
        }
        return String.format("/%s/%s", folderOnServer, fileName);
    }

    /**
     * The edited file name wins whenever it is non-empty.
     */
    protected String getFileName(MediaFileDescriptor mfd) {
        if (TextUtils.isEmpty(mfd.getEditedFileName())) {
            return mfd.getOriginalFileName();
        }
        return mfd.getEditedFileName();
    }

    /**
     * Returns the first field with this id, or null.
     */
    protected CField findFieldByID(int id) {
        for (CField field : currentInstanceFields) {
            if (field.getId() == id)
                return field;
        }
        return null;
    }

    /**
     * Every field needs a non-null alias; a null value never matches.
     */
    protected CField findFieldByAlias(String value) {
        for (CField field : currentInstanceFields) {
            if (field.getAlias().equals(value))
                return field;
        }
        return null;
    }

    /**
     * Returning false means back was handled here, by a nested screen, a dialog or a close. The
     * checks run in order, and the first one that handles back wins.
     */
    @Override
    public boolean onBackButtonPressed() {
        if (instance == null) return true;

        if (actionsInterceptor.hasUnsavedChanges()) return false;
        if (customActionsPresenter.hasBackAction()) return false;

        if (coreInventoryChecklistFragment != null && coreInventoryChecklistFragment.isAdded() &&
                !coreInventoryChecklistFragment.onBackButtonPressed()) return false;

        if (attachmentsFragment != null && attachmentsFragment.isAdded()) {
            if (!attachmentsFragment.onBackButtonPressed()) {
                // Clears the restore flag along with the reference, so a later restore does not
                // reopen attachments.
                getArguments().remove("key_attachments_opened");
                attachmentsFragment = null;
                return false;
            }
        }

        // auto_snapshot forms close at once, without the save prompt.
        if (getArguments() != null && getArguments().getBoolean("auto_snapshot", false)) {
            closeFragment(true);
            return false;
        }

        if (needAskSaveSnapshotBeforeExit()) {
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory
                    .create()
                    .setTitle(l10n.getStringFor(R.string.attention))
                    .setVisualValue(l10n.getStringFor(R.string.ci_dialog_before_exit))
                    .setCancelable(true)
                    .makeNegativeButton(l10n.getStringFor(R.string.no))
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeClearButton(l10n.getStringFor(R.string.save_locally))
                    .setButtonsType(DialogButtonsType.TEXT)
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        // Yes leaves without saving; No only dismisses the dialog and stays on the
                        // form. Save locally closes through the same back path.
                        @Override
                        public void onPositiveClick() {
                            getTasksExecutor().submit(new LeaveFormWithoutSaveTask());
                            closeFragment(Bundle.EMPTY, true);
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onClearClick() {
                            closeFragment(true);
                        }
                    })
                    .build();
            dialogProvider.show(dialog, "dialog_text_before_exit");
            return false;
        }

        return super.onBackButtonPressed();
    }

    protected boolean needAskSaveSnapshotBeforeExit() {
        return preSaveCondition.showExitPopUp(this);
    }

    @Override
    public void saveState(Bundle outState) {
        // Nothing is saved until both the object and the view are set; from here on instance is
        // treated as non-null.
        if (object == null || openedView == null) return;

        outState.putInt("form_co_id", object.getId());
        outState.putString("server", server);
        outState.putInt("last_field_to_show_attachment", lastFieldForShowAttachments);
        outState.putInt("last_field_to_scan_barcode", lastFieldForScanBarcode);
        // Saved only for new instances; createNewCustomInstance reads it back under the same key.
        if (isNewInstance()) {
            outState.putLong("ci_time_created", instance.getTime());
        }

        ArrayList<CustomFillParameter> fillParameters = instance.getFillParameters();
        // Same key applyRelatedChanges reads its new parameters from.
        outState.putSerializable("ci_fill_parameters", fillParameters);
        if (customForm != null) {
            outState.putInt("form_id", customForm.getId());
        }
        outState.putInt("form_ci_id", instance.getCiID());
        outState.putInt("view_id", openedView.getId());
        outState.putString("group_id", groupId);
        outState.putSerializable("modifiedIDs", modifiedFields);
        outState.putBoolean("force_get_instance_from_db", forceGetInstanceFromDB);

        CustomInstance parentInstance = instance.getParentInstance();

        outState.putSerializable("parent_instance", parentInstance);
        outState.putSerializable("current_instance_fields", currentInstanceFields);
        outState.putSerializable("current_instance_attachments", instance.getAttachments());
        outState.putSerializable("parent_instance_fields", parentInstanceFields);

        if (getArguments() != null) {
            outState.putString("parent_form_list_item_type", getArguments().getString("parent_form_list_item_type"));
            outState.putSerializable("form_instance", getArguments().getSerializable("form_instance"));
            outState.putInt("return_to_co_id", getArguments().getInt("return_to_co_id", -1));
            outState.putInt("return_to_ci_id", getArguments().getInt("return_to_ci_id", -1));
            outState.putBoolean("read_only_mode", getArguments().getBoolean("read_only_mode", false));
            outState.putInt("parent_form_id", getArguments().getInt("parent_form_id", -1));
            outState.putBoolean("is_restored_from_snapshot", getArguments().getBoolean("is_restored_from_snapshot", false));
        }
        outState.putLong("current_instance_update_time", instance.getTime());

        outState.putSerializable("pages_state_holder", pagesStateHolder);
        outState.putSerializable("pre_save_condition", preSaveCondition);

        // Set only while the attachments screen is open; onBackButtonPressed removes the flag when
        // that screen closes.
        if (attachmentsFragment != null) {
            outState.putBoolean("key_attachments_opened", true);
        }

        // The parent fragment saves its own state last.
        super.saveState(outState);
    }
}
