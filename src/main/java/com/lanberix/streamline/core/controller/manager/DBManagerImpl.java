/*
 * Owns an ORMLite database connection and a registry that maps entity classes to their DAOs.
 * connectToDB must run first. It drops ORMLite's static caches, opens the CO database through a
 * use case, deletes the host-named database file when the stored schema version is stale or
 * absent, and opens a fresh DBHelper on that file. initUserTable then registers the DAOs needed
 * before login, connectToTablesFor registers the full set bound to the signed-in user, and getDao
 * hands them out by entity class. disconnectFromDB empties the registry and closes the helper,
 * after which getDao returns null until the sequence is repeated.
 */
package com.lanberix.streamline.core.controller.manager;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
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
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.InventoryOldProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.db.AuditRecordDao;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.core.db.CustomResourceUserDependencyDaoImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.db.JournalMessageDao;
import com.lanberix.streamline.core.db.MapCacheDao;
import com.lanberix.streamline.core.db.TemplateDao;
import com.lanberix.streamline.core.db.UserDao;
import com.lanberix.streamline.core.db.UserDependencyDao;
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
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.ConnectToDatabaseUseCase;
import com.lanberix.streamline.net.json.Request;

import java.sql.SQLException;
import java.util.HashMap;

@Global
public class DBManagerImpl implements DBManager {
    public final Logger log = LoggerFactory.getLogger(DBManagerImpl.class);

    @Dependency
    protected Context context;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;

    /**
     * Null until connectToDB runs, and null again after disconnectFromDB. getConnectionSource
     * dereferences it without a check, so both DAO registration methods throw NullPointerException
     * if called outside that window.
     */
    private DBHelper databaseHelper = null;

    /**
     * Keyed by entity class. Each put replaces any earlier DAO for the same class, so running
     * connectToTablesFor again for another user rebinds the user-scoped DAOs to that user.
     */
    protected HashMap<Class, GeneralDao> listDao = new HashMap<>(51);   // initial capacity matches the number of user tables

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectToDB() {
        log.toDebug("Connect to DB");

        // The default host name is also the database file name, used both by the deletion below
        // and by the new DBHelper.
        String hostname = multiServerProvider.getDefaultHost();
        // ORMLite's static DAO and connection caches are cleared first, so DAOs cached against the
        // previous connection source are not handed out again after this connect.
        closePreviousConnectionsIfExist();

        // Runs before the version check and before the new DBHelper exists. The use case is looked
        // up from the injector on every call.
        connectToCODatabase(hostname);

        // A value of -1 means no database version has been stored yet. Example: if 7 is stored and
        // DBHelper.version is 8, the file is deleted; if 8 is stored, the file is kept; if nothing
        // is stored, control falls through to the app version check.
        int lastOldDBVersion = configProvider.getIntBy("config_database_version_code", -1, false);
        if (lastOldDBVersion == -1) {
            // no stored database version: delete the database unless an old app version code is known
            int deprecatedVersion = configProvider.getIntBy("config_current_version_code", -1, false);
            // Deletion happens only when neither key is stored. A stored app version code without
            // a database version keeps the existing file.
            if (deprecatedVersion == -1) {
                log.toDebug(String.format("Delete database %s", hostname));
                context.deleteDatabase(hostname);
            }
        } else if (lastOldDBVersion != DBHelper.version) {
            // clear database - it is on old version
            log.toDebug(String.format("Delete database %s", hostname));
            context.deleteDatabase(hostname);
        }

        // A helper left from an earlier connectToDB is closed before the field is replaced, so its
        // connection is not left open.
        if (databaseHelper != null) {
            databaseHelper.close();
        }

        // The helper is built after any deletion above, so it is constructed against the file as
        // it stands once the version check has run.
        databaseHelper = new DBHelper(context, hostname, true);

        // store the database version shipped with this app
        configProvider.putIntAsync("config_database_version_code", DBHelper.version, false);
    }

    private void connectToCODatabase(String hostname) {
        // Resolved through DependencyInjector at call time rather than through a @Dependency field
        // like the other collaborators.
        UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
        ConnectToDatabaseUseCase connectToDatabaseUseCase = useCaseProvider.getConnectToDatabaseUseCase();
        connectToDatabaseUseCase.onConnectToMainDatabase(hostname);
    }

    /**
     * Close previous connections if exists from {@link #connectToDB()} method.
     */
    protected void closePreviousConnectionsIfExist() {
        // clear DAOs
        BaseDaoImpl.clearAllInternalObjectCaches();
        DaoManager.clearDaoCache();

        // clear connections
        DaoManager.clearCache();
    }

    /**
     * Initialize user table.
     */
    @Override
    public void initUserTable() {
        // Precondition: connectToDB has already run. Otherwise getConnectionSource throws
        // NullPointerException, which this catch does not handle.
        try {
            ConnectionSource connectionSource = getConnectionSource();

            // Held in a local first, so the password migration runs on every call before the DAO
            // becomes reachable through getDao.
            UserDao userDao = new UserDao(connectionSource);
            // The migration runs before any DAO is registered and logs its own SQL errors. If a DAO
            // cannot be created, neither the User nor the TransmissionLogRecord DAO is stored, so
            // the exception is rethrown below.
            userDao.migrateStoredPasswordsToBlob();

            // These two are the only entries registered before a user is known. connectToTablesFor
            // later replaces the User DAO with a new instance.
            listDao.put(User.class, userDao);

            listDao.put(TransmissionLogRecord.class, new GeneralDao(connectionSource, TransmissionLogRecord.class));
        } catch (SQLException e) {
            log.toError(e);
            // The SQL error is attached as the cause, so it stays in the stack trace of the
            // unchecked exception that stops the caller.
            throw new RuntimeException("Streamline can not continue work. Problem with DB.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectToTablesFor(User user) {
        // The user is rendered through its toString in the debug message.
        log.toDebug(String.format("Connect to tables for %s", user));

        try {
            // Has the same precondition as initUserTable: connectToDB must have opened the helper.
            ConnectionSource connectionSource = getConnectionSource();
            // UserDependencyDao and CustomResourceUserDependencyDaoImpl receive the user, while
            // GeneralDao, CustomResourceDao and the dedicated DAO classes receive only the
            // connection source. Every entry is a new instance on each call.
            listDao.put(Site.class, new UserDependencyDao(connectionSource, Site.class, user));
            listDao.put(Template.class, new TemplateDao(connectionSource));
            listDao.put(ActivityEvent.class, new UserDependencyDao(connectionSource, ActivityEvent.class, user));
            listDao.put(ActivitySiteTemplate.class, new UserDependencyDao(connectionSource, ActivitySiteTemplate.class, user));
            listDao.put(TicketActivity.class, new UserDependencyDao(connectionSource, TicketActivity.class, user));
            // Replaces the instance stored by initUserTable. The password migration is not
            // repeated here.
            listDao.put(User.class, new UserDao(connectionSource));
            listDao.put(StatusError.class, new GeneralDao(connectionSource, StatusError.class));
            listDao.put(Event.class, new UserDependencyDao(connectionSource, Event.class, user));
            listDao.put(EventMediaState.class, new UserDependencyDao(connectionSource, EventMediaState.class, user));
            listDao.put(Ticket.class, new UserDependencyDao(connectionSource, Ticket.class, user));
            listDao.put(CompilationOrder.class, new GeneralDao(connectionSource, CompilationOrder.class));
            listDao.put(Request.class, new UserDependencyDao(connectionSource, Request.class, user));
            listDao.put(KnowledgeArticle.class, new GeneralDao(connectionSource, KnowledgeArticle.class));
            listDao.put(ChatUserGroup.class, new UserDependencyDao(connectionSource, ChatUserGroup.class, user));
            listDao.put(ChatRoom.class, new UserDependencyDao(connectionSource, ChatRoom.class, user));
            listDao.put(ChatMessage.class, new GeneralDao(connectionSource, ChatMessage.class));
            listDao.put(Toast.class, new UserDependencyDao(connectionSource, Toast.class, user));
            listDao.put(Inventory.class, new GeneralDao(connectionSource, Inventory.class));

            listDao.put(BinaryTransmissionStoredState.class, new UserDependencyDao(connectionSource, BinaryTransmissionStoredState.class, user));
            listDao.put(CustomObject.class, new GeneralDao(connectionSource, CustomObject.class));
            listDao.put(CustomForm.class, new CustomResourceDao(connectionSource, CustomForm.class));
            listDao.put(CustomLayout.class, new CustomResourceDao(connectionSource, CustomLayout.class));
            listDao.put(CustomView.class, new CustomResourceDao(connectionSource, CustomView.class));
            listDao.put(CustomFilter.class, new CustomResourceDao(connectionSource, CustomFilter.class));
            listDao.put(CustomPermission.class, new CustomResourceDao(connectionSource, CustomPermission.class));
            // This and the view header and calendar item entries are custom resources that also
            // take the user, unlike the other CustomResourceDao entries.
            listDao.put(CustomPrivilege.class, new CustomResourceUserDependencyDaoImpl(connectionSource, CustomPrivilege.class, user));
            listDao.put(CustomUIRule.class, new CustomResourceDao(connectionSource, CustomUIRule.class));
            listDao.put(Shift.class, new UserDependencyDao(connectionSource, Shift.class, user));
            listDao.put(CustomEvent.class, new UserDependencyDao(connectionSource, CustomEvent.class, user));
            listDao.put(InventoryOldProductElement.class, new UserDependencyDao(connectionSource, InventoryOldProductElement.class, user));
            listDao.put(InventoryOldProvider.Data.class, new GeneralDao(connectionSource, InventoryOldProvider.Data.class));
            listDao.put(CustomAction.class, new CustomResourceDao(connectionSource, CustomAction.class));
            listDao.put(CustomViewHeader.class, new CustomResourceUserDependencyDaoImpl(connectionSource, CustomViewHeader.class, user));
            listDao.put(CustomCalendarViewItem.class, new CustomResourceUserDependencyDaoImpl(connectionSource, CustomCalendarViewItem.class, user));
            listDao.put(MediaFileDescriptor.class, new GeneralDao(connectionSource, MediaFileDescriptor.class));
            listDao.put(SiteCategory.class, new GeneralDao(connectionSource, SiteCategory.class));
            listDao.put(SiteOrderedLocationPoint.class, new GeneralDao(connectionSource, SiteOrderedLocationPoint.class));
            listDao.put(SiteCgi.class, new GeneralDao(connectionSource, SiteCgi.class));

            listDao.put(LogRequest.class, new UserDependencyDao(connectionSource, LogRequest.class, user));
            listDao.put(ResourceStatus.class, new GeneralDao(connectionSource, ResourceStatus.class));
            listDao.put(FormSnapshot.class, new GeneralDao(connectionSource, FormSnapshot.class));
            listDao.put(JournalMessage.class, new JournalMessageDao(connectionSource));
            listDao.put(AuditRecord.class, new AuditRecordDao(connectionSource));
            listDao.put(MapCacheItem.class, new MapCacheDao(connectionSource));
            listDao.put(CustomInstanceQueueItem.class, new GeneralDao(connectionSource, CustomInstanceQueueItem.class));
            listDao.put(Appearance.class, new CustomResourceDao(connectionSource, Appearance.class));
            listDao.put(CustomObjectMapFull.class, new GeneralDao(connectionSource, CustomObjectMapFull.class));
            listDao.put(ActivityDashboardNotification.class, new UserDependencyDao(connectionSource, ActivityDashboardNotification.class, user));
            listDao.put(OfflineCORelation.class, new GeneralDao(connectionSource, OfflineCORelation.class));
            listDao.put(OfflineRTLValues.class, new GeneralDao(connectionSource, OfflineRTLValues.class));
            listDao.put(InstanceWithSentAttachments.class, new UserDependencyDao(connectionSource, InstanceWithSentAttachments.class, user));
        } catch (SQLException e) {
            // Puts made before the failing one stay in listDao, so a failure leaves the registry
            // partly filled with DAOs for this user.
            log.toError(e);
            throw new RuntimeException("Streamline can not continue work. Problem with DB.");
        }
    }

    /**
     * Every DAO built in this class takes its connection source from here, so a subclass can
     * override it to supply another source.
     */
    protected ConnectionSource getConnectionSource() {
        return databaseHelper.getConnectionSource();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnectFromDB() {
        log.toDebug("Disconnect from DB");

        // The registry is cleared before the helper is closed, so no DAO bound to the closing
        // connection can be fetched afterwards. getDao returns null for every class until the
        // tables are registered again.
        listDao.clear();

        // The null check and the reset make a second disconnect, or a disconnect before any
        // connect, a no-op for the helper.
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    /**
     * Unchecked cast: D is inferred from the caller's assignment, so requesting the wrong DAO type
     * fails with ClassCastException at the call site, not here. Example: UserDao d =
     * getDao(User.class) works because User maps to a UserDao. A class that was never registered
     * yields null.
     */
    @Override
    public <T, D extends GeneralDao<T, Integer>> D getDao(Class<T> cl) {
        return (D) listDao.get(cl);
    }

}
