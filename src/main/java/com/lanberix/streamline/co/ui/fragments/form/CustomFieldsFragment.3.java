package com.lanberix.streamline.co.ui.fragments.form;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForForm;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFBoolean;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFJournal;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.journal.JournalDialogFragment;
import com.lanberix.streamline.ui.dialog.journal.ViewArgs;
import com.lanberix.streamline.ui.dialog.rtl.RTLDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This fragment contains details of the opened CustomView and its fields.
 */
public class CustomFieldsFragment extends AboveFragment implements
        LanberixEventSubscriber,
        CustomFormView,
        BurgerButtonClickListener,
        ToolbarActionClickListener {

    /**
     * Created on the thread that builds the fragment, so posted work runs on that thread's looper.
     */
    protected Handler handler = new Handler();
    protected CustomObject object;
    protected CustomInstance instance;
    protected CustomView openedView;
    protected String groupId;
    protected LanberixEventBus eventBus;
    protected HashSet<Integer> modifiedFields;
    protected CustomFieldsPagesAdapter pagesAdapter;
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected ViewPager viewPager;
    protected FrameLayout overForm;
    protected TabLayout tabLayout;
    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected CustomAttachmentsFragment attachmentsFragment;
    protected HandleUrlStrategy handleUrlStrategy;
    protected CustomActionsOnFormPresenter customActionsPresenter;
    protected List<CustomActionsOnViewPresenter> relatedItemActionPresenters;
    protected JSEnvironment baseJSEnvironment;
    protected JSUserWrapper jsUserWrapper;

    protected ExecutorService tasksExecutor;
    protected ExecutorService progressTasksExecutor;
    private ExecutorService fieldChangedTaskExecutor;
    private ExecutorService initRelatedItemsExecutor;
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    private RecyclerView.OnScrollListener fabScrollListener;
    private final PermissionDialogHelper permissionDialogHelper;

    /**
     * Releases the JS environments, unregisters from the bus and shuts the executors down.
     * customActionsPresenter and handleUrlStrategy are not null-checked here, so both must be set
     * before the fragment detaches.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        permissionDialogHelper.onDetach();
        
        JSEnvironmentBuilderForForm environmentBuilder = DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
        environmentBuilder.release();
        if (baseJSEnvironment != null) {
            baseJSEnvironment.release();
            baseJSEnvironment = null;
        }
        if (jsUserWrapper != null) {
            jsUserWrapper.release();
        }

        if (relatedItemActionPresenters != null && relatedItemActionPresenters.size() > 0) {
            for (CustomActionsOnViewPresenter presenter : relatedItemActionPresenters) {
                presenter.onViewDetach();
            }
        }

        if (eventBus != null) {
            eventBus.unregister(this);
        }

        MainView mainView = getMainView();
        if (mainView != null) {
            hideActionBarTitleIcon();
            hideActionBarSubTitleIcon();
            mainView.setActionBarLongClickListener(null);
            setActionBarSubTitleClickListener(null);
        }
        customActionsPresenter.onViewDetach();

        // Each executor is nulled after shutdown so the lazy getters create a fresh pool if the
        // fragment attaches again. shutdown lets queued tasks finish and does not interrupt
        // running ones.
        if (fieldChangedTaskExecutor != null) {
            fieldChangedTaskExecutor.shutdown();
            fieldChangedTaskExecutor = null;
        }
        if (initRelatedItemsExecutor != null) {
            initRelatedItemsExecutor.shutdown();
            initRelatedItemsExecutor = null;
        }
        if (progressTasksExecutor != null) {
            progressTasksExecutor.shutdown();
            progressTasksExecutor = null;
        }
        if (tasksExecutor != null) {
            tasksExecutor.shutdown();
            tasksExecutor = null;
        }

        handleUrlStrategy.release();
        // A null token removes every pending callback and message posted through this handler.
        handler.removeCallbacksAndMessages(null);
        removeViewCallbacks();
        handler.removeCallbacks(null);
    }

    /**
     * Lazily created pool of two threads, so two general tasks can run at once.
     */
    private ExecutorService getTasksExecutor() {
        if (tasksExecutor == null) {
            tasksExecutor = Executors.newFixedThreadPool(2);
        }
        return tasksExecutor;
    }

    /**
     * A single thread, so progress tasks run one at a time in submission order.
     */
    private ExecutorService getProgressTasksExecutor() {
        if (progressTasksExecutor == null) {
            progressTasksExecutor = Executors.newFixedThreadPool(1);
        }
        return progressTasksExecutor;
    }

    /**
     * A single thread keeps field-change work in the order the changes were submitted.
     */
    private ExecutorService getFieldChangedTaskExecutor() {
        if (fieldChangedTaskExecutor == null) {
            fieldChangedTaskExecutor = Executors.newFixedThreadPool(1);
        }
        return fieldChangedTaskExecutor;
    }

    private ExecutorService getInitRelatedItemsExecutor() {
        if (initRelatedItemsExecutor == null) {
            initRelatedItemsExecutor = Executors.newFixedThreadPool(1);
        }
        return initRelatedItemsExecutor;
    }

    /**
     * The FAB is closed and hidden before the view goes away. Nulling fabScrollListener keeps
     * showFab from showing it again until a new listener is set.
     */
    @Override
    public void onDestroyView() {
        // Unlike onDetach, this assumes the main view is still available.
        FabSpeedDialView fab = getMainView().getFabSpeedDial();
        if (fab != null) {
            fab.close();
            fab.setVisibility(View.GONE);
        }

        fabScrollListener = null;

        super.onDestroyView();

        // View references are cleared after super so they are not held past the view's lifetime.
        viewPager = null;
        tabLayout = null;
        overForm = null;
        pagesAdapter = null;
        attachmentsFragment = null;
    }

    private void hideFab() {
        FabSpeedDialView fab = getMainView().getFabSpeedDial();
        if (fab == null) {
            return;
        }
        if (fab.isOpen()) {
            fab.close();
        }
        fab.setVisibility(View.GONE);
    }

    /**
     * The FAB is shown only while a scroll listener is installed, that is, between view creation
     * and onDestroyView.
     */
    private void showFab() {
        if (fabScrollListener == null) {
            return;
        }

        FabSpeedDialView fab = getMainView().getFabSpeedDial();
        if (fab == null) {
            return;
        }

        fab.setVisibility(View.VISIBLE);
    }

    /**
     * Engine versions above 1 use isInserted and older engines use isNew. For example, 2.0 gives
     * !isInserted() and 1.0 gives isNew(). A null instance is never new.
     */
    @Override
    public boolean isNewInstance() {
        double geVersion = ConfigHelper.getCoEngine(configProvider);

        boolean isCO2 = geVersion > 1;

        return instance != null
                && ((isCO2 && !instance.isInserted()) || (!isCO2 && instance.isNew()));
    }

    @Override
    public CustomView getOpenedView() {
        return openedView;
    }

    @Override
    public String getViewGroupId() {
        return groupId;
    }

    @Override
    public Set<Integer> getModifiedFields() {
        // Returns the set itself, so callers see later additions and their changes affect this
        // fragment.
        return modifiedFields;
    }

    @Override
    public void refreshInstanceFillParameters() {
        // Passes no action, so this overload never marks fields as modified.
        refreshInstanceFillParameters(null);
    }

    /**
     * Rebuilds the instance's fill parameters from the current fields. Fields whose value is null
     * are dropped, so clearing a field to null removes its parameter. With a null action or
     * FORM_LOAD nothing is marked modified. Any other action needs modifiedFields to be non-null.
     */
    void refreshInstanceFillParameters(AdjustCustomFormAction adjustCTFormAction) {
        ArrayList<CustomFillParameter> instanceFields = new ArrayList<>(currentInstanceFields.size());
        for (CField ctField : currentInstanceFields) {
            if (ctField.getValue() != null) {
                CustomFillParameter parameter = new CustomFillParameter(ctField);

                // The contains check reads the instance's old parameter list, so it must run
                // before setFillParameters replaces it below. A parameter already present is not
                // counted as a new modification.
                if (adjustCTFormAction != null && adjustCTFormAction != AdjustCustomFormAction.FORM_LOAD &&
                        !instance.getFillParameters().contains(parameter)) {
                    // Objects.equals is null-safe, so a null initial value against a set value
                    // counts as changed.
                    boolean changed = !Objects.equals(ctField.getValue(), ctField.getInitialValue());
                    if (changed) {
                        modifiedFields.add(ctField.getId());
                    }
                }

                instanceFields.add(parameter);
            }
        }

        instance.setFillParameters(instanceFields);
    }

    @Override
    public void showInfo(final String msg) {
        toastProvider.showInfo(msg);
    }

    @Override
    public void showInfo(String title, String msg) {
        toastProvider.showInfo(title, msg);
    }

    @Override
    public void showError(final String error) {
        toastProvider.showError(error);
    }

    @Override
    public void showError(final String title, final String msg) {
        toastProvider.showError(title, msg);
    }

    @Override
    public void showWarning(final String msg) {
        toastProvider.showWarning(msg);
    }

    @Override
    public void showWarning(String title, String msg) {
        toastProvider.showWarning(title, msg);
    }

    @Override
    public void showDialog(final BaseDialogFragment dlg, final String tag) {
        dialogProvider.show(dlg, tag);
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener listener) {
        ocrPermissionsListener = listener;

        PermissionHelper.requestCameraPermission(this, PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA);
    }

    private void showFileFieldValue(CField field, boolean checkLock) {
        new ShowFileFieldValueTask(field, checkLock).execute();
    }

    private void onRTLFieldClick(final CFReferenceToList field, boolean checkLock) {
        new OpenRTLDialogTask(field, checkLock).execute();
    }

    /**
     * Maps the list selection to a boolean. Item id 0 becomes true and any other id becomes false,
     * matching the yes/no items added in showBooleanDialog. Delete reports null.
     */
    class BooleanChangeValueListenerBridge implements ListDialogFragment.ListItemClickListener {
        protected FieldValueChangedListener valueChangedListener;
        protected Object lastValue;

        BooleanChangeValueListenerBridge(CField field) {
            valueChangedListener = new FieldValueChangedListener(field);
            // The old value is captured once, when the dialog is built.
            lastValue = field.getValue();
        }

        @Override
        public void onListItemClick(int selectedMemoId) {
            valueChangedListener.onValueChanged(lastValue, selectedMemoId == 0);
        }

        @Override
        public void onDeleteClick() {
            valueChangedListener.onValueChanged(lastValue, null);
        }
    }

    /**
     * Only the clear button reports a change here, from null to an empty string. The positive and
     * negative buttons do nothing in this listener.
     */
    private static class DateDialogButtonListener implements CustomViewDialogFragment.OnButtonListener {
        private final CustomFieldsFragment.FieldValueChangedListener valueChangedListener;

        public DateDialogButtonListener(CustomFieldsFragment.FieldValueChangedListener valueChangedListener) {
            this.valueChangedListener = valueChangedListener;
        }

        @Override
        public void onPositiveClick() {

        }

        @Override
        public void onNegativeClick() {

        }

        @Override
        public void onClearClick() {
            valueChangedListener.onValueChanged(null, "");
        }
    }

    /**
     * An empty field shows a warning instead of a dialog. ENUM fields show their visual value.
     * Other types show the raw value, and an empty raw value becomes a null message.
     */
    protected void showInfoDialog(FormListFieldItem section) {
        CField value = section.field;
        if (value.isEmpty()) {
            toastProvider.showWarning(l10n.getStringFor(R.string.canceled),
                    l10n.getStringFor(R.string.this_item_is_empty));
            return;
        }

        String visualValue = null;

        switch (value.getType()) {
            case ENUM: {
                CFArray array = (CFArray) value;
                visualValue = array.getVisualValue();
                break;
            }
            default: {
                String fieldValue = value.getValue();
                if (!TextUtils.isEmpty(fieldValue)) {
                    visualValue = fieldValue;
                }
                break;
            }
        }

        showInfoDialog(section.getFieldDisplayName(), visualValue);
    }

    protected void showInfoDialog(String title, String msg) {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .setTitle(title)
                .setCancelable(true)
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setVisualValue(msg)
                .build();
        // The tag includes the title, so each field's info dialog gets its own tag.
        dialogProvider.show(dialog, "info_" + title);
    }

    protected void showTextDialog(final FormListFieldItem section) {
        CFText value = (CFText) section.field;
        BaseDialogFragment dialog = getBaseDialogBuilder(SimpleDialogFragment.DialogType.TEXT, section.getFieldDisplayName())
                .setVisualValue(value.getValue())
                .setOnValidateValueListener(new ValidateTextListener(l10n, value))
                .setOnValueChangedListener(new FieldValueChangedListener(value))
                .build();
        dialogProvider.show(dialog, "dialog_text_" + value.getAlias());
    }

    protected void showDefaultTextDialog(final FormListFieldItem section) {
        BaseDialogFragment dialog = getBaseDialogBuilder(SimpleDialogFragment.DialogType.TEXT, section.getFieldDisplayName())
                .setVisualValue(section.field.getValue())
                .setOnValueChangedListener(new FieldValueChangedListener(section.field))
                .build();
        dialogProvider.show(dialog, "dialog_text_" + section.field.getAlias());
    }

    protected void showFloatDialog(FormListFieldItem section) {
        CFFloat value = (CFFloat) section.field;
        SimpleDialogFragment.DialogType dialogType = SimpleDialogFragment.DialogType.NUMERIC_FP;
        SimpleDialogFragment.Builder builder = getBaseDialogBuilder(dialogType, section.getFieldDisplayName())
                .setVisualValue(value.getValue())
                .setOnValidateValueListener(new ValidateFloatListener(l10n, configProvider, value))
                .setOnValueChangedListener(new FieldValueChangedListener(value));
        BaseDialogFragment dialog = builder.build();
        dialogProvider.show(dialog, "dialog_float_" + (value).getAlias());
    }

    protected void showIntegerDialog(FormListFieldItem section) {
        CFInteger value = (CFInteger) section.field;
        SimpleDialogFragment.DialogType dialogType = SimpleDialogFragment.DialogType.NUMERIC;
        BaseDialogFragment dialog = getBaseDialogBuilder(dialogType, section.getFieldDisplayName())
                .setVisualValue(value.getValue())
                .setOnValidateValueListener(new ValidateIntegerListener(l10n, value))
                .setOnValueChangedListener(new FieldValueChangedListener(value))
                .build();
        dialogProvider.show(dialog, "dialog_integer_" + (value).getAlias());
    }

    /**
     * Multiselect fields get a MULTI_CHECK dialog fed with the selected variants. Single-select
     * fields get an ENUM dialog fed with the field itself. The tag is fixed, unlike the per-alias
     * tags of the other dialogs.
     */
    protected void showVariantDialog(FormListFieldItem section) {
        CFArray value = (CFArray) section.field;
        SimpleDialogFragment.DialogType type =
                value.getMultiselect() ? SimpleDialogFragment.DialogType.MULTI_CHECK : SimpleDialogFragment.DialogType.ENUM;

        BaseDialogFragment dialog = getBaseDialogBuilder(type, section.getFieldDisplayName())
                .setVisualValue(value.getMultiselect() ? value.getMultiVariants() : value)
                .setOnValueChangedListener(new FieldValueChangedListener(value))
                .withClickReductionMode(true)
                .build();

        dialogProvider.show(dialog, "dialog_variant");
    }

    protected void showBooleanDialog(FormListFieldItem section) {
        CFBoolean value = (CFBoolean) section.field;
        ListDialogFragment dialog = new ListDialogFragment();
        dialog.showToolbar(true);
        dialog.setListener(new BooleanChangeValueListenerBridge(value));
        dialog.addListItem(0, l10n.getStringFor(R.string.yes));
        dialog.addListItem(1, l10n.getStringFor(R.string.no));
        dialog.setTitle(section.getFieldDisplayName());
        dialogProvider.show(dialog, "dialog_boolean");
    }

    /**
     * An empty value opens the picker at the device manager's current real date. Otherwise the
     * stored text is parsed as "yyyy-MM-dd HH:mm:ss Z", where Z is a numeric offset such as +0300.
     */
    protected void showDateDialog(FormListFieldItem section) {
        CFDateTime value = (CFDateTime) section.field;
        Date dateValue;
        String date = value.getValue();
        if (TextUtils.isEmpty(date)) {
            dateValue = deviceManager.getCurrentRealDate();
        } else {
            try {
                // Locale.UK fixes the digits and parsing rules regardless of the device locale.
                dateValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse(date);
            } catch (ParseException e) {
                log.toError(e);
                // On a parse failure the error is logged and the picker falls back to the system
                // clock, not to deviceManager's date.
                dateValue = new Date();
            }
        }

        SimpleDialogFragment.DialogType dialogType = value.isOnlyDate() ? SimpleDialogFragment.DialogType.DATE
                : SimpleDialogFragment.DialogType.DATE_TIME;
        FieldValueChangedListener valueChangedListener = new FieldValueChangedListener(value);
        BaseDialogFragment dialog = getBaseDialogBuilder(dialogType, section.getFieldDisplayName())
                .setVisualValue(dateValue)
                .makeClearButton(l10n.getStringFor(R.string.clear))
                .setOnValueChangedListener(valueChangedListener)
                .setOnButtonListener(new DateDialogButtonListener(valueChangedListener))
                .build();
        dialogProvider.show(dialog, "show_field_" + value.getAlias());
    }

    protected void showJournalDialog(FormListFieldItem section, boolean checkAccessByLock) {
        CFJournal value = (CFJournal) section.field;
        JournalDialogFragment dialog = JournalDialogFragment.newInstance(new ViewArgs(
                getServer(),
                object.getId(),
                instance.getID(),
                value.getId(),
                section.getFieldDisplayName(),
                value.getValue(),
                checkAccessByLock)
        );
        // The old value is read when apply is pressed, not when the dialog opens.
        dialog.setOnApplyListener(v -> new FieldValueChangedListener(value).onValueChanged(value.getValue(), v));
        dialogProvider.show(dialog, "journal_" + (value).getAlias());
    }

    private void onGlobalReferenceClick(FormListFieldItem section, boolean checkLock) {
        new OpenGlobalReferenceDialogTask(section.getFieldDisplayName(), (CFGlobalReference) section.field, checkLock).execute();
    }

    protected void onReferenceClick(FormListFieldItem section) {
        new CheckReferenceCOResourceTask((CFReference)section.field).execute();
    }

    /**
     * Common base for the value dialogs. It is cancelable and has OK and Cancel buttons.
     */
    protected SimpleDialogFragment.Builder getBaseDialogBuilder(SimpleDialogFragment.DialogType dialogType,
            String title) {
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory.create(dialogType);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.makeNegativeButton(l10n.getStringFor(R.string.cancel));
        builder.makePositiveButton(l10n.getStringFor(R.string.ok));
        // With the empty check off, confirming an empty input is allowed, so a value can be
        // cleared.
        builder.setCheckForEmpty(false);
        return builder;
    }

    /**
     * Toggles the boolean value; an empty value becomes true.
     */
    protected void onBooleanClick(CFBoolean field) {
        // Empty text gives a null old value, so the change is reported from null to true.
        Boolean curValue = null;
        if (!TextUtils.isEmpty(field.getValue())) {
            curValue = Boolean.parseBoolean(field.getValue());
        }
        // Any non-empty text other than "true" (in any case) parses as false and therefore toggles
        // to true.
        Boolean value = curValue == null ? true : !Boolean.parseBoolean(field.getValue());
        new FieldValueChangedListener(field).onValueChanged(curValue, value);
    }

    /**
     * Bridge to open the correct dialog to work with reftolist.
     */
    private class OpenRTLDialogTask extends CheckRelatedViewAccessTask {
        private final CFReferenceToList field;
        private final boolean checkLock;

        public OpenRTLDialogTask(CFReferenceToList field, boolean checkLock) {
            super(field.getCoID(), field.getViewID());
            this.field = field;
            this.checkLock = checkLock;
        }

        @Override
        public void onCompleted() {
            RTLDialogFragment dialogFragment = new RTLDialogFragment(getServer(), field, object, instance,
                    currentInstanceFields, customForm.getId(), checkLock);
            dialogFragment.setOnClickListener(new RTLDialogEventsListener(field));
            dialogProvider.show(dialogFragment, "rtl_multichoice");
        }
    }

    /**
     * FORM_LOAD suppresses modified-field tracking in refreshInstanceFillParameters. FORM_CHANGE
     * and NONE allow it.
     */
    protected enum AdjustCustomFormAction {
        FORM_LOAD, FORM_CHANGE, NONE
    }
    
}
