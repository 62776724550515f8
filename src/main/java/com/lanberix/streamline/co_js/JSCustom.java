/*
 * Gives scripts lookups of custom objects on one host. getAlias and getId translate between ids
 * and aliases. getModelByAlias and getModelByID wrap a found object in a JSCustomObjectWrapper,
 * together with the providers, the managers and a delegate built from viewId and viewGroupId. The
 * public provider and manager fields are assigned from outside after construction and must be set
 * before any lookup. A NoSuchElementException from the provider becomes null or -1.
 */
package com.lanberix.streamline.co_js;

import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.js.JSAlertWrapper;

import java.util.NoSuchElementException;

public class JSCustom {
    public String host;
    public String viewGroupId;
    public int viewId;

    /**
     * The alert wrapper argument is not stored.
     */
    public JSCustom(String host, JSAlertWrapper jsAlertWrapper) {
        this.host = host;
    }

    public String getAlias(int coID) {
        try {
            CustomObject co = this.customObjectProvider.getCustomBy(coID, this.host);
            return co.getAlias();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public int getId(String alias) {
        try {
            CustomObject co = this.customObjectProvider.getCustomBy(alias, this.host);
            return co.getId();
        } catch (NoSuchElementException e) {
            // -1 signals that no object has this alias on the host.
            return -1;
        }
    }

    public JSCustomObjectWrapper getModelByAlias(String alias) {
        try {
            CustomObject co = this.customObjectProvider.getCustomBy(alias, this.host);
            // The delegate takes viewId and viewGroupId as they are at call time, so these fields
            // must be set before the model is requested.
            CustomInstanceWrapDelegate wcw = new CustomInstanceWrapDelegate(co, this.host, this.viewId,
                    this.viewGroupId);
            JSCustomObjectWrapper wrapper = new JSCustomObjectWrapper(
                    host,
                    co,
                    this.ciProvider,
                    this.networkManager,
                    this.deviceManager,
                    wcw);
            return wrapper;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public JSCustomObjectWrapper getModelByID(int id) {
        try {
            CustomObject co = this.customObjectProvider.getCustomBy(id, this.host);
            CustomInstanceWrapDelegate wcw = new CustomInstanceWrapDelegate(co, this.host, this.viewId,
                    this.viewGroupId);
            JSCustomObjectWrapper wrapper = new JSCustomObjectWrapper(
                    host,
                    co,
                    this.ciProvider,
                    this.networkManager, this.deviceManager,
                    wcw);
            return wrapper;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public CustomInstanceProvider ciProvider;

    public COProvider customObjectProvider;

    public NetworkManager networkManager;

    public DeviceManager deviceManager;

}
