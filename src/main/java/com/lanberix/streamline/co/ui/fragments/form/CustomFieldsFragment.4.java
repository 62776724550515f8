package com.lanberix.streamline.co.ui.fragments.form;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.ui.dialogs.GeoSearchDialogFragment;
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.ext.GeoSearchResult;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.InstancesSyncronizedEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.SyncRelatedInstancesEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.activity.zxing.old.CaptureActivity;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldsFragment extends AboveFragment implements
        LanberixEventSubscriber, CustomFormView,
        BurgerButtonClickListener, ToolbarActionClickListener {

    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected ArrayList<CField> parentInstanceFields;
    protected CustomView openedView;
    protected String server;
    protected CustomInstance instance;
    protected CustomAttachmentsFragment attachmentsFragment;
    protected int lastFieldForScanBarcode;
    protected COProvider coProvider = DependencyInjector
            .getInstance(COProviderImpl.class);
    protected ConfigProvider configProvider = DependencyInjector
            .getInstance(ConfigProviderImpl.class);
    protected FrameLayout overForm;
    protected ProgressDialogFragment progressDialogFragment;
    private ProgressTaskDialogListener taskProgressDialogListener;
    protected PageSelectedListener pageSelectedListener;
    protected JSEnvironment baseJSEnvironment;
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    protected SparseArrayCompat<PrivilegeLevel> privilegeLevels;
    protected CustomForm customForm;
    protected CustomFieldsPagesAdapter pagesAdapter;
    protected CustomObject object;
    private List<FormListRelatedItem> visibleRelatedItems;
    protected CustomActionsOnFormPresenter customActionsPresenter;
    protected PreSaveCondition preSaveCondition;
    private FormListFieldItem selectedSection;
    private RecyclerView.OnScrollListener fabScrollListener;

    protected void showGeosearchDialog(FormListFieldItem item) {
        // The field behind a geosearch item is cast to CFText.
        final CFText cfText = (CFText) item.field;
        final GeoSearchDialogFragment geosearchDialog = new GeoSearchDialogFragment(cfText, object, openedView, openedView.layout);

        // A placeholder is set only when the item has a non-empty hint.
        if (!TextUtils.isEmpty(item.getHint())) {
            geosearchDialog.setPlaceholder(item.getHint());
        }

        geosearchDialog.setEventsListener(new GeoSearchDialogFragment.EventsListener() {
            @Override
            public void onItemSelected(GeoSearchResult geoSearchResult) {
                String resultFieldAlias = cfText.getGeoSearchResult();
                // The raw result is written only when the text field names a result field and that
                // alias resolves to a field on the form.
                if (!TextUtils.isEmpty(resultFieldAlias)) {
                    final CField resultCField = findFieldByAlias(resultFieldAlias);
                    if (resultCField != null) {
                        resultCField.setValue(geoSearchResult.raw);
                    }
                }

                // The change is reported through the usual listener, from the field's current
                // value to the selected result's value.
                new FieldValueChangedListener(cfText).onValueChanged(cfText.getValue(), geoSearchResult.value);
            }
        });
        dialogProvider.show(geosearchDialog, "geosearch");
    }

    protected void showFieldAttachments(CField field, FlexMediaType mediaType) {
        final ShowFieldAttachmentsTask task = new ShowFieldAttachmentsTask(field, mediaType);
        task.execute();
    }

    @Override
    public Class getSubscriberClass() {
        return CustomFieldsFragment.class;
    }

    @Override
    public void onEvent(LanberixEvent lanberixEvent) {
        // Events can arrive after the fragment is detached. Nothing is handled without an attached
        // activity.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        Class<? extends LanberixEvent> subscriberClass = lanberixEvent.getClass();
        if (subscriberClass == SyncRelatedInstancesEvent.class) {
            onSyncRelatedInstances((SyncRelatedInstancesEvent) lanberixEvent);
        } else if (subscriberClass == CustomObjectResourceDownloaded.class) {
            final CustomObjectResourceDownloaded event = (CustomObjectResourceDownloaded) lanberixEvent;
            // Only form metadata for this object on this server triggers a refresh.
            if (object != null && object.getId() == event.object && getServer().equals(event.server)) {
                if (event.resource == CustomObjectResourceDownloaded.Resource.FORM) {
                    customActionsPresenter.onCOMetaUpdated();
                }
            }
        } else if (subscriberClass == InstancesSyncronizedEvent.class) {
            final InstancesSyncronizedEvent event = (InstancesSyncronizedEvent) lanberixEvent;

            if (event.server.equals(getServer()) && event.object == object.getId()) {
                // Updates are only flagged when the synced ids include the instance open in this
                // form.
                if (event.instances != null && event.instances.contains(instance.getID())) {
                    customActionsPresenter.onInstanceUpdatesAvailable();
                }
            }
        } else if (subscriberClass == NetworkConnectionChangedEvent.class){
            getMainView().invalidateActionbarMenu();
        } else if (subscriberClass == ActionBarMenuCreatedEvent.class) {
            if (!isAdded() || isRemoving() || getActivity() == null) {
                return;
            }
            // The action bar and FAB are only built when the JS form mode is "default".
            if (!getJSFormMode().equals("default")) {
                return;
            }

            ActionBarMenuCreatedEvent createdEvent = (ActionBarMenuCreatedEvent) lanberixEvent;
            onActionBarMenuCreated(createdEvent.getMenu());
        }
    }

    public void onActionBarMenuCreated(final Menu menu) {
        customActionsPresenter.onCreateActionbarMenu(menu);
        // This callback can run after the attachments screen has opened. The attachmentsFragment
        // check below then leaves the FAB hidden for as long as attachments cover the form.
        customActionsPresenter.buildFabActions(fabMenu -> {
            final FabSpeedDialView fab = getMainView().getFabSpeedDial();
            if (fab == null) {
                return;
            }

            if (attachmentsFragment != null) {
                return;
            }

            boolean isActionsExist = !fabMenu.isEmpty();
            fab.setVisibility(isActionsExist ? View.VISIBLE : View.GONE);
            fab.setMenu(fabMenu);

            // Form actions are shown in the FAB, so the action bar menu is cleared each time the
            // FAB menu is rebuilt.
            menu.clear();
            if (isActionsExist) {
                // With no actions the listener is set to null, which takes the hide/show scroll
                // behaviour off every page.
                fabScrollListener = new FabScrollListener(fab);
            } else {
                fabScrollListener = null;
            }
            if (pagesAdapter != null) {
                // Every existing page gets the same listener, so all pages hide and restore the
                // one shared FAB in the same way.
                for (CustomFieldsPageFragment fragmentOnPage : pagesAdapter.pageFragments) {
                    fragmentOnPage.setFabScrollListener(fabScrollListener);
                }
            }
        });
    }

    // Hides the FAB while the list scrolls and shows it again once scrolling stops.
    private static final class FabScrollListener extends RecyclerView.OnScrollListener {
        private final FabSpeedDialView fabSpeedDial;

        FabScrollListener(FabSpeedDialView fabSpeedDial) {
            this.fabSpeedDial = fabSpeedDial;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch(newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (fabSpeedDial.isOpen()) {
                        fabSpeedDial.close();
                    }
                    // Fades out and slides down by 16 dp over 200 ms. IDLE below reverses both, so
                    // the FAB ends up where it started.
                    fabSpeedDial.animate()
                            .alpha(0f)
                            .translationY(dp(16))
                            .setDuration(200)
                            .start();
                    break;
                case RecyclerView.SCROLL_STATE_IDLE:
                    fabSpeedDial.animate()
                            .alpha(1f)
                            .translationY(0)
                            .setDuration(200)
                            .start();
                    break;
            }
        }

        /**
         * Multiplies by display density, so 16 becomes 32 on a screen whose density is 2.0. The
         * parameter name is kept as it stands.
         */
        private float dp(int pixels) {
            return pixels * fabSpeedDial.getContext().getResources().getDisplayMetrics().density;
        }
    }

    private void onSyncRelatedInstances(final SyncRelatedInstancesEvent event) {
        // Events from other servers are ignored. Errors are logged and a null status is ignored,
        // so the related item changes only on a successful sync with a known status.
        if (!event.server.equals(getServer())) {
            return;
        }

        if (event.exception != null) {
            log.toError(event.exception);
            return;
        }

        if (event.syncStatus == null) {
            return;
        }

        FormListRelatedItem relatedItem = CollectionUtils.find(visibleRelatedItems, item -> item.id == event.id);
        if (relatedItem != null) {
            relatedItem.syncStatus = event.syncStatus;
            // The count is kept as text because the list item shows it directly.
            relatedItem.count = String.valueOf(event.count);

            final FormListRelatedItem finalRelatedItem = relatedItem;
            // The item is changed on the calling thread, but the adapter is notified on the UI
            // thread. The adapter may be gone by then, so it is checked again.
            runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (pagesAdapter != null) {
                        pagesAdapter.notifyRelatedItemChanged(finalRelatedItem);
                    }
                }
            });
        }
    }

    @Override
    public boolean isProgressDialogShowing() {
        // A registered task listener counts as showing, even if it has nothing on screen yet.
        return taskProgressDialogListener != null || (progressDialogFragment != null && progressDialogFragment.isAdded());
    }

    @Override
    public void showProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // When a task listener is registered, it owns the progress UI and this fragment's
                // own dialog is never created.
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                    return;
                }

                // The fragment's own dialog is only shown once the form has fields, and never
                // twice.
                if (!isProgressDialogShowing() && pagesAdapter != null
                        && pagesAdapter.getAllFields() != null && !pagesAdapter.getAllFields().isEmpty()) {
                    progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setTitle("");
                    progressDialogFragment.setMessage(l10n.getStringFor(R.string.progress_please_wait));
                    progressDialogFragment.setCancelable(false);
                    // A one-day threshold keeps the dialog up until hideProgressDialog removes it.
                    progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));

                    // The hash code makes the tag unique per dialog instance.
                    String tag = "form_progress_" + progressDialogFragment.hashCode();
                    dialogProvider.show(progressDialogFragment, tag);
                }
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // The fragment's own dialog takes priority. The task listener is told to hide only
                // when this fragment has no dialog of its own.
                if (taskProgressDialogListener != null && progressDialogFragment == null) {
                    taskProgressDialogListener.hideTaskProgressDialog();
                    return;
                }

                if (progressDialogFragment == null) {
                    return;
                }

                dialogProvider.hide(progressDialogFragment);
                progressDialogFragment = null;
            }
        });
    }

    @Override
    public void setProgressTaskDialogListener(final ProgressTaskDialogListener listener) {
        taskProgressDialogListener = listener;
    }

    @Override
    public CustomObject getCO() {
        return object;
    }

    @Override
    public CustomObject getParentCO() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }

        // Returns null when there are no arguments or no "parent_instance", so callers must accept
        // null.
        final CustomInstance instance = (CustomInstance) arguments.getSerializable("parent_instance");
        if (instance == null) {
            return null;
        }

        return coProvider.getCustomBy(instance.getCoID(), server);
    }

    @Override
    public PrivilegeLevel getPrivilegeLevel() {
        // Uses the level stored for this object id. When none is stored, it falls back to the
        // provider's level for the object on this server.
        return privilegeLevels.get(object.getId(),
                privilegeProvider.getPrivilegeForCO(server, object.getId()));
    }

    @Override
    public CustomInstance getInstance() {
        return this.instance;
    }

    @Override
    public void setInstance(CustomInstance instance) {
        this.instance = instance;
    }

    public void setPageSelectedListener(PageSelectedListener listener) {
        pageSelectedListener = listener;
    }

    @Override
    public void onUIRuleRepeat(CField field, String oldValue, String newValue) {
        // The field, old value and new value must all be set in the JS environment before the
        // ON_CHANGE rule runs, because the rule reads them.
        baseJSEnvironment.changeFieldOnRuntime("field", field);
        defineJSOldValue(oldValue);
        defineJSNewValue(newValue);
        executeUIRuleFor(baseJSEnvironment, UIEvent.ON_CHANGE);
    }

    void defineJSOldValue(String oldValue) {
        baseJSEnvironment.changeFieldOnRuntime("oldValue", oldValue);
    }

    void defineJSNewValue(String newValue) {
        baseJSEnvironment.changeFieldOnRuntime("newValue", newValue);
    }

    @Override
    public boolean isOkByMandatoryCheck(CField field) {
        // Autonumber fields and non-mandatory fields always pass this check.
        if (field.getType() != CFType.AUTONUMBER) {
            if (field.isMandatory()) {
                // A list reference counts as filled only when it is a non-null int array with at
                // least one entry. Other types rely on isEmpty().
                if (field.getType() == CFType.REFERENCE_TO_LIST) {
                    final Object fieldValue = field.getValueBySpecifyType();
                    if (fieldValue == null) {
                        log.toError(String.format("Need enter value for field: %s", field.getAlias()));
                        return false;
                    }

                    final int[] listInList = (int[]) fieldValue;
                    if (listInList.length == 0) {
                        log.toError(String.format("Need enter value for field: %s", field.getAlias()));
                        return false;
                    }
                } else if (field.isEmpty()) {
                    log.toError(String.format("Need enter value for field: %s", field.getAlias()));
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public List<CField> getCurrentInstanceFields() {
        return currentInstanceFields;
    }

    @Override
    public List<CField> getParentInstanceFields() {
        return parentInstanceFields;
    }

    @Override
    public void applyDynamicParameters(CustomInstance instance, List<CField> fields) {
        new InstanceWrapperPrepareTask(this, instance, fields).applyDynamicParameters();
    }

    @Override
    public void openInstanceAttachments() {
        // The capacity of four matches the four entries put below.
        final Bundle arguments = new Bundle(4);
        arguments.putSerializable("server", getServer());
        arguments.putSerializable("ci_item", instance);
        arguments.putSerializable("form_fields", currentInstanceFields);
        arguments.putString("form_mode_for_attachments", getJSFormMode());

        // Old content is cleared before the attachments fragment replaces whatever is in overForm.
        overForm.removeAllViews();
        // attachmentsFragment is set before the menu is invalidated, so the FAB callback in
        // onActionBarMenuCreated returns early and the FAB stays hidden.
        attachmentsFragment = new CustomAttachmentsFragment();
        attachmentsFragment.setArguments(arguments);
        attachmentsFragment.setEventsListener(new CustomAttachmentsFragment.EventsListener() {
            @Override
            public void onBack(final Bundle args) {
                hideAttachments(args);
            }
        });
        getChildFragmentManager().beginTransaction().replace(R.id.overForm, attachmentsFragment).commit();

        overForm.setVisibility(View.VISIBLE);
        hideFab();
        invalidateActionbarMenu();

        hideProgressDialog();
        setAttachmentsTitle();
    }

    protected void hideAttachments(final Bundle args) {
        // The form's save condition is told only when the attachments screen reports a change.
        boolean isAttachmentsChange = args.getBoolean("attachments_change", false);
        if (isAttachmentsChange) {
            preSaveCondition.onGeneralAttachmentsChange();
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle(args.size());
        }
        // The current form state is saved first, then the returned values are merged on top. Keys
        // returned by the attachments screen overwrite saved ones.
        saveState(arguments);
        arguments.putAll(args);
        setArguments(arguments);

        overForm.removeAllViews();
        overForm.setVisibility(View.GONE);
        // attachmentsFragment is cleared before the FAB is shown again, so later FAB callbacks
        // stop returning early.
        attachmentsFragment = null;
        showFab();
        getMainView().showBurgerButton();
        // The form is reloaded from the stored arguments after coming back from attachments.
        new LoadInitialDataTask().execute();
    }

    protected void setAttachmentsTitle() {
        getMainView().setActionBarTitle(l10n.getStringFor(R.string.attachments));
        getMainView().hideActionBarTitleIcon();
        getMainView().setActionBarSubTitle("");
        getMainView().hideActionBarSubTitleIcon();
        getMainView().showBackArrowButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
            }
        });
    }

    @Override
    public boolean isValueValid(CField cField, String value) {
        switch (cField.getType()) {
            case TEXT:
                final ValidateTextListener textListener = new ValidateTextListener(l10n,
                        (CFText) cField);
                return textListener.isValueCorrect(value);

            case FLOAT:
                final ValidateFloatListener floatListener = new ValidateFloatListener(l10n,
                        configProvider,
                        (CFFloat) cField);
                return floatListener.isValueCorrect(value);

            case INTEGER:
                final ValidateIntegerListener integerListener = new ValidateIntegerListener(l10n, (CFInteger) cField);
                return integerListener.isValueCorrect(value);

            default:
                // Types without a validator always count as valid here.
                return true;
        }
    }

    @Override
    public String gerErrorMessage(CField cField, String value) {
        switch (cField.getType()) {
            case TEXT:
                final ValidateTextListener textListener = new ValidateTextListener(l10n,
                        (CFText) cField);
                // isValueCorrect must run first because it fills in the validation error read on
                // the next line.
                textListener.isValueCorrect(value);
                return textListener.getValidationError();

            case FLOAT:
                final ValidateFloatListener floatListener = new ValidateFloatListener(l10n,
                        configProvider,
                        (CFFloat) cField);
                floatListener.isValueCorrect(value);
                return floatListener.getValidationError();

            case INTEGER:
                final ValidateIntegerListener integerListener = new ValidateIntegerListener(l10n, (CFInteger) cField);
                integerListener.isValueCorrect(value);
                return integerListener.getValidationError();

            default:
                // Types without a validator get a generic message.
                return l10n.getStringFor(R.string.value_is_invalid_please_correct);
        }
    }

    @Override
    public void onTextFieldValueChanged(CField cField, String text, FormBuildListener listener) {
        final FieldValueChangedListener valuedListener = new FieldValueChangedListener(cField);
        // The build listener must be set before onValueChanged so the change can report back to
        // it.
        valuedListener.buildListener = listener;
        valuedListener.onValueChanged(cField.getValue(), text);
    }

    @Override
    public void openBarcodeScannerFor(FormListFieldItem section) {
        // The section is remembered before the permission request, so it is still known if
        // scanning starts after permission is granted.
        selectedSection = section;
        if (PermissionHelper.accessCameraPermissionsGranted(requireContext())) {
            showBarcodeScreenFor();
        } else {
            PermissionHelper.requestCameraPermission(this, PermissionRequestCode.CUSTOM_FIELDS_FRAGMENT__CAMERA.ordinal());
        }
    }

    private void showBarcodeScreenFor() {
        final Intent intent;
        // Below JELLY_BEAN the older capture activity is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            log.toTrace(String.format("Use old barcode framework for SDK :%d", Build.VERSION.SDK_INT));
            intent = new Intent(requireContext(), CaptureActivity.class);
        } else {
            log.toTrace(String.format("Use new barcode framework for SDK :%d", Build.VERSION.SDK_INT));
            intent = new Intent(requireContext(), com.lanberix.streamline.ui.activity.zxing.CaptureActivity.class);
        }

        // Records which field should receive the scanned value when the result comes back.
        lastFieldForScanBarcode = selectedSection.field.getId();
        // Started from the activity with request code 305, so the result is delivered to the
        // activity's onActivityResult.
        requireActivity().startActivityForResult(intent, 305);
    }

    @Override
    public void openPhotoCameraFor(FormListFieldItem section) {
        showFieldAttachments(section.field, FlexMediaType.PHOTO);
    }

    @Override
    public void openVideoCameraFor(FormListFieldItem section) {
        showFieldAttachments(section.field, FlexMediaType.VIDEO);
    }

    @Override
    public void openForm(int coId, int ciId) {
        CONavigationHelper.navigateToForm(server, coId, ciId);
    }

    @Override
    public void openMapCo2(int mapCoId, int selectedMapType) {
        final int coId = instance.getCoID();
        final int ciId = instance.getCiID();
        final int formId = customForm.getId();
        final JSCustomRecordWrapper recordWrapper = getCustomRecordWrapper();
        final CustomInstance currentInstance = recordWrapper.getInstance();
        // Copies the wrapper's fields into a new ArrayList, so the list passed to navigation is
        // separate from the wrapper's own list.
        final ArrayList<CField> fields = new ArrayList<>(recordWrapper.getFields());

        CONavigationHelper.navigateToMapCo2(server, mapCoId, selectedMapType, coId, ciId, currentInstance, fields, formId);
    }

    // Exposes a temporary reference to the JS environment and lets the script fill it with the current record.
    private JSCustomRecordWrapper getCustomRecordWrapper() {
        // The JS environment gets a reference it can write into, and a small script stores the
        // current record there. If the script never sets it, this method returns null.
        final AtomicReference<JSCustomRecordWrapper> recordWrapperAtomicReference = new AtomicReference<>();
        // The millisecond timestamp makes the runtime field name differ between calls, so one call
        // does not reuse another call's reference. For example,
        // "customRecordWrapper_1700000000000".
        final String fieldName = String.format("customRecordWrapper_%s", System.currentTimeMillis());
        baseJSEnvironment.changeFieldOnRuntime(fieldName, recordWrapperAtomicReference);
        // The script that runs is just "<fieldName>.set(p.record)". The value is read back right
        // after this call.
        baseJSEnvironment.compileScript(String.format("%s.set(p.record)", fieldName));

        return recordWrapperAtomicReference.get();
    }
}
