package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co_core.CustomObjectFull;
import com.lanberix.streamline.core.exception.StatusException;

import java.sql.SQLException;
import java.util.List;

/**
 * Per-server storage and sync of one kind of resource that belongs to a custom object, identified
 * by coID.
 */
public interface CustomResourceProvider<T> {

    /**
     * Loads the whole list for one CO. For a size or a lazy walk, use getResourcesCount or
     * getResourcesIterator.
     */
    List<T> getResources(String server, int coID);

    /**
     * Returns the number of resources for the given server and coID.
     *
     * @param server - server.
     * @param coID - co id resources must belong to.
     * @return the number of resources.
     */
    long getResourcesCount(String server, int coID);

    /**
     * Returns an iterator over the resources of the given server and coID.
     *
     * @param server - server (The iteration is done along with the given server).
     * @param coID - co id (The iteration is done along with the given coID).
     * @return the results iterator.
     */
    CloseableIterator<T> getResourcesIterator(String server, int coID);

    /**
     * Updates the given object in place from its stored row.
     */
    void refreshFromDB(T resource);

    /**
     * Stores the given list as the resources of this CO on this server.
     */
    void saveResources(String server, int coID, List<T> resources);

    /**
     * Persist list of CustomObject related resources to the DB.
     *
     * @param server    - server to save to
     * @param customObjectFullsList - list of full CustomObjects
     */
    void saveBatch(String server, List<CustomObjectFull> customObjectFullsList) throws SQLException;

    /**
     * Sync resources of the object from the remote storage.
     *
     * @param server server to sync
     * @param coID   id of the CO whose data should be synced
     */
    void syncResource(String server, int coID);

    void clearResources(String server, int coID);

    /**
     * Overload without coID, taking only the server.
     */
    void clearResources(String server);

    /**
     * Save a flag that indicates the resource was synchronized.
     *
     * @param server server name
     * @param coID owner CO id
     */
    void saveConfigResourceWasSynchronized(String server, int coID);

    /**
     * Check if the resource was synchronized or not.
     *
     * @param server server name
     * @param coID owner CO id
     * @return true if the resource was never synchronized
     */
    boolean resourceWasNeverSynchronized(String server, int coID);

    /**
     * Returns resource by server, co id and resource id.
     * @param server - server name.
     * @param coID - co id.
     * @param id - entity id.
     * @return resource.
     * @throws StatusException - when the resource can't be obtained.
     */
    T getResource(String server, int coID, int id) throws StatusException;
}
