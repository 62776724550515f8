package com.lanberix.streamline.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanberix.streamline.testing.LocalServer;
import com.lanberix.streamline.testing.Providers;
import com.lanberix.streamline.co.builders.JSEnvironmentHelper;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.js.JSEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job (4): a form's script run by Rhino, reading and setting the record's fields, in the CO1 API
 * (ctx.instance / form) and in the Plasticine API (p.record), in the environment the program builds
 * for a record (JSEnvironmentHelper, JSEnvironmentCore.Builder).
 */
@RunWith(RobolectricTestRunner.class)
public class FormScriptTest {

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

            // A script that fails reports false instead of throwing.
            assertFalse(environment.compileScript("p.record.noSuchMethod();"));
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
