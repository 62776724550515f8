/*
 * Fetches journal message history from the server and stores it for a set of records of one custom
 * object, in batches sized by the instances sync limit.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co.providers.CustomFieldProvider;
import com.lanberix.streamline.co.providers.CustomFieldProviderImpl;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.exception.StatusException;

import java.util.ArrayList;
import java.util.List;

public class SyncJournalMessagesDelegate {

    /**
     * Collects the IDs of the object's JOURNAL-type fields first and returns before any server
     * call when there are none. The record IDs are then split by makeChunks using the sync limit,
     * and each chunk is sent with all journal field IDs in one call. A StatusException from any
     * chunk propagates and stops the remaining chunks.
     */
    public void syncJournalMessages(String server, CustomObject customObject, List<Integer> instances)
        throws StatusException {
        CustomFieldProvider fieldProvider = DependencyInjector.getInstance(CustomFieldProviderImpl.class);
        CustomInstanceProvider instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

        int limit = instanceProvider.getInstancesSyncLimit();
        List<Integer> fieldsIDs = new ArrayList<>(5);
        for (CField field : customObject.makeFieldsListByType(CFType.JOURNAL)) {
            fieldsIDs.add(field.getId());
        }
        if (fieldsIDs.isEmpty()) {
            return;
        }
        List<List<Integer>> chunks = CollectionUtils.makeChunks(instances, limit);
        for (List<Integer> chunk : chunks) {
            int coID = customObject.getId();
            fieldProvider.saveJournalMessageHistoryFromServer(server,
                                                              coID,
                                                              chunk,
                                                              fieldsIDs);
        }
    }
}
