/*
 * Keeps each server's custom object models, and the per-model resources (views, forms, filters,
 * actions, permissions, UI rules, layouts, fields, appearances, privileges), in the local database
 * and brings them up to date from the server. On first login the model list comes from CO_LIST.
 * When the co_sync config allows it, full metadata and translations are then downloaded as files
 * and streamed into the resource providers. Later runs of syncFullMetaData either compare id/hash
 * pairs from CO_UPDATES or wait for an asynchronous CO_LIST answer, and both paths end in a
 * SyncFullMetaTask run that downloads only changed resources, re-translates, saves and then fills
 * resources still never synchronized. Progress is reported per server through notifyStatusChanged
 * for CO_MODELS and TRANSLATIONS, and icons are fetched on a small background pool.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.delegates.COMetaTranslator;
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl;
import com.lanberix.streamline.co.managers.PresaveManager;
import com.lanberix.streamline.co.managers.PresaveManagerImpl;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.CustomObjectMetaLink;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.CustomRelatedItem;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.InstanceStatuses;
import com.lanberix.streamline.co_core.ext.PrivilegeLevel;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.listener.entity.SyncStatus;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.UpdateResourcesProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.IDHashResponse;
import com.lanberix.streamline.core.json.converter.CustomObjectFullParser;
import com.lanberix.streamline.core.json.parameters.IDsParameters;
import com.lanberix.streamline.data.utils.EncryptionUtils;
import com.lanberix.streamline.domain.base.LCE;
import com.lanberix.streamline.domain.entity.ModelTranslationsHolder;
import com.lanberix.streamline.domain.js.JSEnvironment;
import com.lanberix.streamline.domain.repository.RecordsRepository;
import com.lanberix.streamline.domain.repository.TranslationsRepository;
import com.lanberix.streamline.events.CustomObjectListChanged;
import com.lanberix.streamline.events.CustomObjectNameChanged;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.manager.GridCacheManager;
import com.lanberix.streamline.manager.GridCacheManagerImpl;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.helper.ConnectionHelper;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

@Global
public class COProviderImpl extends UpdateResourcesProviderImpl implements COProvider {
    /**
     * A single config integer that drives two separate choices. The tens digit selects archive
     * download on first login (canDownloadByArchive), and the units digit selects hash-based
     * updates (canSyncByUpdates).
     */
    private static final String KEY_CO_SYNC = "co_sync";
    private static final String KEY_SETTINGS_CO_SYNC = "settingSyncCoMetaArchive";
    private static final String KEY_CO_META_CACHE = "settingCoMetaCache";
    /**
     * Stored as the top-level hash of a model stub created by makeCOWithBaseMeta. The real server
     * hash is written only by updateCOHash after that model's resources were synced.
     */
    private static final String EMPTY_HASH = "";
    /**
     * Any value not greater than zero disables the model id filter, because both filter checks
     * test coID > 0.
     */
    private static final int WITHOUT_COID_FILTER = -1;
    /**
     * Record attribute alias whose value sets CustomInstance.setInserted in
     * createNewCustomInstance.
     */
    private static final String ALIAS_FIELD_INSERTED = "__inserted";
    /**
     * Temporary storage file names used by the archive downloads. Each file is deleted again once
     * its content has been parsed.
     */
    private static final String FULL_CO_META_FILE_NAME = "full_co_meta";
    private static final String ZIP_FULL_CO_META_FILE_NAME = "zip_full_co_meta";
    private static final String TRANSLATIONS_ARCHIVE_FILE_NAME = "translations_archive";

    /**
     * Per-model resource providers, keyed by server and model id in every call below. The sync,
     * clear and mark-synchronized helpers call them in fixed sequences.
     */
    @Dependency(type = CustomFieldProviderImpl.class)
    protected CustomFieldProvider fieldProvider;
    @Dependency(type = CustomViewProviderImpl.class)
    protected CustomResourceProvider<CustomView> viewProvider;
    @Dependency(type = CustomActionProvider.class)
    protected CustomResourceProvider<CustomAction> actionProvider;
    @Dependency(type = CustomFormProvider.class)
    CustomResourceProvider<CustomForm> formProvider;
    @Dependency(type = CustomUIRuleProvider.class)
    protected CustomResourceProvider<CustomUIRule> uiRuleProvider;
    @Dependency(type = CustomLayoutProvider.class)
    protected CustomResourceProvider<CustomLayout> layoutProvider;
    @Dependency(type = CustomPermissionProvider.class)
    protected CustomResourceProvider<CustomPermission> permissionProvider;
    @Dependency(type = CustomFilterProvider.class)
    CustomResourceProvider<CustomFilter> filterProvider;
    @Dependency(type = CustomAppearancesProviderImpl.class)
    CustomResourceProvider<Appearance> appearancesProvider;
    @Dependency(type = GlobalActionProviderImpl.class)
    GlobalActionProvider globalActionProvider;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = CustomInstanceProviderImpl.class)
    protected CustomInstanceProvider instanceProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = PresaveManagerImpl.class)
    PresaveManager presaveManager;
    @Dependency(type = GridCacheManagerImpl.class)
    GridCacheManager gridCacheManager;
    @Dependency(type = CustomPrivilegeProviderImpl.class)
    protected CustomObjectPrivilegeProvider privilegeProvider;
    @Dependency(type = COMetaTranslatorImpl.class)
    COMetaTranslator coMetaTranslator;
    /**
     * Three worker threads used only by downloadIconIfMissed, so icon downloads run beside the
     * metadata sync instead of inside it.
     */
    private ExecutorService iconsSyncExecutor = Executors.newFixedThreadPool(3);

    public COProviderImpl() {
        super(COProviderImpl.class);
    }


    /**
     * Looks up the stored model and fills in whatever resources were never synced. Any
     * StatusException, whether from a missing model or from the build itself, is logged and
     * replaced by a generic one, so callers do not see the original message.
     */
    @Override
    public void tryToBuildCO(int coID, String server) throws StatusException {
        try {
            CustomObject customObject = getCustomBy(coID, server);
            if (customObject == null) {
                throw new StatusException(String.format("Can not find locally stored object for server %s, id %d",
                        server, coID));
            }
            tryToBuildCO(server, customObject);
        } catch (StatusException ex) {
            log.toError(ex);
            throw new StatusException("Can not build one of custom resource");
        }
    }

    /**
     * Syncs only the resource types that were never synchronized for this model; resources that
     * were synced before are not refreshed here. Queued requests are pushed asynchronously first.
     * After the syncResource calls, the queue is flushed once more, blocking, but only when the
     * internet is reachable.
     */
    protected void tryToBuildCO(String server, CustomObject customObject) throws StatusException {
        int coID = customObject.getId();
        networkManager.forceTransmitRequestsAsync();
        if (viewProvider.resourceWasNeverSynchronized(server, coID)) {
            viewProvider.syncResource(server, coID);
        }
        if (filterProvider.resourceWasNeverSynchronized(server, coID)) {
            filterProvider.syncResource(server, coID);
        }
        if (formProvider.resourceWasNeverSynchronized(server, coID)) {
            formProvider.syncResource(server, coID);
        }
        if (permissionProvider.resourceWasNeverSynchronized(server, coID)) {
            permissionProvider.syncResource(server, coID);
        }
        if (uiRuleProvider.resourceWasNeverSynchronized(server, coID)) {
            uiRuleProvider.syncResource(server, coID);
        }
        if (layoutProvider.resourceWasNeverSynchronized(server, coID)) {
            layoutProvider.syncResource(server, coID);
        }
        // Fields use their own provider method pair instead of the generic
        // resourceWasNeverSynchronized/syncResource calls.
        if (fieldProvider.fieldsWereNeverSynchronized(server, coID)) {
            fieldProvider.syncCustomFields(server, customObject.getId());
        }
        if (actionProvider.resourceWasNeverSynchronized(server, coID)) {
            actionProvider.syncResource(server, coID);
        }
        if (appearancesProvider.resourceWasNeverSynchronized(server, coID)) {
            appearancesProvider.syncResource(server, coID);
        }
        // Offline, the final flush is skipped, and any requests queued by the sync calls above
        // stay pending.
        if (networkManager.isInternetAvailable()) {
            networkManager.forceTransmitRequests(server);
        }
    }

    /**
     * A model can open offline only if its row is stored and it has at least one view, form and
     * layout and a non-empty field list. Filters, actions, permissions, UI rules and appearances
     * are not required.
     */
    @Override
    public boolean canBeOpenedInOffline(int coID, String server) {
        // Checked first because getCustomBy returns null for a missing row, and the getFieldsSize
        // call below would then fail.
        if (!containsCOLocally(coID, server)) {
            log.toError(String.format("Cannot open CO offline, not stored in DB %s %s", coID, server));
            return false;
        }
        boolean canOpenOffline;
        canOpenOffline = viewProvider.getResourcesCount(server, coID) > 0
                && formProvider.getResourcesCount(server, coID) > 0
                && layoutProvider.getResourcesCount(server, coID) > 0
                && getCustomBy(coID, server).getFieldsSize() > 0;

        // On refusal, each count is logged again, so the log shows which requirement failed.
        if (!canOpenOffline) {
            log.toError(String.format("Cannot open CO offline %s %s", coID, server));
            log.toError(String.format("Views count: %s", viewProvider.getResourcesCount(server, coID)));
            log.toError(String.format("Forms count: %s", formProvider.getResourcesCount(server, coID)));
            log.toError(String.format("Layouts count: %s", layoutProvider.getResourcesCount(server, coID)));
            log.toError(String.format("Fields count: %s", getCustomBy(coID, server).getFieldsSize()));
        }
        return canOpenOffline;
    }

    /**
     * The checks run cheapest first and stop at the first one that hides the model. System models
     * are always hidden. Then come the access script, the visibility rule, and finally the search
     * for at least one visible view.
     */
    @Override
    public boolean isCOHidden(CustomObject customObject, JSEnvironment environment, String host) {
        if (customObject.isSystem()) {
            return true;
        }
        if (!isCOHasAccessPermission(customObject, environment)) {
            return true;
        }
        if (!isCOHasVisiblePermission(customObject, environment)) {
            return true;
        }
        return !hasVisibleView(host, customObject, environment);
    }

    /**
     * Evaluates the model's access script in the given JavaScript environment. compileScriptSafe's
     * boolean result is used directly as the permission.
     */
    private boolean isCOHasAccessPermission(CustomObject co, JSEnvironment environment) {
        return JSEnvironmentHelper.compileScriptSafe(environment, co.getAccessScript());
    }

    private boolean isCOHasVisiblePermission(CustomObject co, JSEnvironment environment) {
        return JSEnvironmentHelper.compileScriptSafe(environment, co.getJsVisibilityRule());
    }

    /**
     * Returns false when views were never synced. Views with a null or empty condition script are
     * skipped, so they never make the model visible. A view counts only when both its condition
     * script and its visibility rule evaluate to true. An exception on one view is logged, and the
     * loop moves on to the next view.
     */
    private boolean hasVisibleView(String server, CustomObject co, JSEnvironment environment) {
        if (viewProvider.resourceWasNeverSynchronized(server, co.getId())) {
            return false;
        }
        List<CustomView> customViews = viewProvider.getResources(server, co.getId());
        for (CustomView view : customViews) {
            try {
                if (view.conditionScript == null || view.conditionScript.isEmpty()) {
                    continue;
                }
                if (JSEnvironmentHelper.compileScriptSafe(environment, view.conditionScript) &&
                        JSEnvironmentHelper.compileScriptSafe(environment, view.visibilityRule)) {
                    return true;
                }
            } catch (Exception ex) {
                log.toError(ex);
            }
        }
        return false;
    }

    /**
     * Runs the first-login sequence for one server. It handles translations (by archive or marked
     * waiting), then the blocking CO_LIST fetch. The returned models are translated, keep
     * previously stored fields and replace every stored row for the server. Finally, full metadata
     * is taken from the archive or marked waiting for a later sync.
     */
    @Override
    public void syncCOForFirstLogin(String server) throws StatusException {
        if (canDownloadByArchive()) {
            syncTranslationsByArchive(server);
        } else {
            notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.WAITING_FOR_SYNC);
        }
        notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_IN_PROGRESS);
        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CO_LIST)
                .setResponseType(CustomObject[].class)
                .build();
        // Blocking request. A null result skips the whole save block, yet the list-changed event
        // below is still posted.
        CustomObject[] result = (CustomObject[]) networkManager.execute(request);
        if (result != null) {
            try {
                List<CustomObject> loadedCOList = Arrays.asList(result);

                // The major model must be known to the translator before the base-meta
                // translations in the loop below.
                setMajorModelToTranslations(server, loadedCOList);

                List<Integer> modelIds = new ArrayList<>(loadedCOList.size());
                String localeName = getLocaleName();
                for (CustomObject customObject : loadedCOList) {
                    customObject.setServer(server);
                    modelIds.add(customObject.getId());
                    coMetaTranslator.translateBaseMetaBlocking(server, localeName, customObject);
                }
                List<CustomObject> localCOList = getLocalCOList(server);
                // Must run before deleteCustomObjects, because it copies field lists from the
                // stored rows that the delete is about to remove.
                mergeCustomFields(loadedCOList, localCOList);

                // Delete-then-insert means models missing from the new list disappear for this
                // server. A SQLException during the bulk save is only logged, so the server can be
                // left with fewer rows.
                deleteCustomObjects(server);
                getDao().saveBulk(loadedCOList);

                // Lets the records repository set up storage for every model id just received.
                getRecordsRepository().prepare(modelIds, server);
            } catch (SQLException ex) {
                log.toError(ex);
            }
        }
        eventBus.post(new CustomObjectListChanged(this, server));
        if (canDownloadByArchive()) {
            syncCOByArchive(server);
        } else {
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
        }
    }

    /**
     * Finds the model with alias "major_model" in an in-memory list and passes its id to the
     * translator. Nothing happens when no model has that alias.
     */
    private void setMajorModelToTranslations(String server, List<CustomObject> loadedCOList) {
        CustomObject majorModel = findCOBy("major_model", loadedCOList);
        if (majorModel != null) {
            coMetaTranslator.setMajorModelBlocking(server, majorModel.getId());
        }
    }

    /**
     * Reads the tens digit of co_sync. For example, 21 / 10 = 2 makes the settingSyncCoMetaArchive
     * flag decide, 15 / 10 = 1 always allows the archive, and 5 / 10 = 0 never does.
     */
    private boolean canDownloadByArchive() {
        int coSyncConfig = configProvider.getIntBy(KEY_CO_SYNC);
        coSyncConfig = (coSyncConfig / 10);
        if (coSyncConfig == 1) {
            return true;
        } else if (coSyncConfig == 2) {
            return configProvider.getBoolBy(KEY_SETTINGS_CO_SYNC);
        }
        return false;
    }

    /**
     * Downloads the translations archive into a temporary file, writes an encrypted zip copy of
     * it, and then parses the plain file. An interrupted thread or an empty link returns early
     * without notifying any status. The temporary file is deleted once parsing has run or failed.
     */
    private void syncTranslationsByArchive(String server) {
        TranslationsRepository repository = getTranslationsRepository();
        LCE<String> result = repository.getTranslationsArchiveLinkBlocking(server);
        if (Thread.currentThread().isInterrupted() || result.getData() == null || result.getData().isEmpty()) {
            log.toError("Sync Translations by archive process interrupted, make rollback");
            return;
        }
        saveMetaToFile(server, result.getData(), TRANSLATIONS_ARCHIVE_FILE_NAME);
        InputStream inputStream = null;
        try {
            // Writes a password-protected zip copy into the logs folder; the password comes from
            // EncryptionUtils applied to the default host. The file opened next is still the
            // unencrypted download.
            archiveFileWithPassword(TRANSLATIONS_ARCHIVE_FILE_NAME,
                    EncryptionUtils.encryptDecrypt(multiServerProvider.getDefaultHost()));
            inputStream = storageManager.openInputStream(TRANSLATIONS_ARCHIVE_FILE_NAME);
            saveTranslationsFromStream(server, inputStream);
        } catch (FileNotFoundException ex) {
            log.toError(ex);
            notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.WAITING_FOR_SYNC);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                //do nothing
            }
        }
        storageManager.deleteFile(TRANSLATIONS_ARCHIVE_FILE_NAME);
    }

    /**
     * Streams a JSON array with Gson's JsonReader, converting each element into a
     * ModelTranslationsHolder. Every holder is collected in memory and saved as one batch. A parse
     * error therefore saves nothing and sets TRANSLATIONS to WAITING_FOR_SYNC.
     */
    private void saveTranslationsFromStream(String server, final InputStream stream) {
        log.toDebug("Save translations from stream");
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            reader.beginArray();
            List<ModelTranslationsHolder> holderList = new ArrayList<>(100);
            while (reader.hasNext()) {
                ModelTranslationsHolder holder = Converter.fromJSON(ModelTranslationsHolder.class, reader, true);
                holderList.add(holder);
            }
            reader.endArray();
            reader.close();
            saveTranslationsToDB(server, holderList);
            notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.SYNC_COMPLETED);
        } catch (Exception ex) {
            log.toError(ex);
            notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.WAITING_FOR_SYNC);
        }
    }

    private void saveTranslationsToDB(String server, List<ModelTranslationsHolder> holderList) {
        TranslationsRepository repository = getTranslationsRepository();
        repository.saveBatchBlocking(server, holderList);
    }

    /**
     * Asks CO_META for a download link and prefers the zip link over the plain one. It downloads
     * and, when needed, extracts the file so it always ends up under FULL_CO_META_FILE_NAME. It
     * then writes the encrypted copy, parses the file and deletes it.
     */
    private void syncCOByArchive(String server) throws StatusException {
        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CO_META)
                .setResponseType(CustomObjectMetaLink.class)
                .build();
        CustomObjectMetaLink result = (CustomObjectMetaLink) networkManager.execute(request);
        String metaLink;
        if (result == null) {
            metaLink = null;
        } else if (result.getZipLink() != null && !result.getZipLink().isEmpty()) {
            metaLink = result.getZipLink();
        } else {
            metaLink = result.getLink();
        }
        // A null result, an empty link or an interrupted thread ends the method without
        // downloading or changing any status.
        if (Thread.currentThread().isInterrupted() || metaLink == null || metaLink.isEmpty()) {
            log.toError("Sync CO by archive process interrupted, make rollback");
            return;
        }
        // For a zip link, the archive is downloaded, extracted into the zip folder and deleted.
        // The first extracted entry is renamed so the parsing code below reads the same file name
        // as in the uncompressed branch.
        if (isCompressed(metaLink)) {
            saveMetaToFile(server, metaLink, ZIP_FULL_CO_META_FILE_NAME);
            List<String> zipFilesNames = decompressFileWithoutPassword(storageManager.getFile(ZIP_FULL_CO_META_FILE_NAME).getAbsolutePath(), storageManager.getZipFolder().getAbsolutePath());
            storageManager.deleteFile(ZIP_FULL_CO_META_FILE_NAME);

            String fileName = "";
            if (zipFilesNames.size() > 0) {
                fileName = zipFilesNames.get(0);
            }

            // Only the first entry name is used; any further entries are left where extraction put
            // them.
            storageManager.rename(storageManager.getFile(fileName).getAbsolutePath(), FULL_CO_META_FILE_NAME);
        } else {
            saveMetaToFile(server, metaLink, FULL_CO_META_FILE_NAME);
        }


        InputStream inputStream = null;
        try {
            archiveFileWithPassword(FULL_CO_META_FILE_NAME,
                    EncryptionUtils.encryptDecrypt(multiServerProvider.getDefaultHost()));
            inputStream = storageManager.openInputStream(FULL_CO_META_FILE_NAME);
            saveMetaFromStream(server, inputStream);
        } catch (FileNotFoundException ex) {
            log.toError(ex);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                //do nothing
            }
        }
        storageManager.deleteFile(FULL_CO_META_FILE_NAME);
    }

    /**
     * Decided only by a case-sensitive ".zip" suffix on the link; "meta.ZIP" is treated as
     * uncompressed.
     */
    private boolean isCompressed(String metaLink) {
        return metaLink.endsWith(".zip");
    }

    /**
     * Every entry header is checked before anything is extracted. A single entry resolving outside
     * the output folder raises a ZipException, so nothing is extracted. On success, the returned
     * list holds the entry names in header order. Any zip or I/O error is logged and an empty list
     * is returned.
     */
    private List<String> decompressFileWithoutPassword(String zipFilePath, String outputFolderPath) {
        List<String> fileNames = new ArrayList<>();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            File outputFolder = new File(outputFolderPath);
            List<FileHeader> headers = zipFile.getFileHeaders();
            for (FileHeader fileHeader : headers) {
                if (!isInsideFolder(outputFolder, fileHeader.getFileName())) {
                    throw new ZipException(String.format("Zip entry is outside of the output folder: %s",
                            fileHeader.getFileName()));
                }
            }
            zipFile.extractAll(outputFolderPath);
            for (FileHeader fileHeader : headers) {
                fileNames.add(fileHeader.getFileName());
            }
            log.toDebug(String.format("File decompressed successfully to: $%s", outputFolderPath));
        } catch (ZipException ex) {
            log.toError(ex);
        } catch (IOException ex) {
            log.toError(ex);
        }
        return fileNames;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The added
     * separator stops a sibling folder that shares the prefix from passing. For example, folder
     * /data/zip with entry "../x" gives /data/x, which does not start with "/data/zip/", so the
     * result is false.
     */
    private static boolean isInsideFolder(File folder, String entryName) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        String entryPath = new File(folder, entryName).getCanonicalPath();
        return entryPath.startsWith(folderPath);
    }

    /**
     * Copies a storage file into a new zip in the logs folder, named after the file plus a
     * timestamp formatted with pattern "yyyy-MM-dd HH:mm:ss Z" in Locale.UK. The zip uses DEFLATE
     * at normal level and ZIP_STANDARD encryption. The single entry keeps the original file name.
     * Any failure is logged and swallowed, and the source file is left unchanged either way.
     */
    private void archiveFileWithPassword(String fileName, String password) {
        try (InputStream fileStream = storageManager.openInputStream(fileName)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
            String zipFileName = fileName + "_" + sdf.format(deviceManager.getCurrentRealDate()) + ".zip";
            File outputZipFile = new File(storageManager.getLogsFolder(), zipFileName);
            ZipFile zipFile = new ZipFile(outputZipFile, password.toCharArray());

            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipParameters.setFileNameInZip(fileName);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipFile.addStream(fileStream, zipParameters);

            log.toDebug(String.format("File archived successfully: %s", zipFileName));
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Builds a stub from the server model's base fields only, with the top-level hash set to
     * EMPTY_HASH. The stub lets a model seen for the first time be stored before its resources
     * exist, and updateCOHash later stores the real hash.
     */
    CustomObject makeCOWithBaseMeta(String server, CustomObject customObject) {
        return new CustomObject(server, customObject.getId(), EMPTY_HASH, customObject.getName(),
                customObject.getIconURL(), customObject.getPlural(), customObject.getSingular(),
                customObject.getJsVisibilityRule(), customObject.getAccessScript(),
                customObject.getAlias(), customObject.getOrder(), customObject.isSystem());
    }

    @Override
    public void syncFullMetaData(String server) throws StatusException {
        syncFullMetaData(WITHOUT_COID_FILTER, server);
    }

    /**
     * Syncs global actions and translations first; failures in either are only logged or reported
     * as a status. Without hash updates it falls back to the asynchronous CO_LIST path and returns
     * at once. Otherwise it compares CO_UPDATES hashes, fetches only the changed models and runs
     * SyncFullMetaTask. A StatusException is rethrown as is; any other exception is wrapped, and
     * in both cases CO_MODELS goes back to WAITING_FOR_SYNC.
     */
    @Override
    public void syncFullMetaData(final int coIdFilter, String server) throws StatusException {
        syncGlobalActions(server);
        syncTranslations(server);
        if (!canSyncByUpdates()) {
            syncCOListFor(server, coIdFilter);
            return;
        }
        notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_IN_PROGRESS);
        try {
            IDHashResponse[] updates = getCOUpdates(server);
            // Deletes stored models that are absent from the server response before the id filter
            // applies, so a filtered sync still removes them for every model.
            removeMissedOnServerObjects(server, updates);
            // Copied into an ArrayList because the filter below removes elements, and the list
            // returned by showRecentlyUpdatedOnServer is either Collections.emptyList() or a
            // fixed-size Arrays.asList view.
            List<CustomObject> listNeedSync = new ArrayList<>(showRecentlyUpdatedOnServer(server, updates));
            if (coIdFilter > 0) {
                CollectionUtils.filter(listNeedSync, COPredicates.customObjectById(coIdFilter));
            }
            SyncFullMetaTask syncFullMetaTask = new SyncFullMetaTask();
            if (!listNeedSync.isEmpty()) {
                syncFullMetaTask.syncFullMetaByHashes(server, listNeedSync);
            }
            // Runs even when no model changed, so resources that were never synced still get
            // filled for every stored model, not only the filtered one.
            syncFullMetaTask.syncByMissedResources(server);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_COMPLETED);
        } catch (StatusException se) {
            log.toError(se);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
            throw se;
        } catch (Exception ex) {
            log.toError(ex);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
            throw new StatusException(ex.getMessage());
        }
    }

    /**
     * A failed global action sync is logged and does not stop the model sync that follows.
     */
    private void syncGlobalActions(String server) {
        try {
            globalActionProvider.syncGlobalActions(server);
        } catch (StatusException ex) {
            log.toError(ex);
        }
    }

    /**
     * Asks which models have changed translations. Null data means WAITING_FOR_SYNC if the result
     * is an LCE.Error, or nothing to do otherwise. For each listed model it syncs the translations
     * and, when that returns data and the model is stored, re-translates and saves the model.
     * Errors on one model are logged, and the loop continues.
     */
    private void syncTranslations(String server) {
        notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.SYNC_IN_PROGRESS);
        TranslationsRepository repository = getTranslationsRepository();
        LCE<List<Integer>> modelsResult = repository.getModelsWithChangedTranslationsBlocking(server);
        if (modelsResult.getData() == null) {
            if (modelsResult instanceof LCE.Error) {
                notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.WAITING_FOR_SYNC);
                return;
            }
            notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.SYNC_COMPLETED);
            return;
        }

        // Uses the database lookup by alias. When no major model is stored, the lookup throws, and
        // that overload logs and ignores the error.
        setMajorModelToTranslations(server);

        String localName = getLocaleName();
        for (int modelId : modelsResult.getData()) {
            LCE<?> result = repository.syncBlocking(server, modelId);
            if (result.getData() == null) continue;

            try {
                CustomObject model = getCustomBy(modelId, server);
                if (model == null) continue;

                translateAllAndSave(server, localName, model);
            } catch (Exception e) {
                log.toError(e);
            }
        }
        notifyStatusChanged(server, Resource.TRANSLATIONS, SyncStatus.SYNC_COMPLETED);
    }

    /**
     * The repositories are fetched from DependencyInjector on every call instead of being held in
     * a field.
     */
    private TranslationsRepository getTranslationsRepository() {
        RepositoryProvider provider = DependencyInjector.getInstance(RepositoryProvider.class);
        return provider.getTranslationsRepository();
    }

    private RecordsRepository getRecordsRepository() {
        RepositoryProvider provider = DependencyInjector.getInstance(RepositoryProvider.class);
        return provider.getRecordsRepository();
    }

    private String getLocaleName() {
        return ConfigHelper.getLocaleName(configProvider);
    }

    /**
     * Reads the units digit of co_sync. For example, 12 % 10 = 2 makes the settingCoMetaCache flag
     * decide, 21 % 10 = 1 always allows hash updates, and 20 % 10 = 0 forces the full list path.
     */
    protected boolean canSyncByUpdates() {
        int coSyncConfig = configProvider.getIntBy(KEY_CO_SYNC);
        coSyncConfig %= 10;
        if (coSyncConfig == 1) {
            return true;
        } else if (coSyncConfig == 2) {
            return configProvider.getBoolBy(KEY_CO_META_CACHE);
        }
        return false;
    }

    /**
     * Builds the CO_LIST request and passes it to sendRequest instead of executing it here. All
     * status changes and the sync itself come from the attached listener, which is registered for
     * both state and finish callbacks.
     */
    private void syncCOListFor(String server, int coID) throws StatusException {
        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CO_LIST)
                .setResponseType(CustomObject[].class)
                .build();
        COSyncStateChangedListener listener = new COSyncStateChangedListener(coID, server);
        request.addStateChangedListener(listener);
        request.addTransmissionFinishedListener(listener);
        sendRequest(request);
    }

    /**
     * Handles the asynchronous CO_LIST answer for one server. It sets CO_MODELS to in progress
     * when the transmission starts running, runs the full sync on completion, and falls back to
     * WAITING_FOR_SYNC on interruption or a SQLException.
     */
    private final class COSyncStateChangedListener implements Transmission.TransmissionFinishedListener,
            Transmission.TransmissionStateListener {

        int coID = WITHOUT_COID_FILTER;
        private String server;


        COSyncStateChangedListener(int coID, String server) {
            this.coID = coID;
            this.server = server;
        }

        /**
         * Sets the server on every returned model, then deletes stored models the server no longer
         * lists. Only after that does it apply the optional id filter. The remaining models go
         * through SyncFullMetaTask, followed by the missed-resources pass.
         */
        @Override
        public void completed(Object result) {
            try {
                CustomObject[] refreshed = (CustomObject[]) result;
                List<CustomObject> serverCOList = new ArrayList<>(Arrays.asList(refreshed));

                for (CustomObject serObj : serverCOList) {
                    serObj.setServer(server);
                }

                removeMissedOnServerObjects(serverCOList);
                SyncFullMetaTask syncFullMetaTask = new SyncFullMetaTask();
                if (coID > 0) {
                    CollectionUtils.filter(serverCOList, new Predicate<CustomObject>() {
                        @Override
                        public boolean evaluate(CustomObject obj) {
                            return obj.getId() == coID;
                        }
                    });
                }
                syncFullMetaTask.syncFullMetaByHashes(server, serverCOList);
                syncFullMetaTask.syncByMissedResources(server);

                notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_COMPLETED);
            } catch (SQLException ex) {
                log.toError(ex);
                notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
            }

        }

        /**
         * Deletes every stored model of this listener's server that the server list does not
         * contain. Membership is decided by List.contains, and so by CustomObject.equals.
         */
        void removeMissedOnServerObjects(List<CustomObject> serverCOList) {
            List<CustomObject> localCOList = getLocalCOList(server);
            for (CustomObject localCO : localCOList) {
                if (!serverCOList.contains(localCO)) {
                    deleteCustomObject(localCO.getId(), server);
                }
            }
        }

        @Override
        public void percentCompletedChanged(int percentCompleted) {
            //do nothing
        }

        @Override
        public void interrupted(StatusException cause) {
            log.toError(cause);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
        }

        /**
         * Only the RUNNING state changes the status; the other states are ignored.
         */
        @Override
        public void stateChanged(Transmission.State state) {
            if (state == Transmission.State.RUNNING) {
                notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_IN_PROGRESS);
            }
        }
    }

    /**
     * State for one sync run. serverCOList is the work queue of server models. waiting holds ids
     * moved to the front as related models, which must sync even when their hashes match. updated
     * holds ids already synced in this run, so they are not synced twice.
     */
    private final class SyncFullMetaTask {

        private LinkedList<CustomObject> serverCOList;
        private HashSet<Integer> waiting = new HashSet<>();
        private HashSet<Integer> updated = new HashSet<>();

        SyncFullMetaTask() {
        }

        /**
         * Sorts the models by full-sync order and pops them one at a time while background sync is
         * still allowed. A model stored for the first time gets a base-meta stub saved before its
         * resources are synced. A model is synced when its hashes differ or it was queued as
         * related, and its stored hash is updated only after that sync succeeds.
         */
        void syncFullMetaByHashes(String server, List<CustomObject> listNeedSync) throws SQLException {
            waiting.clear();
            updated.clear();
            serverCOList = new LinkedList<>(listNeedSync);
            Collections.sort(serverCOList, COComparators.byFullSyncOrder());
            // canSyncCOInBackground is checked before every model and may sleep up to ten seconds.
            // When it stops the loop, the remaining models keep their old hash and are picked up
            // by the next run.
            while (!serverCOList.isEmpty() && canSyncCOInBackground()) {
                CustomObject serObj = serverCOList.pop();
                int coID = serObj.getId();
                CustomObject localCO;
                if (containsCOLocally(coID, server)) {
                    localCO = getCustomBy(coID, server);
                } else {
                    //if CO is introduced to client for the first time - we need to save base meta
                    localCO = makeCOWithBaseMeta(server, serObj);
                    saveToDB(localCO);
                }
                // The waiting check forces a sync for related models that needSync would skip
                // because their hashes already match.
                if (needSync(localCO, serObj) || waiting.contains(coID)) {
                    try {
                        syncByHashes(server, localCO, serObj);
                        updateCOHash(server, serObj);
                    } catch (Exception ex) {
                        log.toError(ex);
                        // Skips the icon download for this model; its stored hash stays old, so
                        // the next run retries it.
                        continue;
                    } finally {
                        // Runs in every case, success or failure, so the grid cache never keeps
                        // rows built from the previous metadata.
                        gridCacheManager.clearCacheFor(serObj.getId());
                    }
                }
                // Icons are queued even for models that needed no sync, so a missing icon file is
                // still filled in.
                downloadIconIfMissed(server, serObj);
            }
        }

        /* The server hash is stored only after the resources of the object were synced */
        private void updateCOHash(String server, CustomObject serObj) throws SQLException {
            // Reloads the row saved by syncByHashes and changes only the top-level hash, so the
            // freshly synced data is not overwritten with the server object.
            CustomObject persisted = getCustomBy(serObj.getId(), server);
            persisted.setHash(serObj.getHash());
            saveToDB(persisted);
        }

        /**
         * True only when the model was not yet synced in this run and any part of its hash set
         * differs from the server's.
         */
        private boolean needSync(CustomObject localCO, CustomObject serverCO) {
            boolean updated = this.updated.contains(serverCO.getId());
            boolean hashChanged = !localCO.getHashes().equals(serverCO.getHashes());
            return !updated && hashChanged;
        }

        /**
         * The translation flags are computed from the hashes before anything is overwritten. Base
         * meta is translated when any hash differs, and fields only when the field hash differs.
         * After the changed resources are downloaded, the stored row is reloaded if present. Base
         * meta is then copied from the server, related models are moved ahead in the queue, and
         * the result is saved and marked updated.
         */
        private void syncByHashes(String server, CustomObject localCO, CustomObject serverCO) throws Exception {
            CustomObject.ListHash localHashes = localCO.getHashes();
            CustomObject.ListHash serverHashes = serverCO.getHashes();
            boolean needTranslateBaseMeta = !localHashes.equals(serverHashes);
            boolean needTranslateFields = !localHashes.getFields().equals(serverHashes.getFields());
            int coID = localCO.getId();

            downloadChangedMetaData(server, coID, localHashes, serverHashes);

            if (containsCOLocally(coID, server)) {
                localCO = getCustomBy(coID, server);
            }
            // Captured before setBaseMetaData so a changed plural name can be detected and
            // announced with CustomObjectNameChanged after the save.
            String plural = localCO.getPlural();
            setBaseMetaData(localCO, serverCO);
            localCO.setServer(server);
            // Uses the forms just downloaded, so it must come after downloadChangedMetaData.
            checkForRelatedCO(server, coID);

            if (needTranslateBaseMeta) {
                coMetaTranslator.translateBaseMetaBlocking(server, getLocaleName(), localCO);
            }
            if (needTranslateFields) {
                ArrayList<CField> fields = localCO.makeFieldsList();
                coMetaTranslator.translateFieldsBlocking(server, getLocaleName(), coID, fields);
                localCO.setFields(fields);
            }
            saveToDB(localCO);
            updated.add(coID);
            waiting.remove(coID);

            int serverCOId = serverCO.getId();
            if (!plural.equals(localCO.getPlural())) {
                eventBus.post(new CustomObjectNameChanged(server));
            }
            eventBus.post(new CustomObjectResourceDownloaded(this, server, serverCOId));
        }

        /**
         * Syncs each resource type whose server hash is null or differs from the stored one. For
         * example, a server views hash of "a1" against a stored "a1" skips views, while a null
         * server hash always syncs them. Unlike tryToBuildCO, the final blocking flush runs
         * whether or not the internet is reported as available.
         */
        private void downloadChangedMetaData(String server, int coID, CustomObject.ListHash localHashes, CustomObject.ListHash serverHashes) throws StatusException {
            networkManager.forceTransmitRequestsAsync();

            String vHash = serverHashes.getViews();
            if (vHash == null || !vHash.equals(localHashes.getViews())) {
                viewProvider.syncResource(server, coID);
            }
            String fHash = serverHashes.getFilters();
            if (fHash == null || !fHash.equals(localHashes.getFilters())) {
                filterProvider.syncResource(server, coID);
            }
            String aHash = serverHashes.getActions();
            if (aHash == null || !aHash.equals(localHashes.getActions())) {
                actionProvider.syncResource(server, coID);
            }
            String formHash = serverHashes.getForms();
            if (formHash == null || !formHash.equals(localHashes.getForms())) {
                formProvider.syncResource(server, coID);
            }
            String pHash = serverHashes.getPermissions();
            if (pHash == null || !pHash.equals(localHashes.getPermissions())) {
                permissionProvider.syncResource(server, coID);
            }
            String uiHash = serverHashes.getUiRules();
            if (uiHash == null || !uiHash.equals(localHashes.getUiRules())) {
                uiRuleProvider.syncResource(server, coID);
            }
            String lHash = serverHashes.getLayouts();
            if (lHash == null || !lHash.equals(localHashes.getLayouts())) {
                layoutProvider.syncResource(server, coID);
            }
            String hFields = serverHashes.getFields();
            if (hFields == null || !hFields.equals(localHashes.getFields())) {
                fieldProvider.syncCustomFields(server, coID);
            }
            String hAppearances = serverHashes.getAppearances();
            if (hAppearances == null || !hAppearances.equals(localHashes.getAppearances())) {
                appearancesProvider.syncResource(server, coID);
            }
            networkManager.forceTransmitRequests(server);
        }

        /**
         * Copies the server's display data, scripts, system flag and the full hash set. The id,
         * alias and top-level hash are not copied; the top-level hash is set later by
         * updateCOHash.
         */
        private void setBaseMetaData(CustomObject localCO, CustomObject serverCO) {
            localCO.setName(serverCO.getName());
            localCO.setOrder(serverCO.getOrder());
            localCO.setHashes(serverCO.getHashes());
            localCO.setImage(serverCO.getIconURL());
            localCO.setPlural(serverCO.getPlural());
            localCO.setSingular(serverCO.getSingular());
            localCO.setJsVisibilityRule(serverCO.getJsVisibilityRule());
            localCO.setAccessScript(serverCO.getAccessScript());
            localCO.setSystem(serverCO.isSystem());
        }

        /**
         * For every related model referenced by this model's forms, and not yet synced in this
         * run, the queued entry is moved to the head and marked waiting, so it syncs next.
         * Position 0 is already next to be popped, and -1 means the model is not queued. For
         * example, with queue [5, 7, 9] and a form relating to 9, the queue becomes [9, 5, 7] and
         * waiting holds 9.
         */
        private void checkForRelatedCO(String server, int coID) {
            List<CustomForm> forms = formProvider.getResources(server, coID);
            for (CustomForm form : forms) {
                for (CustomRelatedItem related : form.relatedList) {
                    int relatedCOID = related.coID;
                    if (updated.contains(relatedCOID)) {
                        continue;
                    }
                    int position = findServerCOPosition(relatedCOID);
                    if (position > 0) {
                        CustomObject relatedObject = serverCOList.get(position);
                        serverCOList.remove(position);
                        serverCOList.addFirst(relatedObject);
                        waiting.add(relatedCOID);
                    }
                }
            }
        }

        /**
         * Linear scan returning the index of the first queued model with the given id, or -1 when
         * none matches.
         */
        private int findServerCOPosition(int COid) {
            for (CustomObject obj : serverCOList) {
                if (obj.getId() == COid) {
                    return serverCOList.indexOf(obj);
                }
            }
            return -1;
        }


        /**
         * Walks every stored model of the server in full-sync order and fills in any resource type
         * that was never synchronized. The background check runs after each attempt, so at least
         * one model is attempted. A failure on one model is logged and does not stop the rest.
         */
        void syncByMissedResources(String server) {
            List<CustomObject> list = getLocalCOList(server);
            Collections.sort(list, COComparators.byFullSyncOrder());

            for (CustomObject customObject : list) {
                try {
                    tryToBuildCO(server, customObject);
                    if (!canSyncCOInBackground()) {
                        return;
                    }
                } catch (Exception ex) {
                    log.toError(ex);
                }
            }
        }
    }

    /**
     * Blocking CO_UPDATES request that returns one id/hash pair per model on the server.
     */
    private IDHashResponse[] getCOUpdates(String server) throws StatusException {
        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CO_UPDATES)
                .setResponseType(IDHashResponse[].class)
                .build();
        return (IDHashResponse[]) networkManager.execute(request);
    }

    /**
     * Deletes each stored model whose id is missing from the server's id/hash list. For example,
     * stored ids 1, 2 and 3 against server ids 1 and 3 delete model 2. Only the model row is
     * removed here.
     */
    private void removeMissedOnServerObjects(String server, IDHashResponse[] updated) {
        List<IDHashResponse> asList = Arrays.asList(updated);
        List<CustomObject> localCOList = getLocalCOList(server);
        for (CustomObject localCO : localCOList) {
            if (CollectionUtils.find(asList, COPredicates.idHashResponseById(localCO.getId())) == null) {
                deleteCustomObject(localCO.getId(), server);
            }
        }
    }

    /**
     * Removes every stored model row of the given server in one ORMLite delete; a SQLException is
     * only logged.
     */
    private void deleteCustomObjects(String server){
        log.toDebug(String.format("Delete custom objects from DB for %s", server));
        try {
            DeleteBuilder<CustomObject, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().eq("server", server);
            deleteBuilder.delete();
        } catch (SQLException ex) {
            log.toError(ex);
        }
    }

    /**
     * Removes the single row matching both server and id; a SQLException is only logged.
     */
    private void deleteCustomObject(int coId, String server) {
        log.toDebug(String.format(Locale.US, "Delete custom object from DB %d %s", coId, server));
        try {
            DeleteBuilder<CustomObject, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where()
                    .eq("server", server)
                    .and()
                    .eq("id", coId);
            deleteBuilder.delete();
        } catch (SQLException ex) {
            log.toError(ex);
        }
    }

    /**
     * Sends CO_SHOW only for the ids that findCONeedUpdateByHash selects, and no request at all
     * when none are selected. The returned models get the server set. A null response gives an
     * empty list. Both returned list types are fixed-size, so callers copy them before filtering.
     */
    private List<CustomObject> showRecentlyUpdatedOnServer(String server, IDHashResponse[] updated) throws StatusException {
        IDsParameters ids = new IDsParameters();
        ids.ids = findCONeedUpdateByHash(server, updated);
        if (ids.ids.isEmpty()) {
            return Collections.emptyList();
        }
        RequestTransmissionHolder request = networkManager
                .getRequestBuilder(server)
                .setCommand(NetCommands.CO_SHOW)
                .setRequestParameters(ids)
                .setResponseType(CustomObject[].class)
                .build();

        CustomObject[] refreshed = (CustomObject[]) networkManager.execute(request);
        if (refreshed != null) {
            List<CustomObject> list = Arrays.asList(refreshed);
            for (CustomObject serObj : list) {
                serObj.setServer(server);
            }
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * An id is selected when the model is not stored. It is also selected when the server hash is
     * non-empty and differs from the stored top-level hash, or when any resource type was never
     * synced or the stored field list is empty. For example, server hash "h2" against a stored
     * "h1" selects the id, while an empty server hash falls through to the resource checks. Errors
     * on one id are logged, and that id is left out.
     */
    List<Integer> findCONeedUpdateByHash(String server, IDHashResponse[] updated) {
        List<Integer> listNeedUpdate = new ArrayList<>(5);
        IDHashResponse[] serverCOArray = updated;
        for (IDHashResponse servObject : serverCOArray) {
            int coId = servObject.id;
            if (containsCOLocally(coId, server)) {
                try {
                    CustomObject localCO = getCustomBy(coId, server);
                    if (!TextUtils.isEmpty(servObject.hash) && !servObject.hash.equals(localCO.getHash())) {
                        listNeedUpdate.add(coId);
                    } else if (viewProvider.resourceWasNeverSynchronized(server, coId) ||
                            filterProvider.resourceWasNeverSynchronized(server, coId) ||
                            formProvider.resourceWasNeverSynchronized(server, coId) ||
                            permissionProvider.resourceWasNeverSynchronized(server, coId) ||
                            uiRuleProvider.resourceWasNeverSynchronized(server, coId) ||
                            layoutProvider.resourceWasNeverSynchronized(server, coId) ||
                            localCO.getFieldsSize() == 0 ||
                            actionProvider.resourceWasNeverSynchronized(server, coId) ||
                            appearancesProvider.resourceWasNeverSynchronized(server, coId)) {
                        listNeedUpdate.add(coId);
                    }
                } catch (Exception ex) {
                    log.toError(ex);
                }
            } else {
                listNeedUpdate.add(coId);
            }
        }
        return listNeedUpdate;
    }

    /**
     * Returns the first row matching id and server, or null when there is none. A SQLException is
     * logged and turned into a NoSuchElementException, so callers see null for a missing row and
     * an exception for a failed query.
     */
    @Override
    public CustomObject getCustomBy(int coID, String server) {
        try {
            List<CustomObject> customObjects = getDao()
                    .queryBuilder()
                    .where()
                    .eq("id", coID)
                    .and()
                    .eq("server", server)
                    .query();

            if (customObjects != null && !customObjects.isEmpty()) {
                return customObjects.get(0);
            } else {
                return null;
            }
        } catch (SQLException ex) {
            log.toError(ex);
            throw new NoSuchElementException(String.format("Custom object not found id #%d", coID));
        }
    }

    /**
     * Unlike the id lookup, an empty result throws a NoSuchElementException instead of returning
     * null. Null is returned only when the DAO itself is null.
     */
    @Override
    public CustomObject getCustomBy(String alias, String server) {
        try {
            GeneralDao<CustomObject, Integer> dao = getDao();
            if (dao == null) {
                return null;
            }
            List<CustomObject> customObjects = dao
                    .queryBuilder()
                    .where()
                    .eq("alias", alias)
                    .and()
                    .eq("server", server)
                    .query();
            if (customObjects.isEmpty()) {
                throw new SQLException(String.format("Custom object not found for alias: %s", alias));
            }
            return customObjects.get(0);
        } catch (SQLException ex) {
            log.toError(ex);
            throw new NoSuchElementException(String.format("Custom object not found for alias: %s", alias));
        }
    }

    /**
     * Counts matching rows without loading them. A query error is logged and reported as false, so
     * callers treat the model as not stored.
     */
    @Override
    public boolean containsCOLocally(int coID, String server) {
        try {
            return getDao()
                    .queryBuilder()
                    .where()
                    .eq("id", coID)
                    .and()
                    .eq("server", server)
                    .countOf() > 0;
        } catch (SQLException ex) {
            log.toError(ex);
            return false;
        }
    }

    /**
     * Returns the server's models sorted by COComparators.objectsByOrder. When the DAO is null or
     * the query throws, the result is an immutable empty list.
     */
    @Override
    public List<CustomObject> getLocalCOList(String server) {
        List<CustomObject> localCOList = Collections.emptyList();
        GeneralDao<CustomObject, Integer> dao = getDao();
        if (dao != null) {
            try {
                localCOList = dao
                        .queryBuilder()
                        .where()
                        .eq("server", server)
                        .query();
                Collections.sort(localCOList, COComparators.objectsByOrder());
            } catch (Exception ex) {
                log.toError(ex);
            }
        } else {
            log.toError("DAO is null, cannot find local co list");
        }
        return localCOList;
    }

    /**
     * Lets the database sort by "order" instead of sorting in memory. The order is ascending when
     * the CO engine version is at most 1.0 and descending otherwise; for example, 1.0 gives
     * ascending and 2.0 gives descending. The ORMLite iterator holds a database cursor until it is
     * exhausted or closed.
     */
    @Override
    public Iterator<CustomObject> getLocalCOIterator(String server) {
        GeneralDao<CustomObject, Integer> dao = getDao();
        if (dao == null) {
            log.toError("DAO is null, cannot find local co list");
            return Collections.emptyIterator();
        }
        try {
            boolean isAscending = ConfigHelper.getCoEngine() <= 1.0;
            return dao
                    .queryBuilder()
                    .orderBy("order", isAscending)
                    .where()
                    .eq("server", server)
                    .iterator();
        } catch (Exception ex) {
            log.toError(ex);
            return Collections.emptyIterator();
        }
    }

    /**
     * Read from config under a key built from server and model alias. -1 means no update time was
     * ever saved.
     */
    @Override
    public long getInstancesUpdateTime(CustomObject customObject, String server) {
        return configProvider.getLongBy(makeUpdateTimeKey(customObject, server), -1L);
    }

    /**
     * For example, server "srv" and alias "task" give the key "srv_task_instances_update_time".
     */
    private String makeUpdateTimeKey(CustomObject customObject, String server) {
        return String.format("%s_%s_instances_update_time", server, customObject.getAlias());
    }

    /**
     * Same key scheme as the update time; -1 means no count was ever saved.
     */
    @Override
    public int getInstancesCount(CustomObject customObject, String server) {
        return configProvider.getIntBy(makeInstancesCountKey(customObject, server), -1);
    }

    private String makeInstancesCountKey(CustomObject customObject, String server) {
        return String.format("%s_%s_instances_count", server, customObject.getAlias());
    }

    /**
     * Stores the update time and the count together, so both getters read values from the same
     * update.
     */
    @Override
    public void saveUpdateStatus(CustomObject customObject, long updateTime, int count, String server) {
        configProvider.putLong(makeUpdateTimeKey(customObject, server), updateTime);
        configProvider.putInt(makeInstancesCountKey(customObject, server), count);
    }

    /**
     * Needs a logged user with no logout in progress, internet and no APK download running. If an
     * offline-edited instance sync is running, it sleeps ten seconds once and refuses if that sync
     * is still running. Callers in a loop can therefore block for ten seconds per check.
     */
    @Override
    public boolean canSyncCOInBackground() {
        // This local variable hides the injected field of the same name and is looked up again
        // through DependencyInjector.
        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        UpdateAppManager updateAppManager = DependencyInjector.getInstance(UpdateAppManager.class);
        boolean result = userProvider.hasLoggedUser()
                && !userProvider.isLogoutInProgress()
                && networkManager.isInternetAvailable()
                && !updateAppManager.isNewAPKDownloading();
        if (!result) {
            return false;
        }
        if (instanceProvider.isOfflineEditedInstancesSyncRunning()) {
            DateUtils.sleep10sec();
        }
        return !instanceProvider.isOfflineEditedInstancesSyncRunning();
    }

    /**
     * Fetched from DBManager on every call. The result can be null, which several query methods
     * check for.
     */
    protected GeneralDao<CustomObject, Integer> getDao() {
        DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
        return dbManager.getDao(CustomObject.class);
    }

    /**
     * Downloads a server file into storage with up to 16 attempts. Each failed attempt or missing
     * connection recreates an empty file and waits five seconds. When all attempts fail, it
     * returns quietly and leaves the empty file behind. The copy loop stops and deletes the file
     * as soon as the thread is interrupted or no approved user is logged in.
     */
    protected void saveMetaToFile(String host, String hostTail, String filename) {
        // Starts from an empty file; recreating it again before every retry means bytes from a
        // failed attempt are never kept.
        recreateMetaFile(filename);
        int currentTry = 0;
        while (currentTry < 16) {
            HttpURLConnection connection = null;
            InputStream is = null;
            BufferedInputStream in = null;
            OutputStream os = null;
            try {
                connection = makeConnectionTo(host, hostTail);
                if (connection == null) {
                    currentTry++;
                    recreateMetaFile(filename);
                    wait5sec();
                    continue;
                }

                is = connection.getInputStream();
                in = new BufferedInputStream(is);

                // Copies in chunks of up to 8192 bytes, writing only the len bytes each read
                // actually returned.
                byte[] data = new byte[8192];
                int len = in.read(data);
                os = storageManager.openOutputStream(filename, StorageManager.FileType.ORIGINAL, true);
                int count = 0;
                while (len != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        log.toError("Download CO meta file process interrupted, make rollback");
                        storageManager.deleteFile(filename);
                        return;
                    }
                    if (!userProvider.hasApprovedLoggedUser()) {
                        log.toError("Download CO meta while no logged user, make rollback");
                        storageManager.deleteFile(filename);
                        return;
                    }
                    count++;
                    os.write(data, 0, len);
                    len = in.read(data);
                }
                log.toDebug(String.format(Locale.US, "Append %d bytes to %s %d time(s)", data.length, filename, count));
                return;
            } catch (Exception ex) {
                log.toError(ex);
                currentTry++;
                recreateMetaFile(filename);
                wait5sec();
            } finally {
                // Streams and the connection are closed on every path, including the rollback
                // returns, and close errors are ignored.
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException ex) {

                }
            }
        }
    }

    /**
     * Joins the host and its additional path and strips one trailing slash. For example, "srv" and
     * "/api/" give "srv/api".
     */
    private String getFullPath(String host) {
        return String.format("%s%s", host, multiServerProvider.getAdditionalPath(host)).replaceAll("/$", "");
    }

    /**
     * Connects to the host with its configured port, passed for both port arguments, a path tail
     * without a trailing slash, a 20 second timeout and the user's session for that host.
     */
    protected HttpURLConnection makeConnectionTo(String host, String filename) throws IOException {
        int port = multiServerProvider.getPort(host);
        String tail = multiServerProvider.getAdditionalPath(host).replaceAll("/$", "");
        return new ConnectionHelper.Builder(log)
                .to(host, port, port, tail)
                .withFile(filename)
                .withTimeout((int) TimeUnit.SECONDS.toMillis(20))
                .withSession(userProvider.getSession(host))
                .connect();
    }

    /**
     * Sleeps five seconds between download retries. An interruption is only logged.
     */
    protected void wait5sec() {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException ex) {
            log.toError(ex);
        }
    }

    /**
     * Deletes and recreates the file so it exists and is empty. I/O errors and lack of free space
     * are logged, not thrown.
     */
    protected void recreateMetaFile(String filename) {
        try {
            storageManager.deleteFile(filename);
            storageManager.createFile(filename);
        } catch (IOException | StorageManager.NotEnoughFreeSpaceException ex) {
            log.toError(ex);
        }
    }

    /**
     * Clears every stored resource of the server before parsing starts. It then reads the JSON
     * array one model at a time, and for each model translates everything, saves resources and
     * records, and marks the resources synchronized. If parsing fails partway, only the models
     * read so far have resources, and CO_MODELS goes to WAITING_FOR_SYNC.
     */
    private void saveMetaFromStream(String server, final InputStream stream) {
        log.toDebug("Save meta from stream");

        setMajorModelToTranslations(server);

        clearCOResources(server);
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            reader.beginArray();
            String localeName = getLocaleName();
            while (reader.hasNext()) {
                // A new parser per element keeps only one full model in memory at a time.
                CustomObjectFull customObjectFull = new CustomObjectFullParser().parse(reader);
                customObjectFull.setServer(server);
                coMetaTranslator.translateAllBlocking(server, localeName, customObjectFull);
                saveResourcesToDB(server, customObjectFull);
                saveRecordsToDB(server, customObjectFull);
                markCOResourcesSynchronized(server, customObjectFull.getId());
            }
            reader.endArray();
            reader.close();
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.SYNC_COMPLETED);
        } catch (Exception e) {
            log.toError(e);
            notifyStatusChanged(server, Resource.CO_MODELS, SyncStatus.WAITING_FOR_SYNC);
        }
    }

    /**
     * Database counterpart of the list overload. A missing major model makes getCustomBy throw,
     * and that exception is logged here instead of propagated.
     */
    private void setMajorModelToTranslations(String server) {
        try {
            CustomObject majorModel = getCustomBy("major_model", server);
            if (majorModel != null) {
                coMetaTranslator.setMajorModelBlocking(server, majorModel.getId());
            }
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * One try block covers all eight providers, so a failure stops the clearing of the providers
     * after it. Fields are not cleared here.
     */
    private void clearCOResources(String server){
        try {
            viewProvider.clearResources(server);
            formProvider.clearResources(server);
            permissionProvider.clearResources(server);
            uiRuleProvider.clearResources(server);
            layoutProvider.clearResources(server);
            actionProvider.clearResources(server);
            filterProvider.clearResources(server);
            appearancesProvider.clearResources(server);
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Marks all nine resource types, fields included, as synchronized for the model, so later
     * checks do not fetch them again one by one. One failure stops the remaining calls.
     */
    private void markCOResourcesSynchronized(String server, int coId) {
        try {
            viewProvider.saveConfigResourceWasSynchronized(server, coId);
            formProvider.saveConfigResourceWasSynchronized(server, coId);
            permissionProvider.saveConfigResourceWasSynchronized(server, coId);
            uiRuleProvider.saveConfigResourceWasSynchronized(server, coId);
            layoutProvider.saveConfigResourceWasSynchronized(server, coId);
            actionProvider.saveConfigResourceWasSynchronized(server, coId);
            filterProvider.saveConfigResourceWasSynchronized(server, coId);
            appearancesProvider.saveConfigResourceWasSynchronized(server, coId);
            fieldProvider.saveConfigResourceWasSynchronized(server, coId);
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Saves each non-null resource array of the model through its provider. The meta-presented
     * flag is set only for an approved logged user and only when no save threw. Privilege level
     * and the icon download also need an approved user and a non-null resources block. Save errors
     * are logged and not rethrown.
     */
    @Override
    public void saveResourcesToDB(String server, CustomObjectFull customObjectFull) {
        log.toTrace("Start save batch of resources");

        try {
            if (customObjectFull.resources != null && customObjectFull.resources.views != null) {
                viewProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.views));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.forms != null) {
                formProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.forms));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.permissions != null) {
                permissionProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.permissions));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.uiRules != null) {
                uiRuleProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.uiRules));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.layouts != null) {
                layoutProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.layouts));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.actions != null) {
                actionProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.actions));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.filters != null) {
                filterProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.filters));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.appearances != null) {
                appearancesProvider.saveResources(server, customObjectFull.getId(), Arrays.asList(customObjectFull.resources.appearances));
            }
            if (customObjectFull.resources != null && customObjectFull.resources.fields != null) {
                // Fields are passed to the provider as they are, while the other arrays are
                // wrapped with Arrays.asList.
                fieldProvider.saveResources(server, customObjectFull.getId(), customObjectFull.resources.fields);
            }
            if (userProvider.hasApprovedLoggedUser()) {
                configProvider.putBooleanAsync(makeFullMetaPresentedKey(server), true, false);
            }
        } catch (Exception ex) {
            log.toError(ex);
        }

        if (userProvider.hasApprovedLoggedUser() && customObjectFull.resources != null) {
            PrivilegeLevel privilegeLevel = customObjectFull.resources.privilegeLevel;
            if (privilegeLevel != null) {
                CustomPrivilege privilege = new CustomPrivilege();
                privilege.setBaseData(server, customObjectFull.getId());
                privilege.level = privilegeLevel;
                privilegeProvider.saveToDB(server, privilege);
            }
            downloadIconIfMissed(server, customObjectFull);
        }
        log.toTrace("End save batch");
    }

    /**
     * Converts each record into a CustomInstance and saves it as coming from the server. Records
     * without a usable id are skipped inside createNewCustomInstance. The records-presented flag
     * is written in finally, so an approved user gets it set even when saving failed.
     */
    private void saveRecordsToDB(String server, CustomObjectFull customObjectFull) {
        log.toTrace("Start save batch of records");
        try {
            if (customObjectFull.records != null && !customObjectFull.records.isEmpty()) {
                log.toTrace(String.format("Start save batch of records object.id: %d, records.size: %d", customObjectFull.getId(), customObjectFull.records.size()));
                for (CustomObjectFull.CoRecord record : customObjectFull.records) {
                    // The model's fields are set from its resources before conversion because
                    // makeCustomFillParameters reads the model passed to it.
                    customObjectFull.setFields(Arrays.asList(customObjectFull.resources.fields));
                    CustomInstance customInstance = createNewCustomInstance(server, customObjectFull, record);
                    if (customInstance != null) {
                        instanceProvider.saveInstanceFromServer(customInstance);
                    }
                }
            }
        } catch (Exception ex) {
            log.toError(ex);
        } finally {
            if (userProvider.hasApprovedLoggedUser()) {
                configProvider.putBooleanAsync(makeFullMetaRecordsPresentedKey(server), true, false);
            }
        }
    }

    /**
     * Needs an "id" attribute whose value parses as an exact int through BigDecimal. For example,
     * "12" and "12.0" give 12, while "12.5" or "3000000000" raise ArithmeticException and the
     * record is dropped with null. The instance gets the device's real time as its sync time and
     * SYNCHRONIZED status. It is marked inserted only when "__inserted" parses as true,
     * case-insensitively.
     */
    protected CustomInstance createNewCustomInstance(String server, CustomObject customObject, CustomObjectFull.CoRecord record) {
        AliasValuePair avp = CollectionUtils.find(record.attributes, item -> "id".equals(item.getAlias()));
        if (avp == null) {
            log.toError("CoRecord without id is ignored");
            return null;
        }
        int id;
        try {
            id = new BigDecimal(avp.getValue().toString()).intValueExact();
        } catch (NumberFormatException | ArithmeticException ex) {
            log.toError(String.format("Error occurred during parse CoRecord.id: %s", ex.getMessage()));
            return null;
        }
        long lastSyncTime = deviceManager.getCurrentRealDate().getTime();
        List<CustomFillParameter> parameters = COFieldHelper.makeCustomFillParameters(server, customObject, record.attributes, id);
        CustomInstance customInstance = new CustomInstance(server, customObject.getId(), id, lastSyncTime, parameters, InstanceStatuses.SYNCHRONIZED);
        COFieldHelper.updateDynamics(server, customObject, record.attributes, customInstance);
        AliasValuePair insertedPair = CollectionUtils.find(record.attributes, item -> ALIAS_FIELD_INSERTED.equals(item.getAlias()));
        if (insertedPair != null) {
            boolean inserted = Boolean.parseBoolean(insertedPair.getValue().toString());
            customInstance.setInserted(inserted);
        }
        return customInstance;
    }

    /**
     * Per-host config keys, read by fullMetaPresentedFor and fullMetaRecordsPresentedFor.
     */
    private String makeFullMetaPresentedKey(String host) {
        return String.format("meta_presented_for_%s", host);
    }

    private String makeFullMetaRecordsPresentedKey(String host) {
        return String.format("meta_records_presented_for_%s", host);
    }


    /**
     * ORMLite createOrUpdate inserts or updates the row; the records repository is then prepared
     * for the model, as on first login.
     */
    @Override
    public void saveToDB(CustomObject customObject) throws SQLException {
        getDao().createOrUpdate(customObject);
        getRecordsRepository().prepare(customObject.getId(), customObject.getServer());
    }

    /**
     * Both flags default to false until saveResourcesToDB or saveRecordsToDB sets them for an
     * approved user.
     */
    @Override
    public boolean fullMetaPresentedFor(String host) {
        return configProvider.getBoolBy(makeFullMetaPresentedKey(host), false, false);
    }

    @Override
    public boolean fullMetaRecordsPresentedFor(String host) {
        return configProvider.getBoolBy(makeFullMetaRecordsPresentedKey(host), false, false);
    }

    /**
     * Does nothing when the current locale equals the last translation locale. Otherwise every
     * available host sets its major model from the stored list, and then every stored model is
     * re-translated and saved.
     */
    @Override
    public void translateResourcesIfNeeded() {
        String currentLocale = getLocaleName();
        String lastTranslationLocale = coMetaTranslator.getLastTranslationLocale();
        if (currentLocale.equals(lastTranslationLocale)) {
            return;
        }
        log.toDebug(String.format("Start translate all resources from %s to %s", lastTranslationLocale, currentLocale));

        for (String host : multiServerProvider.getAllAvailableHosts()) {
            List<CustomObject> localCOList = getLocalCOList(host);

            setMajorModelToTranslations(host, localCOList);

            for (CustomObject co : localCOList) {
                translateAllAndSave(host, currentLocale, co);
            }
        }
    }

    /**
     * Base meta and fields are translated and saved first. Resource translation comes last and
     * works from the model id.
     */
    private void translateAllAndSave(String server, String currentLocale, CustomObject co) {
        coMetaTranslator.translateBaseMetaBlocking(server, currentLocale, co);
        ArrayList<CField> fields = co.makeFieldsList();
        coMetaTranslator.translateFieldsBlocking(server, currentLocale, co.getId(), fields);
        co.setFields(fields);
        saveToDBQuietly(co);
        coMetaTranslator.translateResourcesAndSaveBlocking(server, currentLocale, co.getId());
    }

    /**
     * Submits the work to the icon pool and returns at once. Inside the task, system models,
     * models without an icon URL and models whose icon file already exists are skipped. Download
     * or storage errors are logged, and the file is created only after the download completes.
     */
    private void downloadIconIfMissed(final String host, final CustomObject customObject) {
        iconsSyncExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String iconURL = customObject.getIconURL();
                    if (customObject.isSystem() || TextUtils.isEmpty(iconURL)) {
                        return;
                    }

                    String fileName = customObject.getIconFileName();
                    boolean isExist = storageManager.isFileExist(fileName);
                    if (isExist) {
                        return;
                    }

                    try {
                        byte[] bytes = downloadIcon(host, iconURL);
                        storageManager.createFile(fileName);
                        storageManager.writeToFile(fileName, bytes);
                        log.toTrace(String.format("End download CO icon %s", iconURL));
                    } catch (IOException | StorageManager.NotEnoughFreeSpaceException ex) {
                        log.toError(String.format("Download CO icon failed %s", iconURL));
                        log.toError(ex.getMessage());
                    }
                } catch (Exception ex) {
                    log.toError(ex);
                }
            }
        });
    }

    /**
     * Reads the whole icon into memory one byte at a time and closes the stream and HTTP
     * connection in finally. Read errors are thrown to the caller.
     */
    private byte[] downloadIcon(String host, String filename) throws IOException {
        URL url = new URL("http", getFullPath(host), filename);
        log.toTrace("Start download CO icon " + url);
        URLConnection connection = new ConnectionHelper.Builder(log)
                .to(url.getHost())
                .withFile(url.getFile())
                .withSession(userProvider.getSession(host))
                .connect();
        InputStream is = null;
        ByteArrayOutputStream localFile = new ByteArrayOutputStream();
        try {
            is = connection.getInputStream();
            int nextByte;
            while ((nextByte = is.read()) != -1) {
                localFile.write(nextByte);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        localFile.close();
        return localFile.toByteArray();
    }

    private void saveToDBQuietly(CustomObject customObject) {
        try {
            saveToDB(customObject);
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Models received without fields take the field list of the stored model with the same id.
     * Models that already carry fields, or have no stored counterpart, are left as they are.
     */
    private void mergeCustomFields(List<CustomObject> newList, List<CustomObject> localList) {
        for (CustomObject co : newList) {
            if (co.getFieldsSize() > 0) {
                continue;
            }
            CustomObject local = findCOById(co.getId(), localList);
            if (local == null) {
                continue;
            }
            co.setFields(local.makeFieldsList());
        }
    }

    /**
     * Linear search by id, returning null when no model matches.
     */
    private CustomObject findCOById(int id, List<CustomObject> list) {
        for (CustomObject co : list) {
            if (co.getId() == id) return co;
        }
        return null;
    }

    /**
     * Objects.equals lets a null alias on either side be compared without throwing.
     */
    private CustomObject findCOBy(String alias, List<CustomObject> list) {
        for (CustomObject co : list) {
            if (Objects.equals(co.getAlias(), alias)) return co;
        }
        return null;
    }
}
