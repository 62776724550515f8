/*
 * Tests that custom-object data survives its two storage paths. The first test starts a
 * LocalServer, syncs through Providers.coSyncedAsTech, and reads the local stores back: the
 * model's name, its field aliases, and the one synced record with its id and "name" value. The
 * second test writes a CustomInstance to bytes with Java serialization and reads it back to check
 * its flexible counts. The valueOf helper pulls one field value out of a record, and the
 * application instance is stopped after each test.
 */
package com.lanberix.streamline.co.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.Providers;
import com.lanberix.streamline.co_core.CustomFillParameter;
import com.lanberix.streamline.co_core.CustomFlexibleDynamicCount;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.domain.entity.RecordParts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job (1): a model's definitions and its records synced from the server and stored locally. */
@RunWith(RobolectricTestRunner.class)
public class COSyncTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void definitionsAndRecordsAreSyncedAndStoredLocally() throws Exception {
        // Try-with-resources closes the local server when the test ends, on failure too.
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            assertNotNull("the model is stored locally", co.asset);
            assertEquals("Asset", co.asset.getName());
            List<String> aliases = new ArrayList<>();
            for (CField f : co.asset.makeFieldsList()) {
                aliases.add(f.getAlias());
            }
            // The alias list goes into the failure message, so a miss shows which fields were
            // stored.
            assertTrue("its fields are stored: " + aliases, aliases.contains("name") && aliases.contains("serial"));

            // The sync must return exactly one record, and that same record must then come back
            // from the local store, read with RecordParts FULL.
            assertEquals(1, co.syncRecords().size());
            List<CustomInstance> stored = co.instances.getAllInstances(co.server, co.asset.getId(), RecordParts.getFULL());
            assertEquals("the record is stored locally", 1, stored.size());
            assertEquals(101, stored.get(0).getID());
            assertEquals("Pump 1", valueOf(stored.get(0), "name"));
        }
    }

    /** A record with flexible counts, written as stored view headers and screen arguments write it, reads back. */
    @Test
    public void aRecordWithFlexibleCountsReadsBackFromItsSerializedForm() throws Exception {
        // The assertion compares the read-back list with a freshly built
        // CustomFlexibleDynamicCount(7, 3), so it relies on that class's equals comparing values
        // rather than identity.
        CustomInstance record = new CustomInstance("h", 1, 101);
        record.setFlexibleParameters(Collections.singletonList(new CustomFlexibleDynamicCount(7, 3)));
        // The record is serialized into memory and deserialized from those bytes, so no file is
        // involved.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(record);
        }
        CustomInstance read = (CustomInstance) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Collections.singletonList(new CustomFlexibleDynamicCount(7, 3)), read.getFlexibleParameters());
    }

    /**
     * Scans the record's fill parameters in order and returns the value of the first whose alias
     * matches, or null when none matches or the list is empty; the alias argument must not be
     * null.
     */
    static String valueOf(CustomInstance instance, String alias) {
        for (CustomFillParameter p : instance.getFillParameters()) {
            if (alias.equals(p.alias)) {
                return p.getValue();
            }
        }
        return null;
    }
}
