package com.lanberix.streamline.co.ui.fragments.form;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.task.RunnableTask;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForForm;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItem;
import com.lanberix.streamline.co.builders.JSEnvironmentBuilderForFormRelatedItemProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl;
import com.lanberix.streamline.co.delegates.CustomInstanceSaver;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizer;
import com.lanberix.streamline.co.delegates.RelatedInstancesSynchronizerImpl;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnFormPresenterImpl;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenter;
import com.lanberix.streamline.co.presenters.CustomActionsOnViewPresenterImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomUIRuleProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.HandleUrlStrategyProvider;
import com.lanberix.streamline.co.ui.dialogs.CommentsDialogFragment;
import com.lanberix.streamline.co.ui.dialogs.GeoSearchDialogFragment;
import com.lanberix.streamline.co.ui.fragments.ConnectorGraphFragment;
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.fragments.FormattedTextFragment;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener;
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListFragment;
import com.lanberix.streamline.co.ui.fragments.rtl.ReferenceToListMode;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.AliasIdPair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFlexibleItem;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ReferenceToListFormItem;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.action.CustomActionType;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.CustomViewType;
import com.lanberix.streamline.co_core.ext.GeoSearchResult;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CFArray;
import com.lanberix.streamline.co_core.field.CFBoolean;
import com.lanberix.streamline.co_core.field.CFBooleanType;
import com.lanberix.streamline.co_core.field.CFColor;
import com.lanberix.streamline.co_core.field.CFConnectorGraph;
import com.lanberix.streamline.co_core.field.CFDateTime;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.co_core.field.CFFormattedText;
import com.lanberix.streamline.co_core.field.CFGeoJson;
import com.lanberix.streamline.co_core.field.CFGlobalReference;
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFJournal;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFReferenceToList;
import com.lanberix.streamline.co_core.field.CFSignature;
import com.lanberix.streamline.co_core.field.CFText;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.ColumnField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.CustomFormColumn;
import com.lanberix.streamline.co_core.form.CustomFormTab;
import com.lanberix.streamline.co_core.form.EmbeddedView;
import com.lanberix.streamline.co_core.form.EmbeddedViewType;
import com.lanberix.streamline.co_core.form.FieldStyle;
import com.lanberix.streamline.co_core.form.FormAppearance;
import com.lanberix.streamline.co_core.form.FormSnapshot;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomRecordWrapper;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.presenter.comap.FormMode;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.entity.ListViewPosition;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.ActionBarMenuCreatedEvent;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.events.InstancesSyncronizedEvent;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.events.SyncRelatedInstancesEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.navigation.NavigationHelper;
import com.lanberix.streamline.navigation.NavigationHelperProvider;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.activity.main.MainView;
import com.lanberix.streamline.ui.activity.zxing.old.CaptureActivity;
import com.lanberix.streamline.ui.dialog.AutoCompleteFaDialogFragment;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogButtonsType;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.PickLocationDialog;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.dialog.global_reference.GlobalReferenceDialogFragment;
import com.lanberix.streamline.ui.dialog.journal.JournalDialogFragment;
import com.lanberix.streamline.ui.dialog.journal.ViewArgs;
import com.lanberix.streamline.ui.dialog.reference.ReferenceDialogFragment;
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener;
import com.lanberix.streamline.ui.dialog.rtl.RTLDialogFragment;
import com.lanberix.streamline.ui.fab.FabSpeedDialView;
import com.lanberix.streamline.ui.fragments.geojsonfield.GeoJsonFieldFragment;
import com.lanberix.streamline.ui.fragments.signature.SignatureFragment;
import com.lanberix.streamline.ui.models.ImageTextItem;
import com.lanberix.streamline.ui.utils.fontawesome.FontAwesome;
import com.lanberix.streamline.utils.AttrsUtils;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.Generation;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The screen object handed to the presenters, the script environment builder and the snapshot
 * manager as their CustomFormView, so those collaborators read and change the form through the
 * getters and callbacks below rather than through the views. It also receives bus events,
 * burger-button clicks and the toolbar action clicks of reference-to-list rows, whose toolbar
 * listener is set to this fragment when the rows are built.
 */
public class CustomFieldsFragment extends AboveFragment implements LanberixEventSubscriber, CustomFormView,
        BurgerButtonClickListener, ToolbarActionClickListener {

    /**
     * One tab of the pager. alias is matched against the form_tab argument by getPagePosition to
     * choose the opening tab, title feeds the tab strip, sectionItems hold the field rows, and
     * relatedItems is swapped for a fresh copy of the visible related rows each time
     * InitRelatedItemsRunnableTask finishes. The lists are mutable and are changed in place by the
     * shimmer placeholder code and by the column reordering in transformColumnsOrder.
     */
    static final class Page {
        String alias;
        String title;
        List<FormListSectionItem> sectionItems;
        List<FormListItem> relatedItems;

        public Page(String alias, String title, List<FormListSectionItem> sectionItems, List<FormListItem> relatedItems) {
            this.alias = alias;
            this.title = title;
            this.sectionItems = sectionItems;
            this.relatedItems = relatedItems;
        }

        /**
         * True only when both lists are null or empty; showPages drops such pages, so a tab whose
         * columns produced no items and that has no related rows gets no tab at all.
         */
        public boolean isEmpty() {
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    /**
     * The mode string this class reports from getJSFormMode; onEvent handles
     * ActionBarMenuCreatedEvent only while the mode equals the same literal, so a subclass that
     * reports another mode skips the action bar and FAB setup.
     */
    private static final String DEFAULT_JS_FORM_MODE = "default";
    /**
     * Alias of a placeholder view; hasAccess in CheckRelatedViewAccessTask compares a related
     * view's alias with the same literal and denies access when they match.
     */
    private static final String INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first";

    /**
     * Argument and saved-state keys. Many reads and writes in this class use the same strings as
     * literals instead of these constants, so a changed value here affects only the places that
     * use the constant.
     */
    public static final String KEY_PARENT_INSTANCE = "parent_instance";
    public static final String KEY_PARENT_INSTANCE_FIELDS = "parent_instance_fields";
    public static final String KEY_INSTANCE = "form_instance";
    public static final String KEY_SERVER = "server";
    public static final String KEY_TAB = "form_tab";
    public static final String KEY_AUTO_SNAPSHOT = "auto_snapshot";
    public static final String KEY_FROM_ACTIONS_PRESENTER = "from_actions_presenter";
    public static final String KEY_FILL_PARAMETERS = "ci_fill_parameters";
    public static final String KEY_PRE_SAVE_CONDITION = "pre_save_condition";
    public static final String KEY_CO_ID = "form_co_id";
    public static final String KEY_CI_ID = "form_ci_id";

    /**
     * KEY_TIME_CREATE_INSTANCE carries a new record's creation time through saveState, and
     * createNewCustomInstance puts it back, so a recreated form keeps the first creation time
     * instead of the time of recreation.
     */
    public static final String KEY_TIME_UPDATE_INSTANCE = "ci_time_updated";
    public static final String KEY_TIME_CREATE_INSTANCE = "ci_time_created";

    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_EXTERNALLY_MODIFIED_FIELD_DYNAMIC = "externally_modified_field_dynamic";
    public static final String KEY_IS_RESTORED_FROM_SNAPSHOT = "is_restored_from_snapshot";

    /**
     * Set of field ids the user changed; saveState writes modifiedFields under this key and
     * LoadInitialDataTask merges it back and tells preSaveCondition that the form starts with
     * changes.
     */
    public static final String KEY_MODIFIED_FIELDS = "modifiedIDs";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_PARENT_FORM_ID = "parent_form_id";

    public static final String KEY_NEW_RTL_FROM_EDITED_VIEW = "new_rtl_from_edited_view";

    public static final String KEY_PARENT_FORM_LIST_ITEM_TYPE = "parent_form_list_item_type";
    public static final String KEY_GROUP_ID = "group_id";
    /**
     * When true, LoadInitialDataTask reloads the record from the instance provider even if a
     * record object came in the arguments.
     */
    public static final String KEY_FORCE_GET_INSTANCE_FROM_DB = "force_get_instance_from_db";
    public static final String KEY_CURRENT_INSTANCE_UPDATE_TIME = "current_instance_update_time";
    public static final String KEY_CURRENT_INSTANCE_FIELDS = "current_instance_fields";
    public static final String KEY_CURRENT_INSTANCE_ATTACHMENTS = "current_instance_attachments";
    public static final String KEY_RETURN_TO_CI = "return_to_ci_id";
    public static final String KEY_RETURN_TO_CO = "return_to_co_id";
    public static final String KEY_PAGES_STATE_HOLDER = "pages_state_holder";
    public static final String KEY_EDITED_VIEW_CO = "key_edited_view_co";
    public static final String KEY_EDITED_VIEW_INSTANCE = "key_edited_view_instance";
    public static final String KEY_RTL_INSTANCE_DYNAMIC = "rtl_instance_dynamic";
    public static final String KEY_RTL_INSTANCE_MODIFIED_FIELDS = "rtl_instance_modified_fields";
    public static final String KEY_RTL_FIELD_ID = "rtl_field_id";
    public static final String KEY_RTL_FIELD_DISPLAY_FORMAT = "rtl_field_display_format";
    /**
     * Read during a FORM_LOAD build; when the key is present its value replaces
     * customForm.readOnly, whatever the form definition says.
     */
    public static final String KEY_READ_ONLY_MODE = "read_only_mode";

    /**
     * Alias of a field whose click is simulated once after a build; the key is removed as soon as
     * it is used, and run_action_on_load takes precedence when both are present.
     */
    public static final String KEY_TARGET_FIELD = "target_field";

    /**
     * A CustomAction run once after a build and then removed from the arguments, so later rebuilds
     * do not run it again.
     */
    public static final String KEY_RUN_FIELD_ACTION_ON_LOAD = "run_action_on_load";
    /**
     * Set by saveState while the attachments overlay is open so the next FORM_LOAD build reopens
     * it; removed when the overlay's own back handling answers false.
     */
    public static final String KEY_ATTACHMENTS_OPENED = "key_attachments_opened";

    /**
     * Saved so that a camera, scanner or gallery result arriving after the fragment was recreated
     * can still be matched to the field it was started for.
     */
    public static final String KEY_LAST_FIELD_TO_SHOW_ATTACHMENTS = "last_field_to_show_attachment";
    public static final String KEY_LAST_FIELD_TO_SCAN_BARCODE = "last_field_to_scan_barcode";

    /**
     * Request codes told apart by handleActivityResult. The file-field code also comes back from
     * the photo gallery, but its result is processed as the field's value rather than as extra
     * attachments of the field.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 305;
    private static final int REQUEST_CODE_SHOW_ATTACHMENTS_PHOTO = 204;
    private static final int REQUEST_CODE_SHOW_ATTACHMENTS_VIDEO = 708;
    private static final int REQUEST_CODE_SHOW_FILE_FIELD_VALUE = 406;

    /**
     * Same tag string that OpenGlobalReferenceDialogTask passes as a literal when it shows the
     * model list dialog.
     */
    private static final String SELECT_CO_FOR_GLOBAL_REFERENCE_FIELD_TAG = "select_co_for_global_reference_field_tag";

    /**
     * Container drawn over the pages; it holds either the attachments fragment or the inventory
     * checklist fragment and is visible only while one of them is shown.
     */
    protected FrameLayout overForm;

    /**
     * Field ids remembered before the barcode scanner or gallery is started; when the result comes
     * back the id is looked up in currentInstanceFields, and a field that can no longer be found
     * makes the result be ignored.
     */
    protected int lastFieldForScanBarcode;
    protected int lastFieldForShowAttachments;
    /**
     * Set from the arguments by LoadInitialDataTask, which fails the whole load with a
     * StatusException when it is empty.
     */
    protected String server;
    /**
     * Chosen by prepareForm during a FORM_LOAD build and null until then; most click handlers and
     * the pages adapter read it without a null check, so they rely on a finished build.
     */
    protected CustomForm customForm;
    /**
     * Placeholder shown while there are no pages; showPages makes exactly one of pagesShimmer and
     * pagesContainer visible.
     */
    protected View pagesShimmer;
    protected View pagesContainer;

    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    /**
     * Made by the first showPages and set to null in onDestroyView; onActivityResult takes a null
     * adapter as the sign that the view was rebuilt and stores the result for later instead of
     * handling it.
     */
    protected CustomFieldsPagesAdapter pagesAdapter;

    /**
     * Decides when snapshots are saved and whether leaving asks the user; it is carried through
     * the arguments, so its state survives recreation and the reload after the attachments overlay
     * closes.
     */
    protected PreSaveCondition preSaveCondition;
    /**
     * Fields of the record this one was opened from, taken from the arguments;
     * setTargetFieldValuesFromCurrentField copies a value out of them for new flexible-list
     * records.
     */
    protected ArrayList<CField> parentInstanceFields;
    /**
     * First made by LoadInitialDataTask for the offline attachment permission check, then replaced
     * by every BuildCustomFormTask; UI rules, state scripts and the record wrapper lookups all run
     * in it, and onDetach releases it.
     */
    protected JSEnvironment baseJSEnvironment;
    protected JSUserWrapper jsUserWrapper;
    protected String groupId;

    /**
     * Current tab and per-page scroll positions; it is written to the saved state, into snapshots,
     * and into the arguments for reopening the same form, and a restored snapshot may replace it.
     */
    protected PagesStateHolder pagesStateHolder;

    /**
     * Empty until LoadInitialDataTask replaces each with an unmodifiable list for the loaded
     * model, so code that runs earlier sees no actions, permissions or rules.
     */
    protected List<CustomAction> allCustomActions = Collections.emptyList();
    protected List<CustomPermission> allPermissions = Collections.emptyList();
    protected List<CustomUIRule> allUIRules = Collections.emptyList();

    protected boolean forceGetInstanceFromDB;
    /**
     * Starts true and is set by LoadInitialDataTask from the CREATE_ATTACHMENT_OFFLINE permission;
     * processCreatedOnServer saves an attachment locally after a no-connection error only while it
     * is true.
     */
    protected boolean canAttachOffline = true;
    /**
     * The form's own progress dialog; it is created only when no task progress listener is set and
     * the pages already hold fields.
     */
    protected ProgressDialogFragment progressDialogFragment;
    /**
     * Set by setProgressTaskDialogListener; while non-null, show requests go to it, hide requests
     * go to it when the form has no dialog of its own, and isProgressDialogShowing reports true.
     */
    private ProgressTaskDialogListener taskProgressDialogListener;
    protected CustomInstance instance;

    protected CustomObject object;
    protected CustomInstanceSaver instanceSaver;

    /**
     * Ids of fields whose value differs from their initial value. LoadInitialDataTask makes a new
     * set on every run, so the set is null before the first load and is rebuilt from the arguments
     * on each reload.
     */
    protected HashSet<Integer> modifiedFields;

    /**
     * Result that arrived while the pages were gone; the FORM_LOAD build replays it through
     * handleActivityResult and then clears it, so it is handled once.
     */
    protected ActivityResultHolder activityResultHolder;

    protected PageSelectedListener pageSelectedListener;
    /**
     * Non-null while the inventory checklist overlay is shown; it gets activity results and back
     * presses before anything else in the form.
     */
    protected CoreInventoryChecklistFragment coreInventoryChecklistFragment;
    /**
     * Listener from requestCameraPermissions that is told the outcome of the OCR camera permission
     * request.
     */
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    /**
     * Non-null while the attachments overlay is shown; it then receives activity results ahead of
     * any field-level handling, and the FAB callback leaves the FAB untouched.
     */
    protected CustomAttachmentsFragment attachmentsFragment;
    /**
     * Two on tablets, one otherwise; page fragments, item spans, stub columns and the vertical
     * reordering of items all use it, so it is set in onViewCreated before the first build.
     */
    private int columnsCount;
    /**
     * Non-null only when the last built FAB menu had actions; showFab treats a null listener as a
     * reason to keep the FAB hidden, and every new page fragment gets the current value.
     */
    private RecyclerView.OnScrollListener fabScrollListener;
    /**
     * Single-thread pools made on first use and shut down in onDetach; fieldChangedTaskExecutor
     * keeps value changes in the order the user made them, and initRelatedItemsExecutor runs one
     * related-items pass at a time.
     */
    private ExecutorService fieldChangedTaskExecutor;
    private ExecutorService initRelatedItemsExecutor;
    /**
     * Pages passed by the latest request that arrived while a related-items pass was running; each
     * newer waiting request replaces the previous one.
     */
    private List<Page> nextPages;
    /**
     * View the record was opened from; LoadInitialDataTask makes a placeholder with only the id
     * when the view cannot be loaded, and saveState is skipped while it is still null.
     */
    protected CustomView openedView;
    /**
     * Pages from the latest build; the shimmer code and forceFieldClick walk them, and showPages
     * removes empty pages from this same list in place.
     */
    private List<Page> pages;
    protected ExecutorService progressTasksExecutor;
    /**
     * Field row whose scan was requested; kept because the scanner may start only after the
     * permission result comes back in another callback.
     */
    private FormListFieldItem selectedSection;
    /**
     * Two-thread pool for snapshot saves, snapshot deletes and leaving without saving, so two of
     * these jobs can run at the same time.
     */
    protected ExecutorService tasksExecutor;

    /**
     * Volatile so a write from one thread is seen by others reading it; both flags are changed
     * only while holding this fragment's lock.
     */
    private volatile boolean isRelatedItemsCalculating = false;
    /**
     * Set when a request arrives during a running pass; it is read and cleared under the
     * fragment's lock by recalculateRelatedItemsIfNeed.
     */
    private boolean needRecalculateRelatedItems = false;

    // Marks the calculation as finished and runs one more pass if a recalculation was requested meanwhile
    private final Runnable recalculateRelatedItemsIfNeed = () -> {
        // Inside the lambda, this is the fragment, so the block uses the same monitor as the
        // synchronized calculateRelatedItemsAndUpdate. A request therefore either starts a pass or
        // is stored for this finisher and is not lost. Three requests during one pass give exactly
        // one more pass, run with the pages of the last request. Calling
        // calculateRelatedItemsAndUpdate here sets the busy flag again before the lock is
        // released, so no request can slip in between.
        synchronized (this) {
            isRelatedItemsCalculating = false;
            if (needRecalculateRelatedItems) {
                needRecalculateRelatedItems = false;
                calculateRelatedItemsAndUpdate(nextPages);
            }
        }
    };

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.empty;
    }


    /**
     * FORM_LOAD is the first build after loading and adds dynamic parameters, form choice,
     * snapshot or default values and ON_LOAD rules. FORM_CHANGE follows an edit or an attachment
     * change and runs ON_CHANGE rules. NONE rebuilds the pages from the current values without UI
     * rules. Both FORM_CHANGE and NONE let refreshInstanceFillParameters mark changed fields as
     * modified, while FORM_LOAD does not.
     */
    protected enum AdjustCustomFormAction {FORM_LOAD, FORM_CHANGE, NONE}

    /**
     * Bound to the looper of the thread that builds the fragment; it delays activity results and
     * the shimmer debounce, and onDetach drops everything still queued on it.
     */
    protected Handler handler = new Handler();

    /**
     * The working copy of the record's fields that every dialog, script and snapshot reads and
     * changes; LoadInitialDataTask replaces it with the saved list from the arguments or a fresh
     * list from the model.
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
    /**
     * Item clicks, actions and text events from the pages pass through this interceptor, which
     * also answers whether unsaved changes block going back.
     */
    protected FormActionsInterceptor actionsInterceptor = new FormActionsInterceptor(this);
    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected DeviceManager deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    protected StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
    private final PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class)
            .getPositionsRepository();
    protected NavigationHelper navigationHelper;
    protected NetworkManager networkManager;
    protected LanberixEventBus eventBus;
    protected CustomActionsOnFormPresenter customActionsPresenter;
    protected CustomResourceProvider<CustomAction> actionProvider;
    protected CustomFormProvider formProvider;
    protected CustomResourceProvider<CustomUIRule> uiRuleProvider;
    protected CustomPermissionProvider permissionProvider;
    protected CustomFieldProvider fieldProvider;
    protected StorageManager storageManager;
    protected MediaFileDescriptorProvider mediaFileDescriptorProvider;
    protected PresaveManager preSaveManager;
    protected CustomAttachmentsProcessor attachmentsProcessor;
    protected FileHelper fileHelper;
    protected RelatedInstancesSynchronizer relatedInstancesSynchronizer;
    protected HandleUrlStrategy handleUrlStrategy;
    private List<FormListRelatedItem> visibleRelatedItems;
    protected List<CustomActionsOnViewPresenter> relatedItemActionPresenters;
    protected SparseArrayCompat<List<CustomPermission>> relatedPermissions;
    protected SparseArrayCompat<CustomObject> relatedCustomObjects;
    protected SparseArrayCompat<List<CustomView>> relatedCustomViews;
    protected SparseArrayCompat<PrivilegeLevel> privilegeLevels;
    private final PermissionDialogHelper permissionDialogHelper;

    /**
     * All collaborators come from the injector here, so they exist before any lifecycle call; the
     * sparse arrays are per-fragment caches keyed by model id and live as long as the fragment.
     */
    public CustomFieldsFragment() {
        super(CustomFieldsFragment.class);
        navigationManager = DependencyInjector.getInstance(NavigationManager.class);
        navigationHelper = NavigationHelperProvider.getNavigationHelper();
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        customActionsPresenter = DependencyInjector.getInstance(CustomActionsOnFormPresenterImpl.class);
        actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
        formProvider = DependencyInjector.getInstance(CustomFormProvider.class);
        uiRuleProvider = DependencyInjector.getInstance(CustomUIRuleProvider.class);
        permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
        fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
        mediaFileDescriptorProvider = DependencyInjector.getInstance(MediaFileDescriptorProviderImpl.class);
        preSaveManager = DependencyInjector.getInstance(PresaveManagerImpl.class);
        attachmentsProcessor = DependencyInjector.getInstance(CustomAttachmentsProcessorImpl.class);
        fileHelper = DependencyInjector.getInstance(FileHelper.class);
        relatedInstancesSynchronizer = DependencyInjector.getInstance(RelatedInstancesSynchronizerImpl.class);
        handleUrlStrategy = HandleUrlStrategyProvider.getHandleUrlStrategy();
        visibleRelatedItems = Collections.emptyList();
        relatedItemActionPresenters = new ArrayList<>(9);
        relatedPermissions = new SparseArrayCompat<>();
        relatedCustomObjects = new SparseArrayCompat<>(5);
        relatedCustomViews = new SparseArrayCompat<>(5);
        privilegeLevels = new SparseArrayCompat<>(5);
        permissionDialogHelper = new PermissionDialogHelper();
    }


    @Override
    public void close(final Bundle args) {
        // Posted to the view, so a close requested from a background thread runs on the main
        // thread; when the view is gone runOnUI drops the request and nothing closes.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                closeFragment(args, false);
            }
        });
    }

    @Override
    public CustomInstanceSaver geInstanceSaver() {
        return instanceSaver;
    }


    @Override
    public void rebuildForm() {
        // A NONE build: state scripts run again and the pages are redrawn, but no UI rules run and
        // no snapshot is restored; a snapshot may still be saved if preSaveCondition asks for it.
        new BuildCustomFormTask(AdjustCustomFormAction.NONE, false).execute();
    }

    @Override
    public void onUrlReceived(String url) throws URISyntaxException {
        handleUrlStrategy.onUrlReceived(url);
    }

    @Override
    public void refreshPages() {
        // Redraws page fragments and tab headers; it expects a finished build, because
        // pagesAdapter is null before the first showPages and after onDestroyView.
        pagesAdapter.notifyPagesDataSetChanged();
    }

    @Override
    public List<CField> getAllPagesFields() {
        return pagesAdapter.getAllFields();
    }

    @Override
    public List<FormListRelatedItem> getVisibleRelatedItems() {
        return visibleRelatedItems;
    }

    /**
     * Reads the reference-to-list field id given when this form was opened from such a field; a
     * missing key gives -1, and any id of zero or less is returned as null.
     */
    @Override
    public Integer getParentFieldId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        int id = args.getInt(KEY_RTL_FIELD_ID, -1);
        return id > 0 ? id : null;
    }

    /**
     * Tells the instance saver who started this form: the type comes from the parent list item
     * type argument and the id is the parent form, or -1 without one. Returns null when the form
     * was not opened from a reference-to-list or a related list.
     */
    @Override
    public ExecBy getExecBy() {
        ExecByType type = getExecByType();
        if (type == null) {
            return null;
        }
        Integer parentFormId = getParentFormId();
        int id = parentFormId != null ? parentFormId : -1;
        return new ExecBy(type, id, "form");
    }

    /**
     * The argument holds a lower-cased enum name, so "reference_to_list" maps to RTL and
     * "related_list" to RELATED_VIEW; any other value, including a flexible list, gives null.
     */
    private ExecByType getExecByType() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        String type = args.getString(KEY_PARENT_FORM_LIST_ITEM_TYPE);
        if (FormListItemType.REFERENCE_TO_LIST.name().toLowerCase().equals(type)) {
            return ExecByType.RTL;
        }
        if (FormListItemType.RELATED_LIST.name().toLowerCase().equals(type)) {
            return ExecByType.RELATED_VIEW;
        }
        return null;
    }

    /**
     * The form_id argument wins over the loaded form. Example: no form_id and a loaded form with
     * id 12 gives 12; form_id 0 gives null even with a loaded form, because the default only fills
     * a missing key and non-positive ids count as absent.
     */
    @Override
    public Integer getFormId() {
        Bundle args = getArguments();
        if (args == null) {
            return customForm != null ? customForm.getId() : null;
        }
        int id = args.getInt(KEY_FORM_ID, customForm != null ? customForm.getId() : -1);
        return id > 0 ? id : null;
    }

    /**
     * Parent form id from the arguments, with a missing key or a non-positive id returned as null.
     */
    @Override
    public Integer getParentFormId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        int id = args.getInt(KEY_PARENT_FORM_ID, -1);
        return id > 0 ? id : null;
    }

    /**
     * False before the first build, because the adapter does not exist yet.
     */
    @Override
    public boolean formItemsExpanded() {
        return pagesAdapter != null && pagesAdapter.areListItemsExpanded();
    }

    @Override
    public void showExpandCollapseIcon(int iconResId, View.OnClickListener clickListener) {
        getMainView().showActionBarTitleIcon(iconResId, clickListener);
    }

    @Override
    public void collapseItems() {
        if (pagesAdapter != null) {
            pagesAdapter.setListItemsExpanded(false);
        }
    }

    @Override
    public void expandItems() {
        if (pagesAdapter != null) {
            pagesAdapter.setListItemsExpanded(true);
        }
    }

    /**
     * The same listener serves both the subtitle icon and the subtitle itself, so tapping either
     * one starts the same action.
     */
    @Override
    public void showSyncIcon(int iconResId, View.OnClickListener clickListener) {
        getMainView().showActionBarSubTitleIcon(iconResId, clickListener);
        setActionBarSubTitleClickListener(clickListener);
    }

    @Override
    public void hideSwipeRefreshProgress() {
        pagesAdapter.stopSwipeRefreshing();
    }

    /**
     * Arguments for reopening this same form: parent record and fields, tab and scroll state, and
     * the snapshot condition. The record must already be loaded, since its parent is read here
     * without a check.
     */
    @Override
    public Bundle getArgsForSameForm() {
        Bundle result = new Bundle(4);
        result.putSerializable(KEY_PARENT_INSTANCE, instance.getParentInstance());
        result.putSerializable(KEY_PARENT_INSTANCE_FIELDS, parentInstanceFields);
        result.putSerializable(KEY_PAGES_STATE_HOLDER, pagesStateHolder);
        result.putSerializable(KEY_PRE_SAVE_CONDITION, preSaveCondition);
        return result;
    }


    /**
     * Hides the main background progress as soon as the form attaches; the dialog helper needs the
     * context and fragment manager for its permission dialogs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getMainView().setBackgroundProgressVisibility(false);
        permissionDialogHelper.onAttach(context, getFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent view.
        View v = inflater.inflate(R.layout.custom_fields_fragment, null);

        pagesShimmer = v.findViewById(R.id.shimmer_layout);
        pagesContainer = v.findViewById(R.id.pages_layout);

        viewPager = ViewUtils.getViewPager(v, R.id.viewPager);
        viewPager.addOnPageChangeListener(new PagesChangeListener());

        tabLayout = v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        View tabsLayout = tabLayout.getChildAt(0);
        if (tabsLayout instanceof ViewGroup) {
            ViewGroup tabsLayoutParent = (ViewGroup)tabsLayout;
            // The tab strip's inner layout gets 16 dp of start and end padding, e.g. 32 px at
            // density 2, and clipping to padding is turned off so the first and last tabs can
            // scroll into the padded area.
            int tabStartEndPadding = Math.round(16 * getResources().getDisplayMetrics().density);
            tabsLayoutParent.setPadding(tabStartEndPadding, tabsLayoutParent.getPaddingTop(), tabStartEndPadding, tabsLayoutParent.getPaddingBottom());
            tabsLayoutParent.setClipToPadding(false);
        }
        overForm = v.findViewById(R.id.overForm);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The column count must be known before any build, since stub columns, item spans and the
        // reordering read it; the load chain then starts.
        columnsCount = AttrsUtils.isTablet(requireContext()) ? 2 : 1;
        new LoadInitialDataTask().execute();
    }

    /**
     * Used during a FORM_LOAD build. When the arguments carry fill parameters and some fields are
     * already marked modified, each parameter for a modified field replaces or joins the record's
     * parameter and is written back into the matching field. The returned changes therefore win
     * over snapshot and default values applied earlier in the same build; parameters for fields
     * not marked modified are ignored.
     */
    protected void applyRelatedChanges(Bundle arguments){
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
     * Updates the record's parameter with the same id in place, or appends the new one when the
     * record has none with that id.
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

    /**
     * Needs modifiedFields to exist, so it works only after LoadInitialDataTask has created the
     * set.
     */
    boolean fieldsAlreadyModified(Bundle arguments) {
        return !modifiedFields.isEmpty() && arguments.containsKey("ci_fill_parameters");
    }

    /**
     * Builds an unsaved record with no parameters and an undefined status, timed with the device's
     * real date. When the arguments hold ci_time_created, that saved time replaces it, so a
     * recreated new record keeps its first creation time.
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

        if (arguments.containsKey("ci_time_created")) {
            instance.setTime(arguments.getLong("ci_time_created"));
        }
    }

    /**
     * Shows the stored error of a record that was edited offline and whose sync failed.
     */
    protected void showToastIfSyncedWithError() {
        if (instance.isEditedOffline() && instance.getOfflineEdit().isSyncedWithError())
            toastProvider.showError(instance.getOfflineEdit().getException().getMessage());
    }

    /**
     * The subtitle is the localized label, a colon, a line break and the sync time rendered by
     * Converter relative to the current real date.
     */
    protected void showLastSyncTime(long lastSyncTime) {
        String lastSyncTitle = l10n.getStringFor(R.string.last_sync);
        String subTitle = lastSyncTitle + ":\n" +
                Converter.toSubtitleDate(l10n, lastSyncTime, deviceManager.getCurrentRealDate().getTime());
        setActionBarSubTitle(subTitle);
    }

    /**
     * Runs each UI rule whose action matches event, in the order LoadInitialDataTask sorted them,
     * with field manual-change listening on only while its script runs. ON_SUBMIT rules run as
     * functions: after each, parameters are refreshed, and the first false result saves a snapshot
     * and returns false at once, skipping afterExecuteUIRule and later rules. Other events run
     * every matching script and AND the results, so one false rule makes the result false while
     * the remaining rules still run. With no matching rules the result is true.
     */
    @Override
    public boolean executeUIRuleFor(JSEnvironment jsEnvironment, UIEvent event) {
        boolean result = true;
        for (CustomUIRule rule : allUIRules)
            if (rule.action == event) {
                log.toDebug(String.format("Execute UI rule '%s'", rule.name));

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
        // Sets the flag on every field of currentInstanceFields; rule execution and value changes
        // switch it on before their scripts run and off again afterwards.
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

    /**
     * Both paths first hide the form's progress dialog. A back-button close returns with a marker
     * naming this class; needAskUserRestoreFromSnapshot looks for the same key, so a form reached
     * that way does not offer a snapshot restore. Other closes pass the model and record to return
     * to plus the given extras, then go back when the page stack holds more than one page, open
     * the model's record list when there is nothing to go back to, or go back anyway when no model
     * was loaded.
     */
    protected void closeFragment(Bundle extras, boolean isBackButtonClick) {

        if (isProgressDialogShowing())
            hideProgressDialog();

        if (isBackButtonClick) {

            Bundle result = new Bundle(1);
            result.putString("extra_back_button_source", CustomFieldsFragment.class.getSimpleName());
            navigationManager.navigateBack(result, false);
            return;
        }

        // Capacity is the extras plus the few keys added below.
        Bundle result = new Bundle(extras.size() + 5);

        int viewId = getArguments() != null ? getArguments().getInt("return_to_co_id", -1) : -1;
        if (viewId < 0 && object != null) viewId = object.getId();
        // Integer.MAX_VALUE marks a missing return record id because unsaved records use negative
        // ids, so -1 cannot serve as the marker. Example: no return_to_ci_id and a record whose
        // ciID is -5 sends -5.
        int formId = getArguments() != null ? getArguments().getInt("return_to_ci_id", Integer.MAX_VALUE) : Integer.MAX_VALUE;
        if (formId == Integer.MAX_VALUE && instance != null) formId = instance.getCiID();
        result.putInt("form_co_id", viewId);
        result.putInt("form_ci_id", formId);
        result.putString("server", getServer());
        result.putAll(extras);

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

    protected boolean canUseNavigateBack() {
        return navigationManager != null && navigationManager.getPagesStackSize() > 1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are delayed by 800 ms on the handler while the pages exist; when pagesAdapter is
        // null the view was recreated, and the result waits in activityResultHolder for the next
        // FORM_LOAD build. A delayed result is dropped if onDetach clears the handler first.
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
     * Overlays come first: the inventory checklist, then the attachments fragment; only when
     * neither is shown are the request codes of this form matched, and unknown codes are ignored.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (coreInventoryChecklistFragment != null) {
            coreInventoryChecklistFragment.onActivityResult(requestCode, resultCode,
                    data);
        } else if (attachmentsFragment != null) {
            attachmentsFragment.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_SHOW_ATTACHMENTS_PHOTO) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.PHOTO, false);
        } else if (requestCode == REQUEST_CODE_SHOW_ATTACHMENTS_VIDEO) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.VIDEO, false);
        } else if (requestCode == REQUEST_CODE_SCAN_BARCODE) {
            onBarcodeActivityResult(data);
        } else if (requestCode == REQUEST_CODE_SHOW_FILE_FIELD_VALUE) {
            onAttachmentsActivityResult(resultCode, data, FlexMediaType.PHOTO, true);
        }
    }

    /**
     * Only RESULT_OK counts. The gallery's item list is treated as the field's complete new set,
     * so files missing from it are deleted by ProcessMediaResultTask; edited items are collected
     * separately so their files are uploaded again even when they were not added.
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
     * A scanned value is applied through FieldValueChangedListener exactly like a typed value, so
     * the native callback, dependent fields, modified tracking and the rebuild all follow; an
     * empty scan, missing data or a vanished field does nothing.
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
        // Maps the numeric code back to the enum used when requesting, so the barcode camera
        // request and the OCR camera request reach separate handlers.
        PermissionRequestCode permissionRequestCode = PermissionRequestCode.get(requestCode);

        switch (permissionRequestCode) {
            case CUSTOM_FIELDS_FRAGMENT__CAMERA:
                handleCameraPermissionResult(grantResults);
                break;
            case JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA:
                handleOCRCameraPermissionResult(grantResults);
            default:
        }
    }

    /**
     * Granted opens the scanner for selectedSection; a denial that may still show a rationale
     * offers to ask again, otherwise the user is pointed to the app settings.
     */
    private void handleCameraPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {
            showBarcodeScreenFor();
        } else if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {
            permissionDialogHelper.showRequiredPermissionDialog(R.string.media_camera_required,
                    () -> PermissionHelper.requestCameraPermission(this, PermissionRequestCode.CUSTOM_FIELDS_FRAGMENT__CAMERA.ordinal()));
        } else {
            permissionDialogHelper.showAllowPermissionInSettingsDialog(R.string.media_allow_camera_setting);
        }
    }

    /**
     * Like the barcode case, but the OCR listener hears the outcome: granted, denied through the
     * rationale dialog's third callback, or denied at once when only the settings route is left.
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
     * Builds the server path of an attachment from the configured folder. Example: folder "files"
     * and name "a.jpg" give "/files/a.jpg"; with no folder configured the name is returned
     * unchanged.
     */
    String makeRelativeUrlToFile(String fileName) {
        String folderOnServer = configProvider.getStringBy("co_attach_path");

        if (TextUtils.isEmpty(folderOnServer)) {
            return fileName;
        }
        return String.format("/%s/%s", folderOnServer, fileName);
    }

    /**
     * The edited copy's name is preferred whenever one exists, otherwise the original name is
     * used.
     */
    protected String getFileName(MediaFileDescriptor mfd) {
        if (TextUtils.isEmpty(mfd.getEditedFileName())) {
            return mfd.getOriginalFileName();
        }
        return mfd.getEditedFileName();
    }

    /**
     * Linear search of currentInstanceFields that returns the first field with the id, or null.
     */
    protected CField findFieldByID(int id) {
        for (CField field : currentInstanceFields) {
            if (field.getId() == id)
                return field;
        }
        return null;
    }

    protected CField findFieldByAlias(String value) {
        for (CField field : currentInstanceFields) {
            if (field.getAlias().equals(value))
                return field;
        }
        return null;
    }

    /**
     * Returning false keeps the user on this screen. Checks run in order: with no record the press
     * passes, then unsaved changes, a presenter back action and the checklist overlay can each
     * stop it. The attachments overlay's own false answer removes its reopen flag and drops the
     * reference. auto_snapshot forms close at once, and the exit prompt may appear; only when
     * nothing intervenes does the base class decide.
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
                getArguments().remove("key_attachments_opened");
                attachmentsFragment = null;
                return false;
            }
        }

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
                        @Override
                        public void onPositiveClick() {
                            // Yes: discard the snapshot and pending local changes in the
                            // background, then leave the form.
                            getTasksExecutor().submit(new LeaveFormWithoutSaveTask());
                            closeFragment(Bundle.EMPTY, true);
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onClearClick() {
                            // The clear button is labelled save locally: the snapshot stays and
                            // the form is left.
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
        // Writes everything LoadInitialDataTask reads back, so a recreated or reloaded form
        // rebuilds from the same record, fields, attachments and page state. Nothing is written
        // before loading has produced a model and a view. The creation time is stored only for new
        // records, and return_to_ci_id is copied only when present, so closeFragment's missing-key
        // marker keeps working.
        if (object == null || openedView == null) return;

        outState.putInt("form_co_id", object.getId());
        outState.putString("server", server);
        outState.putInt("last_field_to_show_attachment", lastFieldForShowAttachments);
        outState.putInt("last_field_to_scan_barcode", lastFieldForScanBarcode);
        if (isNewInstance()) {
            outState.putLong("ci_time_created", instance.getTime());
        }

        ArrayList<CustomFillParameter> fillParameters = instance.getFillParameters();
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
            if (getArguments().containsKey("return_to_ci_id")) {
                outState.putInt("return_to_ci_id", getArguments().getInt("return_to_ci_id", -1));
            }
            outState.putBoolean("read_only_mode", getArguments().getBoolean("read_only_mode", false));
            outState.putInt("parent_form_id", getArguments().getInt("parent_form_id", -1));
            outState.putBoolean("is_restored_from_snapshot", getArguments().getBoolean("is_restored_from_snapshot", false));
        }
        outState.putLong("current_instance_update_time", instance.getTime());

        outState.putSerializable("pages_state_holder", pagesStateHolder);
        outState.putSerializable("pre_save_condition", preSaveCondition);

        // The flag makes the next FORM_LOAD build reopen the attachments overlay.
        if (attachmentsFragment != null) {
            outState.putBoolean("key_attachments_opened", true);
        }

        super.saveState(outState);
    }

    @Override
    public void onDetach() {
        // Releases what the load and the builds created: script environments, related-row
        // presenters, bus registration, action bar hooks and the four executors. shutdown lets
        // queued tasks finish but accepts no new ones, and each field is nulled so a later call
        // makes a fresh pool. Pending handler posts, such as delayed activity results and the
        // shimmer debounce, are dropped.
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
        handler.removeCallbacksAndMessages(null);
        removeViewCallbacks();
        handler.removeCallbacks(null);
    }

    /**
     * Created lazily; after onDetach nulls it, the next call makes a new pool.
     */
    private ExecutorService getTasksExecutor() {
        if (tasksExecutor == null) {
            tasksExecutor = Executors.newFixedThreadPool(2);
        }
        return tasksExecutor;
    }

    private ExecutorService getProgressTasksExecutor() {
        if (progressTasksExecutor == null) {
            progressTasksExecutor = Executors.newFixedThreadPool(1);
        }
        return progressTasksExecutor;
    }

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

    @Override
    public void onDestroyView() {
        // Closes and hides the shared FAB, which lives in the main view and would otherwise keep
        // this form's actions. pagesAdapter becomes null afterwards, which routes later activity
        // results into activityResultHolder.
        FabSpeedDialView fab = getMainView().getFabSpeedDial();
        if (fab != null) {
            fab.close();
            fab.setVisibility(View.GONE);
        }

        fabScrollListener = null;

        super.onDestroyView();

        viewPager = null;
        tabLayout = null;
        overForm = null;
        pagesAdapter = null;
        attachmentsFragment = null;
    }

    /**
     * Used when an overlay opens; an open speed dial is closed before the FAB is hidden.
     */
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
     * Shows the FAB again only when the last built FAB menu had actions, as marked by
     * fabScrollListener.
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

    @Override
    public boolean isNewInstance() {
        // With a model engine version above 1 a record is new while it is not yet inserted; older
        // engines use the record's own new flag. Example: engine 2.0 and an uninserted record give
        // true. No record gives false.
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
        return modifiedFields;
    }

    @Override
    public void refreshInstanceFillParameters() {
        refreshInstanceFillParameters(null);
    }

    /**
     * Rebuilds the record's parameters from the fields, dropping fields whose value is null. When
     * action is given and is not FORM_LOAD, a field counts as modified if its parameter is not
     * already among the record's parameters and its value differs from the initial value. Ids are
     * only added here; removal happens in OnValueChangedRunnable.onCompleted when a value returns
     * to its initial one. The parameterless overload passes null and marks nothing.
     */
    void refreshInstanceFillParameters(AdjustCustomFormAction adjustCTFormAction) {
        ArrayList<CustomFillParameter> instanceFields = new ArrayList<>(currentInstanceFields.size());
        for (CField ctField : currentInstanceFields) {
            if (ctField.getValue() != null) {
                CustomFillParameter parameter = new CustomFillParameter(ctField);

                // The containment check runs against the previous parameter list, which is
                // replaced only after the loop.
                if (adjustCTFormAction != null && adjustCTFormAction != AdjustCustomFormAction.FORM_LOAD &&
                        !instance.getFillParameters().contains(parameter)) {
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
        // Keeps the listener for the permission result before asking for the camera.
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
     * Turns the yes/no list into a value change: item id 0 (yes) gives true, any other id false,
     * and delete gives null. The old value is captured once, when the dialog is built.
     */
    class BooleanChangeValueListenerBridge implements ListDialogFragment.ListItemClickListener {
        protected FieldValueChangedListener valueChangedListener;
        protected Object lastValue;

        BooleanChangeValueListenerBridge(CField field) {
            valueChangedListener = new FieldValueChangedListener(field);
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
     * Positive and negative presses do nothing here; the chosen date reaches the field through the
     * value listener set on the same dialog. The clear button sets an empty string.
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
     * Read-only display: enums show their visual text, other types their raw value, and an empty
     * field gives a warning toast instead of a dialog.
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
        // The tag includes the title, so info dialogs of different fields get different tags.
        dialogProvider.show(dialog, "info_" + title);
    }

    /**
     * Text entry checked by the field's validation rules; the tag carries the alias.
     */
    protected void showTextDialog(final FormListFieldItem section) {
        CFText value = (CFText) section.field;
        BaseDialogFragment dialog = getBaseDialogBuilder(SimpleDialogFragment.DialogType.TEXT, section.getFieldDisplayName())
                .setVisualValue(value.getValue())
                .setOnValidateValueListener(new ValidateTextListener(l10n, value))
                .setOnValueChangedListener(new FieldValueChangedListener(value))
                .build();
        dialogProvider.show(dialog, "dialog_text_" + value.getAlias());
    }

    /**
     * Plain text entry without validation, used for the geometry types.
     */
    protected void showDefaultTextDialog(final FormListFieldItem section) {
        BaseDialogFragment dialog = getBaseDialogBuilder(SimpleDialogFragment.DialogType.TEXT, section.getFieldDisplayName())
                .setVisualValue(section.field.getValue())
                .setOnValueChangedListener(new FieldValueChangedListener(section.field))
                .build();
        dialogProvider.show(dialog, "dialog_text_" + section.field.getAlias());
    }

    /**
     * Decimal entry checked by ValidateFloatListener, which also reads configuration.
     */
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
     * Multi-select fields get a check list fed by their variants, single-select ones a
     * single-choice list fed by the field itself.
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

    /**
     * List ids 0 and 1 line up with BooleanChangeValueListenerBridge, which reads 0 as true.
     */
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
     * An empty value opens the picker at the device's real current time. A stored value is parsed
     * with the pattern yyyy-MM-dd HH:mm:ss Z in the UK locale; if that fails the error is logged
     * and the system clock's time is shown. Date-only fields get a date picker, others date and
     * time, and the clear button empties the field.
     */
    protected void showDateDialog(FormListFieldItem section) {
        CFDateTime value = (CFDateTime) section.field;
        Date dateValue;
        String date = value.getValue();
        if (TextUtils.isEmpty(date)) {
            dateValue = deviceManager.getCurrentRealDate();
        } else {
            try {
                dateValue = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).parse(date);
            } catch (ParseException e) {
                log.toError(e);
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

    /**
     * Read-only clicks pass true so the journal dialog checks access by lock; text applied in the
     * dialog goes through the value listener like any other edit.
     */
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
     * Shared builder for edit dialogs: cancelable, with cancel and OK, and with its empty-input
     * check switched off, which is how a value can be cleared by submitting nothing.
     */
    protected SimpleDialogFragment.Builder getBaseDialogBuilder(SimpleDialogFragment.DialogType dialogType,
            String title) {
        SimpleDialogFragment.Builder builder = DialogFragmentBuilderFactory.create(dialogType);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.makeNegativeButton(l10n.getStringFor(R.string.cancel));
        builder.makePositiveButton(l10n.getStringFor(R.string.ok));
        builder.setCheckForEmpty(false);
        return builder;
    }

    /**
     * Toggles the boolean value; an empty value becomes true.
     */
    protected void onBooleanClick(CFBoolean field) {
        // An empty value has no old boolean, so the listener sees null as old and true as new.
        // Example: "false" becomes true and "true" becomes false.
        Boolean curValue = null;
        if (!TextUtils.isEmpty(field.getValue())) {
            curValue = Boolean.parseBoolean(field.getValue());
        }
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

        /**
         * Reached after the base task's model and view checks pass; the dialog edits the field
         * with the record and all current fields as context.
         */
        @Override
        public void onCompleted() {
            RTLDialogFragment dialogFragment = new RTLDialogFragment(getServer(), field, object, instance,
                    currentInstanceFields, customForm.getId(), checkLock);
            dialogFragment.setOnClickListener(new RTLDialogEventsListener(field));
            dialogProvider.show(dialogFragment, "rtl_multichoice");
        }
    }

    /**
     * Geosearch on a text field. On selection the raw result goes straight into the field named by
     * getGeoSearchResult, without a listener, and the display value then goes through the text
     * field's listener, so the rebuild it starts sees both values.
     */
    protected void showGeosearchDialog(FormListFieldItem item) {
        final CFText cfText = (CFText) item.field;
        final GeoSearchDialogFragment geosearchDialog = new GeoSearchDialogFragment(cfText, object, openedView, openedView.layout);

        if (!TextUtils.isEmpty(item.getHint())) {
            geosearchDialog.setPlaceholder(item.getHint());
        }

        geosearchDialog.setEventsListener(new GeoSearchDialogFragment.EventsListener() {
            @Override
            public void onItemSelected(GeoSearchResult geoSearchResult) {
                String resultFieldAlias = cfText.getGeoSearchResult();
                if (!TextUtils.isEmpty(resultFieldAlias)) {
                    final CField resultCField = findFieldByAlias(resultFieldAlias);
                    if (resultCField != null) {
                        resultCField.setValue(geoSearchResult.raw);
                    }
                }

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
        // Ignored once detached. Events are matched by exact class: related sync updates, a form
        // resource download for this model and server, a sync that touched this record, a network
        // change, and the action bar menu being created. The menu event is handled only in default
        // mode and only while the fragment is not being removed.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        Class<? extends LanberixEvent> subscriberClass = lanberixEvent.getClass();
        if (subscriberClass == SyncRelatedInstancesEvent.class) {
            onSyncRelatedInstances((SyncRelatedInstancesEvent) lanberixEvent);
        } else if (subscriberClass == CustomObjectResourceDownloaded.class) {
            final CustomObjectResourceDownloaded event = (CustomObjectResourceDownloaded) lanberixEvent;
            if (object != null && object.getId() == event.object && getServer().equals(event.server)) {
                if (event.resource == CustomObjectResourceDownloaded.Resource.FORM) {
                    customActionsPresenter.onCOMetaUpdated();
                }
            }
        } else if (subscriberClass == InstancesSyncronizedEvent.class) {
            final InstancesSyncronizedEvent event = (InstancesSyncronizedEvent) lanberixEvent;

            if (event.server.equals(getServer()) && event.object == object.getId()) {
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
            if (!getJSFormMode().equals("default")) {
                return;
            }

            ActionBarMenuCreatedEvent createdEvent = (ActionBarMenuCreatedEvent) lanberixEvent;
            onActionBarMenuCreated(createdEvent.getMenu());
        }
    }

    /**
     * The presenter fills the action bar menu, then builds the FAB menu and calls back. With the
     * attachments overlay open the callback stops. Otherwise the FAB shows when actions exist, the
     * action bar menu is cleared, and the scroll listener is set or cleared on every page
     * fragment, so scrolling hides the FAB only when it has something to show.
     */
    public void onActionBarMenuCreated(final Menu menu) {
        customActionsPresenter.onCreateActionbarMenu(menu);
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

            menu.clear();
            if (isActionsExist) {
                fabScrollListener = new FabScrollListener(fab);
            } else {
                fabScrollListener = null;
            }
            if (pagesAdapter != null) {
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
            // Dragging or settling closes an open speed dial and fades the FAB out while sliding
            // it 16 dp down over 200 ms; becoming idle fades it back into place.
            switch(newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (fabSpeedDial.isOpen()) {
                        fabSpeedDial.close();
                    }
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
         * Converts the given dp value to pixels by the screen density; e.g. 16 at density 3 gives
         * 48.
         */
        private float dp(int pixels) {
            return pixels * fabSpeedDial.getContext().getResources().getDisplayMetrics().density;
        }
    }

    /**
     * Applies a sync result for this server to the matching visible related row and redraws it on
     * the main thread. Errors are only logged, a null status is ignored, and an id with no visible
     * row changes nothing.
     */
    private void onSyncRelatedInstances(final SyncRelatedInstancesEvent event) {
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
            relatedItem.count = String.valueOf(event.count);

            final FormListRelatedItem finalRelatedItem = relatedItem;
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
        // A set task listener counts as a shown dialog even if it shows nothing.
        return taskProgressDialogListener != null || (progressDialogFragment != null && progressDialogFragment.isAdded());
    }

    @Override
    public void showProgressDialog() {
        // A task progress listener takes the request first. The form's own dialog is shown only
        // when no dialog is up and the pages already have fields, is not cancelable, and has its
        // threshold set to one day. Each dialog gets a tag built from its hash, so tags do not
        // clash.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                    return;
                }

                if (!isProgressDialogShowing() && pagesAdapter != null
                        && pagesAdapter.getAllFields() != null && !pagesAdapter.getAllFields().isEmpty()) {
                    progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setTitle("");
                    progressDialogFragment.setMessage(l10n.getStringFor(R.string.progress_please_wait));
                    progressDialogFragment.setCancelable(false);
                    progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));

                    String tag = "form_progress_" + progressDialogFragment.hashCode();
                    dialogProvider.show(progressDialogFragment, tag);
                }
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        // The task listener is used only when the form has no dialog of its own; otherwise the
        // form's dialog is hidden and forgotten.
        runOnUI(new Runnable() {
            @Override
            public void run() {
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
        // Parent model from the parent_instance argument; null when the form was not opened from
        // another record.
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }

        final CustomInstance instance = (CustomInstance) arguments.getSerializable("parent_instance");
        if (instance == null) {
            return null;
        }

        return coProvider.getCustomBy(instance.getCoID(), server);
    }

    @Override
    public PrivilegeLevel getPrivilegeLevel() {
        // Returns the level cached by LoadInitialDataTask; the default argument is evaluated on
        // every call, so the provider is queried even when the cache already holds a value.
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
        // Exposes field, oldValue and newValue to the scripts under those names and runs the
        // ON_CHANGE rules again.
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
        // Autonumber and non-mandatory fields pass. A mandatory reference-to-list needs a
        // non-empty id array; other mandatory fields must not be empty. Failures are logged with
        // the field alias.
        if (field.getType() != CFType.AUTONUMBER) {
            if (field.isMandatory()) {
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
        // Opens the record's attachments over the form, passing the record, fields and form mode.
        // The FAB is hidden, the menu is rebuilt and the title is switched; closing comes back
        // through hideAttachments.
        final Bundle arguments = new Bundle(4);
        arguments.putSerializable("server", getServer());
        arguments.putSerializable("ci_item", instance);
        arguments.putSerializable("form_fields", currentInstanceFields);
        arguments.putString("form_mode_for_attachments", getJSFormMode());

        overForm.removeAllViews();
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
        // Reports attachment changes to preSaveCondition, writes the current state into the
        // arguments, merges what the overlay returned, and reloads from scratch with
        // LoadInitialDataTask, which reads the changed, old and new attachment lists. The rebuilt
        // form therefore starts from the saved state rather than from the live objects.
        boolean isAttachmentsChange = args.getBoolean("attachments_change", false);
        if (isAttachmentsChange) {
            preSaveCondition.onGeneralAttachmentsChange();
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle(args.size());
        }
        saveState(arguments);
        arguments.putAll(args);
        setArguments(arguments);

        overForm.removeAllViews();
        overForm.setVisibility(View.GONE);
        attachmentsFragment = null;
        showFab();
        getMainView().showBurgerButton();
        new LoadInitialDataTask().execute();
    }

    protected void setAttachmentsTitle() {
        getMainView().setActionBarTitle(l10n.getStringFor(R.string.attachments));
        getMainView().hideActionBarTitleIcon();
        getMainView().setActionBarSubTitle("");
        getMainView().hideActionBarSubTitleIcon();
        // The back arrow runs the same checks as a hardware back press.
        getMainView().showBackArrowButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
            }
        });
    }

    @Override
    public boolean isValueValid(CField cField, String value) {
        // Only text, decimal and integer fields are validated; any other type is accepted.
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
                return true;
        }
    }

    @Override
    public String gerErrorMessage(CField cField, String value) {
        // Each validator must run isValueCorrect first so getValidationError has something to
        // return; other types get a generic message.
        switch (cField.getType()) {
            case TEXT:
                final ValidateTextListener textListener = new ValidateTextListener(l10n,
                        (CFText) cField);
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
                return l10n.getStringFor(R.string.value_is_invalid_please_correct);
        }
    }

    @Override
    public void onTextFieldValueChanged(CField cField, String text, FormBuildListener listener) {
        // Text typed straight into a page row is applied like a dialog result; the build listener
        // lets the row know when the rebuild has finished.
        final FieldValueChangedListener valuedListener = new FieldValueChangedListener(cField);
        valuedListener.buildListener = listener;
        valuedListener.onValueChanged(cField.getValue(), text);
    }

    @Override
    public void openBarcodeScannerFor(FormListFieldItem section) {
        // The row is remembered first because, without the camera permission, scanning continues
        // only in onRequestPermissionsResult.
        selectedSection = section;
        if (PermissionHelper.accessCameraPermissionsGranted(requireContext())) {
            showBarcodeScreenFor();
        } else {
            PermissionHelper.requestCameraPermission(this, PermissionRequestCode.CUSTOM_FIELDS_FRAGMENT__CAMERA.ordinal());
        }
    }

    private void showBarcodeScreenFor() {
        final Intent intent;
        // Before JELLY_BEAN the older capture activity is used. The scan is started on the
        // activity, and lastFieldForScanBarcode records which field will receive the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            log.toTrace(String.format("Use old barcode framework for SDK :%d", Build.VERSION.SDK_INT));
            intent = new Intent(requireContext(), CaptureActivity.class);
        } else {
            log.toTrace(String.format("Use new barcode framework for SDK :%d", Build.VERSION.SDK_INT));
            intent = new Intent(requireContext(), com.lanberix.streamline.ui.activity.zxing.CaptureActivity.class);
        }

        lastFieldForScanBarcode = selectedSection.field.getId();
        requireActivity().startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);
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
        // Passes the record and fields as the scripts see them, taken from the record wrapper, to
        // the map screen together with the form id.
        final int coId = instance.getCoID();
        final int ciId = instance.getCiID();
        final int formId = customForm.getId();
        final JSCustomRecordWrapper recordWrapper = getCustomRecordWrapper();
        final CustomInstance currentInstance = recordWrapper.getInstance();
        final ArrayList<CField> fields = new ArrayList<>(recordWrapper.getFields());

        CONavigationHelper.navigateToMapCo2(server, mapCoId, selectedMapType, coId, ciId, currentInstance, fields, formId);
    }

    // Exposes a temporary reference to the JS environment and lets the script fill it with the current record.
    private JSCustomRecordWrapper getCustomRecordWrapper() {
        final AtomicReference<JSCustomRecordWrapper> recordWrapperAtomicReference = new AtomicReference<>();
        // The name carries the current time in milliseconds so each call uses its own global; the
        // script stores p.record into the reference, and a script that fails to set it leaves get
        // returning null.
        final String fieldName = String.format("customRecordWrapper_%s", System.currentTimeMillis());
        baseJSEnvironment.changeFieldOnRuntime(fieldName, recordWrapperAtomicReference);
        baseJSEnvironment.compileScript(String.format("%s.set(p.record)", fieldName));

        return recordWrapperAtomicReference.get();
    }

    @Override
    public void openEmbeddedPage(String pageName,
                                 EmbeddedView embeddedView) {
        // Uses the script-side record, so values changed by scripts reach the embedded page.
        final JSCustomRecordWrapper customRecordWrapper = getCustomRecordWrapper();
        final CustomInstance instance = customRecordWrapper.getInstance();

        final ArrayList<CField> fields = new ArrayList<>(customRecordWrapper
                .getFields());

        navigationHelper.navigateToEmbeddedPage(
                server,
                pageName,
                embeddedView,
                instance,
                fields
        );
    }

    @Override
    public void runFieldCustomAction(CustomAction cAction) {
        customActionsPresenter.onCustomActionCalledOnField(cAction);
    }

    private class ColorPickerValueChooseListener
            implements ColorPickerClickListener {
        private final CFColor field;

        public ColorPickerValueChooseListener(CFColor field) {
            this.field = field;
        }

        @Override
        public void onClick(DialogInterface dialog, int selectedColor,
                            Integer[] allColors) {
            // The colour is formatted as eight hex digits including alpha; e.g. opaque red,
            // -65536, becomes #FFFF0000.
            new CustomFieldsFragment.FieldValueChangedListener(field)
                    .onValueChanged(field.getValue(), String.format("#%08X",
                            (0xFFFFFFFF & selectedColor)));
        }
    }

    private void showColorPicker(FormListFieldItem section) {
        final CFColor field = ((CFColor) section.field);
        // The wheel starts at the field's colour, or at white when the value cannot be parsed.
        final int initialColor = getInitialColor(field);
        log.toTrace(initialColor);
        final AlertDialog colorPickerDialog = ColorPickerDialogBuilder
                .with(requireContext())
                .setTitle("Choose color")
                .initialColor(initialColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(6)
                .setPositiveButton("Choose", new ColorPickerValueChooseListener(field))
                .setNegativeButton("Cancel", (dialog, which)
                        -> {
                })
                .build();
        colorPickerDialog.setOnShowListener(d
                -> colorPickerDialog.getWindow().setBackgroundDrawableResource(R.drawable.rect_a12_p0));

        colorPickerDialog.show();
    }

    private Location getTrackingLocation() {
        // Configured tracking coordinates, each 0 when unset.
        final String stringLatitude = configProvider.getStringBy("tracking_latitude");
        double latitude = TextUtils.isEmpty(stringLatitude) ? 0 : Double.parseDouble(stringLatitude);

        final String stringLongitude = configProvider.getStringBy("tracking_longitude");
        double longitude = TextUtils.isEmpty(stringLongitude) ? 0 : Double.parseDouble(stringLongitude);
        Location location = new Location("tracking_location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Override
    public void pickLocationFor(FormListFieldItem section) {
        // The map starts at the record's system position; when both coordinates are 0 it uses the
        // configured tracking point and zoom, and the zoom stays 0 otherwise. If one of the first
        // two position fields is read-only the map is read-only.
        Location location = getCurrentSysPosition();
        int zoom = 0;
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            location = getTrackingLocation();
            zoom = configProvider.getIntBy("tracking_zoom", 0);
        }

        final PickLocationDialog dialog = new PickLocationDialog(getActivity(), location);
        dialog.setZoomLevel(zoom);

        final boolean readOnly = getSysPositionIsLocked();
        dialog.setReadOnly(readOnly);

        dialog.setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                final CField sysPositionField = section.field;
                if (sysPositionField.isReadOnly()) {
                    return;
                }
                log.toInfo(String.format(
                        "Location %s picked for field %s",
                        newValue,
                        sysPositionField.getAlias()
                ));

                final Location location = ((Location) newValue);
                final String oldLatLngValue = sysPositionField.getValue();

                // The picked point is written into every latitude and longitude field directly;
                // then only the clicked field's coordinate goes through its listener, with the
                // value read before these writes as old value, so one rebuild follows. A field
                // that is neither latitude nor longitude gets the altitude.
                for (CField field : currentInstanceFields) {
                    if (field.isSysPositionLatitudeField()) {
                        field.setValue(String.valueOf(Converter.toValidCoordinate(location
                                .getLatitude())));
                    } else if (field.isSysPositionLongitudeField()) {
                        field.setValue(String.valueOf(Converter.toValidCoordinate(location
                                .getLongitude())));
                    }
                }

                final FieldValueChangedListener valueChangedListener = new FieldValueChangedListener(
                        sysPositionField);
                final Double value;
                if (sysPositionField.isSysPositionLatitudeField()) {
                    value = location.getLatitude();
                } else if (sysPositionField.isSysPositionLongitudeField()) {
                    value = location.getLongitude();
                } else {
                    value = location.getAltitude();
                }

                valueChangedListener.onValueChanged(
                        oldLatLngValue,
                        String.valueOf(Converter.toValidCoordinate(value))
                );
            }
        });

        dialogProvider.show(dialog, "pick_position");
    }

    @Override
    public void handleClickOn(FormListItem formListItem) {
        // Dispatches by row type; other row types, such as captions, do nothing.
        if (formListItem.getType() == FormListItemType.FIELD) {
            onFieldItemClick((FormListFieldItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.FLEXIBLE_LIST) {
            onFlexibleListItemClick((FormListFlexibleItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.RELATED_LIST) {
            onRelatedListItemClick((FormListRelatedItem) formListItem);
        } else if (formListItem.getType() == FormListItemType.REFERENCE_TO_LIST) {
            onRTLItemClick((FormListRTLItem) formListItem, ReferenceToListMode.VIEW);
        }
    }

    @Override
    public void handleRadioButtonCheck(FormListFieldItem section, int index) {
        // The checked index selects a variant whose id becomes the value; an empty current value
        // is passed as null.
        final CFArray field = ((CFArray) section.field);
        final String oldValue;
        if (!TextUtils.isEmpty(field.getValue())) {
            oldValue = field.getValue();
        } else {
            oldValue = null;
        }
        new FieldValueChangedListener(field).onValueChanged(oldValue,
                ((VariantDialogFragment.VariantGroup.VariantItem) field.getVariants().get(index)).getVariantId());
    }

    @Override
    public void showAddCommentDialog(FormListFieldItem section) {
        // Opens only when the field has comments or allows new ones; closing by any button
        // recounts the row's comments.
        final List<CustomAttachment> allComments = instance.getCommentsForField(section.field.getId());
        final boolean canAddComment = section.field.isCommentEnabled();

        if (allComments.isEmpty() && !canAddComment) {
            toastProvider.showWarning(l10n.getStringFor(R.string.no_commments_for_review));
            return;
        }

        final CommentsDialogFragment fragment = new CommentsDialogFragment(
                server,
                instance,
                section
        );
        fragment.setTitle(section.field.getName());
        fragment.setCommentEnabled(canAddComment);
        fragment.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
            @Override
            public void onPositiveClick() {
                onCommentsDialogClosed(section);
            }

            @Override
            public void onNegativeClick() {
                onCommentsDialogClosed(section);
            }

            @Override
            public void onClearClick() {
                onCommentsDialogClosed(section);
            }
        });
        dialogProvider.show(fragment, "send_comment");
    }

    @Override
    public void forceBackButtonClick() {
        onBackButtonPressed();
    }

    @Override
    public FormActionsInterceptor geActionsInterceptor() {
        return actionsInterceptor;
    }

    @Override
    public void forceBurgerButtonClick() {
        getMainView().forceBurgerButtonClick();
    }

    @Override
    public void hideKeyboardIfShowing() {
        deviceManager.hideKeyboard(viewPager);
    }

    @Override
    public String getJSFormMode() {
        return "default";
    }

    @Override
    public FormMode getFormMode() {
        return FormMode.NORMAL;
    }

    @Override
    public NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    @Override
    public void openFirstTabWithEmptyMandatoryField() {
        // Jumps to the first tab with an unfilled mandatory field, on the UI thread; before the
        // pages exist it does nothing.
        if (!isAdded() || viewPager == null ||
                pagesAdapter == null || pagesAdapter.pages == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(pagesAdapter
                            .getFirstTabWithEmptyMandatoryFieldPosition());
                }
            });
        }
    }

    @Override
    public void onSavedLocally() {
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public boolean canAttachOffline() {
        return canAttachOffline;
    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }

    @Override
    public JSCustomContext.MapModeListener getMapModeListener() {
        return null;
    }

    @Override
    public PagesStateHolder getPagesStateHolder() {
        return pagesStateHolder;
    }

    @Override
    public void makePresave() {
        this.saveSnapshot();
    }

    @Override
    public void runOnUI(final Runnable runnable) {
        // Posts to the fragment's view; with no view or when not added, the runnable is dropped
        // without notice.
        final View view = getView();
        if (view != null && isAdded()) {
            view.post(runnable);
        }
    }

    private void removeViewCallbacks() {
        final View view = getView();
        if (view != null && isAdded()) {
            view.removeCallbacks(null);
        }
    }

    @Override
    public void showCoreInventoryChecklist(final CoreInventoryChecklistData data) {
        // Shows the inventory checklist over the form. If the data is rejected the error is shown
        // and the latch in the data is counted down, so a thread waiting on it continues.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                overForm.removeAllViews();

                coreInventoryChecklistFragment = new CoreInventoryChecklistFragment();

                try {
                    coreInventoryChecklistFragment.setData(data);
                } catch (Exception exc) {
                    log.toError(exc);
                    final String message = exc.getMessage();
                    toastProvider.showError(TextUtils.isEmpty(message) ? "Inventory data error" : message);
                    coreInventoryChecklistFragment = null;

                    if (data != null
                            && data.latch != null) {
                        data.latch.countDown();
                    }
                    return;
                }

                coreInventoryChecklistFragment.setEventsListener(
                        new CoreInventoryChecklistFragment.EventsListener() {
                            @Override
                            public void onBackWithLostChangesConfirmed() {
                                hideCoreInventoryChecklist(false);
                            }

                            @Override
                            public void onBackWithoutChanges() {
                                hideCoreInventoryChecklist(false);
                            }
                        });

                getChildFragmentManager().beginTransaction()
                        .replace(R.id.overForm, coreInventoryChecklistFragment)
                        .commit();

                overForm.setVisibility(View.VISIBLE);
                invalidateActionbarMenu();
                hideProgressDialog();
                getMainView().showActionBarCover();
            }
        });
    }

    @Override
    public boolean isShowingCoreInventoryChecklist() {
        return coreInventoryChecklistFragment != null;
    }

    @Override
    public boolean isShowingAttachments() {
        return attachmentsFragment != null;
    }

    @Override
    public void hideCoreInventoryChecklist(boolean saveChanges) {
        // Expects the checklist to be open: its fragment is closed with or without saving, then
        // dropped.
        overForm.removeAllViews();
        overForm.setVisibility(View.GONE);
        coreInventoryChecklistFragment.close(saveChanges);
        coreInventoryChecklistFragment = null;
        invalidateActionbarMenu();
        getMainView().hideActionBarCover();
    }

    @Override
    public void expandInventoryItems() {
        if (coreInventoryChecklistFragment != null) {
            coreInventoryChecklistFragment.onExpandCollapseClick();
        }
    }

    @Override
    public void highlightEmptyMandatoryFields() {
        // Turns on the red stars and redraws all pages on the UI thread.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagesAdapter.setHighlightEmptyMandatoryFields(true);
                    pagesAdapter.notifyPagesDataSetChanged();
                }
            });
        }
    }

    void onCommentsDialogClosed(final FormListFieldItem section) {
        // Recounts the row's comments after the dialog closes and redraws the pages.
        section.commentsCount = instance.getCommentsCount(section.field.getId());
        pagesAdapter.notifyPagesDataSetChanged();
    }

    /**
     * Reads the system position fields, accepting a comma as decimal separator, e.g. "55,75" gives
     * 55.75. The scan stops once both coordinates are non-zero; a missing or empty coordinate
     * stays 0.
     */
    private Location getCurrentSysPosition() {
        double lat = 0;
        double lng = 0;

        for (CField field : currentInstanceFields) {
            if (field.isSysPositionLatitudeField() && !field.isEmpty()) {
                lat = Double.parseDouble(field.getValue().replace(",", "."));
            } else if (field.isSysPositionLongitudeField() && !field.isEmpty()) {
                lng = Double.parseDouble(field.getValue().replace(",", "."));
            }
            if (lat != 0 && lng != 0) {
                break;
            }
        }
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Looks at the first two system position fields in list order: true as soon as one is
     * read-only, false once two editable ones were seen or when none exist.
     */
    private boolean getSysPositionIsLocked() {
        int count = 0;
        for (CField field : currentInstanceFields) {
            if (field.isSysPositionLatitudeField() || field.isSysPositionLongitudeField()) {
                if (field.isReadOnly()) {
                    return true;
                }
                count++;

                if (count > 1) {
                    return false;
                }
            }
        }
        return false;
    }

    private void onFieldItemClick(FormListFieldItem section) {
        final CField field = section.field;
        final int fieldId = field.getId();
        final String fieldAlias = field.getAlias();

        log.toInfo(String.format("Field item click id: %d, alias: %s", fieldId, fieldAlias));

        // A read-only form or field goes to the view-only handling.
        final boolean readOnly = customForm.readOnly || field.isReadOnly();
        if (readOnly) {
            onReadOnlyItemClick(section);
        } else {
            // The current tab is stored before any editor opens.
            pagesStateHolder.viewPagePosition = viewPager.getCurrentItem();
            final CFType fieldType = field.getType();

            switch (fieldType) {
                case TEXT:
                    // A text field marked as signature, and not as geosearch, opens the photo
                    // gallery; geosearch fields open the search dialog.
                    final CFText cfText = (CFText) field;
                    if (cfText.isSignature() && !cfText.isGeoSearch()) {
                        new ShowFieldAttachmentsTask(cfText, FlexMediaType.PHOTO).execute();
                    } else if (cfText.isGeoSearch()) {
                        showGeosearchDialog(section);
                    } else {
                        showTextDialog(section);
                    }
                    break;
                case INTEGER:
                    showIntegerDialog(section);
                    break;
                case FLOAT:
                    showFloatDialog(section);
                    break;
                case COLOR:
                    showColorPicker(section);
                    break;
                case BOOLEAN:
                    final CFBoolean cfBoolean = (CFBoolean) field;
                    // Checkbox booleans toggle at once; other boolean styles open the yes/no list.
                    if (cfBoolean.getDisplayType() == CFBooleanType.CHECKBOX) {
                        onBooleanClick(cfBoolean);
                    } else {
                        showBooleanDialog(section);
                    }
                    break;
                case DATETIME:
                    showDateDialog(section);
                    break;
                case ENUM:
                    showVariantDialog(section);
                    break;
                case FA_ICON:
                    showFaAutocompleteDialog(section);
                    break;
                case GEO_POINT:
                case GEO_LINE_STRING:
                case GEO_POLYGON:
                case GEO_GEOMETRY:
                    showDefaultTextDialog(section);
                    break;
                case JOURNAL:
                    showJournalDialog(section, false);
                    break;
                case REFERENCE:
                    onReferenceClick(section);
                    break;
                case GLOBAL_REFERENCE:
                    onGlobalReferenceClick(section, false);
                    break;
                case FILE:
                    showFileFieldValue(field, false);
                    break;
                case REFERENCE_TO_LIST:
                    onRTLFieldClick((CFReferenceToList) field, false);
                    break;
                case CONNECTOR_GRAPH:
                    showConnectorGraph(section, false);
                    break;
                case FORMATTED_TEXT:
                    showFormattedText((CFFormattedText) field);
                    break;
                case GEOJSON:
                    showGeoJson((CFGeoJson) field);
                    break;
                case SIGNATURE:
                    onSignatureClick((CFSignature) field);
                    break;
                default:
                    showInfoDialog(section);
                    break;
            }
        }
    }

    private List<ImageTextItem> getFaItems() {
        // Every FontAwesome icon name, used both as label and as icon name.
        final List<String> allNames = FontAwesome.INSTANCE.getAllIconNames();
        final List<ImageTextItem> gridItems = new ArrayList<>();
        for (String name : allNames) {
            gridItems.add(new ImageTextItem(name, name));
        }
        return gridItems;
    }

    private void showFaAutocompleteDialog(FormListFieldItem section) {
        final List<ImageTextItem> allFaItems = getFaItems();

        // Preselects the icon whose name matches the current value ignoring case; the dialog
        // accepts only listed icons.
        final String value = (section.field != null && section.field.getValue() != null)
                ? section.field.getValue().toLowerCase() : "";
        ImageTextItem initialItem = null;
        if (!value.isEmpty()) {
            for (ImageTextItem item : allFaItems) {
                if (item.getName().toLowerCase().equals(value)
                        || item.getIconName().toLowerCase().equals(value)) {
                    initialItem = item;
                    break;
                }
            }
        }

        final SimpleDialogFragment fragment = makeFaAutocompleteDialog(initialItem, allFaItems)
                .setTitle(String.format("%s %s",
                        l10n.getStringFor(R.string.enter_here),
                        section.getFieldDisplayName()))
                .setOnValueChangedListener(new FieldValueChangedListener(section.field))
                .build();

        dialogProvider.show(fragment, "fa_autocomplete_dialog");
    }

    private SimpleDialogFragment.Builder makeFaAutocompleteDialog(
            ImageTextItem selectedItem,
            List<ImageTextItem> items) {
        return new AutoCompleteFaDialogFragment
                .Builder<>(server, ImageTextItem.class)
                .setItems(items)
                .selectItem(selectedItem)
                .setPredicate(null)
                .allowValuesOnlyFromAutoComplete()
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok));
    }

    private int getInitialColor(CFColor field) {
        // Falls back to opaque white when the value is missing or not a colour that
        // Color.parseColor accepts.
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
        // Connector graphs open even when empty; other empty fields do nothing.
        if (type == CFType.CONNECTOR_GRAPH) {
            //connector graph is always visible, even it has no value
            showConnectorGraph(section, true);
            return;
        }

        if (field.isEmpty()) return;

        // Text-like, numeric, date, enum and autonumber fields show the info dialog; journal,
        // file, reference-to-list and signature open their viewers in read-only or lock-checking
        // mode. Other types, such as references, do nothing.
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
        // Opens the HTML value on its own page, titled with the field name.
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
        // The value must be the integer id of the stored shape; a non-numeric value throws
        // NumberFormatException.
        arguments.putInt("args__geo_json_id", Integer.parseInt(geoJson.getValue()));
        NavigationPage page = new NavigationPage.Builder().setArguments(arguments).buildForClass(GeoJsonFieldFragment.class);
        navigationManager.navigateTo(page);
    }

    private void onSignatureClick(CFSignature section) {
        // An existing signature can always be viewed; drawing a new one needs create rights for
        // the model.
        if (!section.isEmpty() || canUserUpdateField(object.getId())) {
            showSignature(section, false);
        } else {
            showError(l10n.getStringFor(R.string.you_cant_update_this_field));
        }
    }

    private void showSignature(CFSignature signature, boolean readOnly) {
        // The signature page gets the record's parameters and modified ids along with the field
        // and the read-only flag.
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
     * Online needs CREATE; offline needs both CREATE and CREATE_OFFLINE. Any error gives false,
     * and the temporary environment is released in every case.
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
        // Rejects invalid graph JSON with a toast; otherwise opens the graph page with the field,
        // the read-only flag and the row's custom actions.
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
        // Toolbar actions of a reference-to-list row: rtl_edit opens the list in edit mode and
        // rtl_new starts a new linked record; other types are ignored.
        if (type.equals("rtl_edit")) {
            onRTLItemClick((FormListRTLItem) item, ReferenceToListMode.EDIT);
        } else if (type.equals("rtl_new")) {
            openNewInstanceForm((FormListRTLItem) item);
        }
    }

    private void openNewInstanceForm(FormListRTLItem item) {
        if (!(item.field instanceof CFReferenceToList)) return;
        final CFReferenceToList field = (CFReferenceToList) item.field;
        openNewRtlInstanceForm(field);
    }

    private void openNewRtlInstanceForm(CFReferenceToList field) {
        // Opens a new record of the list's model in another form, with a freshly generated record
        // id, the model and record to return to, the parent field id and display format, and this
        // record and its fields as parent.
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

    /**
     * Starts a related-items pass on its executor or, when one is running, records that another
     * pass is needed and keeps only the newest pages. The finisher recalculateRelatedItemsIfNeed
     * clears the busy flag and runs the stored request.
     */
    private synchronized void calculateRelatedItemsAndUpdate(List<Page> pages) {
        if (isRelatedItemsCalculating) {
            needRecalculateRelatedItems = true;
            nextPages = pages;
        } else {
            isRelatedItemsCalculating = true;
            getInitRelatedItemsExecutor().execute(
                    new InitRelatedItemsRunnableTask(pages, recalculateRelatedItemsIfNeed));
        }
    }

    final class SaveSnapshotTask implements Runnable {
        @Override
        public void run() {
            preSaveManager.saveFormSnapshot(CustomFieldsFragment.this);
        }
    }

    /**
     * Create opens a new linked record; Apply turns the chosen id array into a list value and
     * applies it through the field's listener.
     */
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
            String oldValue = field.getValue();
            new FieldValueChangedListener(field).onValueChanged(oldValue, Converter.asList(ids));
        }

        @Override
        public void onClose() {
        }
    }

    final class ActionBarLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return customActionsPresenter.onActionBarLongClick();
        }
    }

    /**
     * Tab swipe events refresh the tab headers, tell the listener about selection and drag phases,
     * and store the selected tab in pagesStateHolder.
     */
    final class PagesChangeListener implements ViewPager.OnPageChangeListener {
        int previousState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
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
                pagesStateHolder.viewPagePosition = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // From idle, a drag start is reported; from any moving state, reaching idle or
            // settling is reported as made idle. Example: idle, dragging, settling, idle reports
            // start dragging once, then made idle twice.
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

    private CustomObject getRelatedCO(int coId, String server) {
        // Caches the model per id for the fragment's lifetime, null results included, so a model
        // missing once stays missing for later lookups here.
        if (relatedCustomObjects.containsKey(coId)) {
            return relatedCustomObjects.get(coId);
        } else {
            CustomObject co = coProvider.getCustomBy(coId, server);
            relatedCustomObjects.put(coId, co);
            return co;
        }
    }

    protected boolean needSaveSnapshot(AdjustCustomFormAction action) {
        return preSaveCondition.saveDataToPreSave(this, action);
    }

    protected void saveSnapshot() {
        // Snapshot saves run on the two-thread tasks executor, off the main thread.
        getTasksExecutor().submit(new SaveSnapshotTask());
    }

    /**
     * Locks or unlocks each direct dependent; lockDependentField handles the deeper levels.
     */
    void lockDependentFields(List<CField> source, CField field, boolean lock) {
        for (Integer dependentId : field.getDependentFields()) {
            lockDependentField(source, dependentId, lock);
        }
    }

    /**
     * A dependent marked readonly by hand keeps its lock state. Its own dependents are then locked
     * whatever lock is, so unlocking a field frees only its direct dependents. Example: A feeds B,
     * B feeds C; a value in A unlocks B, and C stays locked until B itself gets a value.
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

    boolean isSuitableType(FlexMediaType type, String fileName) {
        // Anything not asked for as photo is checked as video.
        if (type == FlexMediaType.PHOTO) {
            return FileHelper.isPhoto(fileName);
        }
        return FileHelper.isVideo(fileName);
    }

    String getFileNamePrefix(CField field) {
        // Gallery file prefix from model name and field alias, e.g. model Order and alias photo
        // give Order_photo_ before Converter turns it into a valid file name.
        return Converter.toValidFileName(String.format("%s_%s_", object.getName(), field.getAlias()));
    }

    protected boolean formSnapshotExists() {
        return preSaveManager.isFormSnapshotExist(this);
    }

    /**
     * Restores without asking when a snapshot exists and either auto_snapshot is set or the page
     * came back after a kill. The kill flag is removed on every call, so only the first check
     * after recreation sees it.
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
     * Offers a restore when a snapshot exists, no returned changes are pending, the form was not
     * reopened on itself by an action, and it was not reached by the back button.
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
     * True when the page that opened this one was a form for the same model and record. Two
     * unsaved records, both with negative ids, count as the same.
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

    /**
     * Applies a gallery result to one field's attachments: compares returned file names with the
     * field's existing attachments, deletes removed ones, submits new ones, then in onCompleted
     * reports errors, schedules uploads and updates the field or rebuilds the form. forDelete,
     * forCreate and oldAttachments start as shared empty lists and are replaced by real lists on
     * the first add.
     */
    final class ProcessMediaResultTask extends ProgressTaskDialog {

        CField field;
        ArrayList<CustomAttachmentsProcessor.SubmitResult> submitResults;
        ArrayList<String> mediaResult;
        ArrayList<String> edited;
        boolean asFileFieldValue;
        StatusException createError;
        StatusException deleteError;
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
            // Deletions run before creations; each step is skipped when its list is empty.
            findAllChanges();
            if (!forDelete.isEmpty()) processDeleted();
            if (!forCreate.isEmpty()) processCreated();
        }

        /**
         * Only attachments of this field, of the same kind (field value or extra attachment) and
         * of the requested media type take part. Example: existing a and b with gallery result b
         * and c: a is deleted, b is untouched, c is created.
         */
        private void findAllChanges()
        {
            for( CustomAttachment attach : instance.getAttachments() )
            {
                String attachmentFileName = attach.getFileName();
                if( attach.fieldId != null && attach.fieldId == field.getId() && attach.asFileFieldValue == asFileFieldValue &&
                    isSuitableType( type, attachmentFileName ) )
                {
                    if( oldAttachments.isEmpty() )
                    {
                        oldAttachments = new ArrayList<>( 3 );
                    }
                    oldAttachments.add( attachmentFileName );

                    boolean deleted = !mediaResult.contains( attachmentFileName );
                    if( deleted )
                    {
                        log.toTrace( String.format( "For delete: %s", attachmentFileName ) );
                        if( forDelete.isEmpty() )
                        {
                            forDelete = new ArrayList<>( 3 );
                        }
                        forDelete.add( attach );
                    }
                    else
                    {
                        log.toTrace( String.format( "Not touched: %s", attachmentFileName ) );
                        notTouched.add( attachmentFileName );
                    }
                }
            }
            for( String filename : mediaResult )
            {
                if( !notTouched.contains( filename ) )
                {
                    log.toTrace( String.format( "For create: %s", filename ) );
                    if( forCreate.isEmpty() )
                    {
                        forCreate = new ArrayList<>( 3 );
                    }
                    forCreate.add( filename );
                }
            }
        }

        /**
         * Attachments already on the server are deleted there first and then locally. With no
         * connection the attachment gets a pending delete edit and stays in the record; other
         * errors are kept in deleteError and the loop goes on. Attachments stored only locally are
         * removed at once.
         */
        private void processDeleted()
        {
            for( CustomAttachment attach : forDelete )
            {
                if( instanceProvider.isAttachmentSyncedWithServer( getServer(), instance, attach ) )
                {
                    try
                    {
                        instanceProvider.deleteAttachmentOnServer( getServer(), attach.id,
                                instance.getCoID(), instance.getID() );
                        removeLocally( attach );
                    }
                    catch( StatusException ex )
                    {
                        log.toError( ex );
                        // status -3: no connection, the deletion is kept as an offline edit
                        if( ex.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE )
                        {
                            attach.offlineEdit = new OfflineEdit( OfflineEdit.Type.DELETE );
                        }
                        else
                        {
                            deleteError = ex;
                            continue;
                        }
                    }
                }
                else
                {
                    removeLocally( attach );
                }
            }
        }

        /**
         * Removes the attachment from the record and the database, then deletes its original and
         * compressed files where they exist.
         */
        private void removeLocally( CustomAttachment attach )
        {
            instance.getAttachments().remove( attach );
            instanceProvider.deleteAttachmentInDB( getServer(), instance, attach );
            String fileName = attach.getFileName();
            if( storageManager.fileExists( fileName, StorageManager.FileType.ORIGINAL ) )
            {
                storageManager.deleteFile( fileName );
            }
            if( storageManager.fileExists( fileName, StorageManager.FileType.COMPRESSED_MEDIA ) )
            {
                File file = storageManager.getFile( fileName, StorageManager.FileType.COMPRESSED_MEDIA );
                file.delete();
            }
        }

        /**
         * Files over the size limit and failed submits are skipped without a message. Each new
         * attachment gets a negative id one below the previous one. For a new record or a field
         * value the attachments are only added to the record, and a new record's snapshot is saved
         * for extra attachments; for a saved record they are created on the server.
         */
        private void processCreated()
        {
            submitResults = new ArrayList<>( forCreate.size() );
            final ArrayList<CustomAttachment> result = new ArrayList<>( forCreate.size() );
            int idNeg = getAttachmentMinId( instance );
            for( String fileName : forCreate )
            {
                File originalFile = storageManager.getFile( fileName );
                if( !fileHelper.checkAttachmentSizeLimit( originalFile ) )
                {
                    continue;
                }
                try
                {
                    CustomAttachmentsProcessor.SubmitResult submitResult =
                            attachmentsProcessor.submit( CustomFieldsFragment.this, idNeg, originalFile, field, asFileFieldValue );
                    submitResults.add( submitResult );
                    result.add( submitResult.attachment );
                    idNeg = submitResult.attachment.id - 1;
                }
                catch( StatusException ex )
                {
                    log.toError( ex );
                }
            }
            if( isNewInstance() || asFileFieldValue )
            {
                successfullyCreated = forCreate;
                if( instance.getAttachments() == null || instance.getAttachments().isEmpty() )
                {
                    instance.setAttachments( result );
                }
                else
                {
                    instance.getAttachments().addAll( result );
                }
                if( isNewInstance() && !asFileFieldValue )
                {
                    saveSnapshot();
                }
            }
            else
            {
                processCreatedOnServer( submitResults );
            }
        }

        // New local attachments get negative ids below the smallest id already in use
        private int getAttachmentMinId( CustomInstance instance )
        {
            // Example: ids 5, -2 and -7 give -8; no attachments give -1.
            int idNeg = 0;
            if( instance != null && instance.getAttachments() != null )
            {
                for( CustomAttachment item : instance.getAttachments() )
                {
                    if( item.id < idNeg )
                    {
                        idNeg = item.id;
                    }
                }
            }
            return idNeg - 1;
        }

        private void processCreatedOnServer( ArrayList<CustomAttachmentsProcessor.SubmitResult> submitResults )
        {
            // Cancelled submits are skipped, and a created attachment is added to the record only
            // once. With no connection and offline attaching allowed it is saved locally; any
            // other error is kept in createError.
            for( CustomAttachmentsProcessor.SubmitResult submit : submitResults )
            {
                if( submit.cancelled )
                {
                    continue;
                }
                try
                {
                    attachmentsProcessor.createOnServer( getServer(), submit, true );
                    if( !instance.getAttachments().contains( submit.attachment ) )
                    {
                        instance.getAttachments().add( submit.attachment );
                    }
                }
                catch( StatusException statusException )
                {
                    boolean offline = statusException.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE;
                    if( offline && canAttachOffline )
                    {
                        attachmentsProcessor.saveLocally( instance, submit.attachment, true, true );
                    }
                    else
                    {
                        createError = statusException;
                    }
                }
            }
        }

        @Override
        public void onInterrupted( StatusException ex )
        {
            if( !NetworkHelper.isSessionError( ex ) )
            {
                toastProvider.showError( ex.getMessage() );
            }
        }

        @Override
        public void onCompleted()
        {
            // Errors are shown first. successfullyCreated is rebuilt from non-cancelled submits,
            // which replaces the list set for new records. Uploads are scheduled only for
            // attachments with positive ids, including existing ones the gallery edited. Then, if
            // anything was added or deleted: a signature text field gets the signed text or is
            // cleared when nothing remains, a file field gets the first submitted name or is
            // cleared, and other fields trigger a rebuild with the old and new name lists.
            if( deleteError != null )
            {
                toastProvider.showError( l10n.getStringFor( R.string.error_delete_attachment ), deleteError.getMessage() );
            }
            if( createError != null )
            {
                toastProvider.showError( l10n.getStringFor( R.string.error_create_attachment ), createError.getMessage() );
            }
            ArrayList<CustomAttachment> needSendFileAttachments = new ArrayList<>( 3 );
            if( submitResults != null && !submitResults.isEmpty() )
            {
                successfullyCreated = new ArrayList<>( forCreate.size() );
                for( CustomAttachmentsProcessor.SubmitResult submitResult : submitResults )
                {
                    if( !submitResult.cancelled )
                    {
                        successfullyCreated.add( submitResult.attachment.getFileName() );
                        needSendFileAttachments.add( submitResult.attachment );
                    }
                }
            }
            for( CustomAttachment attachment : instance.getAttachments() )
            {
                String attachmentFileName = attachment.getFileName();
                if( !forCreate.contains( attachmentFileName ) && edited.contains( attachmentFileName ) )
                {
                    needSendFileAttachments.add( attachment );
                }
            }
            if( needSendFileAttachments.size() > 0 )
            {
                for( CustomAttachment attachment : needSendFileAttachments )
                {
                    if( attachment.id > 0 )
                    {
                        attachmentsProcessor.scheduleUploadFile( getServer(), attachment );
                    }
                }
            }
            if( !successfullyCreated.isEmpty() )
            {
                String successMessage;
                if( successfullyCreated.size() > 1 )
                {
                    successMessage = l10n.getStringFor( R.string.files_successfully_attached );
                }
                else
                {
                    successMessage = l10n.getStringFor( R.string.file_successfully_attached );
                }
                toastProvider.showInfo( successMessage );
            }
            if( anythingChanged() )
            {
                if( field.getType() == CFType.TEXT && ( (CFText)field ).isSignature() && !( (CFText)field ).isGeoSearch() )
                {
                    if( !successfullyCreated.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), l10n.getStringFor( R.string.signed ) );
                    }
                    else if( forCreate.isEmpty() && notTouched.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), null );
                    }
                }
                else if( field.getType() == CFType.FILE && asFileFieldValue )
                {
                    if( !successfullyCreated.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), submitResults.get( 0 ).attachment.getFileName() );
                    }
                    else if( forCreate.isEmpty() && notTouched.isEmpty() )
                    {
                        new FieldValueChangedListener( field )
                                .onValueChanged( field.getValue(), null );
                    }
                }
                else
                {
                    List<String> newAttachments = new ArrayList<>( notTouched.size() + successfullyCreated.size() );
                    newAttachments.addAll( notTouched );
                    newAttachments.addAll( successfullyCreated );
                    onFieldAttachmentsChange( field, oldAttachments, newAttachments );
                }
            }
        }

        private boolean anythingChanged()
        {
            // Edits alone, with nothing added or deleted, leave the field as it is.
            return !forDelete.isEmpty() || !forCreate.isEmpty();
        }

        private void onFieldAttachmentsChange( CField field, List<String> oldAttachments, List<String> newAttachments )
        {
            // The rebuild passes both name lists to the scripts as the field's attachment values.
            preSaveCondition.onFieldAttachmentsChange();
            BuildCustomFormTask buildFormTask = new BuildCustomFormTask( AdjustCustomFormAction.FORM_CHANGE, false );
            buildFormTask.adjustForFiled( field, oldAttachments, newAttachments );
            buildFormTask.execute();
        }}

    /**
     * Opens the file field's single file in the photo gallery. Without view permission nothing
     * opens; editing, deleting and creating each need their right and a call that is not
     * read-only.
     */
    final class ShowFileFieldValueTask extends ProgressTaskDialog
    {
        private Gallery.Builder builder;
        private CField field;
        private boolean isReadOnly;

        public ShowFileFieldValueTask( CField field, boolean isReadOnly )
        {
            this.field = field;
            this.isReadOnly = isReadOnly;
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            if( !permissionProvider.canViewAttachment( baseJSEnvironment, getServer(), getCO() ) )
            {
                return;
            }
            builder = new Gallery.Builder( getServer(), CustomFieldsFragment.this.getActivity(), Mode.PHOTO )
                    .asSignature( false )
                    .withFileNamePrefix( getFileNamePrefix( field ) )
                    .canEdit( !isReadOnly && permissionProvider.canEditAttachment( baseJSEnvironment, getServer(), getCO() ) )
                    .canDelete( !isReadOnly && permissionProvider.canDeleteAttachment( baseJSEnvironment, getServer(), getCO() ) )
                    .canCreate( !isReadOnly && permissionProvider.canCreatePhoto( baseJSEnvironment, getServer(), object.getId() ) )
                    .withItemsLimit( 1 );

            ArrayList<CustomAttachment> attachments = instance.getAttachments();
            for( CustomAttachment attachment : attachments )
            {
                if( attachment.fieldId != null && attachment.fieldId == field.getId() && attachment.getFileName().equals( field.getValue() ) )
                {
                    String fileName = attachment.getFileName();
                    boolean isFull = storageManager.fileExists( fileName, StorageManager.FileType.ORIGINAL );

                    // Restore the original file from its compressed copy when only that one is present
                    if( !isFull && storageManager.fileExists( fileName, StorageManager.FileType.COMPRESSED_MEDIA ) )
                    {
                        try
                        {
                            storageManager.createFile( fileName );
                            File fileFrom = storageManager.getFile( fileName, StorageManager.FileType.COMPRESSED_MEDIA );
                            File fileTo = storageManager.getFile( fileName );
                            storageManager.copy( fileFrom, fileTo );
                            isFull = true;
                        }
                        catch( IOException | StorageManager.NotEnoughFreeSpaceException e )
                        {
                            log.toError( e );
                        }
                    }
                    // The descriptor notes whether only a compressed copy or the full file exists
                    // and whether the attachment is synced, and receives the server URL built from
                    // the configured folder.
                    MediaFileDescriptor descriptor = mediaFileDescriptorProvider.getMediaFileDescriptor( fileName, !isFull, isFull, attachment.status == AttachmentStatuses.SYNC );
                    String relativePath = makeRelativeUrlToFile( attachment.serverRelativePath );
                    descriptor.setUrl( getServer(), relativePath );
                    builder.addItem( descriptor.toGalleryItem( Mode.PHOTO ) );
                }
            }
        }

        @Override
        public void onInterrupted( StatusException ex )
        {
            if( !NetworkHelper.isSessionError( ex ) )
            {
                toastProvider.showError( ex.getMessage() );
            }
        }

        @Override
        public void onCompleted()
        {
            // A null builder means no view permission, so nothing opens.
            if( builder != null )
            {
                lastFieldForShowAttachments = field.getId();
                builder.show( REQUEST_CODE_SHOW_FILE_FIELD_VALUE );
            }
        }
    }

    final class DeleteSnapshotTask implements Runnable
    {
        @Override
        public void run()
        {
            preSaveManager.deleteSnapshot( CustomFieldsFragment.this );
        }
    }

    /**
     * Both checks read snapshot storage, so they run in the background without a dialog. A restore
     * without asking needs both answers true; asking without auto restore shows the dialog;
     * otherwise the form loads without snapshot values.
     */
    final class CheckPreSaveBeforeLoadTask extends ProgressTaskDialog
    {
        boolean askRestoreFromPreSave;
        boolean autoRestore;

        public CheckPreSaveBeforeLoadTask()
        {
            doNotUseDialog();
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            askRestoreFromPreSave = needAskUserRestoreFromSnapshot();
            autoRestore = needRestoreFromSnapshotAutomatically();
        }

        @Override public void onInterrupted( StatusException ex ) {}

        @Override
        public void onCompleted()
        {
            // The user may have left while the checks ran.
            if( !CustomFieldsFragment.this.isAdded() || CustomFieldsFragment.this.getActivity() == null )
            {
                return;
            }
            if( askRestoreFromPreSave )
            {
                if( autoRestore )
                {
                    new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, true ).execute();
                }
                else
                {
                    showAskForRestoreDialog();
                }
            }
            else
            {
                new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, false ).execute();
            }
        }

        /**
         * The message differs for new and existing records. Yes loads with the snapshot; No loads
         * without it and deletes the snapshot in the background.
         */
        private void showAskForRestoreDialog()
        {
            String msg = l10n.getStringFor( R.string.pre_save_exists_create );
            if( !isNewInstance() )
            {
                msg = l10n.getStringFor( R.string.pre_save_exists_update );
            }
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .makeNegativeButton( l10n.getStringFor( R.string.no ) )
                    .makePositiveButton( l10n.getStringFor( R.string.yes ) )
                    .setTitle( l10n.getStringFor( R.string.pre_save_found ) )
                    .setVisualValue( msg )
                    .setOnButtonListener( new CustomViewDialogFragment.OnButtonListener()
                    {
                        @Override
                        public void onPositiveClick()
                        {
                            new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, true ).execute();
                        }

                        @Override
                        public void onNegativeClick()
                        {
                            new BuildCustomFormTask( AdjustCustomFormAction.FORM_LOAD, false ).execute();
                            getTasksExecutor().submit( new DeleteSnapshotTask() );
                        }

                        @Override public void onClearClick() {}
                    } )
                    .build();
            dialogProvider.show( dialog, "dialog_ask_restore_pre_save" );
        }
    }

    /**
     * Runs when the user leaves without saving: the snapshot is deleted, a record with a negative
     * id is deleted locally, and a saved record has pending attachment changes undone, with
     * created ones removed and pending deletes set back to synced.
     */
    final class LeaveFormWithoutSaveTask implements Runnable
    {
        @Override
        public void run()
        {
            preSaveManager.deleteSnapshot( CustomFieldsFragment.this );
            if( instance.getID() < 0 )
            {
                instanceProvider.deleteInstanceLocally( getServer(), object.getId(), instance.getID() );
            }
            else
            {
                ArrayList<CustomAttachment> attachments = new ArrayList<>( instance.getAttachments() );
                ArrayList<CustomAttachment> result = new ArrayList<>( attachments.size() );
                for( CustomAttachment attachment : attachments )
                {
                    if( attachment.status == AttachmentStatuses.CREATE )
                    {
                        instance.getAttachments().remove( attachment );
                        instanceProvider.deleteAttachmentInDB( getServer(), instance, attachment );
                    }
                    else if( attachment.status == AttachmentStatuses.DELETE )
                    {
                        attachment.status = AttachmentStatuses.SYNC;
                        result.add( attachment );
                    }
                    else
                    {
                        result.add( attachment );
                    }
                }
                instance.setAttachments( result );
            }
        }
    }

    /**
     * Pager adapter over the current pages; it keeps every page fragment it created so expansion,
     * read-only mode and highlighting reach all of them, and allFields lists the shown fields in
     * page order.
     */
    final class CustomFieldsPagesAdapter extends FragmentStatePagerAdapter {
        private List<CField> allFields;

        List<Page> pages;
        private List<CustomFieldsPageFragment> pageFragments;

        private boolean highlightEmptyMandatoryFields;
        private boolean listItemsExpanded;
        private final int columnsCount;
        private boolean canViewAttachments;

        public CustomFieldsPagesAdapter(List<Page> pages, int columnsCount) {
            super(getChildFragmentManager());
            this.pages = pages;
            this.columnsCount = columnsCount;
            pageFragments = new ArrayList<>(pages.size());
            retrieveAllFields(pages);
        }

        public void setCanViewAttachments(boolean canViewAttachments) {
            this.canViewAttachments = canViewAttachments;
        }

        /**
         * Only field rows and reference-to-list rows count; related rows, captions and stubs do
         * not.
         */
        private void retrieveAllFields(List<Page> pages) {
            allFields = new ArrayList<>(20);
            for (Page p : pages) {
                for (FormListSectionItem sectionItem : p.sectionItems) {
                    List<FormListItem> sectionsItems = sectionItem.getItems();
                    for (FormListItem fi : sectionsItems) {
                        FormListItemType type = fi.getType();
                        if (type == FormListItemType.FIELD) {
                            FormListFieldItem fieldItem = ((FormListFieldItem) fi);
                            allFields.add(fieldItem.field);
                        } else if (type == FormListItemType.REFERENCE_TO_LIST) {
                            FormListRTLItem rtlItem = ((FormListRTLItem) fi);
                            allFields.add(rtlItem.field);
                        }
                    }
                }
            }
        }

        /**
         * Each new fragment gets the adapter's current flags, the record, the scroll listener and
         * an events listener tied to its position, and is added to pageFragments, which only
         * update clears.
         */
        @Override
        public Fragment getItem(int aPosition) {

            Page page = pages.get(aPosition);

            CustomFieldsPageFragment pageFragment =
                    new CustomFieldsPageFragment(page.sectionItems, page.relatedItems,
                            columnsCount, listItemsExpanded);

            pageFragment.setHighlightEmptyMandatoryFields(highlightEmptyMandatoryFields);

            FieldsPageEventsListener eventsListener = new FieldEventsListener(aPosition);
            pageFragment.setEventsListener(eventsListener);
            pageFragment.setInstance(instance);

            pageFragment.setAttachmentsForbidden(!canViewAttachments);
            pageFragment.setFabScrollListener(fabScrollListener);

            pageFragments.add(pageFragment);
            return pageFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all page fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        private boolean haveTabOnLeft(int position) {
            return position > 0;
        }

        private boolean haveTabOnRight(int position) {
            return position < pages.size() - 1;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so the pager does not restore page fragments from saved
            // state.
            return null;
        }

        public List<CField> getAllFields() {
            return allFields;
        }

        public void setListItemsExpanded(boolean listItemsExpanded) {
            this.listItemsExpanded = listItemsExpanded;
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.setListItemTitleExpanded(listItemsExpanded);
            }
        }

        public boolean areListItemsExpanded() {
            return this.listItemsExpanded;
        }

        public void setReadOnly(boolean readOnly) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.setReadOnlyMode(readOnly);
            }
        }

        public void updateRelatedItems(List<FormListRelatedItem> relatedItems) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                // Only fragments that already have a fields adapter get the list, and only while
                // this fragment is added.
                if (pageFragment.fieldsAdapter != null && isAdded()) {
                    pageFragment.fieldsAdapter.updateRelatedItems(relatedItems);
                }
            }
        }

        public void notifyRelatedItemChanged(FormListRelatedItem relatedItem) {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (pageFragment.fieldsAdapter != null && isAdded()) {
                    pageFragment.fieldsAdapter.updateRelatedItem(relatedItem);
                }
            }
        }

        public void notifyPagesDataSetChanged() {
            notifyPageFragments();
            notifyTabLayout();
        }

        private void notifyPageFragments() {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (isAdded()) {
                    pageFragment.notifyDataSetChanged();
                }
            }
        }

        public void notifyTabLayout() {
            // Custom tab views are inflated once per tab and keep their holder in the view tag;
            // every call refills all tabs.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    tabView = LayoutInflater.from(getContext()).inflate(R.layout.custom_form_tab_view, null);
                    TabViewHolder viewHolder = new TabViewHolder();
                    viewHolder.tabTitle = tabView.findViewById(R.id.tabTitle);
                    viewHolder.tabSubTitle = tabView.findViewById(R.id.tabSubTitle);
                    viewHolder.starSign = tabView.findViewById(R.id.starSign);
                    tabView.setTag(viewHolder);
                    tab.setCustomView(tabView);
                }
                fillCurrentTabView(i, tabView, tab.isSelected());
            }
        }

        /**
         * Selected tabs get blue text. Counts the page's mandatory field rows and how many pass
         * isOkByMandatoryCheck; e.g. three mandatory with two filled shows 2/3 when the form
         * enables progress. A star appears while any is unfilled and turns red only while
         * highlighting is on.
         */
        private void fillCurrentTabView(int position, @NonNull View tabView, boolean tabSelected) {

            if (!isAdded()) {
                return;
            }

            TabViewHolder viewHolder = (TabViewHolder) tabView.getTag();

            int textColor;
            if (tabSelected) {
                textColor = ResourcesCompat.getColor(getResources(), R.color.blue, null);
            } else {
                textColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
            }

            Page tabPage = pages.get(position);
            viewHolder.tabTitle.setText(tabPage.title);
            viewHolder.tabTitle.setTextColor(textColor);

            int mandatoryCount = 0;
            int fieldsFilled = 0;

            for (FormListSectionItem section : tabPage.sectionItems) {
                for (FormListItem item : section.getItems()) {
                    if (item.getType() == FormListItemType.FIELD &&
                            ((FormListFieldItem) item).field.isMandatory()) {
                        mandatoryCount++;
                        if (isOkByMandatoryCheck(((FormListFieldItem) item).field)) {
                            fieldsFilled++;
                        }
                    }
                }
            }

            viewHolder.tabSubTitle.setText(String.format("%d/%d", fieldsFilled, mandatoryCount));
            ViewUtils.setVisible(viewHolder.tabSubTitle, customForm.showProgress && mandatoryCount > 0);
            boolean haveUnfilledMandatory = mandatoryCount > 0 &&
                    fieldsFilled < mandatoryCount;

            ViewUtils.setVisible(viewHolder.starSign, haveUnfilledMandatory);

            if (haveUnfilledMandatory && highlightEmptyMandatoryFields) {
                int starColor;
                if (tabSelected) {
                    starColor = ResourcesCompat.getColor(getResources(), R.color.red, null);
                } else {
                    starColor = ResourcesCompat.getColor(getResources(), R.color.red_inactive, null);
                }
                viewHolder.starSign.setTextColor(starColor);
            } else {
                viewHolder.starSign.setTextColor(textColor);
            }
        }

        public void update(List<Page> pages) {
            // Replaces the pages: tabs and fragment list are cleared, fields are recomputed, the
            // pager is told to recreate its pages, and the tab strip is reconnected so its tabs
            // match the new count.
            tabLayout.removeAllTabs();
            pageFragments.clear();
            this.pages = pages;
            retrieveAllFields(pages);
            notifyDataSetChanged();
            tabLayout.setupWithViewPager(viewPager);
            notifyTabLayout();
        }

        void stopSwipeRefreshing() {
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                pageFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Returns 0 when every mandatory field is filled.
         */
        int getFirstTabWithEmptyMandatoryFieldPosition() {

            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                for (FormListSectionItem sectionItem : page.sectionItems) {
                    List<FormListItem> items = sectionItem.getItems();
                    for (FormListItem item : items) {
                        if (item.getType() == FormListItemType.FIELD &&
                                ((FormListFieldItem) item).field.isMandatory() &&
                                !isOkByMandatoryCheck(((FormListFieldItem) item).field)) {

                            return i;
                        }
                    }
                }
            }

            return 0;
        }

        /**
         * Returns 0 when no page has the alias.
         */
        int getPagePosition(String tabAlias) {

            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);

                if (page.alias != null && page.alias.equals(tabAlias)) {
                    return i;
                }
            }
            return 0;
        }

        public void setHighlightEmptyMandatoryFields(boolean highlight) {
            this.highlightEmptyMandatoryFields = highlight;
            for (CustomFieldsPageFragment pageFragment : pageFragments) {
                if (pageFragment.fieldsAdapter != null) {
                    pageFragment.fieldsAdapter.setHighlightEmptyMandatoryFields(highlight);
                }
            }
        }
    }

    static final class TabViewHolder {
        TextView tabTitle;
        TextView tabSubTitle;
        TextView starSign;
    }


    /**
     * Forwards page events to the interceptor or presenter and remembers which page it serves, for
     * the scroll positions.
     */
    final class FieldEventsListener implements FieldsPageEventsListener {

        private int viewPagerPosition;

        public FieldEventsListener(int aViewPagerPosition) {
            this.viewPagerPosition = aViewPagerPosition;
        }

        @Override
        public void onItemClick(FormListItem item) {
            actionsInterceptor.onItemClick(item);
        }

        @Override
        public void onRTLIdClick(int aCoID, int aRtlValue) {
            actionsInterceptor.onRTLIdClick(aCoID, aRtlValue);
        }

        @Override
        public void onEmbeddedViewClick(String aSectionName, EmbeddedView aView) {
            actionsInterceptor.onEmbeddedViewClick(aSectionName, aView);
        }

        @Override
        public void photoActionClicked(FormListFieldItem section) {
            actionsInterceptor.photoActionClicked(section);
        }

        @Override
        public void videoActionClicked(FormListFieldItem section) {
            actionsInterceptor.videoActionClicked(section);
        }

        @Override
        public void saveListPosition(int index, int offset) {
            // Stores this page's scroll position and the tab currently in view.
            pagesStateHolder.saveListPosition(viewPagerPosition, index, offset);
            pagesStateHolder.viewPagePosition = viewPager.getCurrentItem();
        }

        @Nullable
        @Override
        public ListViewPosition restoreListPosition() {
            return pagesStateHolder.getListViewPositionForPage(viewPagerPosition);
        }

        @Override
        public void barcodeActionClicked(FormListFieldItem section) {
            actionsInterceptor.barcodeActionClicked(section);
        }

        @Override
        public void fieldCustomActionClicked(CustomAction customAction) {
            log.toInfo(String.format("Custom action clicked on field: %s", customAction.alias));
            actionsInterceptor.fieldCustomActionClicked(customAction);
        }

        @Override
        public void selectOnMapClicked(final FormListFieldItem section) {
            actionsInterceptor.selectOnMapClicked(section);
        }

        @Override
        public void fieldOptionsRadioGroupChanged(FormListFieldItem aSection, int aCheckedId) {
            actionsInterceptor.fieldOptionsRadioGroupChanged(aSection, aCheckedId);
        }

        @Override
        public void onSwipeRefresh() {
            customActionsPresenter.onSwipeRefresh();
        }

        @Override
        public void onKeyboardDoneClicked(@NonNull CField field, @NonNull String text) {
            actionsInterceptor.onKeyboardDoneClicked(field, text);
        }

        @Override
        public void afterTextChanged(CField mainField, String text) {
            actionsInterceptor.afterTextChanged(mainField, text);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus, CField field) {
            actionsInterceptor.onFocusChange(view, hasFocus, field);
        }

        @Override
        public void onAddCommentClick(FormListFieldItem section) {
            actionsInterceptor.onAddCommentClick(section);
        }

        @Override
        public void onClearValueClick(FormListFieldItem fieldItem) {
            // Clearing a geosearch field also empties its result field directly; the field itself
            // is cleared through its listener.
            CField clickedField = fieldItem.field;
            log.toInfo(String.format("Clear value clicked for %s", clickedField.getAlias()));
            if (clickedField.getType() == CFType.TEXT && ((CFText) clickedField).isGeoSearch()) {
                String geoResultTarget = ((CFText) clickedField).getGeoSearchResult();
                if (!TextUtils.isEmpty(geoResultTarget)) {
                    CField fieldToClear = findFieldByAlias(geoResultTarget);
                    if (fieldToClear != null) {
                        fieldToClear.setValue("");
                    }
                }
            }
            new FieldValueChangedListener(clickedField).onValueChanged(clickedField.getValue(), null);
        }
    }

    /**
     * Opens the gallery for a field's extra photos or videos, not its file value. The gallery is
     * view-only without create permission or when attachments are disabled on the field, and a
     * signature text field allows one item.
     */
    final class ShowFieldAttachmentsTask extends ProgressTaskDialog {

        private Gallery.Builder builder;
        private boolean withMediaSource;
        private CField field;
        private FlexMediaType type;
        private boolean viewOnly;

        public ShowFieldAttachmentsTask(CField field, FlexMediaType type) {
            this.field = field;
            this.type = type;
        }

        @Override
        protected void doInBackground() throws StatusException {

            boolean showAsSignature = false;

            if (field.getType() == CFType.TEXT) {
                showAsSignature = ((CFText) field).isSignature() &&
                        !((CFText) field).isGeoSearch();
            }

            // display as view only if the user has no permission to create a new one
            // or attachments are disabled for the field
            viewOnly = !permissionProvider.canCreateAttachment(baseJSEnvironment, getServer(), getCO())
                    || !field.isAttachmentEnabled();

            Mode mode = (type == FlexMediaType.PHOTO) ? Mode.PHOTO : Mode.VIDEO;
            builder = new Gallery.Builder(getServer(), getActivity(), mode)
                    .asSignature(showAsSignature)
                    .canDelete(permissionProvider.canDeleteAttachment(baseJSEnvironment, getServer(), getCO()))
                    .canCreate(!viewOnly)
                    .canEdit(permissionProvider.canEditAttachment(baseJSEnvironment, getServer(), getCO()))
                    .withItemsLimit(showAsSignature ? 1 : Integer.MAX_VALUE);

            List<CustomAttachment> attachments = instance.getAttachments();

            for (CustomAttachment attachment : attachments) {
                if (attachment.fieldId != null &&
                        attachment.fieldId == field.getId() &&
                        !attachment.asFileFieldValue &&
                        isSuitableType(type, attachment.getFileName())) {
                    withMediaSource = true;
                    builder.addItem(COAttachmentHelper.toGalleryItem(mode, getServer(), attachment));
                }
            }
        }

        @Override
        public void onCompleted() {
            if (builder != null) {

                if (!withMediaSource && viewOnly) {
                    // inform the user that there are no attachments to show if in view only mode and no existing attachments
                    toastProvider.showWarning(l10n.getStringFor(R.string.no_attachments_for_review));
                } else {
                    lastFieldForShowAttachments = field.getId();
                    builder.withFileNamePrefix(getFileNamePrefix(field));
                    builder.show((type == FlexMediaType.PHOTO) ? REQUEST_CODE_SHOW_ATTACHMENTS_PHOTO : REQUEST_CODE_SHOW_ATTACHMENTS_VIDEO);
                }
            }
        }

        @Override
        public void onInterrupted(StatusException ex) {
            if (!NetworkHelper.isSessionError(ex)) {
                toastProvider.showError(ex.getMessage());
            }
        }
    }

    /**
     * After the model and view checks, shows the record picker for one global reference target; a
     * chosen record goes through the field's listener with the typed current value as old value.
     */
    private final class CheckGlobalReferenceCOResourceTask extends CheckRelatedViewAccessTask {

        private final CFGlobalReference cfGlobalReference;
        private final CFGlobalReferenceItem referenceItem;

        public CheckGlobalReferenceCOResourceTask(CFGlobalReference cfGlobalReference, CFGlobalReferenceItem referenceItem) {
            super(referenceItem.getCoID(), referenceItem.getViewID());
            this.cfGlobalReference = cfGlobalReference;
            this.referenceItem = referenceItem;
        }

        @Override
        public void onCompleted() {
            GlobalReferenceDialogFragment dFragment = new GlobalReferenceDialogFragment(
                    getServer(), cfGlobalReference, referenceItem, object, instance, currentInstanceFields);

            dFragment.setRecordSelectListener(referenceValue -> {
                Object curVal = cfGlobalReference.getValueBySpecifyType();
                new FieldValueChangedListener(cfGlobalReference).onValueChanged(curVal, referenceValue);
            });

            dialogProvider.show(dFragment, "dialog_edit_global_ref_" + cfGlobalReference.getAlias());
        }

    }
    /**
     * Resolves which models a global reference field can point to, then opens the picker: one
     * target goes straight to the record picker, several give a model list first.
     */
    private final class OpenGlobalReferenceDialogTask extends ProgressTaskDialog {
        private final String fieldDisplayName;
        private final CFGlobalReference field;
        private final boolean readOnly;
        private final ArrayList<CFGlobalReferenceItem> references;

        public OpenGlobalReferenceDialogTask(String fieldDisplayName, CFGlobalReference field, boolean readOnly) {
            this.fieldDisplayName = fieldDisplayName;
            this.field = field;
            this.readOnly = readOnly;
            // A field with no configured targets gets a new list to fill in the background;
            // otherwise the field's own list is used.
            if (field.getReferences() == null || field.getReferences().size() == 0) {
                references = new ArrayList<>();
            } else {
                references = field.getReferences();
            }
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Without configured targets every local model is tried: hidden models, models without
            // views, and models with no client view whose condition and visibility scripts pass
            // are skipped. An empty local model list is a configuration error.
            if (references.size() <= 0) {
                List<CustomObject> localCOList = coProvider.getLocalCOList(server);
                if (localCOList.isEmpty()) {
                    throw new StatusException("Wrong global reference field config");
                }
                JSEnvironment environment = JSEnvironmentHelper.makeTinyEnvironment(server);
                for (CustomObject customObject : localCOList) {
                    setPrivilegeLevel(environment, customObject);
                    if (coProvider.isCOHidden(customObject, environment, server)) continue;
                    List<CustomView> views = viewProvider.getResources(getServer(), customObject.getId());
                    if (views.isEmpty()) continue;
                    // Take the first client view whose condition and visibility scripts pass
                    for (CustomView view : views) {
                        if (view.type == CustomViewType.CLIENT
                                && view.conditionScript != null
                                && !view.conditionScript.isEmpty()
                                && JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript)
                                && JSEnvironmentHelper.compileScriptSafe(environment, view.visibilityRule)) {
                            references.add(new CFGlobalReferenceItem(customObject.getId(), view.getId()));
                            break;
                        }
                    }
                }
                environment.release();
            }
        }

        private void setPrivilegeLevel(JSEnvironment environment, CustomObject customObject) {
            // The shared environment is pointed at each model's privilege level before its hidden
            // check and scripts run.
            PrivilegeLevel privilegeForCO = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
            JSUserWrapper userWrapper = getJSUserWrapper(environment);
            if (userWrapper != null) {
                userWrapper.setCurrentUserPrivilegeProvider(
                        new JSUserDirectionPrivilegeProvider(privilegeForCO));
            }
        }

        private JSUserWrapper getJSUserWrapper(JSEnvironment environment) {
            // Reads ctx.currentUser out of the environment through a temporary global; any error
            // gives null and the privilege update is skipped.
            try {
                AtomicReference<JSUserWrapper> result = new AtomicReference<>();
                environment.changeFieldOnRuntime("getJSUserWrapperResult", result);
                environment.compileScript("getJSUserWrapperResult.set(ctx.currentUser);");
                return result.get();
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(e);
            }
            return null;
        }

        @Override
        public void onCompleted() {
            if (references == null || references.size() == 0) {
                CustomFieldsFragment.this.showError("Wrong global reference field config");
            } else if (references.size() == 1) {
                // With one target, the item with that model id gets the field's id and the access
                // check starts.
                CFGlobalReferenceItem referenceItem = CollectionUtils.find(references, obj
                        -> obj.getCoID() == references.get(0).getCoID());
                referenceItem.setId(field.getId());
                new CheckGlobalReferenceCOResourceTask(field, referenceItem).execute();
            } else {
                final ListDialogFragment dialog = new ListDialogFragment();
                dialog.showToolbar(true);
                dialog.setListener(new ListDialogFragment.ListItemClickListener() {
                    @Override
                    public void onListItemClick(int id) {
                        // List item ids are model ids, so the choice is looked up by model id.
                        CFGlobalReferenceItem referenceItem = CollectionUtils.find(references,
                                obj -> obj.getCoID() == id);
                        referenceItem.setId(field.getId());
                        new CheckGlobalReferenceCOResourceTask(field, referenceItem).execute();
                    }

                    @Override
                    public void onDeleteClick() {
                        // Delete clears the field through its listener.
                        Object curVal = field.getValueBySpecifyType();
                        new FieldValueChangedListener(field).onValueChanged(curVal, null);
                    }
                });
                for (CFGlobalReferenceItem reference : references) {
                    CustomObject co = coProvider.getCustomBy(reference.getCoID(), getServer());
                    if (co != null) {
                        dialog.addListItem(co.getId(), co.getName());
                    }
                }
                dialog.setTitle(fieldDisplayName);
                dialog.setSubTitle(CustomFieldsFragment.this.l10n.getStringFor(R.string.click_model_to_see_records));
                dialogProvider.show(dialog, "select_co_for_global_reference_field_tag");
            }
        }

        @Override
        public void onInterrupted(StatusException statusException) {
            CustomFieldsFragment.this.log.toError(statusException);
            if (!NetworkHelper.isSessionError(statusException)) {
                CustomFieldsFragment.this.toastProvider.showError(statusException.getMessage());
            }
        }
    }

    /**
     * Carries one value change for one field. The old value and its string form are taken when the
     * listener is made, before any change, and later passed to the rebuild so scripts see the real
     * previous value; the oldValue argument of onValueChanged only appears in logs. Changes are
     * queued on the single field-change thread in arrival order.
     */
    class FieldValueChangedListener implements SimpleDialogFragment.OnValueChangedListener {
        CField field;
        Object fieldOldValue;
        String fieldOldValueString;
        FormBuildListener buildListener;

        FieldValueChangedListener(CField field) {
            this.field = field;
            fieldOldValue = field.getValueBySpecifyType();
            fieldOldValueString = field.getValueAsPartOfString();
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            getFieldChangedTaskExecutor().execute(new OnValueChangedRunnable(oldValue, newValue));
        }

        /**
         * Empties each dependent and, recursively, their dependents, within the adapter's field
         * list.
         */
        void clearDependentFields(CField field) {
            for (int id : field.getDependentFields()) {
                clearDependentField(pagesAdapter.getAllFields(), id);
            }
        }

        void clearDependentField(List<CField> allFields, int id) {
            for (CField dependentField : allFields) {
                if (dependentField.getId() == id) {
                    COFieldHelper.setNewValue(dependentField, "");
                    if (!dependentField.getDependentFields().isEmpty())
                        clearDependentFields(dependentField);
                    break;
                }
            }
        }

        private class OnValueChangedRunnable extends RunnableTask {
            private final Object oldValue;
            private final Object newValue;

            public OnValueChangedRunnable(Object oldValue, Object newValue) {
                this.oldValue = oldValue;
                this.newValue = newValue;
            }

            @Override
            protected void execute() throws Exception {
                // Runs on the field-change thread with manual-change listening on. A copy keeps
                // the current value, the new value is applied, and the native callback decides. A
                // rejection restores the copy's value and throws with a rollback message.
                CustomFieldsFragment.this.log.toTrace(String.format("On value changed for %s from %s to %s",
                        field.getAlias(), oldValue, newValue));
                startListenFieldsManualChanges();
                CField fieldWithCurrentValue = field.clone();
                COFieldHelper.setNewValue(field, newValue);
                JSEnvironmentBuilderForForm environmentBuilder = DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
                boolean result = environmentBuilder.executeNativeCallback(field, fieldWithCurrentValue);
                stopListenFieldsManualChanges();
                if (!result) {
                    // The native callback rejected the change, restore the previous value
                    Object currentValue = fieldWithCurrentValue.getValueBySpecifyType();
                    COFieldHelper.setNewValue(field, currentValue);
                    throw new RuntimeException(
                            "Rollback value changing for " + field.getAlias() + " from " + oldValue + " to " + newValue);
                }
            }

            @Override
            protected void onCompleted() {
                // Clears transient input, then empties dependents and locks them when the new
                // value is empty (null or zero length), unlocking them otherwise. The id leaves
                // modifiedFields when the value is back to its initial one. A FORM_CHANGE build
                // follows with the captured old value, the caller's build listener and shimmer
                // after the debounce.
                field.clearInputData();
                if (!field.getDependentFields().isEmpty()) {
                    clearDependentFields(field);
                    lockDependentFields(pagesAdapter.getAllFields(), field, newValue == null || newValue.toString().length() == 0);
                }
                if (Objects.equals(field.getValue(), field.getInitialValue())) {
                    modifiedFields.remove(field.getId());
                } else {
                    modifiedFields.add(field.getId());
                }
                preSaveCondition.onFieldValueChangedByUser();
                BuildCustomFormTask buildCustomFormTask = new BuildCustomFormTask(AdjustCustomFormAction.FORM_CHANGE, false);
                buildCustomFormTask.adjustForFiled(field, fieldOldValue, fieldOldValueString);
                buildCustomFormTask.buildListener = buildListener;
                buildCustomFormTask.useDialogShowingAfterDebounce();
                buildCustomFormTask.execute();
            }

            @Override
            protected void onInterrupted(Exception exception) {
                CustomFieldsFragment.this.log.toTrace(exception.getMessage());
            }
        }
    }

    /**
     * Builds the visible related rows off the main thread and gives each page its own copy;
     * recalculateRelatedItemsIfNeed is passed to the base task as its finish action.
     */
    private class InitRelatedItemsRunnableTask extends RunnableTask {
        private final List<Page> pages;

        public InitRelatedItemsRunnableTask(List<Page> pages, Runnable onFinish) {
            super(onFinish);
            this.pages = pages;
        }

        @Override
        protected void execute() {
            visibleRelatedItems = createRelatedListItems();
            for (Page page : pages) {
                page.relatedItems = new ArrayList<>(visibleRelatedItems);
            }
        }

        private List<FormListRelatedItem> createRelatedListItems() {
            final List<FormListRelatedItem> items = new ArrayList<>();
            // Order is reference-to-list rows, then related lists, then flexible lists; the first
            // two are built only while an activity exists.
            if (!customForm.referenceToList.isEmpty() && getActivity() != null) {
                addRTLItems(items);
            }
            if (!customForm.relatedList.isEmpty() && getActivity() != null) {
                addRelatedItems(items);
            }
            if (!customForm.flexibleList.isEmpty()) {
                addFlexibleItems(items);
            }
            return items;
        }

        private void addRTLItems(List<FormListRelatedItem> items) {
            // Only visible items whose field exists and is not hidden. Each row needs its model
            // and view, found through the caches, and gets its own actions presenter, kept so it
            // can be detached later; rows start in LOADING until a sync result arrives.
            for (ReferenceToListFormItem rtlItem : customForm.referenceToList) {
                if (!rtlItem.visible) {
                    continue;
                }
                final CField rtlField = CollectionUtils.find(currentInstanceFields,
                        object -> rtlItem.fieldID == object.getId());
                if (rtlField == null || rtlField.isHide() || CustomFieldsFragment.this.getActivity() == null)
                    continue;
                var relatedItem = new FormListRTLItem(
                        server, rtlItem.id,
                        makeRelatedItemTitle(rtlItem),
                        String.valueOf(rtlItem.count), rtlField);
                relatedItem.columnSpan = columnsCount;

                relatedItem.relatedCO = getRelatedCO(rtlItem.coID, server);

                if (relatedItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for rtl item %s", relatedItem));
                    continue;
                }

                relatedItem.parentFieldId = rtlItem.fieldID > 0 ? rtlItem.fieldID : null;
                relatedItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(rtlItem.coID,
                        viewProvider.getResources(server, rtlItem.coID));
                relatedCustomViews.put(rtlItem.coID, views);
                relatedItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(rtlItem.viewID));
                if (relatedItem.relatedView == null) {
                    CustomFieldsFragment.this.log.toError(String.format("View not found for rtl item %s", relatedItem));
                    continue;
                }

                relatedItem.formView = CustomFieldsFragment.this;
                relatedItem.toolbarActionClickListener = CustomFieldsFragment.this;

                relatedItem.syncStatus = CustomRelatedItem.SyncStatus.LOADING;

                CustomActionsOnViewPresenter actionsPresenter =
                        DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(relatedItem);
                relatedItem.menuBuilder = actionsPresenter.createActionsMenu();

                items.add(relatedItem);
            }
        }

        private void addRelatedItems(List<FormListRelatedItem> items) {
            // Related items that also exist as flexible items are skipped. A missing view is
            // skipped without a log. Losing the activity stops the loop, dropping the remaining
            // items.
            for (var relatedItemObject : customForm.relatedList) {
                if (!relatedItemObject.visible || customForm.getFlexibleItem(relatedItemObject.id) != null) {
                    continue;
                }
                var relatedItem = new FormListRelatedItem(
                        server, relatedItemObject.id,
                        makeRelatedItemTitle(relatedItemObject),
                        String.valueOf(relatedItemObject.count)
                );
                relatedItem.columnSpan = columnsCount;

                relatedItem.relatedCO = getRelatedCO(relatedItemObject.coID, server);

                if (relatedItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for related item %s", relatedItem));
                    continue;
                }

                relatedItem.parentFieldId = relatedItemObject.fieldID;
                relatedItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(relatedItemObject.coID,
                        viewProvider.getResources(server, relatedItemObject.coID));
                relatedCustomViews.put(relatedItemObject.coID, views);
                relatedItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(relatedItemObject.viewID));
                if (relatedItem.relatedView == null) {
                    continue;
                }

                relatedItem.formView = CustomFieldsFragment.this;

                relatedItem.syncStatus = relatedItemObject.syncStatus;
                if (CustomFieldsFragment.this.getActivity() == null) {
                    break;
                }

                var actionsPresenter =
                        DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(relatedItem);
                relatedItem.menuBuilder = actionsPresenter.createActionsMenu();
                items.add(relatedItem);
            }
        }

        private void addFlexibleItems(List<FormListRelatedItem> itemsTo) {
            // Items without an id, target model or view id, or whose model, view or context cannot
            // be found, are skipped.
            for (var flexibleItemObject : customForm.flexibleList) {
                if (!flexibleItemObject.getVisible() || flexibleItemObject.getId() == null) {
                    continue;
                }
                var flexibleItem = new FormListFlexibleItem(
                        server, flexibleItemObject.getId(),
                        makeFlexibleItemTitle(flexibleItemObject),
                        String.valueOf(flexibleItemObject.getCount())
                );
                flexibleItem.columnSpan = columnsCount;

                if (flexibleItemObject.getTargetModel() == null
                        || flexibleItemObject.getTargetModel().getId() == null)
                    continue;
                int targetCOId = flexibleItemObject.getTargetModel().getId();
                flexibleItem.relatedCO = getRelatedCO(targetCOId, server);

                if (flexibleItem.relatedCO == null) {
                    CustomFieldsFragment.this.log.toError(String.format("CO not found for flexible item %s", flexibleItem));
                    continue;
                }

                flexibleItem.parentFieldId = flexibleItemObject.getCurrentField() != null
                        ? flexibleItemObject.getCurrentField().getId()
                        : null;
                flexibleItem.parentFormId = getFormId();

                //init related custom view, keeping already cached views
                List<CustomView> views = relatedCustomViews.get(targetCOId,
                        viewProvider.getResources(server, targetCOId));
                relatedCustomViews.put(targetCOId, views);
                if (flexibleItemObject.getViewId() == null)
                    continue;
                flexibleItem.relatedView = CollectionUtils.find(views,
                        COPredicates.viewById(flexibleItemObject.getViewId()));
                if (flexibleItem.relatedView == null) {
                    CustomFieldsFragment.this.log.toError(String.format("View not found for flexible item %s", flexibleItem));
                    continue;
                }

                flexibleItem.formView = CustomFieldsFragment.this;
                flexibleItem.syncStatus = CustomRelatedItem.SyncStatus.LOADING;

                if (CustomFieldsFragment.this.getContext() == null) {
                    CustomFieldsFragment.this.log.toError(String.format("Context null. Toolbar items can't be created for flexible item %s",
                            flexibleItem));
                    continue;
                }

                CustomActionsOnViewPresenter actionsPresenter
                        = DependencyInjector.getInstance(CustomActionsOnViewPresenterImpl.class);
                relatedItemActionPresenters.add(actionsPresenter);
                actionsPresenter.onViewCreated(flexibleItem);
                flexibleItem.menuBuilder = actionsPresenter.createActionsMenu();

                itemsTo.add(flexibleItem);
            }
        }

        /**
         * Example: no name, view All and model Orders give "All [Orders]"; without the model just
         * the view name.
         */
        String makeFlexibleItemTitle(CustomFlexibleItem item) {
            if (!TextUtils.isEmpty(item.getName())) {
                return item.getName();
            }
            int coId = item.getTargetModel().getId();
            var relatedCustomObject = getRelatedCO(coId, getServer());
            return (relatedCustomObject != null) ? String.format("%s [%s]", item.getViewName(),
                    relatedCustomObject.getName()) : item.getViewName();
        }

        /**
         * Example: no name, model Orders, field Customer and view All give "Orders - Customer
         * [All]"; unknown parts become empty strings.
         */
        String makeRelatedItemTitle(ReferenceToListFormItem item) {
            if (!TextUtils.isEmpty(item.name)) {
                return item.name;
            }
            var relatedCustomObject = getRelatedCO(item.coID, getServer());
            String coName = "";
            if (relatedCustomObject != null) {
                coName = relatedCustomObject.getName();
            }
            var rtlCoField = findFieldByID(item.fieldID);
            String coFieldName = "";
            if (rtlCoField != null) {
                coFieldName = rtlCoField.getName();
            }
            return String.format("%s - %s [%s]", coName, coFieldName, item.viewName);
        }

        String makeRelatedItemTitle(CustomRelatedItem item) {
            if (!TextUtils.isEmpty(item.name)) {
                return item.name;
            }
            CustomObject customObject = getRelatedCO(item.coID, getServer());
            return (customObject != null) ? String.format("%s [%s]", item.viewName, customObject.getName()) : item.viewName;
        }

        @Override
        protected void onCompleted() {
            if (pagesAdapter != null) {
                pagesAdapter.updateRelatedItems(visibleRelatedItems);
            }
            relatedInstancesSynchronizer.syncRelatedInstances(CustomFieldsFragment.this);
        }}

    /**
     * Opens a related list as a record list for this parent, after checking that the form still
     * has the item and that the row is not marked without access.
     */
    private final class OpenRelatedItemTask extends CheckRelatedViewAccessTask {
        private final FormListRelatedItem item;
        private final long relatedId;
        private final int parentFieldId;

        OpenRelatedItemTask(FormListRelatedItem item) {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
            this.relatedId = item.id;
            this.parentFieldId = item.parentFieldId != null ? item.parentFieldId : -1;
        }

        @Override
        protected void doInBackground() throws StatusException {
            CustomRelatedItem relatedItem = customForm.findRelatedItem(item.id);
            if (relatedItem == null) {
                throw new StatusException("CustomRelatedItem form item not found");
            }
            if (item.syncStatus == CustomRelatedItem.SyncStatus.NO_ACCESS) {
                throw new StatusException(
                        CustomFieldsFragment.this.l10n.getStringFor(R.string.error_you_have_no_access_to_view));
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted() {
            Bundle args = new Bundle(9);
            args.putString("server", getServer());
            args.putInt("mode", CustomInstancesFragment.MODE_RELATED_LIST);
            args.putInt("view_co_id", relatedCoId);
            args.putLong("related_id", relatedId);
            args.putInt("parent_field_id", parentFieldId);
            args.putInt("parent_form_id", customForm.getId());
            args.putSerializable("parent_instance", instance);
            args.putSerializable("parent_instance_fields", new ArrayList<>(currentInstanceFields));
            args.putInt("specified_view", relatedViewId);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomInstancesFragment.class);
            CustomFieldsFragment.this.navigationManager.navigateTo(navigationPage, false);
        }
    }

    /**
     * Opens a flexible list in the record list, passing the form's flexible item definition and
     * this record as parent.
     */
    private final class OpenFlexibleItemTask extends CheckRelatedViewAccessTask {
        private final FormListFlexibleItem item;
        private CustomFlexibleItem flexibleItem;

        OpenFlexibleItemTask(FormListFlexibleItem item) {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
        }

        @Override
        protected void doInBackground() throws StatusException {
            flexibleItem = customForm.getFlexibleItem(item.id);
            if (flexibleItem == null) {
                throw new StatusException("CustomFlexibleItem form item not found");
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted() {
            Bundle args = new Bundle(7);
            args.putString("server", getServer());
            args.putInt("mode", CustomInstancesFragment.MODE_FLEXIBLE_LIST);
            args.putInt("view_co_id", relatedCoId);
            args.putSerializable("flexible_item", flexibleItem);
            args.putSerializable("parent_instance", instance);
            args.putSerializable("parent_instance_fields", new ArrayList<>(currentInstanceFields));
            args.putInt("specified_view", relatedViewId);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(CustomInstancesFragment.class);
            CustomFieldsFragment.this.navigationManager.navigateTo(navigationPage, false);
        }
    }

    /**
     * After the checks, opens the reference picker; the current value is parsed as an integer id,
     * empty as null, and errors are logged and shown.
     */
    private final class CheckReferenceCOResourceTask extends CheckRelatedViewAccessTask {
        private final CFReference cfReference;

        public CheckReferenceCOResourceTask(CFReference cfReference) {
            super(cfReference.getCoID(), cfReference.getViewID());
            this.cfReference = cfReference;
        }

        @Override
        public void onCompleted() {
            ReferenceDialogFragment referenceDialog = new ReferenceDialogFragment(
                    getServer(),
                    cfReference,
                    object,
                    instance,
                    currentInstanceFields);
            referenceDialog.setRecordSelectListener(selectedValue -> {
                try {
                    Integer curVal = TextUtils.isEmpty(cfReference.getValue()) ? null :
                            Integer.parseInt(cfReference.getValue());
                    new FieldValueChangedListener(cfReference).onValueChanged(curVal, selectedValue);
                } catch (Exception e) {
                    CustomFieldsFragment.this.log.toError(e);
                    CustomFieldsFragment.this.toastProvider.showError(e.getMessage());
                }
            });
            dialogProvider.show(referenceDialog, "dialog_edit_ref_" + cfReference.getAlias());
        }
    }

    /**
     * Rebuilds the form off the main thread and redraws it in onCompleted. It runs without its own
     * dialog on the single progress executor, so builds run one after another. adjustForFiled
     * records what changed so scripts see field, oldValue and newValue.
     */
    class BuildCustomFormTask extends ProgressTaskDialog {
        private AdjustCustomFormAction action;
        private boolean fromSnapshot;
        private boolean useDialogShowingAfterDebounce;
        private CField adjustedField;
        private Pair<Object, String> adjustedFieldOldValue;
        private boolean fieldAttachmentsChanged;
        private List<String> oldAttachments;
        private List<String> newAttachments;
        private List<CustomAction> fieldActions = Collections.emptyList();
        private List<CField> filteredFields = Collections.emptyList();
        FormBuildListener buildListener;
        private boolean canViewAttachments;
        private InstanceWrapperPrepareTask instanceWrapperPrepareTask;

        BuildCustomFormTask(AdjustCustomFormAction action, boolean fromSnapshot) {
            this.action = action;
            this.fromSnapshot = fromSnapshot;
            doNotUseDialog();
        }

        void adjustForFiled(CField field, Object oldValue, String oldStringValue) {
            adjustedField = field;
            adjustedFieldOldValue = Pair.create(oldValue, oldStringValue);
        }

        void adjustForFiled(CField adjustedField,
                            List<String> oldAttachments,
                            List<String> newAttachments) {
            this.adjustedField = adjustedField;
            this.oldAttachments = oldAttachments;
            this.newAttachments = newAttachments;
            fieldAttachmentsChanged = true;
        }

        void useDialogShowingAfterDebounce() {
            this.useDialogShowingAfterDebounce = true;
        }

        @Override
        protected void onStarted() {
            // For FORM_CHANGE, if the build still runs after one second and the fragment is still
            // attached, field rows are replaced by shimmer placeholders, but only when the
            // debounce flag was set.
            CustomFieldsFragment.this.log.toTrace(String.format("Start build form task %s with action %s", this, action));
            if (action == AdjustCustomFormAction.FORM_CHANGE) {
                CustomFieldsFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!BuildCustomFormTask.this.isFinished() && CustomFieldsFragment.this.isAdded()
                                && !CustomFieldsFragment.this.isRemoving()) {
                            CustomFieldsFragment.this.log.toInfo(String.format("Show form progress after 1 sec from build start %s", this));
                            if (useDialogShowingAfterDebounce) {
                                shimmeFieldItems();
                            }
                        }
                    }
                }, 1000);
            }
        }

        /**
         * Changes the current pages in place, replacing each field row with a placeholder of the
         * same span, and redraws; the next showPages installs fresh pages. Needs pages and the
         * adapter to exist.
         */
        private void shimmeFieldItems() {
            for (var page : pages) {
                for (int i = 0; i < page.sectionItems.size(); i++) {
                    FormListSectionItem section = page.sectionItems.get(i);
                    List<FormListItem> sectioinItems = section.getItems();
                    for (int j = 0; j < sectioinItems.size(); j++) {
                        var sectionItem = sectioinItems.get(j);
                        if (sectionItem instanceof FormListFieldItem) {
                            var shimmerItem = new FormListShimmerItem();
                            shimmerItem.columnSpan = sectionItem.columnSpan;
                            sectioinItems.set(j, shimmerItem);
                        }
                    }
                }
            }
            pagesAdapter.update(pages);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // A new saver and environment are made for every build, so scripts always see the
            // current record and fields.
            instanceWrapperPrepareTask = new InstanceWrapperPrepareTask(CustomFieldsFragment.this,
                    instance, currentInstanceFields);
            //init working objects
            instanceSaver = new CustomInstanceSaver(getServer(), getCO(), instance,
                    openedView.getId(), groupId, currentInstanceFields);
            instanceSaver.setParentFieldId(getParentFieldId());
            instanceSaver.setFormId(getFormId());
            instanceSaver.setExecBy(getExecBy());
            //the environment is built even when fromSnapshot is true
            JSEnvironmentBuilderForForm builder =
                    DependencyInjector.getInstance(JSEnvironmentBuilderForForm.class);
            builder.setInstanceSaver(instanceSaver);
            baseJSEnvironment = builder.build(CustomFieldsFragment.this);
            instanceSaver.setEnvironment(baseJSEnvironment);
            instanceSaver.setPermissions(allPermissions);
            // Only the first build applies dynamic parameters, chooses the form, applies snapshot
            // or default values and applies returned changes.
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                //apply dynamic parameters
                instanceWrapperPrepareTask.applyDynamicParameters();

                // Runs after the environment is built because the first allowed form is chosen by
                // scripts.
                prepareForm();
                //apply values from the saved snapshot
                boolean userChosenRestoreFromSnapshot = fromSnapshot
                        || CustomFieldsFragment.this.getArguments().getBoolean("is_restored_from_snapshot", false);
                // A restore chosen earlier or already done for this page applies the snapshot to
                // fields, record and page state, and marks the arguments so later loads of this
                // page restore again.
                if (userChosenRestoreFromSnapshot
                        && preSaveManager.isFormSnapshotExist(CustomFieldsFragment.this)) {
                    FormSnapshot snapshot = preSaveManager.restoreSnapshot(CustomFieldsFragment.this);
                    snapshot.applyFor(currentInstanceFields);
                    snapshot.applyFor(instance);
                    if (snapshot.pagesStateHolder != null) {
                        pagesStateHolder = snapshot.pagesStateHolder;
                    }
                    CustomFieldsFragment.this.getArguments().putBoolean("is_restored_from_snapshot", true);
                } else { //if no snapshot was restored
                    // Without a snapshot: default scripts for new records not opened by an action,
                    // attachments from the database when none came in, parent values for new
                    // records, and locks for empty dependents.
                    if (isNewInstance() && !isCameByAction()) //if new instance
                        instanceWrapperPrepareTask.applyDefaultScript(baseJSEnvironment);
                    if (!isInstanceContainsAttachments()) { //if the instance has no attachments yet
                        fillInstanceAttachmentsFromDB();
                    }
                    if (isNewInstance()) { //if new instance
                        var parentItemType = CustomFieldsFragment.this.getArguments().getString("parent_form_list_item_type");
                        if (FormListItemType.FLEXIBLE_LIST.name().toLowerCase().equals(parentItemType)) {
                            setTargetFieldValuesFromCurrentField();
                        } else if (ConfigHelper.getCoEngine(configProvider) < 2.0) {
                            fillReferencesWithParentInstance();
                        }
                    }
                    instanceWrapperPrepareTask.lockEmptyDependentFields();
                }

                applyRelatedChanges(CustomFieldsFragment.this.getArguments());
                // No form: pages are not built, and onCompleted reports it and closes.
                if (customForm == null)
                    return;

                //refresh form wrapper of the environment builder
                builder.refreshFormWrapper();
                //apply read only mode from arguments
                if (CustomFieldsFragment.this.getArguments().containsKey("read_only_mode")) {
                    customForm.readOnly = CustomFieldsFragment.this.getArguments().getBoolean("read_only_mode");
                }
                fillDependentFromList();
            }

            // State scripts are skipped when the values came from a snapshot.
            if (!fromSnapshot) {
                //execute event script for each field
                instanceWrapperPrepareTask.applyStateScripts(baseJSEnvironment);
            }
            applyAdjustedField();
            applyAdjustedForm();

            if (action == AdjustCustomFormAction.FORM_CHANGE) {
                //execute ui rules if any (form change)
                executeUIRuleFor(baseJSEnvironment, UIEvent.ON_CHANGE);
            }
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                //execute ui rules if any (form load)
                executeUIRuleFor(baseJSEnvironment, UIEvent.ON_LOAD);
            }
            //apply fill parameters at last
            refreshInstanceFillParameters(action);
            // Row counts for reference-to-list items come from the field values just finalized.
            fillRTLitemsCountFromFields();
            if (needSaveSnapshot(action)) {
                instance.setLastMod(deviceManager.getCurrentRealDate());
                saveSnapshot();
            }
            // Attachment view permission is stored for the adapter; related visibility and pages
            // come last because they depend on the final values.
            canViewAttachments = permissionProvider
                    .canViewAttachment(baseJSEnvironment, allPermissions);
            updateRelatedItemsVisibility();
            pages = makePages();
        }

        private boolean isInstanceContainsAttachments() {
            return instance != null && instance.getAttachments() != null && !instance.getAttachments().isEmpty();
        }

        private void fillInstanceAttachmentsFromDB() {
            // Loads this record's attachments from the database.
            List<CustomAttachment> attachments =
                    instanceProvider.getAttachments(instance.getServer(), instance.getCoID(), instance.getCiID());
            instance.setAttachments((ArrayList<CustomAttachment>) attachments);
        }

        private void updateRelatedItemsVisibility() {
            // Condition scripts decide visibility only for records already saved to the database;
            // an empty script means visible.
            if (!instanceProvider.isSavedToDB(server, instance.getCoID(), instance.getCiID())) {
                return;
            }

            if (!customForm.relatedList.isEmpty()) {
                for (CustomRelatedItem item : customForm.relatedList) {
                    String script = item.conditionScript;
                    item.visible = TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script);
                }
            }
            if (!customForm.referenceToList.isEmpty()) {
                for (ReferenceToListFormItem item : customForm.referenceToList) {
                    String script = item.conditionScript;
                    item.visible = TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script);
                }
            }
            if (!customForm.flexibleList.isEmpty()) {
                for (CustomFlexibleItem item : customForm.flexibleList) {
                    String script = item.getCondition();
                    item.setVisible(TextUtils.isEmpty(script) || baseJSEnvironment.compileScript(script));
                }
            }
        }

        void prepareForm() throws StatusException {
            // An explicit positive form_id picks that form; otherwise the first form the scripts
            // allow.
            int formID = -1;
            if (getArguments() != null) {
                formID = getArguments().getInt("form_id", -1);
            }
            int coID = object.getId();
            if (formID > 0) {
                customForm = formProvider.getResource(getServer(), coID, formID);
            } else {
                customForm = formProvider.getFirstAllowedForm(getServer(), baseJSEnvironment, coID);
            }
        }

        void fillDependentFromList() {
            // Turns each field's dependency ids into field objects; unknown ids are left out.
            for (CField field : currentInstanceFields) {
                if (!field.getDependentFrom().isEmpty()) {
                    List<CField> dependentFrom = new ArrayList<>(field.getDependentFrom().size());
                    for (int id : field.getDependentFrom()) {
                        CField fieldsByID = findFieldByID(id);
                        if (fieldsByID != null) {
                            dependentFrom.add(fieldsByID);
                        }
                    }
                    field.setDependentFromFullList(dependentFrom);
                }
            }
        }

        CField findFieldByID(int id) {
            for (CField field : currentInstanceFields) {
                if (field.getId() == id) {
                    return field;
                }
            }
            return null;
        }

        void setTargetFieldValuesFromCurrentField() {
            // For a new record opened from a flexible list: copies value, initial value and
            // default value from the parent's current field into the target field.
            CustomInstance parentInstance = instance.getParentInstance();
            if (parentInstance == null) {
                return;
            }
            CustomFlexibleItem flexibleItem = getFlexibleItemArg();
            if (flexibleItem == null) {
                return;
            }
            AliasIdPair targetFieldPair = flexibleItem.getTargetField();
            if (targetFieldPair == null || targetFieldPair.getId() == null) {
                return;
            }
            AliasIdPair currentFieldPair = flexibleItem.getCurrentField();
            if (currentFieldPair == null || currentFieldPair.getId() == null) {
                return;
            }
            CField targetField = CollectionUtils.find(currentInstanceFields, field -> targetFieldPair.getId() == field.getId());
            CField currentField = CollectionUtils.find(parentInstanceFields, field -> currentFieldPair.getId() == field.getId());
            targetField.setValue(currentField.getValue());
            targetField.setInitialValue(currentField.getInitialValue());
            targetField.setDefaultValue(currentField.getDefaultValue());
        }

        private CustomFlexibleItem getFlexibleItemArg() {
            Bundle arguments = getArguments();
            if (arguments == null) {
                return null;
            }
            Serializable flexibleItemArg = arguments.getSerializable("flexible_item");
            if (!(flexibleItemArg instanceof CustomFlexibleItem)) {
                return null;
            }
            return (CustomFlexibleItem) flexibleItemArg;
        }

        void fillReferencesWithParentInstance() {
            // For older engines: each reference to the parent's model is set to the parent record;
            // lookup errors are logged and the field is left as is.
            CustomInstance parentInstance = instance.getParentInstance();
            if (parentInstance == null) {
                return;
            }

            for (CField field : currentInstanceFields) {
                if (field.getType() == CFType.REFERENCE) {
                    CFReference reference = ((CFReference) field);
                    if (reference.getCoID() == parentInstance.getCoID()) {
                        try {
                            ReferenceValue value = fieldProvider.getReferenceDetails(
                                    getServer(), object, instance, reference, parentInstance.getID());
                            COFieldHelper.setNewValue(reference, value);
                        } catch (StatusException e) {
                            log.toError(e);
                        }
                    }
                }
            }
        }

        void applyAdjustedField() {
            // Gives scripts the changed field and its old and new string values. For attachment
            // changes old and new value are the same string, and the old and new file name lists
            // are defined as oldAttachmentValue and newAttachmentValue.
            if (adjustedField != null) {
                JSCustomFieldWrapper wrapper = new JSCustomFieldWrapper(getServer(), adjustedField);
                wrapper.setAttachmentChanged(fieldAttachmentsChanged);
                baseJSEnvironment.changeFieldOnRuntime("field", wrapper);
                if (fieldAttachmentsChanged) {
                    String valueAsPartOfString = adjustedField.getValueAsPartOfString();
                    defineJSOldValue(valueAsPartOfString);
                    defineJSNewValue(valueAsPartOfString);
                } else {
                    defineJSOldValue(adjustedFieldOldValue != null ? adjustedFieldOldValue.second : null);
                    defineJSNewValue(adjustedField.getValueAsPartOfString());
                }
            }
            if (fieldAttachmentsChanged) {
                String script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue("oldAttachmentValue", oldAttachments);
                baseJSEnvironment.compileScript(script);
                script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue("newAttachmentValue", newAttachments);
                baseJSEnvironment.compileScript(script);
            }
        }

        void applyAdjustedForm() {
            // Defines the same two script values from the record's lists after the attachments
            // overlay changed them.
            if (instance.isAttachmentChanged()) {
                String script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue(
                        "oldAttachmentValue", instance.getOldAttachments());
                baseJSEnvironment.compileScript(script);
                script = COBakedJSScriptsFactory.prepareScriptForAttachmentsValue(
                        "newAttachmentValue", instance.getNewAttachments());
                baseJSEnvironment.compileScript(script);
            }
        }

        void fillRTLitemsCountFromFields() {
            // Example: a field value with ids 4, 7 and 9 gives count 3; a null value gives 0.
            for (ReferenceToListFormItem rtlItem : customForm.referenceToList) {
                for (CField field : currentInstanceFields) {
                    if (field.getId() == rtlItem.fieldID) {
                        Object valueBySpecifyType = field.getValueBySpecifyType();
                        if (valueBySpecifyType == null) {
                            rtlItem.count = 0;
                            break;
                        }
                        rtlItem.count = ((int[]) valueBySpecifyType).length;
                        break;
                    }
                }
            }
        }

        @Override
        public void onCompleted() {
            log.toTrace(String.format("On completed build form task %s", this));
            // Steps in order: stop when detached, close when there is no form, title, pages, tab
            // strip and read-only mode. The first build also refreshes the menu, shows the sync
            // time, reopens attachments and replays a stored activity result.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            if (customForm == null) {
                toastProvider.showError(l10n.getStringFor(R.string.co_warning_no_form));
                closeFragment(false);
                return;
            }

            updateTitle();

            showPages(pages);

            ViewUtils.setVisible(tabLayout, needShowPagerTabStrip(pages));
            pagesAdapter.setReadOnly(customForm.readOnly);
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                invalidateActionbarMenu();

                if (instance.getLastSyncTime() > 0) {
                    showLastSyncTime(instance.getLastSyncTime());
                }

                boolean needOpenAttachments = getArguments() != null && getArguments().getBoolean("key_attachments_opened");
                if (needOpenAttachments) {
                    openInstanceAttachments();
                }

                if (activityResultHolder != null) {
                    handleActivityResult(activityResultHolder.requestCode, activityResultHolder.resultCode, activityResultHolder.data);
                    activityResultHolder = null;
                }
            }
            // After the attachments overlay, the first build is followed by a FORM_CHANGE build so
            // ON_CHANGE rules see the change; the flag stays set for that build and is cleared
            // after it.
            if (action == AdjustCustomFormAction.FORM_LOAD && instance.isAttachmentChanged()) {
                new BuildCustomFormTask(AdjustCustomFormAction.FORM_CHANGE, false).execute();
            } else {
                instance.setAttachmentChanged(false);
            }

            if (buildListener != null) {
                buildListener.onCompleted(true);
            }

            if (action == AdjustCustomFormAction.FORM_LOAD) {
                // Calls formLoadCompleted in the scripts when it is defined.
                runOnLoadCompletedCallbackIfExists(baseJSEnvironment);
            }

            // One-shot arguments: a queued action or a field to click, each removed as it is used.
            if (getArguments().containsKey("run_action_on_load")) {
                CustomAction action = (CustomAction) getArguments().getSerializable("run_action_on_load");
                getArguments().remove("run_action_on_load");
                runFieldCustomAction(action);
            } else if (getArguments().containsKey("target_field")) {
                String field = getArguments().getString("target_field");
                getArguments().remove("target_field");
                forceFieldClick(field);
            }

            // A value changed outside the form is applied once through the field's listener.
            if (getArguments().containsKey("externally_modified_field_dynamic")) {
                CustomFillParameter modifiedField = (CustomFillParameter) getArguments().getSerializable("externally_modified_field_dynamic");
                getArguments().remove("externally_modified_field_dynamic");
                CField field = findFieldByID(modifiedField.getId());
                if (field != null) {
                    new FieldValueChangedListener(field).onValueChanged(field.getValue(), modifiedField.getValue());
                }
            }
        }

        /**
         * break ends only the innermost loop, so the search continues over later sections and
         * pages.
         */
        private void forceFieldClick(String alias) {
            for (Page page : pages) {
                for (FormListSectionItem sectionItem : page.sectionItems) {
                    for (FormListItem listItem : sectionItem.getItems()) {
                        if (listItem.getType() == FormListItemType.FIELD && ((FormListFieldItem) listItem).field.getAlias().equals(alias)) {
                            onFieldItemClick((FormListFieldItem) listItem);
                            break;
                        }
                    }
                }
            }
        }

        private void showPages(List<Page> pages) {
            // Removes empty pages from the list in place, creates or updates the adapter and shows
            // the shimmer when nothing is left. The pager adapter and first tab are set once per
            // view. The offscreen limit equals the page count, so all page fragments stay alive.
            CollectionUtils.filter(pages, (Predicate<Page>) page -> !page.isEmpty());
            if (pagesAdapter == null) {
                pagesAdapter = new CustomFieldsPagesAdapter(pages, columnsCount);
            } else {
                pagesAdapter.update(pages);
            }
            pagesAdapter.setCanViewAttachments(canViewAttachments);

            ViewUtils.setVisible(pagesShimmer, pages.isEmpty());
            ViewUtils.setVisible(pagesContainer, !pages.isEmpty());

            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(pagesAdapter);
                viewPager.setCurrentItem(getFirstPagePosition());
            }

            pagesAdapter.notifyPagesDataSetChanged();

            if (pageSelectedListener != null) {
                pageSelectedListener.onPageSelected(viewPager.getCurrentItem());
            }

            viewPager.setOffscreenPageLimit(pages.size());
        }

        private int getFirstPagePosition() {
            // The first build opens the tab named by form_tab; otherwise the stored tab.
            if (action == AdjustCustomFormAction.FORM_LOAD) {
                String tabAlias = getArguments().getString("form_tab");
                if (!TextUtils.isEmpty(tabAlias)) {
                    return pagesAdapter.getPagePosition(tabAlias);
                }
            }
            return pagesStateHolder.viewPagePosition;
        }

        private void updateTitle() {
            // A name containing {{ is treated as a template of field aliases; no name falls back
            // to the model's singular name.
            if (!TextUtils.isEmpty(customForm.name)) {
                if (!customForm.name.contains("{{")) {
                    setActionBarTitle(customForm.name);
                } else {
                    setActionBarTitle(parseTitle(customForm.name));
                }
            } else {
                setActionBarTitle(object.getSingular());
            }
        }

        private String parseTitle(String name) {
            // Each alias in the template gets the record's visual value, or an empty string, and
            // the template is turned into a Java format string and filled in order.
            List<String> aliases = fieldProvider.findAliasesInDisplayFormat(name);
            ArrayList<String> values = new ArrayList<>(aliases.size());
            for (String alias : aliases) {
                values.add(COFieldHelper.getVisualValueByAlias(instance, object.getCopyCustomFieldBy(alias), ""));
            }
            String javaFormatString = Converter.displayFormatToJavaFormatString(name);
            values.trimToSize();
            return String.format(javaFormatString, values.toArray());
        }

        private boolean needShowPagerTabStrip(List<Page> pages) {
            // Tabs show for several pages or one titled page; a single untitled page hides them.
            return pages.size() > 1 || (pages.size() > 0 && !TextUtils.isEmpty(pages.get(0).title));
        }

        @Override
        protected Executor getExecutor() {
            return getProgressTasksExecutor();
        }

        private List<Page> makePages() {

            // Detaches the presenters of the previous related rows, filters fields and actions,
            // builds one page per tab or one page _single without tabs, and starts a related-items
            // pass when the form has any related lists.
            for (CustomActionsOnViewPresenter relatedItemActionPresenter : relatedItemActionPresenters) {
                relatedItemActionPresenter.onViewDetach();
            }

            relatedItemActionPresenters.clear();

            List<Page> result;

            filteredFields = getFilteredFields();
            fieldActions = getFieldRelatedActions();

            ArrayList<CustomFormTab> tabs = customForm.tabs;
            int tabsCount = (tabs != null && !tabs.isEmpty()) ? tabs.size() : 1;
            result = new ArrayList<>(tabsCount);

            if (tabs != null && !tabs.isEmpty()) {
                for (CustomFormTab tab : tabs) {
                    String tabTitle = (tab.title == null) ? "" : tab.title;
                    List<FormSection> sections = makeFormListItemsFromColumns(tab);
                    // Each page starts with the rows of the previous pass, or a progress row while
                    // the first pass runs.
                    List<FormListItem> relatedItems = addPrevRelatedOrLoadingProgress();
                    Page page = createPage(tab.alias, tabTitle, sections, relatedItems);
                    result.add(page);
                }
            } else {
                List<FormListItem> listItems = makeSinglePageListItems();
                List<FormSection> sections = new ArrayList<FormSection>(1) {{
                    add(new FormSection(listItems));
                }};
                List<FormListItem> relatedItems = addPrevRelatedOrLoadingProgress();
                Page page = createPage("_single", "", sections, relatedItems);
                result.add(page);
            }

            if (needCalculateRelatedItems()) {
                calculateRelatedItemsAndUpdate(result);
            }

            return result;
        }

        private Page createPage(String alias,
                                String title,
                                List<FormSection> sections,
                                List<FormListItem> relatedItems) {
            List<FormListSectionItem> sectionItems = createSectionItems(sections);
            return new Page(alias, title, sectionItems, relatedItems);
        }

        private List<FormListSectionItem> createSectionItems(List<FormSection> sections) {
            // Two-column sections get stub rows; afterwards items are reordered so the grid fills
            // by columns.
            List<FormListSectionItem> sectionItems = CollectionUtils.map(sections, section -> {
                List<FormListItem> listItems;

                if (columnsCount == 1 || section.isSingleColumn()) {
                    listItems = createSingleColumnSectionItems(section);
                } else {
                    listItems = createSectionItemWithStubs(section);
                }
                HeaderAppearance appearance = parseAppearance(section.getAppearance());
                return new FormListSectionItem(section.getTitle(),
                        appearance,
                        section.getEmbeddedView(),
                        listItems);
            });
            transformColumnsOrder(sectionItems);
            return sectionItems;
        }

        /**
         * When section has header fields, and one-column design format,
         * we should to place section main items at beginning and then put all headers with related columns
         */
        private List<FormListItem> createSingleColumnSectionItems(FormSection section) {
            List<FormListItem> listItems = new ArrayList<>(section.getAllItems().size());
            listItems.addAll(section.getItems());
            for (FormColumn column : section.getColumns()) {
                if (!TextUtils.isEmpty(column.getTitle())) {
                    FormListItem captionItem = createCaptionItem(column.getTitle(),
                            column.getEmbeddedView(),
                            column.getAppearance());
                    listItems.add(captionItem);
                }
                listItems.addAll(column.getItems());
            }

            // Main items span the full width.
            CollectionUtils.forEach(section.getItems(),
                    listItem -> listItem.columnSpan = columnsCount);

            return listItems;
        }

        private List<FormListItem> createSectionItemWithStubs(FormSection section) {
            List<FormColumn> columns = addStubColumns(section);
            return addStubItems(columns);
        }

        private List<FormColumn> addStubColumns(FormSection section) {
            // Main items form a first column. Reached only with two columns, the stub count is two
            // minus the column count mod two: three columns get one stub, two columns get two,
            // adding an empty row.
            List<FormColumn> columns = new ArrayList<>();
            // add main items into single column
            if (!section.getItems().isEmpty()) {
                columns.add(new FormColumn(section.getItems()));
            }
            columns.addAll(section.getColumns());
            int stubColumnsCount = columnsCount - columns.size() % columnsCount;
            for (int i = 0; i < stubColumnsCount; i++) {
                columns.add(new FormColumn());
            }
            return columns;
        }

        private List<FormListItem> addStubItems(List<FormColumn> columns) {
            // Columns are taken two per row and each padded with stubs up to the tallest, counting
            // a title as one item. Example: a column with three items beside one with a title and
            // one item gets one stub.
            List<FormListItem> listItems = new ArrayList<>();
            for (int i = 0; i < columns.size(); i += columnsCount) {
                List<FormColumn> columnsRow = columns.subList(i, Math.min(columnsCount + i, columns.size()));
                int maxColumn = findMaxCount(columnsRow);
                for (FormColumn column : columnsRow) {
                    if (!TextUtils.isEmpty(column.getTitle())) {
                        FormListItem captionItem = createCaptionItem(column.getTitle(),
                                column.getEmbeddedView(),
                                column.getAppearance());
                        listItems.add(captionItem);
                    }
                    listItems.addAll(column.getItems());
                    List<FormListItem> stubs = createColumnStubs(maxColumn - getColumnListItemCount(column));
                    listItems.addAll(stubs);
                }
            }
            return listItems;
        }

        private FormListItem createCaptionItem(String title,
                                               EmbeddedView embeddedView,
                                               FormAppearance formAppearance) {
            FormListCaptionItem item = new FormListCaptionItem();
            item.title = title;
            item.embeddedView = embeddedView;
            item.appearance = parseAppearance(formAppearance);
            return item;
        }

        private HeaderAppearance parseAppearance(FormAppearance formAppearance) {
            // Colours and alignment come only from a specified field style; otherwise null.
            if (formAppearance != null &&
                    formAppearance.specifiedFieldStyle != null) {
                HeaderAppearance appearance = new HeaderAppearance();
                FieldStyle fieldStyle = formAppearance.specifiedFieldStyle;
                if (!TextUtils.isEmpty(fieldStyle.bgColor)) {
                    appearance.setBgColor(ColorUtils.parseColor(fieldStyle.bgColor));
                }
                if (!TextUtils.isEmpty(fieldStyle.color)) {
                    appearance.setTextColor(ColorUtils.parseColor(fieldStyle.color));
                }
                if (!TextUtils.isEmpty(fieldStyle.align)) {
                    appearance.setTextGravity(getGravity(fieldStyle.align));
                }
                return appearance;
            }

            return null;
        }

        private Integer getGravity(String alignment) {
            // Unknown alignments give null.
            switch (alignment) {
                case "center":
                    return Gravity.CENTER_HORIZONTAL;
                case "left":
                    return Gravity.START;
                case "right":
                    return Gravity.END;
                default:
                    return null;
            }
        }

        private int findMaxCount(List<FormColumn> columns) {
            // Expects at least one column.
            int max = getColumnListItemCount(columns.get(0));
            for (int i = 1; i < columns.size(); i++) {
                int count = getColumnListItemCount(columns.get(i));
                if (count > max) {
                    max = count;
                }
            }
            return max;
        }

        private int getColumnListItemCount(FormColumn column) {
            return column.getItemsCount() + (TextUtils.isEmpty(column.getTitle()) ? 0 : 1);
        }

        private List<FormListItem> createColumnStubs(int count) {
            List<FormListItem> stubs = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                FormListItem stub = new FormListStubItem();
                stubs.add(stub);
            }
            return stubs;
        }

        private void transformColumnsOrder(List<FormListSectionItem> sectionItems) {
            // Items are stored row by row in the grid, so each section is reordered to make
            // columns read top to bottom.
            for (FormListSectionItem sectionItem : sectionItems) {
                List<FormListItem> listItems = sectionItem.getItems();
                List<FormListItem> orderedByColumns = new ArrayList<>(listItems.size());

                for (int i = 0; i < listItems.size(); i++) {
                    int reorderedIndex = getReorderedIndex(i, listItems.size(), columnsCount);
                    FormListItem reorderedItem = listItems.get(reorderedIndex);
                    orderedByColumns.add(reorderedItem);
                }

                sectionItem.getItems().clear();
                sectionItem.getItems().addAll(orderedByColumns);
            }
        }

        /**
         * Converts horizontal traversal index to vertical traversal index.
         * <p>
         * Suppose that originIndx#0 stands for Row#1, Column#1 position
         */
        private int getReorderedIndex(
                int originIndex,
                int itemsCount,
                int columnsCount) {
            // Example: five items in two columns give 3 rows with 1 in the last; indexes 0 to 4
            // map to 0, 3, 1, 4, 2, so items a to e show a, b, c in the first column and d, e in
            // the second. With one column the order is unchanged.
            int lastRowCount = itemsCount % columnsCount;
            int rowsCount = (itemsCount / columnsCount) + (int) Math.signum(lastRowCount);
            int column = originIndex % columnsCount;
            int row = originIndex / columnsCount;
            return column * rowsCount + row - (lastRowCount > 0 ? Math.max(0, column - lastRowCount) : 0);
        }

        private List<FormListItem> addPrevRelatedOrLoadingProgress() {
            // Before the first pass, forms with related lists show a progress row.
            boolean hasPrevRelatedItems = !visibleRelatedItems.isEmpty();
            List<FormListItem> items = new ArrayList<>();
            if (hasPrevRelatedItems) {
                items.addAll(visibleRelatedItems);
            } else if (needCalculateRelatedItems()) {
                FormListItem item = new FormListProgressItem();
                item.columnSpan = columnsCount;
                items.add(item);
            }

            return items;
        }

        private boolean needCalculateRelatedItems() {
            return !customForm.referenceToList.isEmpty()
                    || !customForm.relatedList.isEmpty()
                    || !customForm.flexibleList.isEmpty();
        }

        private List<FormSection> makeFormListItemsFromColumns(CustomFormTab tab) {
            List<FormSection> formSectionItems = new ArrayList<>(tab.columns.size());
            for (CustomFormColumn section : tab.columns) {
                final FormSection sectionItem = makeSection(section);
                if (sectionItem != null) {
                    formSectionItems.add(sectionItem);
                }
            }

            return formSectionItems;
        }

        /**
         * A column may have an embedded view and a set of fields.
         * A fieldsColumn can be empty (e.g. contain only an embedded view) or filled
         * (contain only an set of fields)
         *
         * @param section CustomFormColumn
         * @return section instance, or null when it has nothing to show
         */
        private FormSection makeSection(CustomFormColumn section) {
            // A supported embedded view without a title gets the default section title.
            String sectionTitle = TextUtils.isEmpty(section.title) ? null : section.title;
            EmbeddedView embeddedView = isSupportedEmbeddedView(section.embeddedView) ? section.embeddedView : null;
            if (embeddedView != null && sectionTitle == null) {
                sectionTitle = CustomFieldsFragment.this.getString(R.string.co_default_section_title);
            }

            List<FormListItem> items = makeFormListItems(sectionTitle, section);
            List<FormColumn> columns = makeFormListColumns(section.subcolumns);

            // A section with nothing to show gives null.
            if (embeddedView == null && items.isEmpty() && columns.isEmpty()) {
                return null;
            }

            return new FormSection(sectionTitle, section.formAppearance, embeddedView, items, columns);
        }

        private List<FormColumn> makeFormListColumns(List<CustomFormColumn> sectionColumns) {
            List<FormColumn> columns = new ArrayList<>();

            // Columns without items or a supported view are skipped.
            for (CustomFormColumn column : sectionColumns) {
                String title = TextUtils.isEmpty(column.title) ? null : column.title;
                List<FormListItem> items = makeFormListItems(title, column);

                EmbeddedView embeddedView = isSupportedEmbeddedView(column.embeddedView) ? column.embeddedView : null;
                if (items.isEmpty() && embeddedView == null) {
                    continue;
                }

                if (embeddedView != null && title == null) {
                    title = CustomFieldsFragment.this.getString(R.string.co_default_section_title);
                }
                columns.add(new FormColumn(title, column.formAppearance, embeddedView, items));
            }

            return columns;
        }

        private FormListItem createCaptionItem(String title) {
            FormListCaptionItem item = new FormListCaptionItem();
            item.title = title;
            return item;
        }

        private List<FormListItem> makeFormListItems(String sectionTitle, CustomFormColumn column) {
            List<FormListItem> columnFieldItems = new ArrayList<>(column.fields.size());

            // Caption markers become a caption with the section title when the column is visible.
            // Fields are found by alias among the visible fields; missing ones are skipped. Each
            // row gets its actions, display hints and counts.
            for (ColumnField columnField : column.fields) {
                if (columnField.isCaption() && column.visible) {
                    FormListItem captionItem = createCaptionItem(sectionTitle);
                    columnFieldItems.add(captionItem);
                    continue;
                }

                CField field = CollectionUtils.find(filteredFields,
                        customField -> customField.getAlias().equals(columnField.alias));

                if (field == null) {
                    continue;
                }

                FormListFieldItem fieldItem = new FormListFieldItem(field);
                addCustomActionsIfPresented(fieldItem);
                // set custom info
                fieldItem.setFieldDisplay(columnField.display);
                fieldItem.setPlaceholder(columnField.placeholder);
                fieldItem.rows = columnField.rows;
                fieldItem.isRelatedCOHidden = isRelatedCOHidden(field);
                fieldItem.hideTitle = !column.showLabels;
                fieldItem.spacesCount = columnField.spacesCount;
                fieldItem.commentsCount = instance.getCommentsCount(field.getId());
                fieldItem.photoAttachmentsCount = instance.getPhotoAttachmentsCount(field.getId());
                fieldItem.videoAttachmentsCount = instance.getVideoAttachmentsCount(field.getId());

                columnFieldItems.add(fieldItem);
            }

            return columnFieldItems;
        }

        private boolean isSupportedEmbeddedView(EmbeddedView embeddedView) {
            // Pages need a link; map views need the target view to be a MAP_CO2 view.
            return embeddedView != null && (isPageEmbeddedView(embeddedView) || isMapEmbeddedView(embeddedView));
        }

        private boolean isPageEmbeddedView(EmbeddedView embeddedView) {

            if (embeddedView.getType() != EmbeddedViewType.PAGE) {
                return false;
            }

            return !TextUtils.isEmpty(embeddedView.getLink());
        }

        private boolean isMapEmbeddedView(EmbeddedView embeddedView) {
            final EmbeddedViewType embeddedViewType = embeddedView.getType();

            if (embeddedViewType != EmbeddedViewType.CURRENT_MODEL
                    && embeddedViewType != EmbeddedViewType.REFERENCED_MODEL
                    && embeddedViewType != EmbeddedViewType.ANY_MODEL) {
                return false;
            }

            int coId = embeddedView.getModelIdOrDefault();
            int viewId = embeddedView.getViewIdOrDefault();

            // Any lookup error means not a map.
            try {
                CustomView view = viewProvider.getResource(server, coId, viewId);
                return view != null && view.type == CustomViewType.MAP_CO2;
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(String.format("isMapEmbeddedView error: %s", e.getMessage()));
                return false;
            }
        }

        private void addCustomActionsIfPresented(FormListFieldItem section) {
            for (CustomAction fieldAction : fieldActions) {
                if (isFieldAction(fieldAction, section.field)) {
                    section.addCustomAction(fieldAction);
                }
            }
        }

        private boolean isFieldAction(CustomAction customAction, CField field) {
            // Actions naming a field alias match that field; others fall back to id lists on
            // either side.
            return TextUtils.isEmpty(customAction.getFieldRelated()) ?
                    isCO1FieldAction(customAction, field) :
                    customAction.getFieldRelated().equals(field.getAlias());
        }

        private boolean isCO1FieldAction(CustomAction customAction, CField field) {
            if (customAction == null) {
                return false;
            }

            if (field.getActionIds() != null && field.getActionIds().contains(customAction.getId())) {
                return true;
            }

            return customAction.fieldIds != null && customAction.fieldIds.contains(field.getId());
        }

        private List<CustomAction> getFieldRelatedActions() {
            // Field-related actions whose conditions pass in the current environment.
            List<CustomAction> result = new ArrayList<>(allCustomActions);
            CollectionUtils.filter(result, COPredicates.byActionType(CustomActionType.FIELD_RELATED));
            CollectionUtils.filter(result, COPredicates.actionsByCondition(baseJSEnvironment));
            return result;
        }

        private List<FormListItem> makeSinglePageListItems() {
            // Rows for a form without tabs; spacesCount is set to the column count here.
            List<FormListItem> formListItems = new ArrayList<>(filteredFields.size());

            for (CField field : filteredFields) {
                FormListFieldItem fieldItem = new FormListFieldItem(field);

                addCustomActionsIfPresented(fieldItem);

                int fieldId = fieldItem.field.getId();
                fieldItem.isRelatedCOHidden = isRelatedCOHidden(field);
                fieldItem.commentsCount = instance.getCommentsCount(fieldId);
                fieldItem.photoAttachmentsCount = instance.getPhotoAttachmentsCount(fieldId);
                fieldItem.videoAttachmentsCount = instance.getVideoAttachmentsCount(fieldId);
                fieldItem.spacesCount = columnsCount;

                formListItems.add(fieldItem);
            }

            return formListItems;
        }

        private boolean isRelatedCOHidden(CField field) {
            if (field.getType() != CFType.REFERENCE_TO_LIST) {
                return false;
            }
            return isRTLCOHidden((CFReferenceToList) field);
        }

        private boolean isRTLCOHidden(CFReferenceToList cfRTL) {
            // A missing model counts as hidden, an environment that cannot be made as visible.
            CustomObject customObject = coProvider.getCustomBy(cfRTL.getCoID(), server);
            if (customObject == null) {
                return true;
            }

            JSEnvironment jsEnvironment = createEnvironment(customObject, server);
            if (jsEnvironment == null) {
                return false;
            }

            boolean isHidden = coProvider.isCOHidden(customObject, jsEnvironment, server);

            jsEnvironment.release();

            return isHidden;
        }

        private JSEnvironment createEnvironment(CustomObject customObject, String server) {
            try {
                return JSEnvironmentHelper.makeForCO(server, customObject);
            } catch (Exception e) {
                CustomFieldsFragment.this.log.toError(e);
                return null;
            }
        }

        List<CField> getFilteredFields() {
            // A copy is filled by the form and hidden fields removed.
            List<CField> fields = customForm.makeFilledForm(new ArrayList<>(currentInstanceFields));
            CollectionUtils.filter(fields, COPredicates.notHiddenFields());
            return fields;
        }

        @Override
        public void onInterrupted(final StatusException exception) {
            // A failed build shows an error and closes the form.
            CustomFieldsFragment.this.log.toError(exception);
            (CustomFieldsFragment.this.toastProvider != null ? CustomFieldsFragment.this.toastProvider : DependencyInjector.getInstance(ToastProviderImpl.class))
                    .showError("Some problem appeared while custom form was adjusting");

            closeFragment(false);
        }

        private void runOnLoadCompletedCallbackIfExists(JSEnvironment environment) {
            final String script = "if(typeof formLoadCompleted === 'function') formLoadCompleted();";
            environment.compileScript(script);
        }}

    /**
     * First step of loading; back cancels it.
     */
    class LoadInitialDataTask extends ProgressTaskDialog {

        LoadInitialDataTask() {
            setCancelOnBackButtonPress(true);
            doNotUseDialog();
        }

        @Override
        protected void onStarted() {
            // Shows the shimmer while the fragment is attached.
            if (!isFinished() && isAdded() && !isRemoving()) {
                ViewUtils.setVisible(pagesShimmer, true);
            }
        }

        @Override
        protected void doInBackground() throws StatusException {

            Bundle arguments = getArguments();

            // New for every load, including reloads after the attachments overlay.
            modifiedFields = new HashSet<>(15);

            pagesStateHolder = (PagesStateHolder) arguments.getSerializable("pages_state_holder");
            if (pagesStateHolder == null) {
                pagesStateHolder = new PagesStateHolder();
            }

            preSaveCondition = (PreSaveCondition) arguments.getSerializable("pre_save_condition");
            if (preSaveCondition == null) {
                preSaveCondition = new PreSaveCondition();
            }

            lastFieldForShowAttachments = arguments.getInt("last_field_to_show_attachment");
            lastFieldForScanBarcode = arguments.getInt("last_field_to_scan_barcode");
            server = arguments.getString("server");

            if (TextUtils.isEmpty(server)) {
                throw new StatusException("Server not specified");
            }

            int coID = arguments.getInt("form_co_id");
            int ciID = arguments.getInt("form_ci_id");
            forceGetInstanceFromDB = arguments.getBoolean("force_get_instance_from_db", false);
            groupId = arguments.getString("group_id");

            try {

                instance = (CustomInstance) arguments.getSerializable("form_instance");

                if (instance != null) {
                    coID = instance.getCoID();
                }

                // A record in the arguments wins unless reloading is forced. Example: no record
                // and id 12 loads it, making a new one if missing; id -1 makes a new one.
                if ((instance == null && ciID != -1) || forceGetInstanceFromDB) {
                    instance = instanceProvider.getInstance(getServer(), coID, ciID);
                    if (instance == null) {
                        createNewCustomInstance(coID, ciID, arguments);
                    }
                } else if (instance == null) {
                    createNewCustomInstance(coID, ciID, arguments);
                }
                // The resolved ids go back into the arguments for later saves and closes.
                arguments.putInt("form_co_id", coID);
                arguments.putInt("form_ci_id", instance.getID());

                if (arguments.containsKey("modifiedIDs")) {
                    HashSet<Integer> ids = (HashSet<Integer>) arguments.getSerializable("modifiedIDs");
                    modifiedFields.addAll(ids);
                    preSaveCondition.onFormInitWithModifiedFields(CustomFieldsFragment.this);
                }

                instance.setParentInstance((CustomInstance) arguments.getSerializable("parent_instance"));

                // Attachments returned by the overlay replace the saved ones.
                boolean isAttachmentChanged = arguments.getBoolean("attachments_change", false);
                instance.setAttachmentChanged(isAttachmentChanged);
                instance.setOldAttachments((ArrayList<CustomAttachment>) arguments.getSerializable("old_attachments"));
                ArrayList<CustomAttachment> newAttahcments =
                        (ArrayList<CustomAttachment>) arguments.getSerializable("new_attachments");

                if (newAttahcments != null) {
                    instance.setAttachments(newAttahcments);
                } else {
                    instance.setAttachments((ArrayList<CustomAttachment>) arguments
                            .getSerializable("current_instance_attachments"));
                }
                instance.setNewAttachments(newAttahcments);

                object = coProvider.getCustomBy(coID, server);

                if (object == null) {
                    throw new StatusException("Custom object not found id #" + coID);
                }

                // Cached for getPrivilegeLevel and given to the script user.
                PrivilegeLevel privilegeLevel = privilegeProvider.getPrivilegeForCO(server,
                        object.getId());
                privilegeLevels.put(object.getId(), privilegeLevel);

                allCustomActions = Collections.unmodifiableList(
                        actionProvider.getResources(server, object.getId()));

                allPermissions = Collections.unmodifiableList(
                        permissionProvider.getResources(server, object.getId()));

                allUIRules = Collections.unmodifiableList(getCustomUIRules());

                jsUserWrapper = new JSUserWrapper(userProvider.getCurrentUser(getServer()));
                jsUserWrapper.setCurrentUserLocationProvider(
                        new JSUserLocationProvider(positionsRepository));
                jsUserWrapper.setCurrentUserPrivilegeProvider(
                        new JSUserDirectionPrivilegeProvider(privilegeLevel));
                jsUserWrapper.setResourceProvider(streamlineResourceProvider);

                initOpenedView();

                // Saved fields win; otherwise fresh from the model.
                currentInstanceFields =
                        (ArrayList<CField>) arguments.getSerializable("current_instance_fields");
                if (currentInstanceFields == null) {
                    currentInstanceFields = object.makeFieldsList();
                }

                parentInstanceFields = (ArrayList<CField>) arguments
                        .getSerializable("parent_instance_fields");

                handleUrlStrategy.init(DependencyInjector.getInstance(Context.class),
                        getServer(), object);

                // This environment only checks offline attaching; the build replaces it.
                baseJSEnvironment = JSEnvironmentHelper.makeForCustomFormView(CustomFieldsFragment.this);

                canAttachOffline = permissionProvider.hasPermissionFor(PermissionAction.CREATE_ATTACHMENT_OFFLINE,
                        baseJSEnvironment, getServer(), getCO());

            } catch (StatusException | RuntimeException e) {
                // Runtime errors become StatusException so onInterrupted handles all.
                log.toError(e);
                throw new StatusException(e.getMessage());
            }
            // Hooks and event subscriptions are set up after loading.
            customActionsPresenter.onViewCreated(CustomFieldsFragment.this, allCustomActions, allPermissions);
            getMainView().setActionBarLongClickListener(new ActionBarLongClickListener());
            getMainView().setBurgerButtonClickListener(CustomFieldsFragment.this);
            eventBus.listenEvent(CustomFieldsFragment.this, CustomObjectResourceDownloaded.class);
            eventBus.listenEvent(CustomFieldsFragment.this, InstancesSyncronizedEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, NetworkConnectionChangedEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, SyncRelatedInstancesEvent.class);
            eventBus.listenEvent(CustomFieldsFragment.this, ActionBarMenuCreatedEvent.class);
        }

        private List<CustomUIRule> getCustomUIRules() {
            List<CustomUIRule> uiRules =
                    uiRuleProvider.getResources(server, object.getId());
            // Sorted by order so executeUIRuleFor runs rules in order.
            Collections.sort(uiRules, COComparators.uiRulesByOrder());
            return uiRules;
        }

        private void initOpenedView() {
            // A view that cannot be loaded becomes a placeholder with only its id.
            int viewID = getArguments().getInt("view_id");
            try {
                openedView = viewProvider.getResource(getServer(), object.getId(), viewID);
            } catch (StatusException ex) {
                // fall back to a placeholder view below
            }
            if (openedView == null) {
                openedView = new CustomView();
                openedView.setId(viewID);
                openedView.alias = null;
            }
        }

        @Override
        public void onCompleted() {
            // Next step: the snapshot check.
            if (isAdded() && getActivity() != null) {
                showToastIfSyncedWithError();
                new CheckPreSaveBeforeLoadTask().execute();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            // Errors go back to the previous page.
            if (isAdded() && getActivity() != null) {
                if (!NetworkHelper.isSessionError(e)) {
                    toastProvider.showError(e.getMessage());
                }
                // show message and go back
                navigationManager.navigateBack();
            }
        }

        @Override
        public void onInterrupt() {
            // Back during loading closes the form after 500 ms.
            super.onInterrupt();
            log.toInfo("Initial progress dialog interrupted, close fragment");
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigationManager.navigateBack();
                }
            }, 500);
        }
    }

    /**
     * Checks before opening a linked model or view: ids present, model found, access script,
     * permission and view condition. Each failure throws with a localized message shown in
     * onInterrupted.
     */
    private abstract class CheckRelatedViewAccessTask extends ProgressTaskDialog {
        protected int relatedCoId;
        protected int relatedViewId;

        protected CustomInstance parentInstance;
        protected List<CField> parentInstanceFields;

        public CheckRelatedViewAccessTask(int relatedCoId, int relatedViewId) {
            this(relatedCoId, relatedViewId, null, null);
        }

        public CheckRelatedViewAccessTask(int relatedCoId, int relatedViewId,
                                          CustomInstance instance, List<CField> instanceFields) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.relatedCoId = relatedCoId;
            this.relatedViewId = relatedViewId;
            this.parentInstance = instance;
            this.parentInstanceFields = instanceFields;
        }

        @Override
        protected void doInBackground() throws StatusException {

            if (relatedCoId <= 0 || relatedViewId <= 0) {
                throw new StatusException("Reference data is wrong");
            }

            // Builds the model first so the cached lookup finds it.
            coProvider.tryToBuildCO(relatedCoId, getServer());
            CustomObject relatedCO = getRelatedCO(relatedCoId, getServer());

            if (relatedCO == null) {
                throw new StatusException(l10n.getStringFor(R.string.co_not_found));
            }

            if (!hasAccessToCO(relatedCO)) {
                throw new StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges));
            }

            if (!permissionProvider.hasAccessPermission(getServer(), relatedCO)) {
                throw new StatusException(l10n.getStringFor(R.string.link_forbidden_by_privileges));
            }

            CustomView relatedView = getRelatedCustomViewSafe();

            // A view missing locally is synced once and looked up again.
            if (relatedView == null) {
                viewProvider.syncResource(getServer(), relatedCoId);
                relatedView = getRelatedCustomViewSafe();
            }

            if (!hasAccess(relatedView)) {
                throw new StatusException(l10n.getStringFor(R.string.error_you_have_no_access_to_view));
            }
        }

        private CustomView getRelatedCustomViewSafe() {
            try {
                return viewProvider.getResource(getServer(), relatedCoId, relatedViewId);
            } catch (Exception e) {
                log.toError(e);
            }
            return null;
        }

        private boolean hasAccessToCO(CustomObject customObject) {
            // Runs the model's access script in a temporary environment.
            JSEnvironment jsEnvironment = JSEnvironmentHelper.makeForCO(
                    customObject.getServer(), customObject);
            boolean hasAccess = JSEnvironmentHelper.compileScriptSafe(jsEnvironment, customObject.getAccessScript());
            jsEnvironment.release();
            return hasAccess;
        }

        private boolean hasAccess(CustomView relatedView) {
            // The placeholder view is denied. The condition script must exist and pass in an
            // environment built with the parent record.
            if (relatedView == null || "__first".equals(relatedView.alias)) {
                return false;
            }

            JSEnvironmentBuilderForFormRelatedItem jsEnvironmentBuilder =
                    JSEnvironmentBuilderForFormRelatedItemProvider.getBuilder();
            JSEnvironment jsEnvironment = jsEnvironmentBuilder
                    .build(getServer(), relatedCoId, parentInstance, parentInstanceFields);

            try {
                return relatedView.conditionScript != null
                        && !relatedView.conditionScript.isEmpty()
                        && JSEnvironmentHelper.compileScriptSafe(jsEnvironment, relatedView.conditionScript);
            } finally {
                if (jsEnvironment != null) {
                    jsEnvironment.release();
                }
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            if (!NetworkHelper.isSessionError(e)) {
                toastProvider.showError(e.getMessage());
            }
        }
    }

    /**
     * Opens the reference-to-list page for a row after checking the form item and access.
     */
    private class OpenRTLFragmentTask
        extends CheckRelatedViewAccessTask   
    {
        private final FormListRTLItem item;
        private final ReferenceToListMode mode;
        private ReferenceToListFormItem rtlItem;

        @Override
        protected void doInBackground()
            throws StatusException
        {
            // A row without a field or form item fails.
            if (item.field == null)
            {
                throw new StatusException("Field is null");
            }
            rtlItem = customForm.findReferenceToListFormItem(item.field.getId());
            if (rtlItem == null)
            {
                throw new StatusException("ReferenceToList form item not found");
            }
            super.doInBackground();
        }

        @Override
        public void onCompleted()
        {
            // Passes the parent record, its parameters, modified ids and fields, with read-only
            // taken from the field and the mode.
            int listId;
            Bundle args = new Bundle(12);
            args.putString("server", getServer());
            args.putInt("co_id", object.getId());
            listId = instance.getID();

            args.putInt("ci_id", listId);
            args.putSerializable("rtl_item", rtlItem);
            args.putInt("form_id", customForm.getId());
            args.putSerializable("dynamic", instance.getFillParameters());
            args.putSerializable("modified_ids", modifiedFields);
            args.putSerializable("instance_fields", currentInstanceFields);
            args.putSerializable("instance", instance);
            args.putBoolean("read_only", item.field.isReadOnly());
            args.putSerializable("rtl_mode", mode);
            NavigationPage page = (new NavigationPage.Builder()).setArguments(args).buildForClass(ReferenceToListFragment.class);
            navigationManager.navigateTo(page, false);
        
        }

        public OpenRTLFragmentTask(FormListRTLItem item, ReferenceToListMode mode)
        {
            super(item.relatedCO.getId(), item.relatedView.getId(), item.getParentInstance(), item.getParentInstanceFields());
            this.item = item;
            this.mode = mode;
        }
    }}
