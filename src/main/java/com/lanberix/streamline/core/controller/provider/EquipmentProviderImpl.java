/*
 * Holds the equipment list fetched from the server and a per-id set of reason strings that go back
 * with approval. syncEquipment replaces the list and drops the reasons, addReason, removeReason
 * and getReason edit the reasons, and approveEquipment posts them as request parameters.
 */
package com.lanberix.streamline.core.controller.provider;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.EquipmentProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.RequestListParameters;
import com.lanberix.streamline.core.json.parameters.EquipmentParameters;
import com.lanberix.streamline.core.model.EquipmentHead;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EquipmentProviderImpl extends BaseProviderImpl implements EquipmentProvider {

    /**
     * Null until syncEquipment succeeds, and getEquipment returns it as is, so callers get null
     * before the first sync.
     */
    protected List<EquipmentHead> equipmentHeads;
    /**
     * Reasons keyed by element id. The array is created by the first addReason, so every reader
     * checks it for null.
     */
    protected SparseArrayCompat<String> reasons;

    protected NetworkManager networkManager;

    public EquipmentProviderImpl() {
        super(EquipmentProviderImpl.class);
        networkManager = DependencyInjector.getInstance(NetworkManagerImpl.class);
    }

    @Override
    public List<EquipmentHead> getEquipment() {
        return equipmentHeads;
    }

    @Override
    public List<EquipmentHead> syncEquipment() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.EQUIPMENT_SYNC)
                .setResponseType(EquipmentHead[].class)
                .build();
        EquipmentHead[] heads = networkManager.execute(request);

        // Arrays.asList gives a fixed-size view of the response array, so callers cannot add or
        // remove entries.
        equipmentHeads = Arrays.asList(heads);

        // Reasons are cleared only after execute returns. If execute throws, the old reasons stay.
        if (reasons != null) {
            reasons.clear();
        }

        return equipmentHeads;
    }

    @Override
    public void approveEquipment() throws StatusException {
        NetworkManager.RequestBuilder builder = networkManager.getDefaultHostRequestBuilder();
        builder.setCommand(NetCommands.EQUIPMENT_APPROVE);
        // With no reasons the command goes out without parameters. Reasons are not cleared after
        // approval.
        if (reasons != null && reasons.size() > 0) {
            log.toTrace(String.format("Add reasons, size: %d", reasons.size()));
            List<EquipmentParameters> params = new ArrayList<>();
            // keyAt walks the ids in ascending order, so reasons for ids 7 and 3 are sent as 3,
            // then 7.
            for (int i = 0; i < reasons.size(); i++) {
                params.add(new EquipmentParameters(reasons.keyAt(i), reasons.valueAt(i)));
            }
            builder.setRequestParameters(new RequestListParameters(params));
        }

        RequestTransmissionHolder request = builder.build();
        networkManager.execute(request);
    }

    @Override
    public void addReason(int id, String reason) {
        log.toDebug(String.format("Add reason '%s' to element with id '%d'", reason, id));
        if (reasons == null) {
            reasons = new SparseArrayCompat<>();
        }
        // append adds at the end when id is larger than every stored key and otherwise falls back
        // to put, so a repeated id replaces the earlier reason.
        reasons.append(id, reason);
    }

    @Override
    public void removeReason(int id) {
        log.toDebug(String.format("Remove reason for element with id %d", id));
        if (reasons != null) {
            reasons.remove(id);
        }
    }

    @Override
    public String getReason(int id) {
        String message = reasons != null ? reasons.get(id) : null;

        return message;
    }
}
