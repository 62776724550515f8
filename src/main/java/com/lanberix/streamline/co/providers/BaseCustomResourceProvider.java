/*
 * Generic base for keeping one kind of custom-object resource in a local table keyed by server and
 * custom-object id. Subclasses supply the DAO, the network command and the array type the response
 * is parsed into. syncResource queues a request whose completion listener replaces the stored rows
 * for that server and object, translates them, saves them and flags them synchronized in config.
 * For forms and views, it also posts a downloaded event. saveResources and saveBatch follow the
 * same replace-then-flag order for data that callers supply. The synchronized flag lives in config
 * under a key built from the server, the resource type name and the object id.
 */
package com.lanberix.streamline.co.providers;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.delegates.COMetaTranslator;
import com.lanberix.streamline.co.delegates.COMetaTranslatorImpl;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomLayout;
import com.lanberix.streamline.co_core.CustomObjectDependency;
import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.co_core.CustomPermission;
import com.lanberix.streamline.co_core.CustomUIRule;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomAction;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.form.CustomForm;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.db.CustomResourceDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.core.json.parameters.custom.COIDParameters;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.CustomObjectResourceDownloaded;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class BaseCustomResourceProvider<T extends CustomObjectDependency> implements CustomResourceProvider<T> {

    /**
     * Static and tagged with the base class, so every subclass logs under the same name.
     */
    static final Logger log = LoggerFactory.getLogger(BaseCustomResourceProvider.class);

    /**
     * All collaborators are looked up from the injector when each instance is constructed.
     */
    protected DBManager dbManager = DependencyInjector.getInstance(DBManagerImpl.class);

    protected NetworkManager networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);

    protected ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);

    protected LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    protected COMetaTranslator coMetaTranslator = DependencyInjector.getInstance(COMetaTranslatorImpl.class);

    public BaseCustomResourceProvider() {}

    /**
     * The simple name of this DAO's data class also decides which resource array saveBatch reads.
     */
    protected abstract CustomResourceDao<T> getDao();

    protected abstract NetCommands getNetCommand();

    /**
     * This array type's simple name is part of the synchronized-flag key, and the sync listener
     * casts each response to it.
     */
    protected abstract Class<T[]> getDeserializableType();

    @Override
    public void syncResource(String server, int coID) {
        RequestTransmissionHolder transmission = getTransmissionRequest(server, coID);
        // The request is queued rather than sent now, and SyncFinishedListener handles its result.
        networkManager.executeLater(transmission);
    }

    private RequestTransmissionHolder getTransmissionRequest(String server, int coID) {
        COIDParameters parameters = new COIDParameters();
        parameters.coID = coID;
        // The request carries only the object id, and the response is deserialized into the
        // subclass's array type.
        RequestTransmissionHolder transmissionHolder = networkManager.getRequestBuilder(server)
                .setCommand(getNetCommand())
                .setRequestParameters(parameters)
                .setResponseType(getDeserializableType())
                .build();
        // The listener keeps server and coID so that the completed response is stored against the
        // same pair.
        SyncFinishedListener finishedListener = new SyncFinishedListener(server, coID);
        transmissionHolder.addTransmissionFinishedListener(finishedListener);
        return transmissionHolder;
    }

    @Override
    public void refreshFromDB(T resource) {
        try {
            // Reloads the object's fields from its stored row; errors are only logged.
            getDao().refresh(resource);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public T getResource(String server, int coID, int id) throws StatusException {
        try {
            @SuppressWarnings("unchecked")
            List<T> value = getDao().queryBuilder().where().eq("server", server).and().eq("co_id", coID).and().eq("id", id).query();
            if (value != null && !value.isEmpty()) {
                return value.get(0);
            }
            return null;
        } catch (SQLException e) {
            log.toError(e);
            // Database errors reach the caller as StatusException, unlike the list, iterator and
            // count reads below, which fall back to empty values.
            throw new StatusException("Cannot load custom resource");
        }
    }

    @Override
    public List<T> getResources(String server, int coID) {
        try {
            return getDao().queryBuilder().where().eq("server", server).and().eq("co_id", coID).query();
        } catch (SQLException e) {
            log.toError(e);
        }
        // Reached only after an SQLException, so an error looks the same as having no resources.
        return Collections.emptyList();
    }

    @Override
    public CloseableIterator<T> getResourcesIterator(String server, int coID) {
        try {
            // The iterator streams rows from the query, and as a CloseableIterator it is closed by
            // the caller when done.
            return CloseableIterator.from(getDao().queryBuilder().where().eq("server", server).and().eq("co_id", coID).iterator());
        } catch (SQLException e) {
            log.toError(e);
        }
        return CloseableIterator.empty();
    }

    @Override
    public long getResourcesCount(String server, int coID) {
        try {
            // Counted in the database; returns 0 on error.
            return getDao().queryBuilder().where().eq("server", server).and().eq("co_id", coID).countOf();
        } catch (SQLException e) {
            log.toError(e);
        }
        return 0;
    }

    @Override
    public void saveResources(String server, int coID, List<T> resources) {
        try {
            CustomResourceDao<T> dao = getDao();
            // Deleting first makes the bulk save a full replacement of this object's rows rather
            // than an addition to them.
            clearResources(server, coID);
            dao.saveBulk(server, coID, resources);
            // The flag is set only if saveBulk did not throw.
            saveConfigResourceWasSynchronized(server, coID);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void clearResources(String server, int coID) {
        CustomResourceDao<T> dao = getDao();
        try {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("server", server).and().eq("co_id", coID);
            PreparedDelete<T> deletePrepared = deleteBuilder.prepare();
            dao.delete(deletePrepared);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void saveBatch(final String server, final List<CustomObjectFull> objects) {
        log.toTrace(String.format(Locale.US, "Save batch for %s, objects size: %d", getDao().getDataClass().getSimpleName(), objects.size()));

        try {
            final CustomResourceDao<T> dao = getDao();
            // Clears every resource of this type for the server, not just those of the listed
            // objects, so objects absent from the list lose their rows.
            clearResources(server);
            // All inserts run inside one batch-task call on the DAO.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (CustomObjectFull customObject : objects) {
                        Collection<T> dependencies = getResourcesByType(customObject);
                        // Null means the DAO's type matched none of the known resource kinds, so
                        // that object is skipped.
                        if (dependencies == null) {
                            log.toError(String.format("Cannot save batch with %s", this));
                            continue;
                        }
                        for (T resource : dependencies) {
                            // Each insert can fail on its own: the error is logged with the type,
                            // object id and resource id, and the loop goes on.
                            try {
                                dao.create(server, customObject.getId(), resource);
                            } catch (Exception e) {
                                log.toError(String.format("Cannot save to DB %s, coId=%d, resource=%d ", getDao().getDataClass().getSimpleName(), customObject.getId(), resource.getId()));
                                log.toError(e);
                            }
                        }
                    }
                    return null;
                }
            });
            // Flags are set for every listed object, including any skipped above, in one
            // asynchronous config write.
            List<String> keys = new ArrayList<>(objects.size());
            for (CustomObjectFull object : objects) {
                keys.add(getKeyForResourceSynchronizedConfig(server, object.getId()));
            }
            configProvider.putBooleanAsync(keys, true, false);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    // Picks the resource array matching the DAO's data class by simple name
    private Collection<T> getResourcesByType(CustomObjectFull customObject) {
        // The comparison uses simple names, so a DAO class named CustomForm selects
        // resources.forms; a type outside this list returns null.
        String type = getDao().getDataClass().getSimpleName();
        if (type.equals(CustomView.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.views);
        }
        if (type.equals(CustomForm.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.forms);
        }
        if (type.equals(CustomPermission.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.permissions);
        }
        if (type.equals(CustomUIRule.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.uiRules);
        }
        if (type.equals(CustomLayout.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.layouts);
        }
        if (type.equals(CustomAction.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.actions);
        }
        if (type.equals(CustomFilter.class.getSimpleName())) {
            return (Collection) Arrays.asList(customObject.resources.filters);
        }
        if (type.equals(Appearance.class.getSimpleName())) {
            // Only appearances are null-checked: a null array becomes an empty list, so the object
            // gets no appearance rows.
            return customObject.resources.appearances == null ? new ArrayList<T>(0) : (Collection) Arrays.asList(customObject.resources.appearances);
        }
        return null;

    }

    @Override
    public void clearResources(String server) {
        CustomResourceDao<T> dao = getDao();
        try {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            // Deletes by server alone, across all object ids.
            deleteBuilder.where().eq("server", server);
            PreparedDelete<T> deletePrepared = deleteBuilder.prepare();
            dao.delete(deletePrepared);
        } catch (Exception e) {
            log.toError(e);
        }
    }

    @Override
    public void saveConfigResourceWasSynchronized(String server, int coID) {
        String key = getKeyForResourceSynchronizedConfig(server, coID);
        // Writes one key with putBoolean, whereas saveBatch uses putBooleanAsync for many keys at
        // once.
        configProvider.putBoolean(key, true, false);
    }

    protected String getKeyForResourceSynchronizedConfig(String server, int coID) {
        String nameFormat = "resource_was_synchronized_%s_%s_%d";
        String typeName = getDeserializableType().getSimpleName();
        // For a subclass whose type is CustomForm[], with server s1 and coID 7, the key is
        // resource_was_synchronized_s1_CustomForm[]_7.
        return String.format(nameFormat, server, typeName, coID);
    }

    @Override
    public boolean resourceWasNeverSynchronized(String server, int coID) {
        // A missing key reads as false, so a pair that was never flagged reports true here.
        return !configProvider.getBoolBy(getKeyForResourceSynchronizedConfig(server, coID), false, false);
    }

    /**
     * Handles the response to one queued sync request for a fixed server and coID.
     */
    private class SyncFinishedListener implements Transmission.TransmissionFinishedListener {

        String server;
        int coID;

        SyncFinishedListener(String server, int coID) {
            this.server = server;
            this.coID = coID;
        }

        @Override
        public void completed(Object result) {
            try {
                CustomResourceDao<T> dao = getDao();
                // The result is taken as the subclass's array type, and old rows are cleared
                // before the new ones are saved.
                T[] customRecords = (T[]) result;
                clearResources(server, coID);
                Class<T[]> deserializableType = getDeserializableType();
                List<T> resources = Arrays.asList(customRecords);
                // Translation runs blocking on the list, so it finishes before the save starts.
                coMetaTranslator.translateResourcesBlocking(server, ConfigHelper.getLocaleName(), coID, resources, deserializableType);
                dao.saveBulk(server, coID, resources);
                saveConfigResourceWasSynchronized(server, coID);
                // Only form and view resources produce an event, and the listener itself is the
                // event source.
                if (deserializableType.equals(CustomForm[].class)) {
                    eventBus.post(new CustomObjectResourceDownloaded(this, server, coID, CustomObjectResourceDownloaded.Resource.FORM));
                }
                if (deserializableType.equals(CustomView[].class)) {
                    eventBus.post(new CustomObjectResourceDownloaded(this, server, coID, CustomObjectResourceDownloaded.Resource.VIEW));
                }
            } catch (SQLException e) {
                log.toError(e);
                // After a database error the flag is reset to false, so
                // resourceWasNeverSynchronized reports true again.
                configProvider.putBoolean(getKeyForResourceSynchronizedConfig(server, coID), false, false);
            }
        }

        @Override
        public void interrupted(StatusException exception) {
            // An interrupted request is only logged; the stored rows and the flag stay as they
            // were.
            log.toError(exception);
        }
    }

}
