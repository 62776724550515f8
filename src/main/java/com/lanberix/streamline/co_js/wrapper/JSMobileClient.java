/*
 * Rhino host object that scripts see under the class name "MC". Its sync method, marked for
 * scripts by the jsFunction_ prefix, asks the custom instance provider to sync lists of record ids
 * per custom object on the server given at construction, and reports the outcome as a script
 * object.
 */
package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class JSMobileClient extends ScriptableObject {
    private String server;
    private static final Logger log = LoggerFactory.getLogger(JSMobileClient.class);

    /**
     * Rhino needs a public no-argument constructor to define the class from its Java type.
     */
    public JSMobileClient() {
        this("");
    }

    public JSMobileClient(String server) {
        this.server = server;
    }

    @Override
    public String getClassName() {
        return "MC";
    }

    /**
     * Each entry must be an object with "co_id" and a "ci_id" array. A failed sync is logged and
     * recorded while later entries still run, so message holds only the last failure and stays
     * null when every sync succeeds.
     */
    public NativeObject jsFunction_sync(NativeArray data) {
        log.toTrace("mc.sync called");
        CustomInstanceProvider provider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        boolean hasError = false;
        String message = null;

        for (int i = 0; i < data.size(); i++) {
            NativeObject obj = (NativeObject) data.get(i);
            int coId = toId(obj.get("co_id"));
            NativeArray ciIds = (NativeArray) obj.get("ci_id");
            List<Integer> ids = new ArrayList<>(ciIds.size());
            for (Object ciId : ciIds) {
                ids.add(toId(ciId));
            }

            try {
                provider.syncInstancesFor(server, ids, coId);
            } catch (StatusException e) {
                hasError = true;
                message = String.format(Locale.US, "Sync failed for CO %d, error: %s", coId, e.getMessage());
                log.toError(e);
            }
        }

        NativeObject result = new NativeObject();
        result.put("hasError", result, hasError || message != null);
        result.put("message", result, message);

        return result;
    }

    /**
     * Numbers are cut to int with intValue; anything else is read as text with ".0" removed, so
     * "42.0" becomes 42.
     */
    private static int toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().replace(".0", ""));
    }
}
