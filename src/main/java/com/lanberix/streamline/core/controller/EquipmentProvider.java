package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.EquipmentHead;

import java.util.List;

/**
 * Only syncEquipment and approveEquipment declare StatusException. The getters and reason methods
 * report failures by no exception.
 */
public interface EquipmentProvider {

    /**
     * Returns list of EquipmentHeads for 'syncEquipment' method
     */
    List<EquipmentHead> getEquipment();

    /**
     * Creates request to get entire list of equipment associated with logged user through other database entities for next use in 'getEquipment' method
     */
    List<EquipmentHead> syncEquipment() throws StatusException;

    /**
     * Shows 'add reason' to user
     * @param id int equipment id
     * @param equipmentStatus String
     */
    void addReason(int id, String equipmentStatus);

    /**
     * Shows 'remove reason' to user
     * @param equipmentId int equipment id
     */
    void removeReason(int equipmentId);

    /**
     * Sends request to get reason for current EquipmentHead
     * @param equipmentId int equipment id
     */
    String getReason(int equipmentId);

    void approveEquipment() throws StatusException;
}
