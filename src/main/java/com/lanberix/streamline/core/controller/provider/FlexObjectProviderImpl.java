/*
 * Fetches the change history of one flex value from the server. The value's id, the site id and
 * the template's id go into a history request, which runs through the network manager, and the old
 * values come back as a list. The class keeps no state beyond the network manager.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.FlexObjectProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.ReportShowHistoryParameters;
import com.lanberix.streamline.core.model.OldFlexValue;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

import java.util.Arrays;
import java.util.List;

@Global
public class FlexObjectProviderImpl extends BaseProviderImpl implements FlexObjectProvider {

    @Dependency(type = NetworkManagerImpl.class)
    private NetworkManager networkManager;

    public FlexObjectProviderImpl() {
        super(FlexObjectProviderImpl.class);
    }

    @Override
    public java.util.List<OldFlexValue> showHistoryForObject(FlexValue flexValue, int siteID,
            Template template) throws StatusException {
        // A null flexValue or template fails here with a NullPointerException before any request
        // is sent.
        ReportShowHistoryParameters parameters = new ReportShowHistoryParameters();
        parameters.objectID = flexValue.getId();
        parameters.siteID = siteID;
        parameters.templateID = template.getTemplateId();
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.REPORTS_GET_OBJECT_HISTORY)
                .setRequestParameters(parameters)
                .setResponseType(OldFlexValue[].class)
                .build();
        OldFlexValue[] flexValues = networkManager.execute(request);

        // The returned list is a fixed-size view over the response array.
        return Arrays.asList(flexValues);
    }
}
