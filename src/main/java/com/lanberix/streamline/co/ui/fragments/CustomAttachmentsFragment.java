/*
 * Shows the attachments of one custom-object instance in a list and lets the user add files
 * through a document picker, take photos, browse photos and videos in a gallery, open or download
 * other files, and delete attachments. onViewCreated injects dependencies, reads the arguments
 * into shared fields, resolves the custom object, builds the JS environment that every permission
 * check receives, and fills the adapter from the instance's attachment list. Activity results go
 * through onActivityResult, which buffers them until initialization ends, then through
 * handleActivityResult, which turns picked items into Files for processUpdates. processUpdates
 * starts a local or a server ProgressTaskDialog depending on whether the instance is new; every
 * task edits customInstance's attachment list in place and then refreshes the adapter. On back, a
 * bundle with the starting and current lists and the change flag goes to eventsListener or to the
 * navigation manager.
 */
package com.lanberix.streamline.co.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.gallery.Gallery;
import com.lanberix.gallery.Mode;
import com.lanberix.gallery.model.GalleryItem;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessor;
import com.lanberix.streamline.co.delegates.CustomAttachmentsProcessorImpl;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSender;
import com.lanberix.streamline.co.delegates.OldAttachmentsFilesSenderImpl;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.ui.JSConfirmDialog;
import com.lanberix.streamline.co.ui.JSPromptDialog;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.PermissionAction;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.co_js.form.JSCustomFormWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.entity.ActivityResultHolder;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.file.UriToFIle;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.activity.file_picker.FilePickerActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.Connectivity;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists custom object attachments
 */
public class CustomAttachmentsFragment extends AboveFragment {

    /**
     * Format of the created-at column; getView builds a new SimpleDateFormat from it for every
     * bound row.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    /**
     * Request codes that handleActivityResult switches on: REQUEST_PHOTO for the photo gallery
     * opened by the take-photo button, REQUEST_FILE for either file picker, and
     * REQUEST_MEDIA_GALLERY for the gallery opened on an existing photo or video row.
     */
    public static final int REQUEST_PHOTO = 3;
    public static final int REQUEST_FILE = 4;
    public static final int REQUEST_MEDIA_GALLERY = 5;

    /**
     * Argument keys: adjustBaseFragmentResources reads the instance, form fields, old attachments
     * and server, saveState writes them back, and buildBundleArgs uses the change and
     * new-attachment keys for the result of back navigation.
     */
    public static final String KEY_CUSTOM_INSTANCE = "ci_item";
    public static final String KEY_FORM_FIELDS = "form_fields";
    public static final String KEY_OLD_ATTACHMENTS = "old_attachments";
    public static final String KEY_SERVER = "server";
    public static final String KEY_ATTACHMENTS_CHANGE = "attachments_change";
    /**
     * Copied into the JS context as ctx.form_mode when the environment is configured, and kept
     * across saveState.
     */
    public static final String KEY_JS_FORM_MODE ="form_mode_for_attachments";
    public static final String KEY_RELATED_URL_FOLDER_PATH = "co_attach_path";
    public static final String KEY_NEW_ATTACHMENTS = "new_attachments";

    /**
     * Each annotated field is filled by DependencyInjector.injectDependency in onViewCreated;
     * where a type is given, it names the implementation class to inject for the declared
     * interface.
     */
    @Dependency(type = COProviderImpl.class)
    private COProvider coProvider;
    @Dependency(type = CustomPrivilegeProviderImpl.class)
    private CustomObjectPrivilegeProvider privilegeProvider;
    @Dependency(type = ConfigProviderImpl.class)
    private ConfigProvider configProvider;
    @Dependency
    private NavigationManager navigationManager;
    @Dependency(type = CustomAttachmentsProcessorImpl.class)
    protected CustomAttachmentsProcessor attachmentsProcessor;
    @Dependency(type = CustomPermissionProvider.class)
    CustomPermissionProvider permissionProvider;
    @Dependency(type = CustomInstanceProviderImpl.class)
    CustomInstanceProvider instanceProvider;
    @Dependency(type = OldAttachmentsFilesSenderImpl.class)
    private OldAttachmentsFilesSender oldAttachmentsFilesSender;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = NetworkManagerImpl.class)
    NetworkManager networkManager;
    @Dependency
    protected FileHelper fileHelper;
    @Dependency(type = L10NProviderImpl.class)
    L10NProvider l10n;

    /**
     * State shared by the lifecycle methods, the listener and every task; customInstance's
     * attachment list is the one the tasks change and the one updateAdapter reads.
     */
    String server;
    CustomInstance customInstance;
    CustomObject customObject;
    /**
     * Form fields from the arguments, searched by id to find out whether an attachment bound to a
     * file field belongs to a read-only field.
     */
    ArrayList<CField> formItems;
    JSEnvironment environment;
    CustomAttachItemAdapter adapter;
    /**
     * Copy of the attachment list taken in onViewCreated, returned on back so the caller can
     * compare it with the current list.
     */
    private ArrayList<CustomAttachment> oldAttachments;
    /**
     * Fill parameters of the instance, set on each attachment built by processUpdates.
     */
    private ArrayList<CustomFillParameter> parentInstanceParameters;

    private ListView listView;
    /**
     * Fetched when the fragment is constructed; supplies the user location to the JS user wrapper
     * and the location stored on each new attachment.
     */
    private PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class)
            .getPositionsRepository();
    private ActivityResultHolder activityResultHolder; //used for routing activity result when fragment not yet initialized
    /**
     * When set, back navigation hands its bundle to this listener instead of the navigation
     * manager.
     */
    private EventsListener eventsListener;

    /**
     * Bridge for the script alert function: the numeric type is mapped to a ToastType and shown at
     * once, with any value other than INFO or WARNING shown as an error.
     */
    private final JSAlertWrapper alertFunctionWrapper = (msg, type) -> {
        ToastType toastType = ToastType.Companion.getByValue(type);
        switch (toastType) {
            case INFO:
                CustomAttachmentsFragment.this.toastProvider.showInfoImmediately(null, msg);
                break;
            case WARNING:
                CustomAttachmentsFragment.this.toastProvider.showWarningImmediately(null, msg);
                break;
            default:
                CustomAttachmentsFragment.this.toastProvider.showErrorImmediately(null, msg);
                break;
        }
    };

    /**
     * Bridge for the script confirm function: a confirm dialog shows the message and its show()
     * result is returned to the script.
     */
    private final JSConfirmWrapper confirmFunctionWrapper = msg -> {
        JSConfirmDialog dialog = new JSConfirmDialog(CustomAttachmentsFragment.this.getActivity());
        dialog.setTitle("Confirm");
        dialog.setMessage(msg);
        return dialog.show();
    };

    /**
     * Bridge for the script prompt function: the dialog is seeded with the question and a default
     * answer, and its show() result goes back to the script.
     */
    private final JSPromptWrapper promptFunctionWrapper = (question, answer) -> {
        JSPromptDialog dialog = new JSPromptDialog(CustomAttachmentsFragment.this.getActivity());
        dialog.setQuestion(question);
        dialog.setAnswer(answer);
        return dialog.show();
    };

    /**
     * One listener instance serves the two buttons, row clicks and row long clicks.
     */
    private OnViewClickListener clickListener = new OnViewClickListener();
    /**
     * True only between the end of a successful onViewCreated and onDetach; while false, activity
     * results are stored rather than handled.
     */
    private boolean isInitialized = false;

    /**
     * The fragment passes its own class to AboveFragment.
     */
    public CustomAttachmentsFragment() {
        super(CustomAttachmentsFragment.class);
    }

    @Override
    public String getTitle() {
        // Localized title; it uses l10n, so it depends on injection having taken place.
        return l10n.getStringFor(R.string.attachments);
    }

    @Override
    protected boolean forbidUpdateTitlesOnActivityCreated() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; both buttons share clickListener, and the list
        // view is kept so onViewCreated can attach the adapter.
        View fragmentView =  inflater.inflate(R.layout.custom_attachments_fragment, null);
        fragmentView.findViewById(R.id.uploadNew).setOnClickListener(clickListener);
        fragmentView.findViewById(R.id.takePhoto).setOnClickListener(clickListener);
        listView = (ListView) fragmentView.findViewById(R.id.listView);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection comes first because everything after it uses injected providers.
        DependencyInjector.injectDependency(this);
        Bundle bundle = getArguments();
        try {
            // Fills server, customInstance, customObject and environment; a missing custom object
            // or one with no fields throws StatusException, which goes to the catch below.
            adjustBaseFragmentResources(bundle);

            // The adapter is created after the arguments are read because its constructor passes
            // server to COAttachmentHelper.
            adapter = new CustomAttachItemAdapter(getActivity());
            listView.setAdapter(adapter);
            updateAdapter();

            // The change flag starts false here; tasks set it true after changing attachments, and
            // buildBundleArgs reports it.
            customInstance.setAttachmentChanged(false);
            // The copy is taken from the instance itself and replaces whatever
            // adjustBaseFragmentResources read from the arguments.
            oldAttachments = new ArrayList<CustomAttachment>(customInstance.getAttachments());

            // The top panel is shown if either permission holds; for example, photo permission
            // without attachment permission shows the panel with only the take-photo button,
            // unless the engine is 1.0.
            boolean canCreateAttachment = permissionProvider.canCreateAttachment(environment, server, customObject);
            boolean canCreatePhoto = permissionProvider.canCreatePhoto(environment, server, customObject.getId());
            ViewUtils.setVisible(view.findViewById(R.id.topPanel), canCreateAttachment || canCreatePhoto);
            // with CO engine 1.0 both buttons are always shown
            ViewUtils.setVisible(view.findViewById(R.id.uploadNew),
                    ConfigHelper.getCoEngine(configProvider) == 1.0 || canCreateAttachment);
            ViewUtils.setVisible(view.findViewById(R.id.takePhoto),
                    ConfigHelper.getCoEngine(configProvider) == 1.0 || canCreatePhoto);

            // Without these listeners rows do not react, so viewing and deleting follow the
            // permission checks made once here.
            if (permissionProvider.canViewAttachment(environment, server, customObject)) {
                listView.setOnItemClickListener(clickListener);
            }
            if (permissionProvider.canDeleteAttachment(environment, server, customObject)) {
                listView.setOnItemLongClickListener(clickListener);
            }

            // A result that arrived before initialization is replayed now that the adapter exists,
            // then cleared so it cannot be handled twice.
            if (activityResultHolder != null) {
                handleActivityResult(
                        activityResultHolder.requestCode,
                        activityResultHolder.resultCode,
                        activityResultHolder.data);
                activityResultHolder = null;
            }

            // Set last, so a result that arrives while setup is still running is buffered and not
            // handled against half-built state.
            isInitialized = true;
        } catch (StatusException | RuntimeException e) {
            toastProvider.showError(e.getMessage());
            onBackButtonPressed();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isInitialized = false;
        // Releases the JS environment; it is null when setup failed before configureJSEnvironment
        // ran.
        if (environment != null) environment.release();
    }

    /**
     * Rebuilds the rows from customInstance, leaving out attachments whose status is DELETE or
     * that carry a pending offline DELETE edit; with three attachments, one of them
     * offline-deleted, two rows show. Before the adapter exists, this does nothing.
     */
    protected void updateAdapter() {
        if (adapter == null) return;

        adapter.clear();
        for (CustomAttachment a : customInstance.getAttachments()) {
            if (a.status == AttachmentStatuses.DELETE || (a.offlineEdit != null && a.offlineEdit.getType() == OfflineEdit.Type.DELETE))
                continue;
            adapter.add(a);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Lets COFieldHelper apply the instance's dynamic values to each field before the fields go
     * into the JS environment.
     */
    private void applyDynamicParameters(List<CField> listCustomFields) {
        for (CField field : listCustomFields) {
            COFieldHelper.findAndApplyDynamic(field, customInstance);
        }
    }

    /**
     * Builds the script environment: ctx holds the action, a user wrapper with location, privilege
     * and resource providers, an instance wrapper and the network manager; form, window and the
     * alert, confirm and prompt bridges are added as well. Every permission check in this fragment
     * receives the result.
     */
    private JSEnvironment configureJSEnvironment(String action, CustomObject customObject, PrivilegeLevel privilege, List<CField> formFields) {
        JSUserWrapper userWrapper = new JSUserWrapper(userProvider.getCurrentUser(server));
        userWrapper.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
        userWrapper.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(privilege));
        userWrapper.setResourceProvider(streamlineResourceProvider);

        JSCustomInstanceWrapper instanceWrapper = new JSCustomInstanceWrapper(server, customObject, formFields, customInstance);
        JSCustomContext ctx = new JSCustomContext(server);
        ctx.action = action;
        ctx.currentUser = userWrapper;
        ctx.instance = instanceWrapper;
        ctx.networkManager = networkManager;
        // Arguments can be absent, in which case ctx.form_mode keeps its default.
        if (getArguments() != null) {
            ctx.form_mode = getArguments().getString(KEY_JS_FORM_MODE);
        }

        JSCustomFormWrapper formWrapper = new JSCustomFormWrapper(null, instanceWrapper);

        return new JSEnvironmentCore.Builder(server).
                insertJSField("ctx", ctx).
                insertJSField("form", formWrapper).
                insertJSField("window", new JSWindow()).
                defineSystemAlertFunction(alertFunctionWrapper).
                defineSystemConfirmFunction(confirmFunctionWrapper).
                defineSystemPromptFunction(promptFunctionWrapper).
                buildEnvironment();
    }

    /**
     * The result of back navigation: the change flag, the starting list, the live current list,
     * and the simple class name under extra_back_button_source; the capacity of 4 matches these
     * four entries.
     */
    private Bundle buildBundleArgs() {
        Bundle args = new Bundle(4);
        args.putBoolean(KEY_ATTACHMENTS_CHANGE, customInstance.isAttachmentChanged());
        args.putSerializable(KEY_OLD_ATTACHMENTS, oldAttachments);
        args.putSerializable(KEY_NEW_ATTACHMENTS, customInstance.getAttachments());
        args.putString("extra_back_button_source", CustomAttachmentsFragment.class.getSimpleName());
        return args;
    }

    @Override
    public boolean onBackButtonPressed() {
        if(eventsListener != null) {
            eventsListener.onBack(buildBundleArgs());
        } else {
            navigationManager.navigateBack(buildBundleArgs());
        }
        return false;
    }

    /**
     * Reads the arguments with unchecked casts, so a missing key yields null; a null instance
     * fails at getCoID, which onViewCreated catches as a RuntimeException.
     */
    protected void adjustBaseFragmentResources(Bundle bundle) throws StatusException {
        server = bundle.getString(KEY_SERVER);
        customInstance = (CustomInstance) bundle.getSerializable(KEY_CUSTOM_INSTANCE);
        formItems = (ArrayList<CField>) bundle.getSerializable(KEY_FORM_FIELDS);
        oldAttachments = (ArrayList<CustomAttachment>) bundle.getSerializable(KEY_OLD_ATTACHMENTS);

        //get custom object for form
        int coId = customInstance.getCoID();
        // The custom object is looked up by the instance's object id on this server.
        customObject = coProvider.getCustomBy(coId, server);
        if (customObject == null) {
            throw new StatusException("Custom object not found");
        }

        List<CField> listCustomFields = customObject.makeFieldsList();
        if (listCustomFields.isEmpty()) {
            throw new StatusException("Custom object has no fields");
        }

        // Kept so processUpdates can attach the parent's fill parameters to each new attachment.
        parentInstanceParameters = customInstance.getFillParameters();

        // The privilege is read and dynamic values are applied before the environment is built, so
        // the user wrapper gets the privilege and the instance wrapper gets the updated fields;
        // the action is the fixed string "none".
        PrivilegeLevel privilege = privilegeProvider.getPrivilegeForCO(server, customObject.getId());
        applyDynamicParameters(listCustomFields);
        environment = configureJSEnvironment("none", customObject, privilege, listCustomFields);
    }

    /**
     * Opening goes through a task that waits for the file to be present on storage.
     */
    protected void openFileForShowing(CustomAttachment attachment) {
        new OpenFileTask(attachment).execute();
    }

    @Override
    public void saveState(Bundle bundle) {
        // Nothing is saved when the instance was never loaded; otherwise the fields are stored,
        // while server and form mode are copied from the original arguments.
        if (customInstance == null) return;
        bundle.putSerializable(KEY_CUSTOM_INSTANCE, customInstance);
        bundle.putSerializable(KEY_FORM_FIELDS,formItems);
        bundle.putSerializable(KEY_OLD_ATTACHMENTS, oldAttachments);
        if(getArguments() != null) {
            bundle.putString(KEY_SERVER, getArguments().getString(KEY_SERVER));
            //JavaScript context information
            bundle.putString(KEY_JS_FORM_MODE, getArguments().getString(KEY_JS_FORM_MODE));
        }
        super.saveState(bundle);
    }

    /**
     * Some brief comments for understanding flow of processing activity's results in this fragment
     * 1. {@link #onActivityResult(int, int, Intent)} - entry point for activity results, when fragment's live
     * 2. {@link #isInitialized} - initialized - fragment has been attached to an activity and created its view (it guarantees that fragment has been initialized)
     * 3. {@link #activityResultHolder} - used only when fragment has been recreated and adapter isn't initialized.
     *          When fragment brought to life an adapter initialized inside {@link #onViewCreated(android.view.View, android.os.Bundle)},
     *          fragment holds the last activity result into {@code activityResultHolder} and routes it to real activity result handler inside
     *          {@link #onViewCreated(android.view.View, android.os.Bundle)}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(isInitialized) {
            handleActivityResult(requestCode, resultCode, data);
        } else {
            activityResultHolder = new ActivityResultHolder(requestCode, resultCode, data);
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored; request codes other than the
        // three constants are ignored too.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode) {
            case REQUEST_PHOTO:
                onRequestPhotoResult(data);
                break;

            case REQUEST_FILE:
                // From KitKat on, REQUEST_FILE comes from the system document picker and carries
                // URIs; on older versions, it comes from FilePickerActivity and carries absolute
                // paths. This matches the choice made in onClick.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    onRequestFileResult(data);
                } else {
                    onRequestFileResultDeprecated(data);
                }
                break;

            case REQUEST_MEDIA_GALLERY:
                onRequestMediaGalleryResult(data);
                break;
        }
    }

    /**
     * The photo gallery returns its items under gallery_items; each becomes a File, items over the
     * size limit are dropped, and an empty or missing list only refreshes the rows.
     */
    private void onRequestPhotoResult(Intent data) {
        ArrayList<GalleryItem> galleryItems = data.<GalleryItem>getParcelableArrayListExtra("gallery_items");
        if (galleryItems == null || galleryItems.isEmpty()) {
            updateAdapter();
            return;
        }
        List<File> items = new ArrayList<>(galleryItems.size());
        for (GalleryItem item : galleryItems) {
            File photo = Gallery.consumer.getFileFor(item);
            if (fileHelper.checkAttachmentSizeLimit(photo)) items.add(photo);
        }
        // Photos cause no deletions, and they are not flagged for copying before sending.
        processUpdates(items, Collections.emptyList(), false);
    }

    /**
     * Multiple selections arrive in ClipData and a single one in getData(); when ClipData is
     * present, getData() is ignored. When both are empty, the rows are only refreshed.
     */
    private void onRequestFileResult(Intent data) {
        List<Uri> uriList = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData == null || clipData.getItemCount() == 0) {
            if (data.getData() == null) {
                updateAdapter();
                return;
            }
        }

        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); ++i) {
                uriList.add(clipData.getItemAt(i).getUri());
            }
        } else {
            if (data.getData() != null) {
                uriList.add(data.getData());
            }
        }

        if (!uriList.isEmpty()) {
            // The URIs are copied into local files by a background task before they become
            // attachments.
            new CopyFilesByUriListTask(uriList).execute();
        }
    }

    @Deprecated
    private void onRequestFileResultDeprecated(Intent data) {
        // The legacy picker returns absolute paths; the files are used where they lie, and true is
        // passed so that each new attachment has copyBeforeSend set.
        ArrayList<String> absolutePathArray = data.getStringArrayListExtra("picked_files_absolute_path_list");
        if (absolutePathArray == null || absolutePathArray.isEmpty()) {
            updateAdapter();
            return;
        }
        List<File> items = new ArrayList<>(absolutePathArray.size());
        for (String path : absolutePathArray) {
            File file = new File(path);
            if (fileHelper.checkAttachmentSizeLimit(file)) items.add(file);
        }
        processUpdates(items, Collections.emptyList(), true);
    }

    /**
     * The gallery returns its current items and the items deleted in it. Items whose file name
     * matches no row are added as new files from storage. Matching items that were edited have
     * their upload scheduled again. Deleted items count only if they are not among the current
     * items and a row has their name.
     */
    private void onRequestMediaGalleryResult(Intent data) {
        ArrayList<GalleryItem> galleryItems =
                data.getParcelableArrayListExtra("gallery_items");
        List<File> addedFiles = new ArrayList<>(galleryItems.size());
        for (GalleryItem item : galleryItems) {
            // Matching goes by file name against adapter rows, so attachments that updateAdapter
            // hid as deleted count as absent.
            if (!isInList(item.getFileName())) {
                File file = storageManager.getFile(item.getFileName());
                if (file != null && fileHelper.checkAttachmentSizeLimit(file)) {
                    addedFiles.add(file);
                }
            } else {
                if (item.edited) {
                    // re-upload the edited file
                    CustomAttachment cAtt = findAttachmentInList(item.getFileName());
                    if (cAtt != null) {
                        attachmentsProcessor.scheduleUploadFile(server, cAtt);
                    }
                }
            }
        }

        ArrayList<GalleryItem> deletedGalleryItems =
                data.getParcelableArrayListExtra("deleted_gallery_items");
        List<CustomAttachment> deleted = new ArrayList<>(deletedGalleryItems.size());
        for (GalleryItem item : deletedGalleryItems) {
            // contains relies on GalleryItem equality, so an item both kept and listed as deleted
            // is not removed.
            if (!galleryItems.contains(item) && isInList(item.getFileName())) {
                CustomAttachment cAtt = findAttachmentInList(item.getFileName());
                if (cAtt != null) {
                    deleted.add(cAtt);
                }
            }
        }

        // When nothing was added or deleted, only the rows are refreshed.
        if (addedFiles.size() > 0 || deleted.size() > 0) {
            processUpdates(addedFiles, deleted, false);
        } else {
            updateAdapter();
        }
    }

    /**
     * Builds one CREATE attachment per file, with the current location, a local path, the size,
     * the user's full name and the parent fill parameters. Ids count down from getAttachmentMinId:
     * with existing ids 12, -1 and -2, two files get -3 and -4. A new instance is handled locally;
     * otherwise the server task runs.
     */
    protected void processUpdates(List<File> files, List<CustomAttachment> deleted, boolean needCopyFile) {
        List<CustomAttachment> attachments = new ArrayList<>(files.size());
        int id = getAttachmentMinId();
        for (File file : files) {
            CustomAttachment attachment = new CustomAttachment(DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition()), file.getName());
            attachment.id = id;
            attachment.status = AttachmentStatuses.CREATE;
            attachment.localAbsolutePath = file.getAbsolutePath();
            attachment.copyBeforeSend = needCopyFile;
            attachment.parentInstanceParameters = parentInstanceParameters;
            attachment.createdBy = userProvider.getCurrentUser(server).getFullName();
            attachment.fileSize = file.length();
            attachments.add(attachment);
            --id;
        }
        if (customInstance.isNew()) {
            new ProcessAttachmentsUpdatesLocallyTask(attachments, deleted).execute();
        } else {
            new ProcessAttachmentsUpdatesOnServerTask(attachments, deleted).execute();
        }
    }

    /**
     * Smallest existing id, capped at 0, minus one, so the result is always negative: an empty
     * list gives -1, and ids 5 and -2 give -3.
     */
    private int getAttachmentMinId() {
        int min = 0;
        if (customInstance != null && customInstance.getAttachments() != null) {
            for (CustomAttachment attachment : customInstance.getAttachments()) {
                if (attachment.id < min) min = attachment.id;
            }
        }
        return min - 1;
    }

    /**
     * Linear scan of the visible rows, comparing the given file name with each row's file name.
     */
    private boolean isInList(String fileName) {
        if (adapter == null || adapter.getCount() == 0) return false;
        for (int i = 0; i < adapter.getCount(); ++i) {
            CustomAttachment cAtt = adapter.getItem(i);
            if (fileName.equals(cAtt.getFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isInList, but returns the first matching row, or null when no row matches.
     */
    private CustomAttachment findAttachmentInList(String fileName) {
        if (adapter == null || adapter.getCount() == 0) return null;
        for (int i = 0; i < adapter.getCount(); ++i) {
            CustomAttachment cAtt = adapter.getItem(i);
            if (fileName.equals(cAtt.getFileName())) {
                return cAtt;
            }
        }
        return null;
    }

    /**
     * Once set, this listener receives the back-navigation bundle instead of the navigation
     * manager.
     */
    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Prefix for new gallery files: the object name made file-safe by Converter, an underscore,
     * the instance ID, and an underscore; instance 42 gives a prefix ending in "_42_".
     */
    String getFileNamePrefix() {
        return String.format(Locale.US, "%s_%d_",
                Converter.toValidFileName(customObject.getName()), customInstance.getID());
    }

    /**
     * Waits in the background until the attachment's file is on storage, then opens it in another
     * app.
     */
    final class OpenFileTask extends ProgressTaskDialog {

        CustomAttachment attachment;
        long length;
        boolean exists;
        File file;

        public OpenFileTask(CustomAttachment attachment) {
            super(l10n.getStringFor(R.string.opening), l10n.getStringFor(R.string.progress_please_wait));
            this.attachment = attachment;
        }

        @Override
        protected void doInBackground() throws StatusException {
            getFileInfo();
            // Checks again once a second for as long as the file is missing or empty, stopping
            // only when the file is ready or the task is cancelled.
            while (!isCancelled() && (!exists || length <= 0)) {
                SystemClock.sleep(1000);
                getFileInfo();
            }
        }

        /**
         * Looks for the original file first and falls back to the compressed media copy; exists
         * and length then describe whichever file was picked last.
         */
        private void getFileInfo() {
            file = storageManager.getFile(attachment.getFileName());
            exists = file.exists();
            if (!exists) {
                file = storageManager.getFile(attachment.getFileName(), StorageManager.FileType.COMPRESSED_MEDIA);
            }
            exists = file.exists();
            length = file.length();
        }

        @Override
        public void onCompleted() {
            // The rows are refreshed so the saved icon reflects the file now on storage, then the
            // file is handed to another app.
            updateAdapter();
            FileHelper helper = DependencyInjector.getInstance(FileHelper.class);
            helper.showFileInOtherApp(CustomAttachmentsFragment.this.getActivity(), file);
        }

        @Override
        public void onInterrupted(StatusException e) {
            // On failure the task is cancelled, which also ends the polling loop.
            cancel(true);
        }
    }

    /**
     * Copies the picked content URIs into local files in the background, keeps those within the
     * size limit, and passes them on with copying before sending turned off.
     */
    final class CopyFilesByUriListTask extends ProgressTaskDialog {

        private List<Uri> uriList;
        private List<File> files;

        CopyFilesByUriListTask(List<Uri> uriList) {
            super(l10n.getStringFor(R.string.prepare_files));
            this.uriList = uriList;
        }

        @Override
        protected void doInBackground() throws StatusException {
            List<File> fileList = UriToFIle.INSTANCE.copyToStreamlineFolderBlocking(uriList);
            files = new ArrayList<>(fileList.size());
            for (File f : fileList) {
                if (fileHelper.checkAttachmentSizeLimit(f)) files.add(f);
            }
        }

        @Override
        public void onCompleted() {
            // When every file was filtered out or the copy produced nothing, no update runs.
            if (files != null && files.size() > 0) {
                processUpdates(files, Collections.<CustomAttachment>emptyList(), false);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Used for instances that already exist on the server: deletions are handled first, then each
     * new attachment is submitted, created on the server, added to the instance if it is not there
     * yet, and its upload is scheduled. createdOnServer counts these for the success toast.
     */
    class ProcessAttachmentsUpdatesOnServerTask extends ProgressTaskDialog {

        private List<CustomAttachment> attachments;
        private List<CustomAttachment> deleted;
        private StatusException deleteError;
        private int createdOnServer;

        public ProcessAttachmentsUpdatesOnServerTask(List<CustomAttachment> attachments, List<CustomAttachment > deleted ) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.attachments = attachments;
            this.deleted = deleted;
        }

        @Override
        protected void doInBackground() throws StatusException {
            processDeleted();
            for (CustomAttachment attachment : attachments) {
                CustomAttachmentsProcessor.SubmitResult result = attachmentsProcessor.submit(server, customInstance, attachment);
                // A cancelled submit skips that attachment and does not count it.
                if (!result.cancelled) {
                    attachmentsProcessor.createOnServer(server, result, true);
                    if (!customInstance.getAttachments().contains(attachment)) {
                        customInstance.getAttachments().add(attachment);
                    }
                    attachmentsProcessor.scheduleUploadFile(server, attachment);
                    createdOnServer++;
                }
            }
        }

        /**
         * Attachments synced with the server are deleted there and then locally; unsynced ones are
         * only removed locally. A no-connection status marks the attachment for offline deletion,
         * which hides its row; any other error is kept in deleteError, and the loop goes on.
         */
        private void processDeleted() {
            for (CustomAttachment attachment : deleted) {
                if (instanceProvider.isAttachmentSyncedWithServer(server, customInstance, attachment)) {
                    try {
                        instanceProvider.deleteAttachmentOnServer(server, attachment.id, customInstance.getCoID(), customInstance.getID());
                        removeLocally(attachment);
                    } catch (StatusException e) {
                        log.toError(e);
                        // -3: no connection, mark for offline deletion
                        if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                            attachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.DELETE);
                        } else {
                            deleteError = e;
                        }
                    }
                } else {
                    removeLocally(attachment);
                }
            }
        }

        /**
         * Removes the attachment from the live list and the database, then deletes its original
         * file and its compressed media copy where present.
         */
        private void removeLocally(CustomAttachment attachment) {
            customInstance.getAttachments().remove(attachment);
            instanceProvider.deleteAttachmentInDB(server, customInstance, attachment);
            String name = attachment.getFileName();
            if (storageManager.fileExists(name, StorageManager.FileType.ORIGINAL)) {
                storageManager.deleteFile(name);
            }
            if (storageManager.fileExists(name, StorageManager.FileType.COMPRESSED_MEDIA)) {
                File file = storageManager.getFile(name, StorageManager.FileType.COMPRESSED_MEDIA);
                file.delete();
            }
        }

        @Override
        public void onCompleted() {
            // A delete error is reported, but the change flag is still set, because other changes
            // may have succeeded.
            if (deleteError != null) {
                toastProvider.showError(l10n.getStringFor(R.string.error_delete_attachment), deleteError.getMessage());
            }
            customInstance.setAttachmentChanged(true);
            updateAdapter();
            if (createdOnServer > 0) {
                // One created attachment picks the singular message, two or more the plural one;
                // with none, no toast is shown.
                String info = createdOnServer > 1 ?
                        l10n.getStringFor(R.string.files_successfully_attached) :
                        l10n.getStringFor(R.string.file_successfully_attached);
                toastProvider.showInfo(info);
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            log.toError(e);
            if (deleteError != null) {
                toastProvider.showError(l10n.getStringFor(R.string.error_delete_attachment), deleteError.getMessage());
            }
            if (NetworkHelper.isNetworkError(e) && permissionProvider.hasPermissionFor(
                    PermissionAction.CREATE_ATTACHMENT_OFFLINE, environment,
                    server, customObject)) {
                customInstance.setAttachmentChanged(true);
                for (CustomAttachment attachment : attachments) {
                    try {
                        CustomAttachmentsProcessor.SubmitResult result = attachmentsProcessor.submit(server, customInstance, attachment);
                        if (!result.cancelled) {
                            oldAttachmentsFilesSender.onNewAttachmentSentToServer(server, customInstance.getCoID(), customInstance.getCiID());
                            attachmentsProcessor.saveLocally(customInstance, attachment, true, true);
                        }
                    } catch (StatusException e1) {
                        log.toError(e1);
                    }
                }
                updateAdapter();
            } else {
                toastProvider.showError(e.getMessage());
            }
        }
    }

    /**
     * Used for new instances: no server calls are made; deletions are removed locally, and each
     * accepted attachment is saved locally with the last flag false.
     */
    class ProcessAttachmentsUpdatesLocallyTask extends ProgressTaskDialog {

        private List<CustomAttachment> attachments;
        private List<CustomAttachment> deleted;

        ProcessAttachmentsUpdatesLocallyTask(List<CustomAttachment> attachments, List<CustomAttachment> deleted) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.attachments = attachments;
            this.deleted = deleted;
        }

        @Override
        protected void doInBackground() throws StatusException {
            processDeleted();
            for (CustomAttachment attachment : attachments) {
                CustomAttachmentsProcessor.SubmitResult result = attachmentsProcessor.submit(server, customInstance, attachment);
                if (!result.cancelled) {
                    oldAttachmentsFilesSender.onNewAttachmentSentToServer(server, customInstance.getCoID(), customInstance.getCiID());
                    attachmentsProcessor.saveLocally(customInstance, attachment, true, false);
                }
            }
        }

        private void processDeleted() {
            for (CustomAttachment attachment : deleted) {
                removeLocally(attachment);
            }
        }

        /**
         * Same cleanup as the server task's removeLocally: the live list, the database entry, the
         * original file and the compressed copy.
         */
        private void removeLocally(CustomAttachment attachment) {
            customInstance.getAttachments().remove(attachment);
            instanceProvider.deleteAttachmentInDB(server, customInstance, attachment);
            String name = attachment.getFileName();
            if (storageManager.fileExists(name, StorageManager.FileType.ORIGINAL)) {
                storageManager.deleteFile(name);
            }
            if (storageManager.fileExists(name, StorageManager.FileType.COMPRESSED_MEDIA)) {
                File file = storageManager.getFile(name, StorageManager.FileType.COMPRESSED_MEDIA);
                file.delete();
            }
        }

        @Override
        public void onCompleted() {
            customInstance.setAttachmentChanged(true);
            updateAdapter();
            // The message depends on the size of the input list: zero or one picks the singular
            // message, two or more the plural one.
            String info = attachments.size() > 1 ?
                    l10n.getStringFor(R.string.files_successfully_attached) :
                    l10n.getStringFor(R.string.file_successfully_attached);
            toastProvider.showInfo(info);
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Deletes one attachment: marks it DELETE, deletes it on the server unless the instance is
     * new, removes it from the live list, updates the stored copy of the instance when one exists,
     * and deletes the local files.
     */
    class DeleteAttachmentTask extends ProgressTaskDialog {

        private CustomAttachment attachment;

        public DeleteAttachmentTask(CustomAttachment attachment) {
            super(l10n.getStringFor(R.string.progress_please_wait));
            this.attachment = attachment;
        }

        @Override
        protected void doInBackground() throws StatusException {
            attachment.status = AttachmentStatuses.DELETE;
            if (!customInstance.isNew()) {
                // If this call throws, the remaining steps are skipped and onInterrupted decides
                // what happens; the DELETE status set above stays on the attachment.
                instanceProvider.deleteAttachmentOnServer(server, attachment.id, customInstance.getCoID(), customInstance.getID());
            }
            customInstance.getAttachments().remove(attachment);
            // The stored instance is re-read and updated separately, so the saved copy no longer
            // lists the attachment either.
            if (instanceProvider.isSavedToDB(server, customInstance.getCoID(), customInstance.getID())) {
                //re-read custom instance from db
                CustomInstance cachedCustomInstance = instanceProvider.getInstance(server, customInstance.getCoID(), customInstance.getID());
                cachedCustomInstance.getAttachments().remove(attachment);
                instanceProvider.createOrUpdateInstanceLocally(cachedCustomInstance);
            }
            String name = attachment.getFileName();
            if (storageManager.fileExists(name, StorageManager.FileType.ORIGINAL)) {
                storageManager.deleteFile(name);
            }
            if (storageManager.fileExists(name, StorageManager.FileType.COMPRESSED_MEDIA)) {
                File file = storageManager.getFile(name, StorageManager.FileType.COMPRESSED_MEDIA);
                file.delete();
            }
        }

        @Override
        public void onCompleted() {
            customInstance.setAttachmentChanged(true);
            toastProvider.showInfo(l10n.getStringFor(R.string.custom_attachments_delete_success));
            updateAdapter();
        }

        /**
         * Offline fallback, used only for the no-connection status with offline-delete permission.
         * The attachment is marked for offline deletion in both the live instance and the stored
         * copy, found by indexOf, and the stored copy is saved. onCompleted is then called so the
         * screen ends as it does after a normal delete.
         */
        @Override
        public void onInterrupted(StatusException e1) {
            log.toError(e1);
            boolean isNetworkError = e1.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE;
            if (isNetworkError && permissionProvider.hasPermissionFor(
                    PermissionAction.DELETE_ATTACHMENT_OFFLINE, environment,
                    server, customObject)) {
                //offline mode
                CustomInstance cachedCustomInstance = instanceProvider.getInstance(
                        server, customInstance.getCoID(), customInstance.getID());
                attachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.DELETE);
                attachment.status = AttachmentStatuses.DELETE;
                int indexFresh = cachedCustomInstance.getAttachments().indexOf(attachment);
                if (indexFresh >= 0) {
                    cachedCustomInstance.getAttachments().get(indexFresh).offlineEdit = attachment.offlineEdit;
                    cachedCustomInstance.getAttachments().get(indexFresh).status = AttachmentStatuses.DELETE;
                }
                // An id of 0 or below, such as -3 from processUpdates, belongs to an attachment
                // never created on the server, so it is dropped from both lists and its files are
                // deleted instead of waiting for a sync.
                if (attachment.id <= 0) {
                    customInstance.getAttachments().remove(attachment);
                    cachedCustomInstance.getAttachments().remove(attachment);
                    String name = attachment.getFileName();
                    if (storageManager.fileExists(name, StorageManager.FileType.ORIGINAL)) {
                        storageManager.deleteFile(name);
                    }
                    if (storageManager.fileExists(name, StorageManager.FileType.COMPRESSED_MEDIA)) {
                        File file = storageManager.getFile(name, StorageManager.FileType.COMPRESSED_MEDIA);
                        file.delete();
                    }
                }
                instanceProvider.createOrUpdateInstanceLocally(cachedCustomInstance);
                onCompleted();

            } else {
                toastProvider.showError(e1.getMessage());
            }
        }
    }

    /**
     * Dispatches the two button clicks, row clicks that open or download, and row long clicks that
     * ask to delete.
     */
    class OnViewClickListener implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        @Override
        public void onClick(View v) {
            // Upload first checks that file storage is available, then opens the document picker
            // on KitKat and newer or the legacy picker on older versions. Take photo opens the
            // gallery in PHOTO mode with the file-name prefix and the edit and delete permissions,
            // and its result comes back as REQUEST_PHOTO.
            if (v.getId() == R.id.uploadNew) {
                if (!storageManager.isFileStorageAvailable()) {
                    toastProvider.showError(l10n.getStringFor(R.string.error_no_external_storage));
                    return;
                }
                // use the system document picker from KitKat on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startPickFiles();
                } else {
                    startPickFilesDeprecated();
                }
            } else if (v.getId() == R.id.takePhoto) {
                (new Gallery.Builder(server, getActivity(), Mode.PHOTO))
                        .withFileNamePrefix(getFileNamePrefix())
                        .canEdit(permissionProvider.canEditAttachment(environment, server, customObject))
                        .canDelete(permissionProvider.canDeleteAttachment(environment, server, customObject))
                        .show(REQUEST_PHOTO);
            }
        }

        @Deprecated
        private void startPickFilesDeprecated() {
            // The legacy picker gets the server and returns absolute paths under
            // picked_files_absolute_path_list.
            Intent intent = new Intent(getActivity(), FilePickerActivity.class);
            intent.putExtra("server", server);
            // The activity starts the picker, so the platform delivers the result to the activity;
            // this fragment's onActivityResult sees it only if the activity passes it on.
            getActivity().startActivityForResult(intent, REQUEST_FILE);
        }

        private void startPickFiles() {
            // Any MIME type with multiple selection; several picked documents come back as
            // ClipData, which onRequestFileResult reads.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            getActivity().startActivityForResult(intent, REQUEST_FILE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Photos and videos open the media gallery and any other file type is opened or
            // downloaded, based on the file name alone.
            CustomAttachment item = adapter.getItem(position);
            String fileName = item.getFileName();
            if (FileHelper.isPhoto(fileName)) {
                onPhotoClick(item);
            } else if (FileHelper.isVideo(fileName)) {
                onVideoClick(item);
            } else {
                onCustomAttachmentClick(item);
            }
        }

        // show photo
        private void onPhotoClick(CustomAttachment item) {
            showMediaGallery(FlexMediaType.PHOTO, item);
        }

        /**
         * In the background, builds gallery items from every photo and video row, whichever type
         * was clicked. Attachments bound to a read-only file field are marked readonly. The
         * clicked attachment's index becomes the start position, and the edit and delete
         * permissions are read. The gallery then opens in PHOTO mode and returns as
         * REQUEST_MEDIA_GALLERY.
         */
        private void showMediaGallery(final FlexMediaType mediaType, final CustomAttachment startPositionAttachment)  {
            new ProgressTaskDialog() {
                ArrayList<GalleryItem> galleryItems;
                int startPosition = 0;
                boolean canEdit;
                boolean canDelete;

                @Override
                protected void doInBackground() throws StatusException {
                    galleryItems = new ArrayList<>(adapter.getCount());
                    GalleryItem startPositionItem = null;
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        CustomAttachment attachment = adapter.getItem(i);
                        String fileName = attachment.getFileName();
                        GalleryItem galleryItem = null;
                        if (FileHelper.isPhoto(fileName)) {
                            galleryItem = COAttachmentHelper.toMediaFileDescriptor(
                                    server, attachment).toGalleryItem(Mode.PHOTO);
                        } else if (FileHelper.isVideo(fileName)) {
                            galleryItem = COAttachmentHelper.toMediaFileDescriptor(
                                    server, attachment).toGalleryItem(Mode.VIDEO);
                        }

                        if (galleryItem != null) {
                            // The field is found by the attachment's fieldId; when no form field
                            // matches, the item stays editable.
                            if (attachment.asFileFieldValue) {
                                CField field = CollectionUtils.find(formItems, new Predicate<CField>() {
                                    @Override
                                    public boolean evaluate(CField field) {
                                        return attachment.fieldId.intValue() == field.getId();
                                    }
                                });
                                galleryItem.readonly = field != null && field.isReadOnly();
                            }

                            galleryItems.add(galleryItem);
                            if (attachment.equals(startPositionAttachment)) {
                                startPositionItem = galleryItem;
                            }
                        }
                    }

                    // When the clicked attachment produced no gallery item, the gallery starts at
                    // index 0.
                    if (startPositionItem != null) {
                        startPosition = galleryItems.indexOf(startPositionItem);
                    }

                    canEdit = permissionProvider.canEditAttachment(environment, server, customObject);
                    canDelete = permissionProvider.canDeleteAttachment(environment, server, customObject);
                }

                @Override
                public void onInterrupted(StatusException e) {
                    toastProvider.showError(e.getMessage());
                }

                @Override
                public void onCompleted() {
                    // With no media rows, no gallery is opened.
                    if (galleryItems == null || galleryItems.isEmpty()) return;
                    new Gallery.Builder(server, getActivity(), Mode.PHOTO)
                            .asSignature(false)
                            .canEdit(canEdit)
                            .canDelete(canDelete)
                            .canCreate(permissionProvider.canCreateAttachment(environment, server, customObject))
                            .addItems(galleryItems)
                            .withStartPosition(startPosition)
                            .withFileNamePrefix(getFileNamePrefix())
                            .show(REQUEST_MEDIA_GALLERY);
                }
            }.execute();
        }

        // show video
        private void onVideoClick(CustomAttachment item) {
            showMediaGallery(FlexMediaType.VIDEO, item);
        }

        /**
         * A file already on the device is opened. Otherwise, with internet, a download is offered;
         * without it, an offline error is shown.
         */
        private void onCustomAttachmentClick(CustomAttachment item) {
            if (COAttachmentHelper.localFileExists(item)) {
                openFileForShowing(item);
            } else if (networkManager.isInternetAvailable()) {
                downloadFile(item);
            } else {
                toastProvider.showError(l10n.getStringFor(R.string.custom_attachments_error_downloading_offline));
            }
        }

        /**
         * The confirmation is skipped when the downloader already has this file queued, so
         * repeated clicks do not queue it twice.
         */
        private void downloadFile(CustomAttachment attachment) {
            if (!isFileHasBeenStartedDownloading(attachment)) {
                openDownloadConfirmationDialog(attachment);
            }
        }

        /**
         * Asks the downloader, with a blocking call, whether this server and file name are already
         * queued.
         */
        private boolean isFileHasBeenStartedDownloading(CustomAttachment attachment) {
            String serverFileName = attachment.getFileName();
            return DependencyInjector.getInstance(UseCaseProvider.class).
                    getDownloader().isEnqueuedBlocking(server, serverFileName);
        }

        private void openDownloadConfirmationDialog(final CustomAttachment attachment) {
            // The message is the file name followed by the localized confirmation text.
            String msg = String.format("%s %s", attachment.getFileName(), l10n.getStringFor(R.string.custom_attachments_confirm_downloading_msg));
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create().setTitle(l10n.getStringFor(R.string.custom_attachments_confirm_downloading_title))
                    .setCancelable(true)
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeNegativeButton(l10n.getStringFor(R.string.no))
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            // The download starts only when the current connection type allows
                            // file transfer; otherwise a restriction error is shown.
                            if (Connectivity.isCurrentConnectionAllowedForFileTransfer(getActivity())) {
                                COAttachmentHelper.startDownloadFile(server, attachment, customObject);
                            } else {
                                toastProvider.showError(l10n.getStringFor(R.string.file_downloading_restricted_by_network_type));
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onClearClick() {
                        }
                    }).setVisualValue(msg).build();
            // The dialog tag includes the file name.
            dialogProvider.show(dialog, "info_" + attachment.getFileName());
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final CustomAttachment attachment = adapter.getItem(position);
            if(attachment != null && attachment.asFileFieldValue) {
                // Do not show dialog for readonly fields' attachments
                CField field = CollectionUtils.find(formItems, new Predicate<CField>() {
                    @Override
                    public boolean evaluate(CField field) {
                        return attachment.fieldId.intValue() == field.getId();
                    }
                });

                if(field != null && field.isReadOnly()) {
                    log.toInfo(String.format("Long click on readonly field's attachment %s", attachment.getFileName()));
                    return true;
                }
            }

            showConfirmationDeleteDialog(position);
            return true;
        }

        private void showConfirmationDeleteDialog(final int pos) {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create().setTitle(l10n.getStringFor(R.string.confirmation))
                    .setCancelable(true)
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeNegativeButton(l10n.getStringFor(R.string.no))
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            // The row is read by position when Yes is pressed, not when the long
                            // click happened.
                            CustomAttachment attachment = adapter.getItem(pos);
                            (new DeleteAttachmentTask(attachment)).execute();
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onClearClick() {
                        }
                    }).setVisualValue(l10n.getStringFor(R.string.custom_attachments_confirm_delete_attach)).build();
            dialogProvider.show(dialogFragment, "info_delete");
        }

    }

    /**
     * Binds each attachment to a recycled row that shows its date, author, name, preview, saved
     * marker and sync marker.
     */
    class CustomAttachItemAdapter extends ArrayAdapter<CustomAttachment> {

        private COAttachmentHelper attachmentHelper;
        private float drawableTextSize;
        private int drawableTextOffsetBottom;

        public CustomAttachItemAdapter(Context context) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0);
            // Pixel sizes for the extension label drawn on the default preview.
            drawableTextSize = context.getResources().getDimensionPixelSize(R.dimen.dp7);
            drawableTextOffsetBottom = context.getResources().getDimensionPixelSize(R.dimen.dp4);
            // Needs server, which is why onViewCreated creates the adapter only after reading the
            // arguments.
            attachmentHelper = new COAttachmentHelper(server);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row's views are looked up only when it is first inflated and are kept in a tag
            // holder for reuse.
            if (null == convertView) {
                convertView = View.inflate(getActivity(), R.layout.custom_attachment, null);
                CustomAttachItemAdapter.ViewHolder holder = new CustomAttachItemAdapter.ViewHolder();
                holder.createdAt = (TextView) convertView.findViewById(R.id.createdAt);
                holder.createdBy = (TextView) convertView.findViewById(R.id.createdBy);
                holder.fileName = (TextView) convertView.findViewById(R.id.name);
                holder.preview = (ImageView) convertView.findViewById(androidx.work.R.id.icon);
                holder.saved = (ImageView) convertView.findViewById(R.id.iconSaved);
                holder.iconSync = (ImageView) convertView.findViewById(R.id.iconSync);
                convertView.setTag(holder);
            }
            CustomAttachItemAdapter.ViewHolder holder = (CustomAttachItemAdapter.ViewHolder) convertView.getTag();
            CustomAttachment attachment = getItem(position);

            // The saved marker shows when either the original or the compressed copy exists on
            // storage.
            boolean isSavedOriginal = storageManager.fileExists(attachment.getFileName(), StorageManager.FileType.ORIGINAL);
            boolean isSavedCompressed = storageManager.fileExists(attachment.getFileName(), StorageManager.FileType.COMPRESSED_MEDIA);
            ViewUtils.setVisible(holder.saved, isSavedOriginal || isSavedCompressed);

            String createdAt = "";
            if (attachment.createdAt != null) {
                // A null creation date leaves the column empty.
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
                createdAt = format.format(attachment.createdAt);
            }
            holder.createdAt.setText(createdAt);
            holder.createdBy.setText(attachment.createdBy);
            holder.fileName.setText(attachment.getFileName());
            // The helper shows the attachment preview, with the extension drawable as its
            // fallback.
            attachmentHelper.showPreview(server, attachment, holder.preview, getDefaultPreview(attachment));
            boolean hasOfflineEdit = attachment.offlineEdit != null;
            boolean synced = attachment.isSyncedWithServer();
            // The sync marker shows for a pending offline edit or an unsynced attachment; it is
            // red only when the offline edit failed to sync, and grey otherwise, including for
            // unsynced attachments with no offline edit.
            ViewUtils.setVisible(holder.iconSync, hasOfflineEdit || !synced);
            if (hasOfflineEdit || !synced) {
                holder.iconSync.setImageResource(getIconResource(attachment.offlineEdit));
            }
            return convertView;
        }

        /**
         * Default preview: the file-type background with the extension drawn at the bottom center,
         * using the sizes read in the constructor.
         */
        private Drawable getDefaultPreview(CustomAttachment attachment) {
            String text = attachment.getFileExtension();
            int customAttachDrawable = R.drawable.attachment_file_type_bg;
            return new ViewUtils.TextDrawableBuilder(getContext(), customAttachDrawable)
                    .setText(text)
                    .setTextPosition(ViewUtils.TextDrawableBuilder.TextPosition.BOTTOM_CENTER)
                    .setTextSize(drawableTextSize)
                    .setOffsetVertical(drawableTextOffsetBottom).build();
        }

        private int getIconResource(OfflineEdit offlineEdit) {
            boolean syncError = offlineEdit != null && offlineEdit.isSyncedWithError();
            return syncError ? R.drawable.ic_cached_red : R.drawable.ic_cached_grey;
        }

        /**
         * Caches a row's child views so getView does not look them up again for each bind.
         */
        class ViewHolder {
            TextView createdAt;
            TextView createdBy;
            TextView fileName;
            ImageView preview;
            ImageView iconSync;
            ImageView saved;
        }
    }

    /**
     * Lets a host take the back-navigation result bundle directly instead of going through the
     * navigation manager.
     */
    public interface EventsListener {
        void onBack(Bundle bundle);
    }
}
