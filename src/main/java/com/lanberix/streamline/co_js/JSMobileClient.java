/*
 * Script host object, exposed under the class name "MC", with a sync function. Its argument is an
 * array of { co_id, ci_id: [ids] } items, and for each item in turn it asks the custom-instance
 * provider to sync those records of that object. When one item fails, the failure is logged and
 * the loop goes on. The returned object holds hasError, plus a message with only the last
 * failure's text.
 */
package com.lanberix.streamline.co_js;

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

    private static final Logger log = LoggerFactory.getLogger(JSMobileClient.class);

    private String server;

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
     * Rhino exposes methods with the jsFunction_ prefix as the script function sync when the class
     * is registered with defineClass.
     */
    public NativeObject jsFunction_sync(NativeArray nArr) {
        log.toTrace("mc.sync called");
        final CustomInstanceProvider provider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        String error = null;
        for (int i = 0; i < nArr.size(); i++) {
            NativeObject syncItem = (NativeObject) nArr.get(i);
            int coId = toId(syncItem.get("co_id"));
            NativeArray ciIdsNative = (NativeArray) syncItem.get("ci_id");
            List<Integer> ciIds = new ArrayList<>(ciIdsNative.size());
            for (Object id : ciIdsNative) {
                int rId = toId(id);
                ciIds.add(rId);
            }
            try {
                provider.syncInstancesFor(server, ciIds, coId);
            } catch (StatusException e) {
                error = String.format(Locale.US, "Sync failed for CO %d, error: %s", coId, e.getMessage());
                log.toError(e);
            }
        }
        final NativeObject nObj = new NativeObject();
        nObj.put("hasError", nObj, error == null ? false : true);
        nObj.put("message", nObj, error);
        return nObj;
    }

    /**
     * Numbers are used directly; any other value is parsed as text after ".0" is removed, so
     * "12.0" gives 12, and a null value throws.
     */
    private static int toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().replace(".0", ""));
    }
}
