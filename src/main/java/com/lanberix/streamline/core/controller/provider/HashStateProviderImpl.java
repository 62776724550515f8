/*
 * Adds hash-based change detection to a sync-state provider. syncStateFromServer sends the
 * subclass's hash request, and the attached SyncHashAction compares the server hash with
 * hashState. When they differ, it has the subclass reload its data and then records the new hash
 * and the update time. The hash is saved and restored with the rest of the state, under a key
 * built from the subclass's config key.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.core.controller.HashStateProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.BreakOperationException;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.HashResponse;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

@SuppressWarnings("rawtypes")
abstract class HashStateProviderImpl extends SyncStateProviderImpl implements HashStateProvider {


    @Dependency(type = NetworkManagerImpl.class)
    private NetworkManager networkManager;

    protected String hashState;
    private static final String PART_HASH_STATE = "actualHash_";

    class SyncHashAction implements Transmission.TransmissionFinishedListener {

        @Override
        public void completed(Object result) {
            HashResponse serverHashState = (HashResponse) result;

            // Despite its name, needSync is true when the hashes match. A null local hash never
            // matches, so a provider with no stored hash reloads.
            boolean needSync = serverHashState.hash.equals(hashState);

            if (!needSync) {
                try {
                    updateStateFromServer();

                    // The hash and the timestamp are stored only after the update succeeds. On
                    // BreakOperationException they stay as they were, so the next sync tries
                    // again.
                    hashState = serverHashState.hash;
                    markLastUpdateNow();
                } catch (BreakOperationException exc) {
                    log.toError(exc);
                }
            }
        }

        @Override
        public void interrupted(StatusException exception) {
            log.toError(exception);
        }
    }

    public HashStateProviderImpl(Class tClass) {
        super(tClass);
    }

    @Override
    public final void syncStateFromServer() throws StatusException {
        // Skips the network call entirely when needToSync reports that no sync is due.
        if (!needToSync()) {
            return;
        }

        RequestTransmissionHolder request = getRequestSyncHash();
        request.addTransmissionFinishedListener(new SyncHashAction());

        networkManager.execute(request);
    }

    @Override
    public void restoreState() {
        super.restoreState();

        String keyHashState = PART_HASH_STATE + generateConfigKey();
        hashState = configProvider.getStringBy(keyHashState);
    }

    @Override
    public void saveState() {
        super.saveState();

        // A null hash is not written, which leaves any earlier stored value in place.
        if (hashState != null) {
            String keyHashState = PART_HASH_STATE + generateConfigKey();
            configProvider.putString(keyHashState, hashState);
        }
    }

    abstract RequestTransmissionHolder getRequestSyncHash();

    abstract void updateStateFromServer() throws BreakOperationException;
}
