package com.lanberix.streamline.co.ui.fragments.form;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.R;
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
import com.lanberix.streamline.co.ui.fragments.CustomAttachmentsFragment;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MediaFileDescriptorProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MediaFileDescriptorProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.entity.PagesStateHolder;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.core.json.parameters.custom.ExecByType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.HandleUrlStrategy;
import com.lanberix.streamline.navigation.NavigationHelper;
import com.lanberix.streamline.navigation.NavigationHelperProvider;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.main.BurgerButtonClickListener;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CustomFieldsFragment extends AboveFragment implements LanberixEventSubscriber, CustomFormView,
        BurgerButtonClickListener, ToolbarActionClickListener {

    /**
     * Content of one page: its alias, title, field sections and related items.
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

        public boolean isEmpty() {
            // A page counts as empty only when both lists are null or empty; one non-empty list is
            // enough to keep it.
            return CollectionUtils.isNullOrEmpty(sectionItems) && CollectionUtils.isNullOrEmpty(relatedItems);
        }
    }

    private static final String DEFAULT_JS_FORM_MODE = "default";
    private static final String INACCESSIBLE_CUSTOM_VIEW_ALIAS = "__first";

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

    public static final String KEY_TIME_UPDATE_INSTANCE = "ci_time_updated";
    public static final String KEY_TIME_CREATE_INSTANCE = "ci_time_created";

    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_EXTERNALLY_MODIFIED_FIELD_DYNAMIC = "externally_modified_field_dynamic";
    public static final String KEY_IS_RESTORED_FROM_SNAPSHOT = "is_restored_from_snapshot";

    public static final String KEY_MODIFIED_FIELDS = "modifiedIDs";
    public static final String KEY_FORM_ID = "form_id";
    public static final String KEY_PARENT_FORM_ID = "parent_form_id";

    public static final String KEY_NEW_RTL_FROM_EDITED_VIEW = "new_rtl_from_edited_view";

    public static final String KEY_PARENT_FORM_LIST_ITEM_TYPE = "parent_form_list_item_type";
    public static final String KEY_GROUP_ID = "group_id";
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
    public static final String KEY_READ_ONLY_MODE = "read_only_mode";

    public static final String KEY_TARGET_FIELD = "target_field";

    public static final String KEY_RUN_FIELD_ACTION_ON_LOAD = "run_action_on_load";
    public static final String KEY_ATTACHMENTS_OPENED = "key_attachments_opened";

    public static final String KEY_LAST_FIELD_TO_SHOW_ATTACHMENTS = "last_field_to_show_attachment";
    public static final String KEY_LAST_FIELD_TO_SCAN_BARCODE = "last_field_to_scan_barcode";

    /**
     * These request codes must stay distinct so that each result can be matched to its request.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 305;
    private static final int REQUEST_CODE_SHOW_ATTACHMENTS_PHOTO = 204;
    private static final int REQUEST_CODE_SHOW_ATTACHMENTS_VIDEO = 708;
    private static final int REQUEST_CODE_SHOW_FILE_FIELD_VALUE = 406;

    private static final String SELECT_CO_FOR_GLOBAL_REFERENCE_FIELD_TAG = "select_co_for_global_reference_field_tag";

    protected FrameLayout overForm;

    /**
     * Remember which field started a barcode scan or attachment view, so a result arriving later
     * can be routed back to that field.
     */
    protected int lastFieldForScanBarcode;
    protected int lastFieldForShowAttachments;
    protected String server;
    protected CustomForm customForm;
    protected View pagesShimmer;
    protected View pagesContainer;

    protected TabLayout tabLayout;
    protected ViewPager viewPager;
    protected CustomFieldsPagesAdapter pagesAdapter;

    protected PreSaveCondition preSaveCondition;
    protected ArrayList<CField> parentInstanceFields;
    protected JSEnvironment baseJSEnvironment;
    protected JSUserWrapper jsUserWrapper;
    protected String groupId;

    protected PagesStateHolder pagesStateHolder;

    /**
     * Start as empty lists so the form can be read before loading finishes without null checks.
     */
    protected List<CustomAction> allCustomActions = Collections.emptyList();
    protected List<CustomPermission> allPermissions = Collections.emptyList();
    protected List<CustomUIRule> allUIRules = Collections.emptyList();

    protected boolean forceGetInstanceFromDB;
    protected boolean canAttachOffline = true;
    protected ProgressDialogFragment progressDialogFragment;
    private ProgressTaskDialogListener taskProgressDialogListener;
    protected CustomInstance instance;

    protected CustomObject object;
    protected CustomInstanceSaver instanceSaver;

    protected HashSet<Integer> modifiedFields;

    protected ActivityResultHolder activityResultHolder;

    protected PageSelectedListener pageSelectedListener;
    protected CoreInventoryChecklistFragment coreInventoryChecklistFragment;
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    protected CustomAttachmentsFragment attachmentsFragment;
    private int columnsCount;
    private RecyclerView.OnScrollListener fabScrollListener;
    private ExecutorService fieldChangedTaskExecutor;
    private ExecutorService initRelatedItemsExecutor;
    private List<Page> nextPages;
    protected CustomView openedView;
    private List<Page> pages;
    protected ExecutorService progressTasksExecutor;
    private FormListFieldItem selectedSection;
    protected ExecutorService tasksExecutor;

    /**
     * Volatile so a write from one thread is seen by others reading it; the request flag below is
     * not volatile and relies on its own access pattern.
     */
    private volatile boolean isRelatedItemsCalculating = false;
    private boolean needRecalculateRelatedItems = false;

    // Marks the calculation as finished and runs one more pass if a recalculation was requested meanwhile
    private final Runnable recalculateRelatedItemsIfNeed = () -> {
        isRelatedItemsCalculating = false;
        if (needRecalculateRelatedItems) {
            needRecalculateRelatedItems = false;
            // Recomputes from nextPages, the most recent set of pages handed over, not the set the
            // finished pass used.
            calculateRelatedItemsAndUpdate(nextPages);
        }
    };

    @Override
    public String getTitle() {
        // The form sets no title of its own here.
        return "";
    }

    @Override
    public int getActionBarMenuID() {
        // An empty menu resource, so the action bar shows no menu items for this fragment.
        return R.menu.empty;
    }


    protected enum AdjustCustomFormAction {FORM_LOAD, FORM_CHANGE, NONE}

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment.
     */
    protected Handler handler = new Handler();

    /**
     * Empty, not null, until the instance's fields are loaded.
     */
    protected ArrayList<CField> currentInstanceFields = new ArrayList<>(0);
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

    public CustomFieldsFragment() {
        // All dependencies below are resolved at construction, before the fragment is attached or
        // has arguments.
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
        // Starts as an empty list so getVisibleRelatedItems returns a list before any calculation
        // has run.
        visibleRelatedItems = Collections.emptyList();
        // These sizes are only initial capacities; the collections grow as needed.
        relatedItemActionPresenters = new ArrayList<>(9);
        relatedPermissions = new SparseArrayCompat<>();
        relatedCustomObjects = new SparseArrayCompat<>(5);
        relatedCustomViews = new SparseArrayCompat<>(5);
        privilegeLevels = new SparseArrayCompat<>(5);
        permissionDialogHelper = new PermissionDialogHelper();
    }


    @Override
    public void close(final Bundle args) {
        // Posted to the UI thread so close can be called from a background task; closeFragment
        // touches the fragment and its views.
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
        // Rebuilds without any form-load or form-change adjustment.
        new BuildCustomFormTask(AdjustCustomFormAction.NONE, false).execute();
    }

    @Override
    public void onUrlReceived(String url) throws URISyntaxException {
        handleUrlStrategy.onUrlReceived(url);
    }

    @Override
    public void refreshPages() {
        // Requires pagesAdapter to be set; there is no null check here.
        pagesAdapter.notifyPagesDataSetChanged();
    }

    @Override
    public List<CField> getAllPagesFields() {
        // Requires pagesAdapter to be set; the result comes from whatever pages the adapter holds
        // now.
        return pagesAdapter.getAllFields();
    }

    @Override
    public List<FormListRelatedItem> getVisibleRelatedItems() {
        return visibleRelatedItems;
    }

    @Override
    public Integer getParentFieldId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        int id = args.getInt(KEY_RTL_FIELD_ID, -1);
        // -1 is the default for a missing key; any id of zero or less is treated as absent and
        // returned as null.
        return id > 0 ? id : null;
    }

    @Override
    public ExecBy getExecBy() {
        ExecByType type = getExecByType();
        if (type == null) {
            return null;
        }
        Integer parentFormId = getParentFormId();
        // With no parent form id, -1 is passed to ExecBy instead of null.
        int id = parentFormId != null ? parentFormId : -1;
        return new ExecBy(type, id, "form");
    }

    private ExecByType getExecByType() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        String type = args.getString(KEY_PARENT_FORM_LIST_ITEM_TYPE);
        // The argument must hold the lowercased enum name, e.g. REFERENCE_TO_LIST is matched by
        // "reference_to_list"; any other casing falls through.
        if (FormListItemType.REFERENCE_TO_LIST.name().toLowerCase().equals(type)) {
            return ExecByType.RTL;
        }
        if (FormListItemType.RELATED_LIST.name().toLowerCase().equals(type)) {
            return ExecByType.RELATED_VIEW;
        }
        // A missing or unknown item type yields null, which makes getExecBy return null as well.
        return null;
    }

    @Override
    public Integer getFormId() {
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments, customForm's id is returned unfiltered, so the greater-than-zero
            // check below does not apply here.
            return customForm != null ? customForm.getId() : null;
        }
        // A form id in the arguments wins over customForm's; with the key absent it falls back to
        // customForm's id, or -1 when there is no form. For example, no key and form 12 gives 12;
        // no key and no form gives -1, which becomes null.
        int id = args.getInt(KEY_FORM_ID, customForm != null ? customForm.getId() : -1);
        // Zero and negative ids mean "no form" and come back as null.
        return id > 0 ? id : null;
    }

    @Override
    public Integer getParentFormId() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        int id = args.getInt(KEY_PARENT_FORM_ID, -1);
        // Same rule as the other id getters: only positive ids count, everything else is null.
        return id > 0 ? id : null;
    }

    @Override
    public boolean formItemsExpanded() {
        // Reports collapsed when the adapter has not been created yet.
        return pagesAdapter != null && pagesAdapter.areListItemsExpanded();
    }

    @Override
    public void showExpandCollapseIcon(int iconResId, View.OnClickListener clickListener) {
        getMainView().showActionBarTitleIcon(iconResId, clickListener);
    }

    @Override
    public void collapseItems() {
        // Does nothing before the adapter exists; the same holds for expandItems.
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

    @Override
    public void showSyncIcon(int iconResId, View.OnClickListener clickListener) {
        getMainView().showActionBarSubTitleIcon(iconResId, clickListener);
        // The same listener goes on both the icon and the subtitle, so tapping either one triggers
        // the sync.
        setActionBarSubTitleClickListener(clickListener);
    }

    @Override
    public void hideSwipeRefreshProgress() {
        // Requires pagesAdapter to be set; this only stops the refresh indicator.
        pagesAdapter.stopSwipeRefreshing();
    }

    @Override
    public Bundle getArgsForSameForm() {
        // Capacity 4 matches the four entries put below. Every value must be Serializable to be
        // stored this way.
        Bundle result = new Bundle(4);
        // Requires instance to be set; it is dereferenced without a check.
        result.putSerializable(KEY_PARENT_INSTANCE, instance.getParentInstance());
        result.putSerializable(KEY_PARENT_INSTANCE_FIELDS, parentInstanceFields);
        result.putSerializable(KEY_PAGES_STATE_HOLDER, pagesStateHolder);
        result.putSerializable(KEY_PRE_SAVE_CONDITION, preSaveCondition);
        return result;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hides the main view's background progress as soon as this form is attached.
        getMainView().setBackgroundProgressVisibility(false);
        // The helper needs both the context and the fragment manager to show its dialogs, so it is
        // set up on attach.
        permissionDialogHelper.onAttach(context, getFragmentManager());
    }
}
