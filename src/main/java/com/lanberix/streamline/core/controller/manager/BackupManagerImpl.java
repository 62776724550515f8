/*
 * Backs up and restores the custom objects stored on the device for every available host. The data
 * is split into object metadata with its resources, and record-side data such as view headers and
 * journals. The current path writes each host's objects one at a time through a JsonWriter into an
 * AES-encrypted file named from the host's hash code. Restore reads those files first, and falls
 * back to the SharedPreferences stores (filled by the deprecated backup methods) only when no file
 * was restored. Before a backup runs, a user's database must be reachable, which may mean
 * connecting for the stored backup user. Every write and read shares one AES key, kept
 * Base64-encoded in global preferences.
 */
package com.lanberix.streamline.core.controller.manager;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.util.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomActionProvider;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.providers.CustomFormProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomLayoutProvider;
import com.lanberix.streamline.co.providers.CustomObjectPrivilegeProvider;
import com.lanberix.streamline.co.providers.CustomPermissionProvider;
import com.lanberix.streamline.co.providers.CustomPrivilegeProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomUIRuleProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co_core.AliasValuePair;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomRelatedDynamicCount;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.BackupManager;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.LoginProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.PreferencesProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.LoginProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.PreferencesProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.converter.DeviceLocationPointConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomAttachmentBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomFillParameterBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomInstanceBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomObjectBackupReader;
import com.lanberix.streamline.core.json.converter.backup.CustomObjectBackupWriter;
import com.lanberix.streamline.core.json.converter.backup.CustomObjectFullBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomRelatedDynamicCountBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.CustomViewHeaderBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.JournalMessageBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.OfflineEditBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.StatusExceptionBackupConverter;
import com.lanberix.streamline.core.json.converter.backup.UserBackupConverter;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.data.utils.EncryptionUtils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.utils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Implements BackupManager; every collaborator below is fetched from DependencyInjector by
 * implementation class when an instance is created.
 */
public class BackupManagerImpl implements BackupManager {
    private static final Logger log = LoggerFactory.getLogger(BackupManagerImpl.class);
    
    /**
     * Global-preferences key for the Base64 form of the backup AES key; if it changes, the lookup
     * finds nothing and a new key is generated, so existing files would be read with a different
     * key.
     */
    private static final String BACKUP_KEY_ALIAS = "backup_encryption_key";
    /**
     * SharedPreferences key prefix: per-object keys look like co_backup_<host>_<id>, the
     * deprecated per-host key is co_backup_<host>, and the bare prefix is the legacy key read only
     * for the default host.
     */
    private static final String CO_BACKUP_KEY_PREFIX = "co_backup";
    /**
     * File names are prefix + host.hashCode() + ".json"; for example host "a" (hash 97) gives
     * co_meta_backup_97.json, and a negative hash keeps its minus sign.
     */
    private static final String CO_META_BACKUP_FILE_PREFIX = "co_meta_backup_";
    /**
     * Records files follow the same naming as meta files with this prefix, so each host has at
     * most one file of each kind.
     */
    private static final String CO_RECORDS_BACKUP_FILE_PREFIX = "co_records_backup_";

    protected CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
    protected CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
    protected PreferencesProvider preferencesProvider = DependencyInjector.getInstance(PreferencesProviderImpl.class);
    protected StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
    /**
     * Backup-specific Gson, built on first use by toJson or fromJson and then reused; only the
     * SharedPreferences records path uses it.
     */
    protected Gson gson;

    protected UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    protected MultiServerProvider multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    protected COProvider coProvider = DependencyInjector.getInstance(COProviderImpl.class);
    protected CustomObjectPrivilegeProvider privilegeProvider = DependencyInjector.getInstance(CustomPrivilegeProviderImpl.class);
    protected CustomResourceProvider<CustomView> viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
    protected CustomResourceProvider<CustomAction> actionProvider = DependencyInjector.getInstance(CustomActionProvider.class);
    protected CustomResourceProvider<CustomLayout> layoutProvider = DependencyInjector.getInstance(CustomLayoutProvider.class);
    protected CustomResourceProvider<CustomForm> formProvider = DependencyInjector.getInstance(CustomFormProvider.class);
    protected CustomResourceProvider<CustomPermission> permissionProvider = DependencyInjector.getInstance(CustomPermissionProvider.class);
    protected CustomFilterProvider filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
    protected CustomResourceProvider<CustomUIRule> uiRuleProvider = DependencyInjector.getInstance(CustomUIRuleProvider.class);
    protected CustomResourceProvider<Appearance> appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);

    /**
     * Deprecated backup into SharedPreferences, meta store before records store; it does nothing
     * when neither a live user nor a stored backup user is available.
     */
    @Override
    public void backupDeprecated() {
        log.toDebug("Start backup");
        if (!hasLoggedUser()) return;
        backupCOMetaDeprecated();
        backupCORecordsDeprecated();
    }

    /**
     * Writes one encrypted meta file and then one encrypted records file per host; it is skipped
     * entirely when hasLoggedUser returns false.
     */
    @Override
    public void backup() {
        log.toDebug("Start backup");
        if (!hasLoggedUser()) return;
        backupCOMeta();
        backupCORecords();
    }

    /**
     * Returns true when a user is logged in. Otherwise, if LoginProvider holds a user for backup,
     * it first opens that user's database tables so the backup reads have tables to work on, then
     * returns true. It returns false only when neither exists.
     */
    private boolean hasLoggedUser() {
        if (!userProvider.hasLoggedUser()) {
            // check backup
            LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);
            if (loginProvider.hasUserForBackup()) {
                connectToDB();
            } else {
                log.toError("No stored user found");
                return false;
            }
        }
        return true;
    }

    // region COMETA Backup

    @Deprecated
    private void backupCOMetaDeprecated() {
        // Rebuilds the meta store from scratch: Editor.clear() takes effect before the puts when
        // apply() runs, so old entries vanish and each object gets a fresh entry keyed
        // co_backup_<host>_<id>. Each object is first expanded into a CustomObjectFull carrying
        // all its resources and dynamic records.
        log.toDebug("Start backup CO meta");
        SharedPreferences preferences = preferencesProvider.getCOMetaBackup();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.clear();

        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();

        for (String host : availableHosts) {
            List<CustomObject> customObjectList = coProvider.getLocalCOList(host);
            for (CustomObject object : customObjectList) {
                CustomObjectFull fullObject = getCustomObjectFullForMetaBackup(host, object);
                writeCOMetaToFile(preferencesEditor, host, fullObject);
            }

            // The editor holds only the JSON strings, so the objects in this list are no longer
            // needed once the inner loop ends.
            customObjectList.clear();
        }

        // The clear and all puts are committed together here; if an exception escapes earlier,
        // nothing in the store changes.
        preferencesEditor.apply();
    }

    /**
     * Fills each resource kind in turn, then the records. These helpers assign straight into
     * result.resources without a null check, so the CustomObjectFull(CustomObject) constructor
     * must leave resources non-null.
     */
    private CustomObjectFull getCustomObjectFullForMetaBackup(String host, CustomObject object) {
        CustomObjectFull result = new CustomObjectFull(object);
        addAllPrivileges(host, result);
        addAllViews(host, result);
        addAllActions(host, result);
        addAllLayouts(host, result);
        addAllForms(host, result);
        addAllPermissions(host, result);
        addAllFilters(host, result);
        addAllUIRules(host, result);
        addAllAppearances(host, result);
        addAllRecords(host, result);
        return result;
    }

    /**
     * Unlike the array-filling helpers, this stores a single value, replacing any privilege level
     * the object already carried.
     */
    private void addAllPrivileges(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.privilegeLevel = privilegeProvider.getPrivilegeForCO(host, customObjectFull.getId());
    }

    /**
     * Each of these helpers asks its provider for all resources of this host and object id and
     * stores them as an array. toArray(new T[0]) lets the list size the array, so an empty list
     * yields an empty array.
     */
    private void addAllViews(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.views = viewProvider.getResources(host, customObjectFull.getId()).toArray(new CustomView[0]);
    }

    private void addAllActions(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.actions = actionProvider.getResources(host, customObjectFull.getId()).toArray(new CustomAction[0]);
    }

    private void addAllLayouts(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.layouts = layoutProvider.getResources(host, customObjectFull.getId()).toArray(new CustomLayout[0]);
    }

    private void addAllForms(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.forms = formProvider.getResources(host, customObjectFull.getId()).toArray(new CustomForm[0]);
    }

    private void addAllPermissions(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.permissions = permissionProvider.getResources(host, customObjectFull.getId()).toArray(new CustomPermission[0]);
    }

    private void addAllFilters(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.filters = filterProvider.getResources(host, customObjectFull.getId()).toArray(new CustomFilter[0]);
    }

    private void addAllUIRules(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.uiRules = uiRuleProvider.getResources(host, customObjectFull.getId()).toArray(new CustomUIRule[0]);
    }

    private void addAllAppearances(String host, CustomObjectFull customObjectFull) {
        customObjectFull.resources.appearances = appearancesProvider.getResources(host, customObjectFull.getId()).toArray(new Appearance[0]);
    }

    /**
     * Loads every instance with the DYNAMICS record parts and keeps only each fill parameter's
     * alias and value. For example, an instance with two fill parameters becomes a CoRecord with
     * two attributes. On StatusException the error is logged and records keeps its previous value,
     * so the object is still backed up, just without these records.
     */
    private void addAllRecords(String host, CustomObjectFull customObjectFull) {
        try {
            List<CustomInstance> records = instanceProvider.getAllInstances(
                    host,
                    customObjectFull.getId(),
                    RecordParts.getDYNAMICS()
            );
            customObjectFull.records = CollectionUtils.map(records, item -> {
                CustomObjectFull.CoRecord coRecord = new CustomObjectFull.CoRecord();
                coRecord.attributes = CollectionUtils.map(item.getFillParameters(), record -> new AliasValuePair(record.alias, record.getValue()));
                return coRecord;
            });
        } catch (StatusException e) {
            log.toError(e);
        }
    }

    @SneakyThrows
    private void backupCOMeta() {
        log.toDebug("Start backup CO meta");
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        
        for (String host : availableHosts) {
            String fileName = CO_META_BACKUP_FILE_PREFIX + host.hashCode() + ".json";
            
            try {
                // The old file is removed before createFile, so when creation fails the host ends
                // up with no meta file at all.
                if (storageManager.isFileExist(fileName)) {
                    storageManager.deleteFile(fileName);
                }
                
                if (!storageManager.createFile(fileName)) {
                    log.toError("Failed to create file: " + fileName);
                    continue;
                }
                
                // write objects
                SecretKey key = getOrCreateBackupKey();
                // A null key means key generation failed; the empty file just created stays in
                // place and this host is skipped.
                if (key == null) {
                    log.toError("Failed to get backup encryption key");
                    continue;
                }
                // Resources close in reverse order: writer, then the encrypted stream, then the
                // file stream. Try-with-resources skips a null resource, which is why writer may
                // be declared null when encrypt returns null.
                try (
                        OutputStream fileOutputStream = storageManager.openOutputStream(fileName);
                        OutputStream encryptedOut = EncryptionUtils.encrypt(fileOutputStream, key);
                        JsonWriter writer = encryptedOut == null ? null : new JsonWriter(new OutputStreamWriter(encryptedOut, StandardCharsets.UTF_8))
                ) {
                    // This continue still closes the file stream opened above before moving on to
                    // the next host.
                    if (encryptedOut == null) {
                        log.toError("Failed to create encrypted output stream for " + fileName);
                        continue;
                    }
                    
                    writer.beginArray();
                    CustomObjectBackupWriter coMetaBackupWriter = new CustomObjectBackupWriter(host);
                    // Objects are pulled one at a time from the provider's iterator rather than
                    // loaded into a list as the deprecated path does.
                    Iterator<CustomObject> objectsIterator = onDemandIterator(coProvider.getLocalCOIterator(host));
                    
                    while (objectsIterator.hasNext()) {
                        CustomObject object = objectsIterator.next();
                        coMetaBackupWriter.writeCoMeta(object, writer);
                        // Flushing after each object pushes its JSON through the
                        // OutputStreamWriter into the encryption stream instead of holding it in
                        // the writer's buffer.
                        writer.flush();
                    }
                    log.toError("finish co backup");

                    // Without endArray the file would hold an unterminated JSON array, and
                    // restore's reader expects the closing bracket.
                    writer.endArray();
                    writer.flush();
                }
                
            } catch (IOException e) {
                // IO and free-space failures are logged per host and the loop goes on; the file
                // may then hold only part of the array.
                log.toError("IO error writing CO meta to file " + fileName + ": " + e.getMessage());
            } catch (StorageManager.NotEnoughFreeSpaceException e) {
                log.toError("Not enough space to create CO meta file " + fileName + ": " + e.getMessage());
            }
        }

    }

    /**
     * Wraps the iterator in a sequential stream and returns that stream's iterator, which pulls
     * from the source only as hasNext and next are called. Both share the source's position, so
     * the original iterator must not be advanced separately afterwards.
     */
    public static <T> Iterator<T> onDemandIterator(Iterator<T> iterator) {
        Iterable<T> iterable = () -> iterator;
        Stream<T> stream = StreamSupport.stream(iterable.spliterator(), false);
        return stream.iterator();
    }

    // endregion

    // region CORECORDS Backup

    @Deprecated
    private void backupCORecordsDeprecated() {
        // Same clear-then-rebuild pattern as the meta store, but each object carries only its view
        // headers and journal messages, and is serialized by the backup Gson rather than
        // Converter.
        log.toDebug("Start backup CO records");
        SharedPreferences preferences = preferencesProvider.getCORecordsBackup();
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.clear();

        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();

        for (String host : availableHosts) {
            List<CustomObject> customObjectList = coProvider.getLocalCOList(host);
            for (CustomObject object : customObjectList) {
                CustomObjectFull fullObject = getCustomObjectFullForRecordsBackup(host, object);
                writeCOResourcesToFile(preferencesEditor, host, fullObject);
            }

            customObjectList.clear();
        }

        preferencesEditor.apply();
    }

    /**
     * Starts from the bare object and adds only record-side data; the two helpers create resources
     * and their lists only when they have something to add.
     */
    private CustomObjectFull getCustomObjectFullForRecordsBackup(String host, CustomObject object) {
        CustomObjectFull result = new CustomObjectFull(object);
        addAllViewHeaders(host, result);
        addAllJournals(host, result);
        return result;
    }

    /**
     * Opens the database and prepares the user table, then attaches the per-user tables for the
     * stored backup user on the default host, so providers can read that user's data while nobody
     * is logged in.
     */
    protected void connectToDB() {
        log.toDebug("Connect to DB before make backup");
        DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);
        LoginProvider loginProvider = DependencyInjector.getInstance(LoginProviderImpl.class);

        dbManager.connectToDB();
        dbManager.initUserTable();

        int userId = loginProvider.getUserForBackupId();
        User user = new User(multiServerProvider.getDefaultHost(), userId);
        dbManager.connectToTablesFor(user);
    }

    /**
     * Appends every local view header, creating resources and the list only when at least one
     * header exists. An object with none keeps instanceViews null, and saveRecordsDataToDB later
     * skips it.
     */
    private void addAllViewHeaders(String host, CustomObjectFull customObjectFull) {
        List<CustomViewHeader> allLocalViewHeaders = instanceProvider.getAllViewHeaders(host, customObjectFull.getId());
        for (CustomViewHeader viewHeader : allLocalViewHeaders) {
            if (customObjectFull.resources == null) {
                customObjectFull.resources = new CustomObjectFull.CoResources();
            }
            if (customObjectFull.resources.instanceViews == null) {
                customObjectFull.resources.instanceViews = new ArrayList<>();
            }
            customObjectFull.resources.instanceViews.add(viewHeader);
        }
    }

    /**
     * Uses the same lazy creation as for view headers; with no journal messages, resources.journal
     * stays null.
     */
    private void addAllJournals(String host, CustomObjectFull customObjectFull) {
        List<JournalMessage> allJournals = fieldProvider.getAllJournals(host, customObjectFull.getId());
        for (JournalMessage journal : allJournals) {
            if (customObjectFull.resources == null) {
                customObjectFull.resources = new CustomObjectFull.CoResources();
            }
            if (customObjectFull.resources.journal == null) {
                customObjectFull.resources.journal = new ArrayList<>();
            }
            customObjectFull.resources.journal.add(journal);
        }
    }

    /**
     * Logs the view-header and journal counts when resources exist, then stores the object's JSON
     * under its per-object key; the entry is written even when resources is null.
     */
    protected void writeCOResourcesToFile(SharedPreferences.Editor preferencesEditor, String host, CustomObjectFull customObject) {
        if (customObject.resources != null) {
            log.toDebug(String.format(Locale.US, "Write resources to file, server '%s', object '%d'", host, customObject.getId()));
            List<CustomViewHeader> instanceViews = customObject.resources.instanceViews;
            if (instanceViews != null) {
                log.toDebug(String.format(Locale.US, "Instance views size: %d", instanceViews.size()));
            }
            List<JournalMessage> journal = customObject.resources.journal;
            if (journal != null) {
                log.toDebug(String.format(Locale.US, "Journal size: %d", journal.size()));
            }
        }
        String key = getCOBackupKey(host, customObject.getId());
        String json = toJson(customObject);
        preferencesEditor.putString(key, json);
    }

    private String toJson(CustomObjectFull customObject) {
        if (gson == null) {
            gson = makeJsonConverter();
        }
        return gson.toJson(customObject);
    }

    /**
     * Uses the app-wide Converter instead of the backup Gson, matching restoreCOMeta, which reads
     * with useGlobalConverter set to true.
     */
    protected void writeCOMetaToFile(SharedPreferences.Editor preferencesEditor, String host, CustomObjectFull customObjectFull) {
        String key = getCOBackupKey(host, customObjectFull.getId());
        String json = Converter.toJSON(customObjectFull, true);
        preferencesEditor.putString(key, json);
    }

    /**
     * Example: host "a" and id 5 give "co_backup_a_5"; the id is printed in decimal with no
     * padding.
     */
    private String getCOBackupKey(String host, int coId) {
        return String.format("%s%s", makeCOBackupKeyPrefix(host), coId);
    }

    private String makeCOBackupKeyPrefix(String host) {
        return String.format("%s_%s_", CO_BACKUP_KEY_PREFIX, host);
    }

    /**
     * Per-host key of the deprecated format, e.g. "co_backup_a" for host "a"; its value is a whole
     * JSON array of objects rather than a single object.
     */
    @Deprecated
    private String getCOBackupKeyDeprecated(String host) {
        return String.format("%s_%s", CO_BACKUP_KEY_PREFIX, host);
    }

    /**
     * Mirrors backupCOMeta with the records prefix, writing each object's record-side data through
     * writeCoRecords into its own encrypted array per host.
     */
    @SneakyThrows
    private void backupCORecords() {
        log.toDebug("Start backup CO records");
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        
        for (String host : availableHosts) {
            String fileName = CO_RECORDS_BACKUP_FILE_PREFIX + host.hashCode() + ".json";

            try {
                if (storageManager.isFileExist(fileName)) {
                    storageManager.deleteFile(fileName);
                }

                if (!storageManager.createFile(fileName)) {
                    log.toError("Failed to create file: " + fileName);
                    continue;
                }

                SecretKey key = getOrCreateBackupKey();
                if (key == null) {
                    log.toError("Failed to get backup encryption key");
                    continue;
                }
                
                try (
                        OutputStream fileOutputStream = storageManager.openOutputStream(fileName);
                        OutputStream encryptedOut = EncryptionUtils.encrypt(fileOutputStream, key);
                        JsonWriter writer = encryptedOut == null ? null : new JsonWriter(new OutputStreamWriter(encryptedOut, StandardCharsets.UTF_8))
                ) {
                    if (encryptedOut == null) {
                        log.toError("Failed to create encrypted output stream for " + fileName);
                        continue;
                    }
                    
                    writer.beginArray();
                    CustomObjectBackupWriter coMetaBackupWriter = new CustomObjectBackupWriter(host);
                    Iterator<CustomObject> objectsIterator = onDemandIterator(coProvider.getLocalCOIterator(host));

                    while (objectsIterator.hasNext()) {
                        CustomObject object = objectsIterator.next();
                        coMetaBackupWriter.writeCoRecords(object, writer);
                        writer.flush();
                    }

                    writer.endArray();
                    writer.flush();
                }
                
            } catch (IOException e) {
                log.toError("IO error writing CO records to file " + fileName + ": " + e.getMessage());
            } catch (StorageManager.NotEnoughFreeSpaceException e) {
                log.toError("Not enough space to create CO records file " + fileName + ": " + e.getMessage());
            }
        }
    }

    // endregion


    @Override
    public void restore() {
        // Encrypted files take priority: if any meta or records file was restored, the
        // SharedPreferences stores are left untouched. Only when none was found are both stores
        // read, meta before records, and then cleared.
        log.toDebug("Restore from backup");
        if (!restoreFromFiles()) {
            log.toDebug("No backup files found, trying old backup storage");
            restoreCOMeta();
            restoreCORecords();
        }
    }

    private Gson makeJsonConverter() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(CustomObjectFull.class, new CustomObjectFullBackupConverter())
                .registerTypeAdapter(CustomInstance.class, new CustomInstanceBackupConverter())
                .registerTypeAdapter(CustomViewHeader.class, new CustomViewHeaderBackupConverter())
                .registerTypeAdapter(CustomAttachment.class, new CustomAttachmentBackupConverter())
                .registerTypeAdapter(StatusException.class, new StatusExceptionBackupConverter())
                .registerTypeAdapter(OfflineEdit.class, new OfflineEditBackupConverter())
                .registerTypeAdapter(CustomFillParameter.class, new CustomFillParameterBackupConverter())
                .registerTypeAdapter(DeviceLocationPoint.class, new DeviceLocationPointConverter())
                .registerTypeAdapter(CustomRelatedDynamicCount.class, new CustomRelatedDynamicCountBackupConverter())
                .registerTypeAdapter(JournalMessage.class, new JournalMessageBackupConverter())
                .registerTypeAdapter(User.class, new UserBackupConverter())
                .disableHtmlEscaping()
                .create();
    }

    // region COMETA Restore

    private void restoreCOMeta() {
        // For each host, saves the object and then its resources; a SQLException for one object is
        // logged and the rest continue. The store is cleared only after all hosts are processed,
        // so an exception that escapes midway leaves it intact.
        log.toDebug("Restore co meta from backup");
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        for (String host : availableHosts) {
            SharedPreferences preferences = preferencesProvider.getCOMetaBackup();
            processObjectsFromBackup(host, preferences, true, it -> {
                try {
                    coProvider.saveToDB(new CustomObject(it));
                    coProvider.saveResourcesToDB(host, it);
                } catch (SQLException e) {
                    log.toError(e);
                }
            });
        }
        log.toDebug("Delete co meta backup");
        SharedPreferences preferencesCOBackup = preferencesProvider.getCOMetaBackup();
        preferencesCOBackup.edit().clear().apply();
    }

    /**
     * Chooses one of three formats per host, in this order. First comes the per-host key holding a
     * JSON array. Next is the bare legacy key, used only for the default host (compared ignoring
     * case). Otherwise every entry in the preferences is read as one JSON object. Only objects
     * whose server equals host reach listConsumer, and useGlobalConverter chooses
     * Converter.fromJSON over the backup Gson.
     */
    @SneakyThrows
    protected void processObjectsFromBackup(String host, SharedPreferences sharedPreferences, boolean useGlobalConverter, Consumer<CustomObjectFull> listConsumer) {
        String coBackupKey = getCOBackupKeyDeprecated(host);
        String coBackupLegacyKey = CO_BACKUP_KEY_PREFIX;
        boolean isDefaultHost = host.equalsIgnoreCase(multiServerProvider.getDefaultHost());
        
        if (sharedPreferences.contains(coBackupKey)) {
            String jsonString = sharedPreferences.getString(coBackupKey, "[]");
            processObjectsFromBackupDeprecated(host, jsonString, useGlobalConverter, listConsumer);
            return;
        }
        
        if (sharedPreferences.contains(coBackupLegacyKey) && isDefaultHost) {
            String jsonString = sharedPreferences.getString(coBackupLegacyKey, "[]");
            processObjectsFromBackupDeprecated(host, jsonString, useGlobalConverter, listConsumer);
            return;
        }

        // Every entry is parsed for every host and filtered afterwards; with 3 hosts and 10
        // entries that is 30 parses, and each host accepts only its own objects.
        Map<String, ?> allEntries = sharedPreferences.getAll();
        Set<String> allKeys = allEntries.keySet();
        
        for (String key : allKeys) {
            Object value = allEntries.get(key);
            if (value == null) continue;
            
            String jsonString = value.toString();
            
            // Entries longer than 10,000,000 characters are skipped without parsing and stay in
            // the store until the caller clears it.
            if (jsonString.length() > 10_000_000) {
                log.toError("Large JSON detected: " + jsonString.length() + " bytes. Skipping.");
                continue;
            }
            
            try (StringReader stringReader = new StringReader(jsonString);
                 JsonReader reader = new JsonReader(stringReader)) {
                
                CustomObjectFull customObjectFull;
                if (useGlobalConverter) {
                    customObjectFull = Converter.fromJSON(CustomObjectFull.class, reader);
                } else {
                    customObjectFull = fromJson(reader);
                }
                
                // This comparison is case-sensitive, unlike the default-host check above.
                if (host.equals(customObjectFull.getServer())) {
                    listConsumer.accept(customObjectFull);
                }
                System.gc();
            } catch (OutOfMemoryError e) {
                log.toError("OutOfMemoryError for key: " + key + ", JSON size: " + jsonString.length() + " chars");
                log.toError(e);
            } catch (Exception e) {
                log.toError(e);
            }
        }
    }

    /**
     * Lazily builds the shared backup Gson, the reading counterpart of toJson.
     */
    private CustomObjectFull fromJson(JsonReader reader) {
        if (gson == null) {
            gson = makeJsonConverter();
        }
        return gson.fromJson(reader, CustomObjectFull.class);
    }

    @Deprecated
    @SneakyThrows
    private void processObjectsFromBackupDeprecated(String host, String json, boolean useGlobalConverter, Consumer<CustomObjectFull> listConsumer) {
        // Reads the JSON array in one pass. A parse error at any element is logged and ends
        // reading of the rest of this array, though objects already handed to listConsumer stay
        // saved. size counts only objects that match host.
        if (json == null || json.isEmpty()) return;

        try (StringReader stringReader = new StringReader(json);
             JsonReader reader = new JsonReader(stringReader)) {

            reader.beginArray();

            int size = 0;
            while (reader.hasNext()) {
                CustomObjectFull customObjectFull;
                if (useGlobalConverter) {
                    customObjectFull = Converter.fromJSON(CustomObjectFull.class, reader);
                } else {
                    customObjectFull = fromJson(reader);
                }

                if (host.equals(customObjectFull.getServer()) ) {
                    listConsumer.accept(customObjectFull);
                    size++;
                }
                System.gc();
            }

            reader.endArray();

            log.toDebug(String.format("Objects restored from backup, host '%s', list size '%d'", host, size));
        } catch (Exception e) {
            log.toError(e);
        }
    }

    // endregion

    // region CORECORDS Restore

    private void restoreCORecords() {
        // Works like restoreCOMeta but decodes with the backup Gson and saves view headers and
        // journals; the records store is cleared after all hosts.
        log.toDebug("Restore records from backup");
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        for (String host : availableHosts) {
            SharedPreferences preferences = preferencesProvider.getCORecordsBackup();
            processObjectsFromBackup(host, preferences, false, it -> saveRecordsDataToDB(host, it));
        }
        log.toDebug("Delete records backup");
        SharedPreferences preferencesCORecordsBackup = preferencesProvider.getCORecordsBackup();
        preferencesCORecordsBackup.edit().clear().apply();
    }

    /**
     * Does nothing without resources. Each view header is saved on its own. Every journal message
     * has its server overwritten with the host being restored before one bulk save, whatever
     * server the backup held.
     */
    private void saveRecordsDataToDB(String server, CustomObjectFull customObject) {
        if (customObject.resources == null) return;

        log.toDebug(String.format("Save resources to DB for object: %d", customObject.getId()));
        List<CustomViewHeader> instanceViews = customObject.resources.instanceViews;
        if (instanceViews != null) {
            log.toDebug(String.format("Instance views size: %d", instanceViews.size()));
            for (CustomViewHeader viewHeader : instanceViews) {
                instanceProvider.saveCustomViewHeader(server, customObject.getId(), viewHeader);
            }
        }
        List<JournalMessage> journal = customObject.resources.journal;
        if (journal != null) {

            for (JournalMessage journalMessage : journal) {
                journalMessage.server = server;
            }

            fieldProvider.saveJournalToDB(journal);
        }
    }

    // endregion
    
    // region File Restore
    
    protected boolean restoreFromFiles() {
        // Both restores always run because each is called in its own statement; true means at
        // least one file of either kind was read to the end of its array.
        boolean hasMetaFiles = restoreCOMetaFromFiles();
        boolean hasRecordsFiles = restoreCORecordsFromFiles();
        return hasMetaFiles || hasRecordsFiles;
    }
    
    @SneakyThrows
    private boolean restoreCOMetaFromFiles() {
        // getOrCreateBackupKey creates and stores a key when none exists yet, so even a restore
        // with no files leaves a key in global preferences.
        boolean hasFiles = false;
        log.toDebug("Restore co meta from backup");
        
        SecretKey key = getOrCreateBackupKey();
        if (key == null) {
            log.toError("Failed to get backup decryption key");
            return false;
        }
        
        CustomObjectBackupReader backupReader = new CustomObjectBackupReader();
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        
        for (String host : availableHosts) {
            String fileName = CO_META_BACKUP_FILE_PREFIX + host.hashCode() + ".json";
            
            // Hosts without a file are skipped and do not affect the return value.
            if (!storageManager.isFileExist(fileName)) {
                continue;
            }
            
            try (InputStream fileInputStream = storageManager.openInputStream(fileName);
                 InputStream decryptedIn = EncryptionUtils.decrypt(fileInputStream, key)) {
                
                // When decrypt returns null, the error is logged and the raw file stream is parsed
                // instead.
                if (decryptedIn == null) {
                    log.toError("Failed to create decrypted input stream for " + fileName);
                }
                
                try (JsonReader reader = new JsonReader(new InputStreamReader(
                        decryptedIn != null ? decryptedIn : fileInputStream, StandardCharsets.UTF_8))) {
                    
                    reader.beginArray();
                    int size = 0;

                    while (reader.hasNext()) {
                        // A null object ends reading of this file; objects saved before it remain
                        // in the database.
                        CustomObjectFull customObjectFull = backupReader.readCoMeta(reader);
                        if (customObjectFull == null) {
                            break;
                        }

                        // A SQLException for one object is logged and that object is not counted,
                        // while the following objects are still read.
                        try {
                            coProvider.saveToDB(new CustomObject(customObjectFull));
                            coProvider.saveResourcesToDB(host, customObjectFull);
                            size++;
                        } catch (SQLException e) {
                            log.toError(e);
                        }
                    }

                    reader.endArray();
                    log.toDebug(String.format("Objects restored from backup, host '%s', list size '%d'", host, size));
                    // hasFiles is set only after the closing bracket is read, so a file that fails
                    // midway does not count as restored.
                    hasFiles = true;
                }
                
                if (decryptedIn != null) {
                    decryptedIn.close();
                }
                // The file is deleted only after a read without IOException; a file whose read
                // throws stays on disk and is read again by the next restore.
                storageManager.deleteFile(fileName);
                
            } catch (IOException e) {
                log.toError("IO error reading CO meta from file " + fileName + ": " + e.getMessage());
            }
        }
        
        return hasFiles;
    }
    
    @SneakyThrows
    private boolean restoreCORecordsFromFiles() {
        boolean hasFiles = false;
        log.toDebug("Restore records from backup");
        
        SecretKey key = getOrCreateBackupKey();
        if (key == null) {
            log.toError("Failed to get backup decryption key");
            return false;
        }
        
        CustomObjectBackupReader backupReader = new CustomObjectBackupReader();
        List<String> availableHosts = multiServerProvider.getAllAvailableHosts();
        
        for (String host : availableHosts) {
            String fileName = CO_RECORDS_BACKUP_FILE_PREFIX + host.hashCode() + ".json";
            
            if (!storageManager.isFileExist(fileName)) {
                continue;
            }
            
            try (
                    InputStream fileInputStream = storageManager.openInputStream(fileName);
                    InputStream decryptedIn = EncryptionUtils.decrypt(fileInputStream, key)
            ) {
                
                if (decryptedIn == null) {
                    log.toError("Failed to create decrypted input stream for " + fileName);
                }
                
                try (JsonReader reader = new JsonReader(new InputStreamReader(
                        decryptedIn != null ? decryptedIn : fileInputStream, StandardCharsets.UTF_8))) {
                    
                    reader.beginArray();
                    int count = 0;
                    
                    while (reader.hasNext()) {
                        // Unlike the meta reader, a null result here is skipped and reading
                        // continues with the next element.
                        CustomObjectFull customObject = backupReader.readCoRecords(reader);
                        if (customObject != null) {
                            saveRecordsDataToDB(host, customObject);
                            count++;
                        }
                    }
                    
                    reader.endArray();
                    log.toDebug(String.format("Restored %d records from file for host %s", count, host));
                    hasFiles = true;
                }
                
                if (decryptedIn != null) {
                    decryptedIn.close();
                }
                storageManager.deleteFile(fileName);
                
            } catch (IOException e) {
                log.toError("IO error reading CO records from file " + fileName + ": " + e.getMessage());
            }
        }
        
        return hasFiles;
    }
    
    /**
     * Returns the stored key when its Base64 decodes. Otherwise it generates a 128-bit AES key (16
     * bytes, 24 Base64 characters plus the newline Base64.DEFAULT appends), stores it and returns
     * it. It returns null only when generation fails.
     */
    protected SecretKey getOrCreateBackupKey() {
        SharedPreferences globalPreferences = preferencesProvider.getGlobal();
        String existingKeyBase64 = globalPreferences.getString(BACKUP_KEY_ALIAS, null);
        
        if (existingKeyBase64 != null) {
            try {
                // A decoding or key-spec error is caught here, and the method falls through to
                // generate a replacement key, which overwrites the stored value.
                byte[] keyBytes = Base64.decode(existingKeyBase64, Base64.DEFAULT);
                return new SecretKeySpec(keyBytes, "AES");
            } catch (Exception e) {
                log.toError("Failed to decode existing backup key: " + e.getMessage());
            }
        }
        
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);
            SecretKey newKey = keyGenerator.generateKey();
            
            String keyBase64 = Base64.encodeToString(newKey.getEncoded(), Base64.DEFAULT);
            // apply() writes to disk asynchronously, but the new value is visible at once to later
            // reads of these preferences in the same process.
            globalPreferences.edit().putString(BACKUP_KEY_ALIAS, keyBase64).apply();
            
            return newKey;
        } catch (Exception e) {
            log.toError("Failed to generate backup key: " + e.getMessage());
            return null;
        }
    }
    
    // endregion
}
