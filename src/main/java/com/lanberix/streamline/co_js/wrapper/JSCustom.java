/*
 * Lets script code look up custom object definitions by numeric ID or alias for one host and wrap
 * them as model objects. The public provider, manager and view fields are assigned by the caller
 * after construction, and customObjectProvider must be set before any lookup. Each model wrapper
 * gets its own delegate built from the current host, viewId and viewGroupId. A
 * NoSuchElementException from the provider is swallowed, and the method returns null, or -1 for
 * getId.
 */
package com.lanberix.streamline.co_js.wrapper;

import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_js.delegates.CustomInstanceWrapDelegate;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.js.wrapper.JSAlertWrapper;

import java.util.NoSuchElementException;

public class JSCustom
{
    public CustomInstanceProvider	ciProvider;
    public COProvider				customObjectProvider;
    public DeviceManager			deviceManager;
    public String                    	host;
    public NetworkManager            	networkManager;
    /**
     * Passed to each delegate created in getModelByID and getModelByAlias, so changes affect only
     * wrappers made afterward.
     */
    public String 			viewGroupId;
    public int                    	viewId;

    /**
     * Only the host is kept; all other fields remain null or 0 until assigned.
     */
    public JSCustom(String host, JSAlertWrapper alertWrapper)
    {
        this.host = host;
    }

    public String getAlias(int ID)
    {
        try
        {
            CustomObject customObject = customObjectProvider.getCustomBy(ID,host);
            return customObject.getAlias();
        }
        catch(NoSuchElementException ex)
        {
        }
        return null;
    }

    public JSCustomObjectWrapper getModelByID(int customID)
    {
        try
        {
            CustomObject custom = customObjectProvider.getCustomBy(customID,host);
            CustomInstanceWrapDelegate wrapDelegate = new CustomInstanceWrapDelegate(custom, host, viewId, viewGroupId);
            return new JSCustomObjectWrapper(host, custom, ciProvider, networkManager, deviceManager, wrapDelegate);
        }
        catch(NoSuchElementException ex)
        {
        }
        return null;
    }

    /**
     * -1 means no object with that alias exists for this host.
     */
    public int getId(String alias)
    {
        try
        {
            CustomObject customObject = customObjectProvider.getCustomBy(alias, host);
            return customObject.getId();
        }
        catch(NoSuchElementException ex)
        {
        }
        return -1;
    }

    /**
     * Builds the same wrapper as getModelByID, with the object found by alias instead of ID.
     */
    public JSCustomObjectWrapper getModelByAlias(String alias)
    {
        try
        {
            CustomObject custom = customObjectProvider.getCustomBy(alias,host);
            CustomInstanceWrapDelegate wrapDelegate = new CustomInstanceWrapDelegate(custom, host, viewId, viewGroupId);
            return new JSCustomObjectWrapper(host, custom, ciProvider, networkManager, deviceManager, wrapDelegate);
        }
        catch(NoSuchElementException ex)
        {
        }
        return null;
    }
}
