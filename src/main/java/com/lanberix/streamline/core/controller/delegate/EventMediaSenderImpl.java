/*
 * Uploads the media files of a created event. onReportCreated collects file names from the media
 * values and media attributes of the event's dynamic parameters and filters them. It stores one
 * EventMediaState row per file and submits each row to a single-thread executor. Each task checks
 * for an approved user and compresses the file if configured. It then builds an upload whose
 * description holds event, path and file details, runs it or marks it PROBLEM, and deletes the
 * row. restore re-submits all stored rows, including rows left by tasks that stopped early.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventMediaState;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Connectivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@Global
public class EventMediaSenderImpl implements EventMediaSender{

    private static final Logger log = LoggerFactory.getLogger(EventMediaSenderImpl.class);
    @Dependency(type = Context.class)
    protected Context context;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = CompressFileDelegateImpl.class)
    protected CompressFileDelegate compressFileDelegate;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;
    /**
     * Keeps only files that have no upload transmission yet, which shows as getTransmissionBy
     * throwing NoSuchElementException. As a side effect, an existing upload in PROBLEM state is
     * re-executed, and that file is dropped from the new list.
     */
    private final Predicate<SendInfo> PREDICATE_ONLY_NEW_TRANSMISSIONS = new Predicate<SendInfo>(){
        @Override
        public boolean evaluate(SendInfo sendInfo){
            try{
                BinaryTransmission transmission = networkManager.getTransmissionBy(sendInfo.fileName, Transmission.Type.UPLOAD);
                if(transmission.getState() == Transmission.State.PROBLEM){
                    networkManager.executeBinaryTransmission(transmission);
                }
            }
            catch(NoSuchElementException e){
                return true;
            }
            return false;
        }
    };
    /**
     * Keeps only files that the storage manager reports as present.
     */
    private final Predicate<SendInfo> PREDICATE_ONLY_EXISTED_FILES = new Predicate<SendInfo>(){
        @Override
        public boolean evaluate(SendInfo sendInfo){
            return storageManager.isFileExist(sendInfo.fileName);
        }
    };
    /**
     * A single worker, so uploads run one at a time in submission order. clear replaces it.
     */
    private ThreadPoolExecutor sendMediaExecutor;

    /**
     * newFixedThreadPool returns a ThreadPoolExecutor; the cast gives access to getActiveCount for
     * mediaIsSending.
     */
    public EventMediaSenderImpl(){
        sendMediaExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

    @Override
    public void onReportCreated(Event report){
        log.toDebug(String.format("Event media sender: on report created for %s", report));
        // Built once per event and copied into each file's description.
        Map<String, String> eventInfo = new HashMap<>();
        addEventInfo(eventInfo, report);

        List<SendInfo> sendInfoList = collectSendInfo(report);

        // The transmission filter runs first, so a PROBLEM retry happens even for a file that no
        // longer exists on disk.
        CollectionUtils.filter(sendInfoList, PREDICATE_ONLY_NEW_TRANSMISSIONS);
        CollectionUtils.filter(sendInfoList, PREDICATE_ONLY_EXISTED_FILES);

        // Nothing is stored or queued when no file survives the filters.
        if(sendInfoList.isEmpty()){
            return;
        }

        List<EventMediaState> statesForStore = new ArrayList<>(sendInfoList.size());

        for(SendInfo sendInfo : sendInfoList){
            EventMediaState eventMediaState = new EventMediaState();
            eventMediaState.fileName = sendInfo.fileName;

            eventMediaState.desc = makeFileInfo(eventInfo, sendInfo);
            statesForStore.add(eventMediaState);
        }

        // A failed save is only logged. The files are still queued, but restore cannot find them
        // later.
        try{
            getDao().saveBulk(statesForStore);
        }
        catch(Exception e){
            log.toError(e);
        }

        enqueue(statesForStore);
    }

    /**
     * Works on a copy so per-file entries don't leak into the shared event map. File details are
     * added last, so they overwrite any key with the same name.
     */
    private HashMap<String, String> makeFileInfo(Map<String, String> eventInfo, SendInfo sendInfo){
        HashMap<String, String> fileInfo = new HashMap<>(eventInfo);
        if(!TextUtils.isEmpty(sendInfo.path)){
            fileInfo.put(l10n.getStringFor(R.string.path_to_item), sendInfo.path);
        }

        FileHelper fileHelper = new FileHelper();
        fileInfo.putAll(fileHelper.getFileInfo(storageManager.getFile(sendInfo.fileName)));
        return fileInfo;
    }

    /**
     * Keys are localized labels. The event id is left out for events created offline, and the site
     * is shown as "ID (name)", for example "S12 (Main)".
     */
    private void addEventInfo(Map<String, String> eventInfo, Event event){
        if(!event.isCreatedInOffline()){
            eventInfo.put(l10n.getStringFor(R.string.event_id), String.valueOf(event.getID()));
        }
        eventInfo.put(l10n.getStringFor(R.string.activity), String.valueOf(event.activity.getName()));
        Site site = event.site;
        if(site != null){
            eventInfo.put(l10n.getStringFor(R.string.site), String.format("%s (%s)", site.getSiteID(), site.getName()));
        }
    }

    /**
     * For each dynamic parameter, two kinds of file are added. A non-empty MEDIA value is added
     * unless the template item with the same id is marked as from the portal. Each audio, video or
     * photo attribute whose content type is neither null nor PORTAL is also added. One parameter
     * can yield several entries that share a path.
     */
    private List<SendInfo> collectSendInfo(Event report){
        List<SendInfo> sendInfoList = new ArrayList<>();
        for(FlexDynamic flexDynamic : report.getDynamicParametersFromLocal()){
            String path = makePathString(report.getTemplate().getContent(), flexDynamic);
            if(flexDynamic.getFlexType() == FlexType.MEDIA){
                if(!TextUtils.isEmpty(flexDynamic.getValue())){

                    boolean isSent = false;
                    // The loop does not stop at a match, so the last matching template item
                    // decides.
                    for(FlexBase base : report.getTemplate().getContent()){
                        if(base.getType() == FlexType.MEDIA && base.getId().equals(flexDynamic.getId())){
                            FlexMedia media = (FlexMedia) base;
                            isSent = media.isFromPortal();
                        }
                    }

                    if(!isSent){
                        log.toTrace(String.format("Media object found with id: '%s' value: '%s'", flexDynamic.getId(), flexDynamic.getValue()));
                        sendInfoList.add(new SendInfo(flexDynamic, flexDynamic.getValue(), path));
                    }
                    else{
                        log.toTrace(String.format("Media object found with id: '%s' value: '%s'. Ignored, already uploaded", flexDynamic.getId(), flexDynamic.getValue()));
                    }
                }
            }

            for(FlexAttribute flexAttribute : flexDynamic.getAttributes()){
                FlexAttributeType type = flexAttribute.getType();
                if(type == FlexAttributeType.AUDIO || type == FlexAttributeType.VIDEO || type == FlexAttributeType.PHOTO){

                    MediaAttributeContent content = (MediaAttributeContent) flexAttribute.getValue();

                    // A null content type counts as already uploaded, so that attribute is
                    // skipped.
                    boolean isSent =  content.type == null || content.type == MediaAttributeContent.MediaContentType.PORTAL;

                    if(!isSent){
                        log.toTrace(String.format("Media attribute found for object with id: '%s'", flexDynamic.getId()));
                        sendInfoList.add(new SendInfo(flexDynamic, content.fileName, path));
                    }
                    else{
                        log.toTrace(String.format("Media attribute found for object with id: '%s'. Ignored, already uploaded", flexDynamic.getId()));
                    }
                }
            }
        }

        return sendInfoList;
    }

    /**
     * In a dotted id, every segment except the last names a folder. For "a.b.c" the result is the
     * root label + "/" + name(a) + "/" + name(b). An id without a dot gives only the root label,
     * and a segment that can't be resolved becomes "Unknown".
     */
    private String makePathString(List<FlexBase> content, FlexDynamic dynamic){
        if(!dynamic.getId().contains(".")){
            return l10n.getStringFor(R.string.root_folder);
        }

        String[] ids = dynamic.getId().split("\\.");

        StringBuilder builder = new StringBuilder(ids.length);
        builder.append(l10n.getStringFor(R.string.root_folder)).append("/");

        for(int i = 0; i < ids.length - 1; i++){
            String name;
            try{
                String foundId = ids[i];
                name = findFolderNameById(content, foundId);
            }
            catch(Exception e){
                log.toError(e);
                name = "Unknown";
            }

            builder.append(name);
            // Adds no slash after the last folder name.
            if(i < ids.length - 2){
                builder.append("/");
            }
        }

        return builder.toString();
    }

    /**
     * Depth-first search that checks each item's own id before descending into SET items. A miss
     * inside a sub-folder is caught so the search goes on among later siblings. The method throws
     * only when nothing anywhere matches.
     */
    private String findFolderNameById(List<FlexBase> content, String id){
        for(FlexBase flexBase : content){
            if(flexBase.getId().equals(id)){
                return flexBase.getName();
            }
            if(flexBase.getType() == FlexType.SET){
                try{
                    return findFolderNameById(((FlexFolder) flexBase).getContent(), id);
                }
                catch(NoSuchElementException ignored){
                }
            }
        }

        throw new NoSuchElementException(String.format("Folder not found with id %s", id));
    }

    @SuppressWarnings("unchecked")
    private GeneralDao<EventMediaState, Integer> getDao(){
        return dbManager.getDao(EventMediaState.class);
    }

    /**
     * Each row becomes its own task. Tasks share the single worker, so they never overlap.
     */
    private void enqueue(List<EventMediaState> eventMediaStateList){
        for(final EventMediaState state : eventMediaStateList){
            sendMediaExecutor.submit(new Runnable(){
                @Override
                public void run(){

                    // Returns without deleting the row, so a later restore can retry it.
                    if(!userProvider.hasApprovedLoggedUser()){
                        log.toWarn("Event media sender: no approved logged user");
                        return;
                    }

                    // When an upload for this file already exists, the row is removed and no
                    // second upload is created.
                    if(networkManager.binaryTransmissionExists(state.fileName, Transmission.Type.UPLOAD)){
                        log.toWarn(String.format("Event media sender: file is already enqueued before %s", state.fileName));
                        deleteFromDB(state.fileName);
                        return;
                    }

                    log.toWarn(String.format("Event media sender: start send %s", state.fileName));
                    try{
                        compressFileDelegate.compressFileIfNeeded(state.fileName);

                        // Checked again after compression. If the user is gone, the row is kept
                        // for restore.
                        if(!userProvider.hasApprovedLoggedUser()){
                            return;
                        }

                        // If a compressed copy exists, its file details are merged into the
                        // description and overwrite matching keys taken from the original.
                        StorageManager.FileType type = StorageManager.FileType.COMPRESSED_MEDIA;
                        if(storageManager.fileExists(state.fileName, type)){
                            FileHelper fileHelper = new FileHelper();
                            state.desc.putAll(fileHelper.getFileInfo(storageManager.getFile(state.fileName, type)));
                        }

                        String host = multiServerProvider.getDefaultHost();

                        BinaryTransmission binaryTransmission = networkManager.makeUploadMedia(host, state.fileName, state.desc);

                        // When the current connection isn't allowed for file transfer, the upload
                        // is still created but marked PROBLEM instead of being run.
                        boolean action = Connectivity.isCurrentConnectionAllowedForFileTransfer(context);
                        if(action){
                            networkManager.executeBinaryTransmission(binaryTransmission);
                        }
                        else{
                            binaryTransmission.setState(Transmission.State.PROBLEM);
                        }

                        // The original is removed only after the upload exists, only when a
                        // compressed copy exists, and only when the config doesn't ask to keep
                        // originals.
                        deleteOriginalIfRequired(state.fileName);

                        deleteFromDB(state.fileName);
                    }
                    catch(FileNotFoundException e){
                        log.toError(e);
                        deleteFromDB(state.fileName);
                    }
                }
            });
        }
    }

    /**
     * Deletes every row whose file_name column equals this name. Errors are logged only.
     */
    private void deleteFromDB(String fileName){
        log.toDebug(String.format("Event media sender: delete from DB %s", fileName));
        try{
            DeleteBuilder<EventMediaState, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("file_name", fileName);
            deleteBuilder.delete();
        }
        catch(Exception e){
            log.toError(e);
        }
    }

    private void deleteOriginalIfRequired(String fileName){
        final boolean savePhotoInOriginalSize = configProvider.getBoolBy("save_photo_orig_size");
        final boolean isCompressedExists = storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA);

        if(isCompressedExists && !savePhotoInOriginalSize){
            storageManager.deleteFile(fileName);
        }
    }

    @Override
    public void restore(){
        log.toDebug("Event media sender: restore");
        try{
            List<EventMediaState> mediaStates = getDao().queryForAll();
            enqueue(mediaStates);
        }
        catch(Exception e){
            log.toError(e);
        }
    }

    @Override
    public void clear(){
        log.toDebug("Event media sender: clear");
        sendMediaExecutor.shutdown();
        sendMediaExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }

    @Override
    public boolean mediaIsSending(){
        // False after shutdown or while no worker is running a task. Tasks still running on an
        // executor replaced by clear are not counted.
        return !(sendMediaExecutor.isShutdown() || sendMediaExecutor.getActiveCount() <= 0);
    }

    /**
     * One file to upload, together with its owning dynamic parameter and the display path of its
     * folder.
     */
    final static class SendInfo{
        FlexDynamic flexDynamic;
        String fileName;
        String path;

        SendInfo(FlexDynamic flexDynamic, String fileName, String path){
            this.flexDynamic = flexDynamic;
            this.fileName = fileName;
            this.path = path;
        }
    }
}
