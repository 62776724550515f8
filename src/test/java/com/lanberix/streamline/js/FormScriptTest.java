package com.lanberix.streamline.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.StreamlineApplication;
import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.Providers;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.js.JSEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Job (4): a form's script run by Rhino, reading and setting the record's fields, in the CO1 API
 * (ctx.instance / form) and in the Plasticine API (p.record), in the environment the program builds
 * for a record (JSEnvironmentHelper, JSEnvironmentCore.Builder).
 */
@RunWith(RobolectricTestRunner.class)
public class FormScriptTest {

    /** The next test's application starts Koin again (one application per test). */
    @After
    public void stopApplication() {
        StreamlineApplication.Companion.getInstance().stop();
    }

    @Test
    public void scriptsReadAndSetFieldsInBothEngines() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            co.syncRecords();
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());

            List<CField> fields = new ArrayList<>(COFieldHelper.makeFilledFields(co.asset, record));
            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, co.asset, fields, record);

            // CO1: the legacy API reads one field and sets another (a script's last value is its result).
            assertTrue(environment.compileScript(
                    "ctx.instance.setValueToField('serial', ctx.instance.getValueByField('name') + '/co1'); true;"));
            assertEquals("Pump 1/co1", field(fields, "serial").getValueBySpecifyType());

            // Plasticine: p.record wraps the same record; const is rewritten for Rhino.
            assertTrue(environment.compileScript(
                    "const n = p.record.getValue('name'); p.record.setValue('serial', n + '/p'); true;"));
            assertEquals("Pump 1/p", field(fields, "serial").getValueBySpecifyType());

            // Date.now and Date.parse give milliseconds, as in any JavaScript engine.
            assertTrue(environment.compileScript(
                    "typeof Date.parse('2024/01/02') == 'number' && Date.parse('2024/01/02') < Date.now();"));

            // A script that fails reports false instead of throwing.
            assertFalse(environment.compileScript("p.record.noSuchMethod();"));
        }
    }

    @Test
    public void quarterEndOnTheLastDayOfMayIsTheThirtiethOfJune() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            co.syncRecords();
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());
            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, co.asset,
                    new ArrayList<>(COFieldHelper.makeFilledFields(co.asset, record)), record);

            // The program's real date is the device clock less "time_cheat": here 31 May 2026, noon.
            long may31 = LocalDateTime.of(2026, 5, 31, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            DependencyInjector.getInstance(ConfigProviderImpl.class).putLong("time_cheat", System.currentTimeMillis() - may31, false);

            // dt.getQuarterEnd gives a java.util.Date: month index 5 is June.
            assertTrue(environment.compileScript(
                    "var q = dt.getQuarterEnd(null); q.getMonth() == 5 && q.getDate() == 30;"));
            assertTrue(environment.compileScript(
                    "var q = dt.getQuarterEnd(1); q.getMonth() == 8 && q.getDate() == 30;"));
        }
    }

    @Test
    public void referenceToListFieldTakesItsStoredForm() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            CustomObject meter = DependencyInjector.getInstance(COProviderImpl.class).getCustomBy("meter", co.server);
            co.instances.getUpdateInstancesByDateV2(co.server, meter.getId(), 0, "up", null, false);
            CustomInstance record = co.instances.getInstance(co.server, meter.getId(), 7001, RecordParts.getFULL());
            List<CField> fields = new ArrayList<>(COFieldHelper.makeFilledFields(meter, record));
            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, meter, fields, record);

            // The field's stored form has a space after each comma, as in "[5001, 5002]".
            assertTrue(environment.compileScript("ctx.instance.setValueToField('pumps', '[5001, 5002]'); true;"));
        }
    }

    @Test
    public void scriptFilterWithContainsMatchesPartOfFieldValue() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            co.syncRecords();
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());

            List<CField> fields = new ArrayList<>(COFieldHelper.makeFilledFields(co.asset, record));
            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, co.asset, fields, record);

            // {CONTAINS: ...} is a LIKE '%...%' match, so "ump" finds "Pump 1".
            assertTrue(environment.compileScript(
                    "p.getModel('asset').find({name: {CONTAINS: 'ump'}}).count().run() == 1;"));
        }
    }

    @Test
    public void insertOfARecordThatFailsValidationStoresNothing() throws Exception {
        try (LocalServer local = new LocalServer()) {
            Providers co = Providers.coSyncedAsTech(local);
            co.syncRecords();
            CustomInstance record = co.instances.getInstance(co.server, co.asset.getId(), 101, RecordParts.getFULL());
            JSEnvironment environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(co.server, co.asset,
                    new ArrayList<>(COFieldHelper.makeFilledFields(co.asset, record)), record);

            // A built record whose required name is empty: insert refuses it and stores nothing.
            assertFalse(environment.compileScript("var m = p.getModel('asset'); var r = m.build({serial: 'SN-9'});"
                    + " r.getField('name').setRequired(true); m.insert(r, {}); true;"));
            assertTrue(environment.compileScript("p.getModel('asset').find({serial: 'SN-9'}).count().run() == 0;"));
        }
    }

    private static CField field(List<CField> fields, String alias) {
        for (CField f : fields) {
            if (alias.equals(f.getAlias())) {
                return f;
            }
        }
        throw new AssertionError("no field " + alias);
    }
}
