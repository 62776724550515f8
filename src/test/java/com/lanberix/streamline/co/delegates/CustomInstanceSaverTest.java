/*
 * Robolectric test of CustomInstanceSaver against a LocalServer. The save helper builds a new
 * record for the synced model, fills its fields, sets the name field and runs saveInstance off the
 * main thread. One save runs with a network and is checked by syncing the server's records back.
 * The second runs after the active network is removed and is checked in the local store's
 * offline-edited list.
 */
package com.lanberix.streamline.co.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.net.ServerSetup;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.Providers;
import com.lanberix.streamline.utils.Generation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job (3): a form's new record filled and saved through the form's saver: online it reaches the
 * server (custom_instances/create); offline it is kept locally as an offline edit (the queue).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomInstanceSaverTest {

    @Test
    public void newRecordIsSavedOnlineAndOffline() throws Exception {
        // The try closes the local server when the test ends, even when it fails.
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);

            // Online: the record goes to the server, which then lists it among the model's records.
            assertTrue(save(co.server, co.asset, "Pump 2").isSavedSuccessfully());
            // The records synced back from the server are reduced to their name values for the
            // assertion and its message.
            List<String> onServer = new ArrayList<>();
            for (CustomInstance r : co.syncRecords()) {
                onServer.add(value(r, "name"));
            }
            assertTrue("the server has the new record: " + onServer, onServer.contains("Pump 2"));

            // Offline: the record is kept on the device as a pending offline edit.
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info, the app sees the device as offline.
            shadowOf(cm).setActiveNetworkInfo(null);
            CustomInstanceSaver offline = save(co.server, co.asset, "Pump 3");
            // If the save fails, the saver's errors text becomes the assertion message.
            assertTrue(offline.getErrorsString(), offline.isSavedSuccessfully());
            List<CustomInstance> pending = co.instances.getOfflineEditedInstances(co.server, co.asset.getId());
            // Exactly one pending edit is expected: the record saved online is not in the list,
            // only Pump 3.
            assertEquals(1, pending.size());
            assertEquals("Pump 3", value(pending.get(0), "name"));
        }
    }

    private static CustomInstanceSaver save(String server, CustomObject asset, String name) throws Exception {
        // Each call gets a freshly generated record id, so the two saves make two separate
        // records.
        CustomInstance record = new CustomInstance(server, asset.getId(),
                Generation.newCustomInstanceID(DependencyInjector.getInstance(ConfigProviderImpl.class)));
        // The fields are built from the model for this record; only the one whose alias is name
        // gets a new value, and the rest keep what makeFilledFields gave them.
        ArrayList<CField> fields = COFieldHelper.makeFilledFields(asset, record);
        for (CField f : fields) {
            if ("name".equals(f.getAlias())) {
                f.setValue(name);
            }
        }
        CustomInstanceSaver saver = new CustomInstanceSaver(server, asset, record, 0, null, fields);
        // The caller reads the saver's result right after this returns.
        ServerSetup.offMain(saver::saveInstance);
        return saver;
    }

    /**
     * Returns the value of the first fill parameter with that alias, or null when none has it.
     */
    private static String value(CustomInstance instance, String alias) {
        for (CustomFillParameter p : instance.getFillParameters()) {
            if (alias.equals(p.alias)) {
                return p.getValue();
            }
        }
        return null;
    }
}
