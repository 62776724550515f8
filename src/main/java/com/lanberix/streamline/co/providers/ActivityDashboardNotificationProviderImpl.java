/*
 * Keeps activity dashboard notifications in a local database table through an ORM DAO, which is
 * fetched from the database manager on each call. Incoming notification headers are flattened so
 * that each message becomes one row, stamped with the device's current real time. Record icons
 * that are not already stored are queued for download. Rows later have their opened flag set one
 * at a time, in bulk by time, or by matching a status-bar notification, and they expire after a
 * configured number of hours. Every write path logs SQLException instead of throwing it, and
 * openItemAsync and delete run on a two-thread pool.
 */
package com.lanberix.streamline.co.providers;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.UseCaseProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.ui.fragments.tracker.ActivityDashboardNotification;
import com.lanberix.streamline.co.utils.COAttachmentHelper;
import com.lanberix.streamline.co_core.action.CustomActionResultTarget;
import com.lanberix.streamline.co_core.notification.CONotification;
import com.lanberix.streamline.co_core.notification.CONotificationHeader;
import com.lanberix.streamline.co_core.notification.CONotificationMessage;
import com.lanberix.streamline.co_core.notification.CONotificationRecord;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.helper.NetworkHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.DownloadRequest;
import com.lanberix.streamline.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@Global
public class ActivityDashboardNotificationProviderImpl implements ActivityDashboardNotificationProvider {

    private static final Logger log = LoggerFactory.getLogger(ActivityDashboardNotificationProviderImpl.class);

    /**
     * Config key whose integer value deleteExpired reads as the storage period in hours.
     */
    private static String KEY_NOTIFICATIONS_STORAGE_PERIOD = "settingNotificationsStoragePeriod";

    /**
     * None of the four collaborators is assigned in this class, and all are dereferenced without
     * null checks, so they must be populated before any method runs.
     */
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    /**
     * Backs openItemAsync and delete. Those calls return before the database change happens, and
     * two queued tasks may finish in either order.
     */
    private ExecutorService tasksExecutor = Executors.newFixedThreadPool(2);

    @Override
    public void onNewNotificationsReceived(String server, List<CONotificationHeader> headerList) {
        // Null or empty input returns before any timestamp or database work.
        if (headerList == null || headerList.isEmpty()) {
            return;
        }
        // One timestamp covers the whole batch, so all rows from a single call share the same time
        // and expire together.
        long time = deviceManager.getCurrentRealDate().getTime();
        try {
            // The capacity is only a hint: each header adds zero or more rows, one per message.
            List<ActivityDashboardNotification> items = new ArrayList<>(headerList.size());
            for (CONotificationHeader header : headerList) {
                if (header.messages == null || header.messages.isEmpty()) {
                    continue;
                }
                for (CONotificationMessage message : header.messages) {
                    // Icon downloads happen per record, but a row is added per message whether or
                    // not it has records.
                    if (message.records != null) {
                        for (CONotificationRecord record : message.records) {
                            final String fileName = StringUtils.getFileNameFromPath(record.icon);
                            // A download is queued only when the icon path yields a file name and
                            // no original-type file with that name is stored yet. The target is
                            // the storage file for that same name, so a later call finds the file
                            // and skips the download.
                            if (!TextUtils.isEmpty(fileName) && !storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)) {
                                final String relativePath = COAttachmentHelper.makeRelativeUrlToFile(record.icon);
                                final String url = NetworkHelper.makeUrl(server, relativePath);
                                final UseCaseProvider useCaseProvider = DependencyInjector.getInstance(UseCaseProvider.class);
                                useCaseProvider.getDownloader().enqueue(new DownloadRequest(server, url, fileName, "Activity dashboard icon",
                                        storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL), false, true));
                            }
                        }
                    }
                    // Each row carries the server, the header's coID and viewID, the message, and
                    // the shared timestamp.
                    items.add(new ActivityDashboardNotification(server, header.coID, header.viewID, message, time));
                }
            }
            // All rows are saved in one bulk call. If it throws SQLException, the error is logged
            // and not rethrown, so the caller cannot see that nothing was stored.
            getDao().saveBulk(items);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void openItemAsync(final ActivityDashboardNotification item) {
        // Items that are already opened return at once, and no task is queued for them.
        if (item.opened) {
            return;
        }
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is set on the caller's object inside the task, and then the whole
                    // row is written back with createOrUpdate.
                    item.opened = true;
                    getDao().createOrUpdate(item);
                } catch (SQLException e) {
                    log.toError(e);
                }
            }
        });
    }

    @Override
    public void openItem(ActivityDashboardNotification item) {
        // Does the same as openItemAsync, but writes on the calling thread.
        if (item.opened) {
            return;
        }
        try {
            item.opened = true;
            getDao().createOrUpdate(item);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void openItems(long beforeTime) {
        try {
            UpdateBuilder<ActivityDashboardNotification, Integer> updateBuilder = getDao().updateBuilder();
            // A single UPDATE marks every row whose time is at or before beforeTime, including
            // rows that are already opened.
            updateBuilder.where().le("time", beforeTime);
            updateBuilder.updateColumnValue("opened", true);
            updateBuilder.update();
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public List<ActivityDashboardNotification> getAll() throws SQLException {
        return getDao().queryForAll();
    }

    @Override
    public ActivityDashboardNotification get(int id) throws SQLException {
        return getDao().queryForId(id);
    }

    @Override
    public long getUnreadCount() {
        long unreadCount = 0;
        try {
            // Counts rows with opened=false using a COUNT query instead of loading them.
            PreparedQuery<ActivityDashboardNotification> prepare = getDao().queryBuilder().setCountOf(true).where().eq("opened", false).prepare();
            unreadCount = getDao().countOf(prepare);
        } catch (Exception e) {
            log.toError(e);
        }
        return unreadCount;
    }

    @Override
    public void delete(final ActivityDashboardNotification notification) {
        // The delete is queued and the method returns at once; the worker only logs a failure.
        tasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    getDao().delete(notification);
                } catch (SQLException e) {
                    log.toError(e);
                }
            }
        });
    }

    @Override
    public int deleteExpired() {
        int deletedCount = 0;
        try {
            final long currentDateMills = deviceManager.getCurrentRealDate().getTime();
            // The period is in hours. With 24, the cutoff is now minus 86,400,000 ms, and rows
            // whose time is at or before that cutoff are removed.
            final int period = configProvider.getIntBy(KEY_NOTIFICATIONS_STORAGE_PERIOD);
            final long periodMills = TimeUnit.HOURS.toMillis(period);
            final long time = currentDateMills - periodMills;
            DeleteBuilder<ActivityDashboardNotification, Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().le("time", time);
            // Returns the number of deleted rows, or 0 if an SQLException occurred.
            deletedCount = deleteBuilder.delete();
        } catch (SQLException e) {
            log.toError(e);
        }
        return deletedCount;
    }

    @Override
    public void onOpenFromStatusBar(final CONotification coNotification) {
        try {
            UpdateBuilder<ActivityDashboardNotification, Integer> updateBuilder = getDao().updateBuilder();
            // A row matches when its co_id, message, target and view_id all equal the
            // notification's values, and every matching row is marked opened.
            Where<ActivityDashboardNotification, Integer> where = updateBuilder.where()
                    .eq("co_id", coNotification.getCoID())
                    .and().eq("message", coNotification.getMessage())
                    .and().eq("target", coNotification.getTarget())
                    .and().eq("view_id", coNotification.getViewID());
            // For FORM targets that have records, the match is narrowed to rows whose ci_id equals
            // the first record's id. Other targets, and empty record lists, skip this filter.
            if (coNotification.getTarget() == CustomActionResultTarget.FORM && coNotification.getRecords() != null && !coNotification.getRecords().isEmpty()) {
                where.and().eq("ci_id", coNotification.getRecords().get(0).id);
            }
            updateBuilder.updateColumnValue("opened", true);
            updateBuilder.update();
        } catch (SQLException e) {
            log.toError(e);
        }
    }


    private GeneralDao<ActivityDashboardNotification, Integer> getDao() {
        return dbManager.getDao(ActivityDashboardNotification.class);
    }

}
