/*
 * Prepares a local file as an attachment record of a custom-form instance, then stores it on the
 * server or on the device and uploads its bytes in the background. The submit overloads build the
 * "attachment" CustomObject and a JS environment for it. They run default-value scripts and UI
 * rules in that environment, fill the system fields and turn the non-empty fields into fill
 * parameters kept on the CustomAttachment. createOnServer or saveLocally then consume that
 * SubmitResult, and createOnServer runs submit itself first when the parameters are still null.
 * scheduleUploadFile hands uploads to a one-thread executor that stop() shuts down and the next
 * schedule call recreates.
 */
package com.lanberix.streamline.co.delegates;

import android.content.Context;
import android.text.TextUtils;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.JSUserDirectionPrivilegeProvider;
import com.lanberix.streamline.co.JSUserLocationProvider;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomUIRuleProvider;
import com.lanberix.streamline.co.ui.fragments.form.CustomFormView;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.AttachmentStatuses;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.co_core.ext.UIEvent;
import com.lanberix.streamline.co_core.field.CFFile;
import com.lanberix.streamline.co_core.field.CFReference;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory;
import com.lanberix.streamline.co_js.form.JSCustomFormWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomContext;
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper;
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper;
import com.lanberix.streamline.co_js.wrapper.JSUserWrapper;
import com.lanberix.streamline.co_js.wrapper.JSWindow;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegate;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegateImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.base.ToastType;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.RelatedAttrsRepository;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.js.JSEnvironmentCore;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;
import com.lanberix.streamline.js.wrapper.JSConfirmWrapper;
import com.lanberix.streamline.js.wrapper.JSPromptWrapper;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.net.transmission.UploadBinaryTransmission;
import com.lanberix.streamline.utils.Connectivity;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@Global
public class CustomAttachmentsProcessorImpl implements CustomAttachmentsProcessor {

    /**
     * Static so the static nested JS wrapper classes, which have no outer instance, can log
     * through it too.
     */
    static final Logger log = LoggerFactory.getLogger(CustomAttachmentsProcessorImpl.class);

    /**
     * Format for the created-at field: four-digit year, 24-hour time with seconds, and a numeric
     * zone offset such as +0000.
     */
    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * Aliases that initAttachmentFields uses to recognise system fields of the attachment object;
     * they are compared with field.getAlias() exactly.
     */
    private static final String ALIAS_FIELD_TARGET_RECORD = "target_record";
    private static final String ALIAS_FIELD_FIELD = "field";
    /**
     * The file-name field has two possible aliases; isFileNameField picks CO1 or CO2 through
     * isCO2().
     */
    private static final String ALIAS_FIELD_FILE_NAME_CO1 = "file_file_name";
    private static final String ALIAS_FIELD_FILE_NAME_CO2 = "file_name";
    private static final String ALIAS_FIELD_FILE_CONTENT_TYPE = "file_content_type";
    private static final String ALIAS_FIELD_FILE_SIZE = "file_size";
    /**
     * Position aliases also come in CO1/CO2 pairs, selected by isCO2() in the isSysPosition*
     * helpers.
     */
    public static final String ALIAS_FIELD_SYS_POSITION_LATITUDE_CO1 = "sys_position_lat";
    public static final String ALIAS_FIELD_SYS_POSITION_LONGITUDE_CO1 = "sys_position_long";
    public static final String ALIAS_FIELD_SYS_POSITION_ALTITUDE_CO1 = "sys_position_alt";
    public static final String ALIAS_FIELD_SYS_POSITION_LATITUDE_CO2 = "p_lat";
    public static final String ALIAS_FIELD_SYS_POSITION_LONGITUDE_CO2 = "p_lon";
    public static final String ALIAS_FIELD_SYS_POSITION_ALTITUDE_CO2 = "p_alt";

    /**
     * Used only to check whether the current connection may transfer files before an upload
     * starts.
     */
    @Dependency
    protected Context context;

    @Dependency(type = ToastProviderImpl.class)
    protected ToastProvider toastProvider;

    @Dependency(type = DialogProviderImpl.class)
    protected DialogProvider dialogProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency(type = CompressFileDelegateImpl.class)
    protected CompressFileDelegate compressFileDelegate;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = CustomFieldProviderImpl.class)
    protected CustomFieldProvider fieldProvider;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    /**
     * Supplies the UI rules that executeUIRuleFor filters by event.
     */
    @Dependency(type = CustomUIRuleProvider.class)
    protected CustomResourceProvider<CustomUIRule> uiRuleProvider;

    @Dependency(type = CustomPrivilegeProviderImpl.class)
    protected CustomObjectPrivilegeProvider privilegeProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider streamlineResourceProvider;

    /**
     * Fetched in the constructor from RepositoryProvider rather than injected, so that provider
     * must be registered before this class is instantiated.
     */
    private final PositionsRepository positionsRepository;
    private final RelatedAttrsRepository relatedAttrsRepository;

    /**
     * A fixed pool of one thread, so scheduled uploads run one at a time in the order they were
     * submitted. stop() shuts it down and scheduleUploadFile replaces it, which is why the field
     * is not final.
     */
    private ThreadPoolExecutor uploadFilesExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

    public CustomAttachmentsProcessorImpl() {
        RepositoryProvider repositoryProvider = DependencyInjector.getInstance(RepositoryProvider.class);
        positionsRepository = repositoryProvider.getPositionsRepository();
        relatedAttrsRepository = repositoryProvider.getRelatedAttrsRepository();
    }

    /**
     * Builds a CustomAttachment from the local file, the current device position and the current
     * user. It runs the attachment's default scripts and ON_LOAD rules, fills system fields, and
     * then runs the form's ON_ATTACHMENT_ADD rules with the attachment exposed as "attachment". A
     * rename by those rules is applied to the stored file. Last come the attachment's ON_SUBMIT
     * rules, whose failure marks the result cancelled. Nothing is sent or saved here.
     */
    @Override
    public SubmitResult submit(CustomFormView form, int attId, File localFile, CField field, boolean isFileFieldValue) throws StatusException {
        log.toDebug(String.format("Submit attachment %s", localFile.getAbsolutePath()));

        final String server = form.getServer();
        // The position comes from the repository's latest known position; initAttachmentFields
        // copies it into the position fields.
        final DeviceLocationPoint devLoc = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition());
        CustomAttachment attachment = new CustomAttachment(devLoc, localFile.getName());
        attachment.id = attId;
        attachment.status = AttachmentStatuses.CREATE;
        attachment.fieldId = field.getId();
        attachment.localAbsolutePath = localFile.getAbsolutePath();
        // Kept on the attachment so createOnServer can send the parent instance's parameters
        // together with the attachment.
        attachment.parentInstanceParameters = form.getInstance().getFillParameters();
        attachment.canCreateOffline = form.canAttachOffline();
        attachment.asFileFieldValue = isFileFieldValue;
        attachment.createdBy = userProvider.getCurrentUser(server).getFullName();
        attachment.fileSize = localFile.length();
        // For a file-field value, auto-delete is taken from the FILE field's own flag; the &&
        // check keeps the CFFile cast from running on other field types. Photo attachments use the
        // field's photo flag instead.
        if (isFileFieldValue) {
            attachment.autoDeleteFileAfterSend = field.getType() == CFType.FILE && ((CFFile) field).isAutoDeleteFile();
        } else {
            attachment.autoDeleteFileAfterSend = field.isAutoDeletePhoto();
        }

        //prepare "attachment" object
        CustomObject attachmentObject = coProvider.getCustomBy("attachment", server);
        buildObject(attachmentObject);
        attachmentObject = coProvider.getCustomBy(attachmentObject.getId(), server);
        List<CField> fields = attachmentObject.makeFieldsList();

        // The privilege is passed into the JS user wrapper, so scripts see the user's access level
        // for the attachment object.
        final PrivilegeLevel curPrivilege = privilegeProvider.getPrivilegeForCO(server, attachmentObject.getId());

        // Record id -1 is used together with the "create" action that configureJSEnvironment puts
        // in the JS context.
        final JSEnvironment attJSEnv = configureJSEnvironment(server, attachmentObject, -1, curPrivilege, fields);
        // Stays null until the form environment is built, so the finally block releases it only if
        // it was created.
        JSEnvironment formJSEnv = null;
        try {
        // Default-value scripts run before the ON_LOAD rules, so those rules already see the
        // defaults.
        applyDefaultScript(server, attJSEnv, fields);

        //execute attachment UI Rule ON_LOAD
        executeUIRuleFor(form.getServer(), attachmentObject, attJSEnv, UIEvent.ON_LOAD);

        // copyFile clears copyBeforeSend and moves localAbsolutePath to the copy on success. If
        // the copy fails it only logs, and the attachment keeps pointing at the original file.
        if (attachment.copyBeforeSend) {
            //copy file in device directory
            copyFile(attachment);
        }

        // These ids become the target_record value, e.g. CO id 12 and CI id 345 give "12/345".
        int ownerCOId = form.getInstance().getCoID();
        int ownerCIId = form.getInstance().getCiID();

        //init edit fields
        initAttachmentFields(server, ownerCOId, ownerCIId, fields, attachment);

        //prepare custom form
        CustomObject formCO = form.getCO();
        // The form's own environment is separate from attJSEnv; it runs the form's rules, not the
        // attachment's.
        formJSEnv = JSEnvironmentHelper.makeForCustomFormView(form, false);

        //add attachment field to form
        CustomInstance ci = new CustomInstance(server, attachmentObject.getId(), -1);
        JSCustomInstanceWrapper ciWrapper = new JSCustomInstanceWrapper(server, attachmentObject, fields, ci);
        formJSEnv.changeFieldOnRuntime("attachment", ciWrapper);
        executeUIRuleFor(form.getServer(), formCO, formJSEnv, UIEvent.ON_ATTACHMENT_ADD);

        //check if fileName was changed from JS
        CField fileNameField = CollectionUtils.find(fields, field1 -> isFileNameField(field1));
        if (!attachment.getFileName().equals(fileNameField.getValue())) {
            log.toTrace(String.format("Attachment was renamed to %s", fileNameField.getValue()));
            File renamed = storageManager.rename(attachment.localAbsolutePath, fileNameField.getValue());
            attachment.localAbsolutePath = renamed.getAbsolutePath();
            attachment.serverRelativePath = "";
        }
        //prepare instance parameters for future create on server
        attachment.attachmentParameters = toFillParameters(fields);

        //execute attachment ui rule {submit}
        SubmitResult result = new SubmitResult();

        result.instance = form.getInstance();
        result.attachment = attachment;
        // Any failing ON_SUBMIT rule makes executeUIRuleFor return false, which marks the result
        // as cancelled.
        result.cancelled = !executeUIRuleFor(form.getServer(), attachmentObject, attJSEnv, UIEvent.ON_SUBMIT);
        // Both environments are released in the finally block, also when an exception is thrown
        // above.
        return result;
        } finally {
            if (formJSEnv != null) {
                formJSEnv.release();
            }
            attJSEnv.release();
        }
    }

    /**
     * Same preparation for an existing instance, without a form. It has no ON_ATTACHMENT_ADD step
     * and no rename check, and it takes the owner ids from the instance. createOnServer calls it
     * when the attachment has no parameters yet.
     */
    @Override
    public SubmitResult submit(String server, CustomInstance instance, CustomAttachment attachment) throws StatusException {
        CustomObject attachmentObject = coProvider.getCustomBy("attachment", server);
        buildObject(attachmentObject);
        attachmentObject = coProvider.getCustomBy(attachmentObject.getId(), server);
        List<CField> fields = attachmentObject.makeFieldsList();

        final PrivilegeLevel curPrivilege = privilegeProvider.getPrivilegeForCO(server, attachmentObject.getId());

        final JSEnvironment attJSEnv = configureJSEnvironment(server, attachmentObject, -1, curPrivilege, fields);
        applyDefaultScript(server, attJSEnv, fields);

        //execute attachment UI Rule ON_LOAD
        executeUIRuleFor(server, attachmentObject, attJSEnv, UIEvent.ON_LOAD);

        if (attachment.copyBeforeSend) {
            //copy file in device directory
            copyFile(attachment);
        }

        initAttachmentFields(server, instance.getCoID(), instance.getCiID(), fields, attachment);

        //prepare instance parameters for future create on server
        attachment.attachmentParameters = toFillParameters(fields);

        //execute attachment ui rule {submit}
        SubmitResult result = new SubmitResult();
        result.instance = instance;
        result.attachment = attachment;
        result.cancelled = !executeUIRuleFor(server, attachmentObject, attJSEnv, UIEvent.ON_SUBMIT);
        // Released right after the ON_SUBMIT rules; this overload creates no form environment.
        attJSEnv.release();

        return result;
    }

    /**
     * Callers only ever get a StatusException. One from tryToBuildCO is logged and rethrown as is,
     * and any other exception is logged and wrapped with its message.
     */
    private void buildObject(CustomObject attachmentObject) throws StatusException {
        int coId = attachmentObject.getId();
        try {
            coProvider.tryToBuildCO(coId, attachmentObject.getServer());
        } catch (StatusException e) {
            log.toError(e);
            throw e;
        } catch (Exception e) {
            log.toError(e);
            throw new StatusException(e.getMessage());
        }
    }

    /**
     * Returns right after queueing; the compress and upload work runs later on the executor
     * thread.
     */
    @Override
    public void scheduleUploadFile(final String server, final CustomAttachment attachment) {
        //renew if needed
        if (uploadFilesExecutor == null || uploadFilesExecutor.isShutdown()) {
            uploadFilesExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }

        uploadFilesExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Without an approved logged-in user the task logs and returns, and this method
                // does not queue the upload again.
                if (!userProvider.hasApprovedLoggedUser()) {
                    log.toError(String.format("Cannot upload file for %s no one logged in user", attachment));
                    return;
                }

                log.toDebug(String.format("Upload file for attachment %s", attachment));

                String fileName = attachment.getFileName();

                //cancel current uploading...
                if (alreadyUploading(fileName)) {
                    log.toTrace(String.format("Already uploading, cancel and upload new file for %s", fileName));
                    cancelCurrentUploading(fileName);
                }

                try {
                    //delete old compressed files
                    if (storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)) {
                        storageManager.deleteFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
                    }

                    //compress file (if needed)
                    compressFileDelegate.compressFileIfNeeded(fileName);

                    //get file from storage
                    File file;

                    // The compressed copy is sent when there is one. The original is then removed
                    // only if "save_photo_orig_size" is false; the default of true keeps it.
                    if (storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA)) {
                        file = storageManager.getFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
                        if (!configProvider.getBoolBy("save_photo_orig_size", true)) {
                            storageManager.deleteFile(fileName, StorageManager.FileType.ORIGINAL);
                        }
                    } else {
                        file = storageManager.getFile(fileName);
                    }

                    //prepare file meta
                    FileHelper fileHelper = new FileHelper();
                    Map<String, String> description = new HashMap<>(fileHelper.getFileInfo(file));

                    int attId = attachment.id;
                    // The attachment id and auto-delete flag go with the transmission, so the
                    // network layer can link the upload to the record and remove the file
                    // afterwards.
                    BinaryTransmission transmission = networkManager.makeUploadMediaForCO(server, file, description,
                            attId, attachment.autoDeleteFileAfterSend
                    );
                    ((UploadBinaryTransmission) transmission).setFileAbsolutePath(file.getAbsolutePath());

                    // On an allowed connection the upload runs now on this thread. Otherwise the
                    // transmission is only marked WAIT_FOR_TURN and is not executed here.
                    if (Connectivity.isCurrentConnectionAllowedForFileTransfer(context)) {
                        networkManager.executeBinaryTransmission(transmission);
                    } else {
                        //put to wait for turn queue
                        transmission.setState(Transmission.State.WAIT_FOR_TURN);
                    }

                } catch (FileNotFoundException e) {
                    log.toError(e);
                }

            }
        });
    }

    @Override
    public void stop() {
        log.toDebug("Stop attachments processor");
        if(uploadFilesExecutor != null && !uploadFilesExecutor.isShutdown()) {
            uploadFilesExecutor.shutdown();
        }
    }

    @Override
    public boolean mediaIsSending() {
        return uploadFilesExecutor != null && !uploadFilesExecutor.isShutdown() && uploadFilesExecutor.getActiveCount() > 0;
    }

    /**
     * A missing transmission counts as not uploading, whether signalled by null or by
     * NoSuchElementException. Any other error is logged and also treated as not uploading, so the
     * upload goes ahead.
     */
    private boolean alreadyUploading(String fileName) {
        try {
            BinaryTransmission transmission = networkManager.getTransmissionBy(fileName, Transmission.Type.UPLOAD);
            return transmission != null && transmission.getState() != Transmission.State.COMPLETED;
        } catch (NoSuchElementException ex) {
            //no upload transmission for this file
            return false;
        } catch (Exception e) {
            log.toError(e);
            return false;
        }
    }

    /**
     * Stops the transmission before deleting it by id. Errors are logged only, and the caller goes
     * on with the new upload anyway.
     */
    private void cancelCurrentUploading(String fileName) {
        try {
            BinaryTransmission transmission = networkManager.getTransmissionBy(fileName, Transmission.Type.UPLOAD);
            if (transmission != null && transmission.getState() != Transmission.State.COMPLETED) {
                transmission.setState(Transmission.State.STOPPED);
                networkManager.deleteBinaryTransmission(transmission.getID());
            }
        } catch (Exception e) {
            log.toError(e);
        }
    }

    /**
     * All three attachment fields are changed only after the copy succeeds. On an IOException or a
     * NotEnoughFreeSpaceException none of them changes, even if the destination file was already
     * created.
     */
    private void copyFile(CustomAttachment attachment) {
        try {
            String fileName = makeDestinationFileNameBeforeCopy(attachment);
            storageManager.createFile(fileName);
            File dstFile = storageManager.getFile(fileName);
            File srcFile = new File(attachment.localAbsolutePath);
            storageManager.copy(srcFile, dstFile);
            attachment.serverRelativePath = fileName;
            // Cleared so a later submit of the same attachment does not copy the file again.
            attachment.copyBeforeSend = false;

            //update localAbsolutePath
            attachment.localAbsolutePath = dstFile.getAbsolutePath();

        } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
            log.toError(e);
        }
    }

    /**
     * Uses the valid-file-name form of the source name. If that name is taken, the smallest free
     * numeric prefix from 1 is added: with "photo.jpg" and "1_photo.jpg" present, the result is
     * "2_photo.jpg".
     */
    protected String makeDestinationFileNameBeforeCopy(CustomAttachment attachment) {
        String fileName = Converter.toValidFileName(StringUtils.getFileNameFromPath(attachment.localAbsolutePath));
        if (!storageManager.isFileExist(fileName)) {
            return fileName;
        }
        int idx = 1;
        while (storageManager.isFileExist(String.format("%d_%s", idx, fileName))) {
            ++idx;
        }

        return String.format("%d_%s", idx, fileName);
    }

    /**
     * Creates the attachment record on the server for the owning instance and marks the attachment
     * object's related attributes unreliable. It then marks the attachment SYNC with its new id
     * and saves the instance's attachments. A null instance or attachment makes it return without
     * doing anything.
     */
    @Override
    public void createOnServer(String server, SubmitResult result, boolean createAttachment) throws StatusException {
        CustomInstance instance = result.instance;
        CustomAttachment attachment = result.attachment;

        if (instance == null || attachment == null) {
            return;
        }

        log.toDebug(String.format("Create attachment on server, status '%s', fileName '%s'",
                attachment.status, attachment.getFileName()));

        if (attachment.attachmentParameters == null) {
            log.toError("Make submit before create on server");
            // submit writes attachmentParameters onto this same attachment object. If its
            // ON_SUBMIT rules fail, nothing is created.
            SubmitResult submitResult = submit(server, instance, attachment);
            if (submitResult.cancelled) {
                return;
            }
        }

        // Taken from the injector on each call instead of a field.
        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

        CustomInstance attachmentInstance = instanceProvider.createAttachmentOnServer(server,
                instance.getCoID(), instance.getCiID(),
                attachment.fieldId, attachment.asFileFieldValue,
                attachment.attachmentParameters, attachment.parentInstanceParameters);

        // Looked up and built again to get the attachment object id for the related-attribute
        // step.
        CustomObject attachmentObject = coProvider.getCustomBy("attachment", server);
        buildObject(attachmentObject);

        //make unreliable related attrs
        relatedAttrsRepository.makeUnreliableBlocking(server, attachmentObject.getId());

        //update attachment id
        attachment.id = attachmentInstance.getCiID();

        //update offline edit
        attachment.offlineEdit = null;

        //update attachment status
        attachment.status = AttachmentStatuses.SYNC;

        //update inner attachment
        if (createAttachment) {
            // A new attachment is appended. Otherwise the first entry with the same file name gets
            // the server id and SYNC status, and if none matches the list is saved unchanged.
            instance.getAttachments().add(attachment);
        } else {
            for (CustomAttachment customAttachment : instance.getAttachments()) {
                if (customAttachment.getFileName().equals(attachment.getFileName())) {
                    customAttachment.id = attachmentInstance.getID();
                    customAttachment.offlineEdit = null;
                    customAttachment.status = AttachmentStatuses.SYNC;
                    break;
                }
            }
        }

        instanceProvider.saveAttachments(instance);
    }

    /**
     * Records an attachment on the device without contacting the server. For a new attachment it
     * creates the list if needed, sets status CREATE and appends it. For an existing one it only
     * marks the first entry with the same file name, and only when offlineEdited is true. The
     * instance's attachments are saved in both cases.
     */
    @Override
    public void saveLocally(CustomInstance instance, CustomAttachment attachment, boolean createAttachment, boolean offlineEdited) {
        log.toDebug(String.format("Create attachment locally, fileName '%s', instance '%d'",
                attachment.getFileName(), instance.getCiID()));

        if (!createAttachment) {
            for (CustomAttachment customAttachment : instance.getAttachments()) {
                if (customAttachment.getFileName().equals(attachment.getFileName())) {
                    if (offlineEdited) {
                        customAttachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.CREATE);
                    }
                    break;
                }
            }
        } else {
            if (instance.getAttachments() == null) {
                instance.setAttachments(new ArrayList<CustomAttachment>(1));
            }
            attachment.status = AttachmentStatuses.CREATE;
            if (offlineEdited) {
                attachment.offlineEdit = new OfflineEdit(OfflineEdit.Type.CREATE);
            }
            instance.getAttachments().add(attachment);
        }

        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        instanceProvider.saveAttachments(instance);
    }

    /**
     * Before each compile the "field" global is bound to the current field, which is how the
     * wrapped default-value script knows which field it sets. Fields without a script are skipped.
     */
    private void applyDefaultScript(String server, JSEnvironment jsEnvironment, List<CField> fields) {
        for (CField field : fields) {
            String defValScript = field.getDefaultValueScript();
            if (!TextUtils.isEmpty(defValScript)) {
                jsEnvironment.changeFieldOnRuntime("field", new JSCustomFieldWrapper(server, field));
                jsEnvironment.compileScript(COBakedJSScriptsFactory.getDefaultValueScript(defValScript));
            }
        }
    }

    /**
     * For each field the first matching branch wins. A file-size field with size 0, an id field
     * with a null fieldId, or a position field without a location falls through to the later
     * branches, down to the dynamic fill parameter lookup.
     */
    private void initAttachmentFields(String server, int coId, int ciId, List<CField> fields, CustomAttachment attachment) {

        DeviceLocationPoint locationPoint = attachment.locationPoint;

        for (CField field : fields) {
            if (isFileNameField(field)) {
                field.setValue(attachment.getFileName());
            } else if (isFileContentTypeField(field)) {
                field.setValue(attachment.getFileExtension());
            } else if (isFileSizeField(field) && attachment.fileSize > 0) {
                field.setValue(String.valueOf(attachment.fileSize));
            } else if (field.isCreatedAtField()) {
                // Created per call; the pattern adds the zone offset to the created-at value.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
                field.setValue(dateFormat.format(attachment.createdAt));
            } else if (field.isCreatedByField()) {
                // The cast is based only on isCreatedByField() being true for this field.
                CFReference createdByField = (CFReference) field;
                createdByField.setValue(String.valueOf(userProvider.getCurrentUser(server).getId()));

                // When the user has an instance, the default value is set to that user as a JSON
                // ReferenceValue in addition to the plain user id.
                CustomInstance instance = userProvider.getCurrentUser(server).getInstance();
                if (instance != null) {
                    ReferenceValue refVal = new ReferenceValue(instance, userProvider.getCurrentUser(server).getFullName());
                    createdByField.setDefaultValue(Converter.toJSON(refVal));
                    createdByField.clearData();
                }
            } else if (isTargetRecordField(field)) {
                // Written as "coId/ciId", e.g. "12/345".
                field.setValue(String.format("%s/%s", coId, ciId));
            } else if ((isFieldIdField(field) || field.isParentFieldIdField()) && attachment.fieldId != null) {
                field.setValue(String.valueOf(attachment.fieldId));
            } else if (locationPoint != null && isSysPositionField(field)) {
                if (isSysPositionLatitudeField(field)) {
                    field.setValue(String.valueOf(locationPoint.getLatitude()));
                } else if (isSysPositionLongitudeField(field)) {
                    field.setValue(String.valueOf(locationPoint.getLongitude()));
                } else if (isSysPositionAltitudeField(field)) {
                    field.setValue(String.valueOf(locationPoint.getAltitude()));
                }
            } else {
                // Other fields take a dynamic value from the attachment's parameters when one
                // matches the field id.
                CustomFillParameter fillParameter = COFieldHelper.findDynamicFor(field.getId(), attachment.attachmentParameters);
                if (fillParameter != null) {
                    COFieldHelper.applyDynamic(field, fillParameter);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // internals
    ///////////////////////////////////////////////////////////////////////////

    private boolean isSysPositionField(CField field) {
        return isSysPositionLatitudeField(field) || isSysPositionLongitudeField(field) || isSysPositionAltitudeField(field);
    }

    /**
     * Like the other CO1/CO2 checks, this compares against the CO2 alias when isCO2() is true and
     * the CO1 alias otherwise.
     */
    private boolean isSysPositionLatitudeField(CField field) {
        return isCO2()
                ? field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_LATITUDE_CO2)
                : field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_LATITUDE_CO1);
    }

    private boolean isSysPositionLongitudeField(CField field) {
        return isCO2()
                ? field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_LONGITUDE_CO2)
                : field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_LONGITUDE_CO1);
    }

    private boolean isSysPositionAltitudeField(CField field) {
        return isCO2()
                ? field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_ALTITUDE_CO2)
                : field.getAlias().equals(ALIAS_FIELD_SYS_POSITION_ALTITUDE_CO1);
    }

    private boolean isFileNameField(CField field) {
        return isCO2()
                ? field.getAlias().equals(ALIAS_FIELD_FILE_NAME_CO2)
                : field.getAlias().equals(ALIAS_FIELD_FILE_NAME_CO1);
    }

    private boolean isFileContentTypeField(CField field) {
        return field.getAlias().equals(ALIAS_FIELD_FILE_CONTENT_TYPE);
    }

    private boolean isFileSizeField(CField field) {
        return field.getAlias().equals(ALIAS_FIELD_FILE_SIZE);
    }

    private boolean isFieldIdField(CField field) {
        return field.getAlias().equals(ALIAS_FIELD_FIELD);
    }

    private boolean isTargetRecordField(CField field) {
        return field.getAlias().equals(ALIAS_FIELD_TARGET_RECORD);
    }

    /**
     * True only when the configured engine value is strictly above 1.0: 1.0 selects the CO1
     * aliases, 2.0 the CO2 ones.
     */
    private boolean isCO2() {
        return ConfigHelper.getCoEngine(configProvider) > 1.0;
    }

    /**
     * Capacity is the field count, and trimToSize then drops the slots left by skipped empty
     * fields.
     */
    private ArrayList<CustomFillParameter> toFillParameters(List<CField> fields) {
        ArrayList<CustomFillParameter> parameters = new ArrayList<>(fields.size());
        for (CField field : fields) {
            if (!field.isEmpty()) {
                parameters.add(new CustomFillParameter(field));
            }
        }
        parameters.trimToSize();
        return parameters;
    }

    /**
     * Runs the object's rules for one event in their sort order. ON_SUBMIT rules use
     * compileFunction, and the first failure returns false and skips the rest. Rules for other
     * events all run, and any failure makes the result false. No matching rules gives true.
     * Example: three ON_LOAD rules with the second failing all run and yield false.
     */
    private boolean executeUIRuleFor(String server, CustomObject customObject, JSEnvironment jsEnvironment, UIEvent forEvent) {
        int coId = customObject.getId();
        List<CustomUIRule> uiRules = uiRuleProvider.getResources(server, coId);
        // Sorts the list returned by the provider in place.
        Collections.sort(uiRules, COComparators.uiRulesByOrder());

        boolean result = true;

        for (CustomUIRule uiRule : uiRules) {
            if (uiRule.action == forEvent) {
                log.toTrace(String.format("Execute UI rule: %s", uiRule.name));
                if (forEvent == UIEvent.ON_SUBMIT) {
                    if (!jsEnvironment.compileFunction(uiRule.script, true)) {
                        return false;
                    }
                } else if (!jsEnvironment.compileScript(uiRule.script)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Builds an environment exposing "ctx" (action "create", the current user and a wrapper of a
     * new instance), "form" and "window". alert is routed to toasts, and confirm and prompt answer
     * without asking the user.
     */
    private JSEnvironment configureJSEnvironment(String server, CustomObject customObject, int ciId, PrivilegeLevel privilege, final List<CField> fieldsList) {
        JSUserWrapper jsCurrentUser = new JSUserWrapper(userProvider.getCurrentUser(server));
        jsCurrentUser.setCurrentUserLocationProvider(new JSUserLocationProvider(positionsRepository));
        jsCurrentUser.setCurrentUserPrivilegeProvider(new JSUserDirectionPrivilegeProvider(privilege));
        jsCurrentUser.setResourceProvider(streamlineResourceProvider);

        CustomInstance ci = new CustomInstance(server, customObject.getId(), ciId);
        JSCustomInstanceWrapper jsCiWrapper = new JSCustomInstanceWrapper(server, customObject, fieldsList, ci);

        // initialize JS context environment
        JSCustomContext jsContext = new JSCustomContext(server);
        jsContext.action = "create";
        jsContext.currentUser = jsCurrentUser;
        jsContext.instance = jsCiWrapper;
        JSCustomFormWrapper jsFormWrapper = new JSCustomFormWrapper(null, jsCiWrapper);

        return new JSEnvironmentCore.Builder(server)
                .insertJSField("ctx", jsContext)
                .insertJSField("form", jsFormWrapper)
                .insertJSField("window", new JSWindow())
                .defineSystemAlertFunction(new AlertWrapper())
                .defineSystemConfirmFunction(new ConfirmWrapper())
                .defineSystemPromptFunction(new PromptWrapper())
                .buildEnvironment();
    }

    /**
     * Maps the numeric type to a ToastType: INFO and WARNING get their own toasts, and any other
     * value is shown as an error. Being static, it gets the toast provider from the injector
     * instead of the outer field.
     */
    private static final class AlertWrapper implements JSAlertWrapper {

        @Override
        public void alert(String msg, int type) {
            ToastType toastType = ToastType.Companion.getByValue(type);
            switch (toastType) {
                case INFO:
                    DependencyInjector.getInstance(ToastProviderImpl.class).showInfo(null, msg);
                    break;
                case WARNING:
                    DependencyInjector.getInstance(ToastProviderImpl.class).showWarning(null, msg);
                    break;
                default:
                    DependencyInjector.getInstance(ToastProviderImpl.class).showError(null, msg);
                    break;
            }
        }
    }

    /**
     * Logs the message and always returns true, so scripts go on as if the user had confirmed.
     */
    private static final class ConfirmWrapper implements JSConfirmWrapper {
        @Override
        public Boolean confirm(String msg) {
            log.toError(String.format("Confirm not supported for attachment submit process: %s", msg));
            return true;
        }
    }

    /**
     * Logs and returns the default text, e.g. prompt("Name?", "x") yields "x".
     */
    private static final class PromptWrapper implements JSPromptWrapper {
        @Override
        public String prompt(String msg, String defaultText) {
            log.toError(String.format("Prompt not supported for attachment submit process: '%s' and '%s'", msg, defaultText));
            return defaultText;
        }
    }
}
