/*
 * On each broadcast it tells the storage manager singleton that external storage state changed; it
 * does nothing when no such singleton is registered.
 */
package com.lanberix.streamline.receivers.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;

/**
 * Updates the external storage information when changes with an external storage.
 */
public class ExternalStorageChangeReceiver extends BroadcastReceiver {

    public ExternalStorageChangeReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Because of this check, a broadcast that arrives before the manager singleton is
        // registered is dropped instead of handled.
        if (DependencyInjector.containsSingleton(StorageManagerImpl.class)) {
            DependencyInjector.getInstance(StorageManagerImpl.class).onExternalStorageStateChanged();
        }
    }
}
