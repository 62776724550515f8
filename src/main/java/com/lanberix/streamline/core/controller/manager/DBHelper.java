/*
 * Opens and manages the app's encrypted SQLCipher database through ORMLite, building its tables
 * from a fixed list of entity classes. The constructor loads the native SQLCipher libraries and
 * attaches its own connection source. After that, the open-helper framework calls onCreate on a
 * file with no schema, or onUpgrade when the stored version is lower than the static version.
 * Upgrading is destructive: dropAllTables removes each listed table and createAllTables rebuilds
 * them empty, so no rows survive. The two static methods keep the same table list by hand and can
 * also be called directly with any connection source, while getPassword supplies the database key.
 */
package com.lanberix.streamline.core.controller.manager;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.ormlitesqlcipher.sqlcipher.android.AndroidConnectionSource;
import com.lanberix.ormlitesqlcipher.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.lanberix.streamline.co.providers.entities.InstanceWithSentAttachments;
import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co.providers.entities.OfflineRTLValues;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapFull;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification;
import com.lanberix.streamline.co_core.CustomCalendarViewItem;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstanceQueueItem;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomPrivilege;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.AuditRecord;
import com.lanberix.streamline.co_core.ext.JournalMessage;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.co_core.form.FormSnapshot;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.core.controller.provider.InventoryOldProvider;
import com.lanberix.streamline.core.entity.BinaryTransmissionStoredState;
import com.lanberix.streamline.core.entity.MapCacheItem;
import com.lanberix.streamline.core.entity.Toast;
import com.lanberix.streamline.core.entity.TransmissionLogRecord;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.ActivitySiteTemplate;
import com.lanberix.streamline.core.model.ChatMessage;
import com.lanberix.streamline.core.model.ChatRoom;
import com.lanberix.streamline.core.model.ChatUserGroup;
import com.lanberix.streamline.core.model.CompilationOrder;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventMediaState;
import com.lanberix.streamline.core.model.Inventory;
import com.lanberix.streamline.core.model.InventoryOldProductElement;
import com.lanberix.streamline.core.model.KnowledgeArticle;
import com.lanberix.streamline.core.model.LogRequest;
import com.lanberix.streamline.core.model.MediaFileDescriptor;
import com.lanberix.streamline.core.model.Shift;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCategory;
import com.lanberix.streamline.core.model.SiteCgi;
import com.lanberix.streamline.core.model.SiteOrderedLocationPoint;
import com.lanberix.streamline.core.model.StatusError;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.TicketActivity;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.data.utils.EncryptionUtils;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.json.Request;

import java.sql.SQLException;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds the database name so the password can be derived from it later, and a flag that decides
 * whether a version bump rebuilds the schema or leaves it untouched.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Needed by the constructor both to load the SQLCipher libraries and to build the connection
     * source.
     */
    private Context context;
    /**
     * When false, onUpgrade does nothing even if the stored version is lower, so existing tables
     * and rows stay as they are.
     */
    private boolean canUpgrade;
    /**
     * Kept only as the input to getPassword; the superclass receives the same name to locate the
     * database file.
     */
    private String databaseName;
    private final Logger log = LoggerFactory.getLogger(DBHelper.class);

    /**
     * Schema version handed to the superclass in the constructor. It is static and non-final, so a
     * value set later affects only helpers built afterwards. Raising it above the version stored
     * in an existing file leads to onUpgrade on the next open.
     */
    public static int version = 1;

    public DBHelper(Context aContext, String aDatabaseName, boolean aCanUpgrade) {
        super(aContext, aDatabaseName, null, version);
        context = aContext;
        databaseName = aDatabaseName;
        this.canUpgrade = aCanUpgrade;
        // Locale.US keeps the %d and %b output in ASCII digits and English words, whatever the
        // device locale is.
        log.toTrace(String.format(Locale.US, "Init DB helper, version: %d, canUpgrade: %b",
                version, canUpgrade));

        // SQLCipher's native libraries have to be loaded before any database is opened, so this
        // runs before the connection source below is created.
        loadLibs();
        // Replaces the inherited connectionSource field with one bound to this helper, so ORMLite
        // operations on it go through this helper's SQLCipher database.
        connectionSource = new AndroidConnectionSource(this, context);
    }

    private void loadLibs() {
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * The framework calls this only when the file has no schema yet. It ignores the raw
     * SQLiteDatabase and builds the tables through ORMLite's connection source instead.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        createAllTables(connectionSource);
    }

    /**
     * Creates one table per entity class, in listed order, and is public static so other code can
     * build a schema on any connection source. createTable issues a plain CREATE TABLE, which
     * fails if the table already exists, so this expects an empty schema. For example, a class
     * added here but not to dropAllTables would survive an upgrade's drop step and then make the
     * rebuild throw.
     */
    public static void createAllTables(ConnectionSource connectionSource) {
        try {

            LoggerFactory.getLogger(DBHelper.class).toTrace("Create all tables");

            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Site.class);
            TableUtils.createTable(connectionSource, ActivityEvent.class);
            TableUtils.createTable(connectionSource, ActivitySiteTemplate.class);
            TableUtils.createTable(connectionSource, TicketActivity.class);
            TableUtils.createTable(connectionSource, Template.class);
            TableUtils.createTable(connectionSource, StatusError.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, EventMediaState.class);
            TableUtils.createTable(connectionSource, Ticket.class);
            TableUtils.createTable(connectionSource, CompilationOrder.class);
            TableUtils.createTable(connectionSource, KnowledgeArticle.class);
            TableUtils.createTable(connectionSource, ChatUserGroup.class);
            TableUtils.createTable(connectionSource, ChatRoom.class);
            TableUtils.createTable(connectionSource, ChatMessage.class);
            TableUtils.createTable(connectionSource, Toast.class);
            TableUtils.createTable(connectionSource, Request.class);
            TableUtils.createTable(connectionSource, Inventory.class);
            TableUtils.createTable(connectionSource, TransmissionLogRecord.class);
            TableUtils.createTable(connectionSource, BinaryTransmissionStoredState.class);
            TableUtils.createTable(connectionSource, CustomObject.class);
            TableUtils.createTable(connectionSource, CustomForm.class);
            TableUtils.createTable(connectionSource, CustomLayout.class);
            TableUtils.createTable(connectionSource, CustomView.class);
            TableUtils.createTable(connectionSource, CustomFilter.class);
            TableUtils.createTable(connectionSource, CustomPermission.class);
            TableUtils.createTable(connectionSource, CustomPrivilege.class);
            TableUtils.createTable(connectionSource, CustomUIRule.class);
            TableUtils.createTable(connectionSource, Shift.class);
            TableUtils.createTable(connectionSource, CustomEvent.class);
            TableUtils.createTable(connectionSource, InventoryOldProductElement.class);
            TableUtils.createTable(connectionSource, InventoryOldProvider.Data.class);
            TableUtils.createTable(connectionSource, CustomAction.class);
            TableUtils.createTable(connectionSource, CustomViewHeader.class);
            TableUtils.createTable(connectionSource, MediaFileDescriptor.class);
            TableUtils.createTable(connectionSource, SiteCategory.class);
            TableUtils.createTable(connectionSource, SiteOrderedLocationPoint.class);
            TableUtils.createTable(connectionSource, SiteCgi.class);
            TableUtils.createTable(connectionSource, LogRequest.class);
            TableUtils.createTable(connectionSource, ResourceStatus.class);
            TableUtils.createTable(connectionSource, FormSnapshot.class);
            TableUtils.createTable(connectionSource, JournalMessage.class);
            TableUtils.createTable(connectionSource, AuditRecord.class);
            TableUtils.createTable(connectionSource, MapCacheItem.class);
            TableUtils.createTable(connectionSource, CustomInstanceQueueItem.class);
            TableUtils.createTable(connectionSource, Appearance.class);
            TableUtils.createTable(connectionSource, CustomCalendarViewItem.class);
            TableUtils.createTable(connectionSource, CustomObjectMapFull.class);
            TableUtils.createTable(connectionSource, ActivityDashboardNotification.class);
            TableUtils.createTable(connectionSource, OfflineCORelation.class);
            TableUtils.createTable(connectionSource, OfflineRTLValues.class);
            TableUtils.createTable(connectionSource, InstanceWithSentAttachments.class);

        } catch (SQLException e) {
            // The first SQLException stops the sequence: tables created before it remain and later
            // ones are never created. The error is logged, then rethrown unchecked, so callers get
            // a failure instead of a partial schema that returns normally.
            LoggerFactory.getLogger(DBHelper.class).toError(e);
            // We can't continue work without DB
            throw new RuntimeException("Streamline can not continue work. Problem with DB.");
        }
    }

    /**
     * The framework calls this when the file's stored version is lower than the version given to
     * the superclass. Because the rebuild erases all rows, it is a full reset rather than a
     * migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
        // Both checks must pass; otherwise the method returns without touching any table. Example:
        // with stored version 1, static version 2 and canUpgrade true, every table is dropped and
        // recreated; with canUpgrade false, the version-1 tables and their rows stay.
        if (canUpgrade && newVer > oldVer) {
            log.toTrace(String.format(Locale.US, "Upgrade DB from version '%d' to '%d'", oldVer, newVer));

            // The drop must come first, because createAllTables cannot create a table that still
            // exists; reversing the order would make the rebuild throw.
            dropAllTables(connectionSource);
            // Going through onCreate means upgrades and fresh installs share one creation path. If
            // creation fails here, the RuntimeException from createAllTables escapes onUpgrade.
            onCreate(sqLiteDatabase, connectionSource);
        }
    }

    /**
     * Drops the same classes as createAllTables, but each one through dropTable, so one failure is
     * logged and the remaining tables are still dropped. Keep this list matched to createAllTables
     * whenever an entity is added or removed.
     */
    public static void dropAllTables(ConnectionSource connectionSource) {

        LoggerFactory.getLogger(DBHelper.class).toTrace("Drop all tables");

        dropTable(connectionSource, User.class);
        dropTable(connectionSource, Site.class);
        dropTable(connectionSource, ActivityEvent.class);
        dropTable(connectionSource, ActivitySiteTemplate.class);
        dropTable(connectionSource, TicketActivity.class);
        dropTable(connectionSource, Template.class);
        dropTable(connectionSource, StatusError.class);
        dropTable(connectionSource, Event.class);
        dropTable(connectionSource, EventMediaState.class);
        dropTable(connectionSource, Ticket.class);
        dropTable(connectionSource, CompilationOrder.class);
        dropTable(connectionSource, KnowledgeArticle.class);
        dropTable(connectionSource, ChatUserGroup.class);
        dropTable(connectionSource, ChatRoom.class);
        dropTable(connectionSource, ChatMessage.class);
        dropTable(connectionSource, Toast.class);
        dropTable(connectionSource, Request.class);
        dropTable(connectionSource, Inventory.class);
        dropTable(connectionSource, TransmissionLogRecord.class);
        dropTable(connectionSource, BinaryTransmissionStoredState.class);
        dropTable(connectionSource, CustomObject.class);
        dropTable(connectionSource, CustomForm.class);
        dropTable(connectionSource, CustomLayout.class);
        dropTable(connectionSource, CustomView.class);
        dropTable(connectionSource, CustomFilter.class);
        dropTable(connectionSource, CustomPermission.class);
        dropTable(connectionSource, CustomPrivilege.class);
        dropTable(connectionSource, CustomUIRule.class);
        dropTable(connectionSource, Shift.class);
        dropTable(connectionSource, CustomEvent.class);
        dropTable(connectionSource, InventoryOldProductElement.class);
        dropTable(connectionSource, InventoryOldProvider.Data.class);
        dropTable(connectionSource, CustomAction.class);
        dropTable(connectionSource, CustomViewHeader.class);
        dropTable(connectionSource, MediaFileDescriptor.class);
        dropTable(connectionSource, SiteCategory.class);
        dropTable(connectionSource, SiteOrderedLocationPoint.class);
        dropTable(connectionSource, SiteCgi.class);
        dropTable(connectionSource, LogRequest.class);
        dropTable(connectionSource, ResourceStatus.class);
        dropTable(connectionSource, FormSnapshot.class);
        dropTable(connectionSource, JournalMessage.class);
        dropTable(connectionSource, AuditRecord.class);
        dropTable(connectionSource, MapCacheItem.class);
        dropTable(connectionSource, CustomInstanceQueueItem.class);
        dropTable(connectionSource, Appearance.class);
        dropTable(connectionSource, CustomCalendarViewItem.class);
        dropTable(connectionSource, CustomObjectMapFull.class);
        dropTable(connectionSource, ActivityDashboardNotification.class);
        dropTable(connectionSource, OfflineCORelation.class);
        dropTable(connectionSource, OfflineRTLValues.class);
        dropTable(connectionSource, InstanceWithSentAttachments.class);
    }

    /**
     * Wraps a single drop so that the caller's sequence continues past any SQLException.
     */
    private static void dropTable(ConnectionSource connectionSource, Class<?> dataClass) {
        try {
            // With true, ORMLite ignores errors from the DROP statement itself, such as a table
            // that was never created, so a missing table is not treated as a failure.
            TableUtils.dropTable(connectionSource, dataClass, true);

        } catch (SQLException e) {
            // A failed drop is only logged
            LoggerFactory.getLogger(DBHelper.class).toError(e);
        }
    }

    /**
     * SQLCipher key for the database, computed on each call from the name given to the
     * constructor. No other field of this helper feeds into it.
     */
    @Override
    public String getPassword() {
        return EncryptionUtils.encryptDecrypt(databaseName);
    }
}
