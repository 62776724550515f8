package com.lanberix.streamline.co.ui.fragments.form;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.ui.fragments.ConnectorGraphFragment;
import com.lanberix.streamline.co.ui.fragments.FormattedTextFragment;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListMode;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.field.CFColor;
import com.lanberix.streamline.co_core.field.CFConnectorGraph;
import com.lanberix.streamline.co_core.field.CFFormattedText;
import com.lanberix.streamline.co_core.field.CFGeoJson;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.fragments.geojsonfield.GeoJsonFieldFragment;
import com.lanberix.streamline.ui.fragments.signature.SignatureFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class CustomFieldsFragment extends AboveFragment
        implements LanberixEventSubscriber, CustomFormView, BurgerButtonClickListener, ToolbarActionClickListener {

    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

    private List<Page> pages;
    private List<Page> nextPages;
    /**
     * Volatile because the flag is cleared by the runnable passed to the related-items executor.
     */
    private volatile boolean isRelatedItemsCalculating = false;
    private boolean needRecalculateRelatedItems = false;

    protected CustomInstance instance;
    protected CustomObject object;
    protected String server;

    /**
     * Runs when a related-items calculation finishes. The busy flag is cleared first so the rerun
     * below can start. If requests arrived during the run, only one more calculation starts, using
     * the pages from the latest request.
     */
    private final Runnable recalculateRelatedItemsIfNeed = () -> {
        isRelatedItemsCalculating = false;
        if (needRecalculateRelatedItems) {
            needRecalculateRelatedItems = false;
            calculateRelatedItemsAndUpdate(nextPages);
        }
    };

    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    protected HashSet<Integer> modifiedFields;

    protected FormActionsInterceptor actionsInterceptor = new FormActionsInterceptor(this);

    protected CustomFieldsPagesAdapter pagesAdapter;
    protected PagesStateHolder pagesStateHolder;
    protected PageSelectedListener pageSelectedListener;

    /**
     * Falls back to opaque white when the stored value is missing or cannot be parsed as a color.
     * The failure is logged.
     */
    private int getInitialColor(CFColor field) {
        try {
            String color = field.getValue();
            return Color.parseColor(color);
        } catch (Exception e) {
            log.toError(e);
        }
        return Color.parseColor("#FFFFFFFF");
    }

    private void onReadOnlyItemClick(FormListFieldItem section) {
        CField field = section.field;
        log.toInfo(String.format("Readonly field item click: %s", field.getAlias()));
        CFType type = field.getType();
        // Checked before the emptiness test, because a connector graph opens even without a value.
        if (type == CFType.CONNECTOR_GRAPH) {
            //connector graph is always visible, even it has no value
            showConnectorGraph(section, true);
            return;
        }

        // Empty fields, and types not listed below, do nothing on a read-only click.
        if (field.isEmpty()) return;

        switch (type) {
            case ENUM:
            case TEXT:
            case FLOAT:
            case INTEGER:
            case GEO_POINT:
            case GEO_LINE_STRING:
            case GEO_POLYGON:
            case GEO_GEOMETRY:
            case DATETIME:
            case AUTONUMBER:
                showInfoDialog(section);
                break;
            case JOURNAL:
                showJournalDialog(section, true);
                break;
            case FILE:
                showFileFieldValue(field, true);
                break;
            case REFERENCE_TO_LIST:
                onRTLFieldClick((CFReferenceToList) field, true);
                break;
            case FORMATTED_TEXT:
                showFormattedText((CFFormattedText) field);
                break;
            case SIGNATURE:
                showSignature((CFSignature) field, true);
                break;
        }
    }

    private void showFormattedText(CFFormattedText formattedText) {
        Bundle arguments = new Bundle(3);
        arguments.putString("server", server);
        arguments.putString("title", formattedText.getName());
        arguments.putString("html", formattedText.getValue());
        NavigationPage page = new NavigationPage.Builder().setArguments(arguments).buildForClass(FormattedTextFragment.class);
        navigationManager.navigateTo(page);
    }

    private void showGeoJson(CFGeoJson geoJson) {
        Bundle arguments = new Bundle(2);
        arguments.putString("args__server", server);
        // The field value must be a decimal integer id, otherwise parseInt throws
        // NumberFormatException.
        arguments.putInt("args__geo_json_id", Integer.parseInt(geoJson.getValue()));
        NavigationPage page = new NavigationPage.Builder().setArguments(arguments).buildForClass(GeoJsonFieldFragment.class);
        navigationManager.navigateTo(page);
    }

    private void onSignatureClick(CFSignature section) {
        // A signature that already has a value opens without a permission check. An empty one
        // opens only if the user may update the field, otherwise an error is shown.
        if (!section.isEmpty() || canUserUpdateField(object.getId())) {
            showSignature(section, false);
        } else {
            showError(l10n.getStringFor(R.string.you_cant_update_this_field));
        }
    }

    private void showSignature(CFSignature signature, boolean readOnly) {
        Bundle arguments = new Bundle(6);
        arguments.putString("args__server", server);
        arguments.putInt("args__co_id", object.getId());
        arguments.putSerializable("args__signature", signature);
        arguments.putSerializable("dynamics", instance.getFillParameters());
        arguments.putSerializable("modified_ids", modifiedFields);
        arguments.putBoolean("args__read_only", readOnly);

        NavigationPage page = new NavigationPage.Builder().setArguments(arguments).buildForClass(SignatureFragment.class);
        navigationManager.navigateTo(page);
    }

    /**
     * Online, CREATE alone is enough. Offline, both CREATE and CREATE_OFFLINE are needed. Any
     * exception counts as no permission, and the JS environment is released in every case,
     * including on failure.
     */
    private boolean canUserUpdateField(int coId) {
        JSEnvironment jsEnvironment = null;
        try {
            jsEnvironment = JSEnvironmentHelper.makeForCO(server, coId);
            boolean canCreate = permissionProvider.hasPermissionFor(PermissionAction.CREATE, jsEnvironment, server, coId);
            boolean canCreateOffline = permissionProvider.hasPermissionFor(PermissionAction.CREATE_OFFLINE, jsEnvironment, server, coId);
            boolean isInternetAvailable = networkManager.isInternetAvailable();
            return isInternetAvailable ? canCreate : (canCreate && canCreateOffline);
        } catch (Exception e) {
            log.toError(e);
        } finally {
            if (jsEnvironment != null) {
                jsEnvironment.release();
            }
        }
        return false;
    }

    private void showConnectorGraph(FormListFieldItem section, boolean readOnly) {
        CFConnectorGraph field = (CFConnectorGraph) section.field;
        // An invalid graph only shows an error and never opens the graph screen.
        if (!field.isValid()) {
            toastProvider.showError(l10n.getStringFor(R.string.graph_wrong_json_error));
            return;
        }
        Bundle arguments = new Bundle(3);
        arguments.putSerializable("field", section.field);
        arguments.putBoolean("read_only", readOnly);
        arguments.putSerializable("actions", section.getCustomActions());
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(arguments)
                .buildForClass(ConnectorGraphFragment.class);
        navigationManager.navigateTo(page);
    }

    private void onFlexibleListItemClick(FormListFlexibleItem item) {
        // Locale.US keeps the %d id in plain ASCII digits whatever the device locale.
        log.toInfo(String.format(Locale.US, "Flexible list item click: id = %d name = %s", item.id, item.name));
        new OpenFlexibleItemTask(item).execute();
    }

    private void onRelatedListItemClick(FormListRelatedItem item) {
        log.toInfo(String.format("Related item click: %s", item.name));
        new OpenRelatedItemTask(item).execute();
    }

    void onRTLItemClick(FormListRTLItem item, ReferenceToListMode mode) {
        log.toInfo(String.format("RTL item click: %s", item.field.getAlias()));
        new OpenRTLFragmentTask(item, mode).execute();
    }

    @Override
    public boolean onBurgerButtonClick() {
        return actionsInterceptor.onBurgerButtonClick();
    }

    @Override
    public void onClick(FormListItem item, String type) {
        // Only the "rtl_edit" and "rtl_new" types are handled, and both assume the item is a
        // FormListRTLItem. Any other type is ignored.
        if (type.equals("rtl_edit")) {
            onRTLItemClick((FormListRTLItem) item, ReferenceToListMode.EDIT);
        } else if (type.equals("rtl_new")) {
            openNewInstanceForm((FormListRTLItem) item);
        }
    }

    private void openNewInstanceForm(FormListRTLItem item) {
        // Clicks on items whose field is not a reference-to-list are ignored.
        if (!(item.field instanceof CFReferenceToList)) return;
        final CFReferenceToList field = (CFReferenceToList) item.field;
        openNewRtlInstanceForm(field);
    }

    /**
     * Opens a new form for the referenced object with a freshly generated instance id. The
     * return_to ids and the parent instance and fields are passed so the new form can refer back
     * to this one.
     */
    private void openNewRtlInstanceForm(CFReferenceToList field) {
        Bundle arguments = new Bundle(15);
        arguments.putString("server", getServer());
        arguments.putInt("form_co_id", field.getCoID());
        arguments.putInt("form_ci_id", Generation.newCustomInstanceID(configProvider));
        arguments.putInt("view_id", field.getViewID());
        arguments.putInt("return_to_co_id", object.getId());
        arguments.putInt("return_to_ci_id", instance.getID());
        arguments.putInt("rtl_field_id", field.getId());
        arguments.putString("rtl_field_display_format", field.getDisplayFormat());
        arguments.putSerializable("rtl_instance_dynamic", instance.getFillParameters());
        arguments.putSerializable("rtl_instance_modified_fields", modifiedFields);
        arguments.putSerializable("parent_instance", instance);
        arguments.putSerializable("parent_instance_fields", currentInstanceFields);

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(arguments)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    static final class Page {
        String alias;
        String title;
        List<FormListSectionItem> sectionItems;
        List<FormListItem> relatedItems;

        public Page(String alias, String title, List<FormListSectionItem> sectionItems,
                    List<FormListItem> relatedItems) {
            this.alias = alias;
            this.title = title;
            this.sectionItems = sectionItems;
            this.relatedItems = relatedItems;
        }

        /**
         * A page counts as empty only when both its section items and its related items are null
         * or empty.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    protected enum AdjustCustomFormAction {
        FORM_LOAD,
        FORM_CHANGE,
        NONE
    }

    /**
     * Only one related-items calculation runs at a time. A call made while one is running does not
     * queue. It stores its pages in nextPages, replacing any earlier waiting pages, and the
     * finishing task starts one rerun with them.
     */
    private void calculateRelatedItemsAndUpdate(List<Page> pages) {
        if (isRelatedItemsCalculating) {
            needRecalculateRelatedItems = true;
            nextPages = pages;
        } else {
            isRelatedItemsCalculating = true;
            getInitRelatedItemsExecutor().execute(
                    new InitRelatedItemsRunnableTask(pages, recalculateRelatedItemsIfNeed));
        }
    }

    protected NetworkManager networkManager;

    protected CustomActionsOnFormPresenter customActionsPresenter;
    protected CustomPermissionProvider permissionProvider;

    final class SaveSnapshotTask implements Runnable {
        @Override
        public void run() {
            preSaveManager.saveFormSnapshot(CustomFieldsFragment.this);
        }
    }

    final class RTLDialogEventsListener implements OnRTLDialogClickListener {
        private final CFReferenceToList field;

        RTLDialogEventsListener(CFReferenceToList field) {
            this.field = field;
        }

        @Override
        public void onCreate() {
            openNewRtlInstanceForm(field);
        }

        @Override
        public void onApply(int[] ids) {
            // The old value is read before the change is reported, so the listener receives both
            // the old value and the new value.
            String oldValue = field.getValue();
            new FieldValueChangedListener(field).onValueChanged(oldValue, Converter.asList(ids));
        }

        @Override
        public void onClose() {
        }
    }

    private class ColorPickerValueChooseListener implements ColorPickerClickListener {

        private final CFColor field;

        public ColorPickerValueChooseListener(CFColor field) {
            this.field = field;
        }

        @Override
        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
            // %08X always gives eight hex digits in ARGB order. A negative int prints as its
            // unsigned bit pattern, so opaque red (-65536) becomes "#FFFF0000".
            String selected = String.format("#%08X", (0xFFFFFFFF & selectedColor));
            new FieldValueChangedListener(field).onValueChanged(field.getValue(), selected);
        }
    }

    final class ActionBarLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return customActionsPresenter.onActionBarLongClick();
        }
    }

    final class PagesChangeListener implements ViewPager.OnPageChangeListener {
        int previousState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called on every scroll frame so the tab indicator follows the swipe.
            if (pagesAdapter != null) {
                pagesAdapter.notifyTabLayout();
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (pagesAdapter != null) {
                pagesAdapter.notifyTabLayout();
            }
            if (pageSelectedListener != null) {
                pageSelectedListener.onPageSelected(position);
            }
            if (pagesStateHolder != null) {
                // Keeps the selected page in the state holder so the position can be restored
                // later.
                pagesStateHolder.viewPagePosition = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // From idle, only the start of a drag is reported. From any other state, reaching
            // settling or idle reports onMadeIdle, so one gesture can report it twice.
            if (previousState == ViewPager.SCROLL_STATE_IDLE) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING && pageSelectedListener != null) {
                    pageSelectedListener.onStartDragging();
                }
            } else if ((state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING)
                    && pageSelectedListener != null) {
                pageSelectedListener.onMadeIdle();
            }
            previousState = state;
        }
    }

    protected SparseArrayCompat<CustomObject> relatedCustomObjects;

    /**
     * Lookups are cached per coId in relatedCustomObjects, which must be set before this is
     * called. A null result is stored too, so it is not looked up again.
     */
    private CustomObject getRelatedCO(int coId, String server) {
        if (relatedCustomObjects.containsKey(coId)) {
            return relatedCustomObjects.get(coId);
        } else {
            CustomObject co = coProvider.getCustomBy(coId, server);
            relatedCustomObjects.put(coId, co);
            return co;
        }
    }

    protected PreSaveCondition preSaveCondition;

    protected PresaveManager preSaveManager;

    protected boolean needSaveSnapshot(AdjustCustomFormAction action) {
        return preSaveCondition.saveDataToPreSave(this, action);
    }

    /**
     * The snapshot is written on the tasks executor, not on the calling thread.
     */
    protected void saveSnapshot() {
        getTasksExecutor().submit(new SaveSnapshotTask());
    }

    void lockDependentFields(List<CField> source, CField field, boolean lock) {
        for (Integer dependentId : field.getDependentFields()) {
            lockDependentField(source, dependentId, lock);
        }
    }

    /**
     * Only the first field in source with a matching id is handled. A field whose read-only state
     * was changed by hand keeps its lock as it is. Its own dependents are still locked
     * recursively, whatever lock is.
     */
    void lockDependentField(List<CField> source, int id, boolean lock) {
        for (CField dependentField : source) {
            if (dependentField.getId() != id) {
                continue;
            }
            if (!dependentField.isManuallyChangedReadonly()) {
                dependentField.setLock(lock);
            }
            // fields that depend on a dependent field are always locked
            if (!dependentField.getDependentFields().isEmpty()) {
                lockDependentFields(source, dependentField, true);
            }
            break;
        }
    }

    /**
     * Every type other than PHOTO is checked as video.
     */
    boolean isSuitableType(FlexMediaType type, String fileName) {
        if (type == FlexMediaType.PHOTO) {
            return FileHelper.isPhoto(fileName);
        }
        return FileHelper.isVideo(fileName);
    }

    /**
     * Builds "<object name>_<field alias>_" before making it a valid file name. For object "Order"
     * and alias "photo" the input is "Order_photo_".
     */
    String getFileNamePrefix(CField field) {
        return Converter.toValidFileName(String.format("%s_%s_", object.getName(), field.getAlias()));
    }

    protected boolean formSnapshotExists() {
        return preSaveManager.isFormSnapshotExist(this);
    }

    /**
     * Restores without asking only when a snapshot exists and either flag is set. The
     * restored-after-kill flag is removed from the arguments even when no snapshot exists, so
     * later calls with the same arguments no longer see it.
     */
    protected boolean needRestoreFromSnapshotAutomatically() {
        Bundle arguments = getArguments();
        boolean autoRestore = arguments != null && arguments.getBoolean("auto_snapshot", false);
        boolean restoredAfterKill = arguments != null && arguments.getBoolean("extra_restored_after_kill", false);
        // the "restored after kill" flag is consumed only once
        if (arguments != null) {
            arguments.remove("extra_restored_after_kill");
        }
        return formSnapshotExists() && (autoRestore || restoredAfterKill);
    }

    /**
     * Asks only if a snapshot exists and the fields were not already modified. It also must not be
     * a return by an action to this same form, and the form must not have been entered through the
     * back button.
     */
    protected boolean needAskUserRestoreFromSnapshot() {
        boolean cameByAction = isCameByAction();
        boolean isSameForm = isSameForm();
        Bundle arguments = getArguments();
        boolean formEnteredByBackButton = arguments != null && arguments.containsKey("extra_back_button_source");
        return formSnapshotExists()
                && !fieldsAlreadyModified(getArguments())
                && !(cameByAction && isSameForm)
                && !formEnteredByBackButton;
    }

    private boolean isCameByAction() {
        return getArguments() != null && getArguments().getBoolean("from_actions_presenter", false);
    }

    /**
     * True only when the previous page was this fragment class showing the same custom object and
     * the same instance.
     */
    private boolean isSameForm() {
        if (getArguments() == null || instance == null) {
            return false;
        }
        Bundle sourcePageDetails = getArguments().getBundle("source_page_details");
        if (sourcePageDetails == null) {
            return false;
        }
        String className = sourcePageDetails.getString("source_page_class");
        if (className == null || !className.equals(CustomFieldsFragment.class.getName())) {
            return false;
        }
        if (instance.getCoID() != sourcePageDetails.getInt("form_co_id", -1)) {
            return false;
        }
        // both instances are new (not yet saved) ones
        if (instance.getCiID() < 0 && sourcePageDetails.getInt("form_ci_id", 0) < 0) {
            return true;
        }
        return instance.getCiID() == sourcePageDetails.getInt("form_ci_id", -1);
    }

    final class ProcessMediaResultTask extends ProgressTaskDialog {

        CField field;
        ArrayList<CustomAttachmentsProcessor.SubmitResult> submitResults;
        ArrayList<String> mediaResult;
        ArrayList<String> edited;
        boolean asFileFieldValue;
        StatusException createError;
        StatusException deleteError;
        /**
         * These defaults are shared immutable empty lists, so they must be replaced rather than
         * added to.
         */
        List<CustomAttachment> forDelete = Collections.emptyList();
        List<String> forCreate = Collections.emptyList();
        List<String> notTouched = new ArrayList<>(3);
        List<String> oldAttachments = Collections.emptyList();
        List<String> successfullyCreated = Collections.emptyList();
        FlexMediaType type;

        public ProcessMediaResultTask(CField field, ArrayList<String> mediaResult, ArrayList<String> edited, boolean asFileFieldValue, FlexMediaType type) {
            super(CustomFieldsFragment.this.l10n.getStringFor(R.string.progress_please_wait));
            this.field = field;
            this.mediaResult = mediaResult;
            this.edited = edited;
            this.asFileFieldValue = asFileFieldValue;
            this.type = type;
        }

        @Override
        protected void doInBackground() throws StatusException {
            findAllChanges();
            if (!forDelete.isEmpty()) processDeleted();
            if (!forCreate.isEmpty()) processCreated();
        }
    }

    /**
     * While the list is dragged or settling, an open speed dial is closed first. The button then
     * fades out and moves down 16dp over 200 ms, and it returns when scrolling goes idle.
     */
    private static final class FabScrollListener extends RecyclerView.OnScrollListener {
        private final FabSpeedDialView fabSpeedDial;

        FabScrollListener(FabSpeedDialView fabSpeedDial) {
            this.fabSpeedDial = fabSpeedDial;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                if (fabSpeedDial.isOpen()) {
                    fabSpeedDial.close();
                }
                fabSpeedDial.animate().alpha(0.0F).translationY(dp(16)).setDuration(200L).start();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                fabSpeedDial.animate().alpha(1.0F).translationY(0.0F).setDuration(200L).start();
            }
        }

        /**
         * Converts dp to pixels using the screen density. At density 2.0, 16dp is 32px.
         */
        private float dp(int dp) {
            return fabSpeedDial.getContext().getResources().getDisplayMetrics().density * dp;
        }
    }

}
