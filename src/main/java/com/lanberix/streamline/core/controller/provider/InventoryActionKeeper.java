/*
 * Collects pending inventory edits (add, delete, move and connect) as KeepInformation records in
 * one shared list, in the order they are made. getKeeper creates the single instance on first use.
 * Callers set the site with setUp, record edits with the keep methods and undo them with
 * cancelAction or cleareMOVE. They read the edits back filtered by type, and clear then resets
 * everything.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.streamline.core.model.KeepInformation;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;

import java.util.ArrayList;

public class InventoryActionKeeper {

    /**
     * This class compares each type with ==, not as a bit flag.
     */
    public static final int ADD = 2;
    public static final int DELETE = 4;
    public static final int MOVE = 16;
    public static final int CONNECT = 8;

    private String siteID;
    private ArrayList<KeepInformation> map;
    private static InventoryActionKeeper keeper;

    private InventoryActionKeeper() {
        map = new ArrayList<KeepInformation>(3);
    }

    public synchronized static InventoryActionKeeper getKeeper(){
        if(keeper == null){
            keeper = new InventoryActionKeeper();
        }
        return keeper;
    }

    public void setUp(String siteID){
        this.siteID = siteID;
    }

    /**
     * Removes only the first record whose objID equals id, of any type. The early return ends the
     * loop right after the list shifts.
     */
    public void cancelAction(String id){
        for(int i = 0; i < map.size(); i++){
            if(map.get(i).objID.equals(id)){
                map.remove(i);
                return;
            }
        }
    }

    public void keepCONNECT(String flexID, String placeID, String assetID) {
        map.add(new KeepInformation(CONNECT, flexID, placeID, assetID));
    }

    public int keepADD(String flexID, String placeID, String assetID) {
        KeepInformation keepInformation = new KeepInformation(ADD, flexID, placeID, assetID);
        map.add(keepInformation);
        return keepInformation.tempID;
    }

    public void keepDELETE(String flexID, String comment) {
        map.add(new KeepInformation(DELETE, flexID, comment));
    }

    /**
     * The siteID parameter is the move target stored in the record, separate from the field set by
     * setUp.
     */
    public void keepMOVE(FlexBase flexBase, String siteID, boolean withChild){
        KeepInformation keepInformation = new KeepInformation(MOVE, flexBase.getId(), siteID, withChild);
        keepInformation.flexName = flexBase.getName();
        if (flexBase.getType() == FlexType.SET) {
            keepInformation.serialNumber = findSerialNumber((FlexFolder) flexBase);
        }
        map.add(keepInformation);
    }

    /**
     * Returns "SN: " plus the value of the first child named Serial Number (case-insensitive)
     * whose value is non-null, so a value of 42 gives "SN: 42". With no such child it returns an
     * empty string. A matching child must be a FlexValue, or the cast throws.
     */
    String findSerialNumber(FlexFolder flexFolder) {
        for (FlexBase flexBase : flexFolder.getContent()) {
            String description = flexBase.getName();
            if (description != null && "Serial Number".equalsIgnoreCase(description)) {
                Object value = ((FlexValue) flexBase).getValue();
                if (value != null) {
                    return "SN: " + value.toString();
                }
            }
        }
        return "";
    }


    public void cleareMOVE(String flexID){
        for(int i = 0; i < map.size(); i++){
            if(map.get(i).objID.equals(flexID) && map.get(i).getType() == MOVE){
                map.remove(i);
                return;
            }
        }
    }

    public String getSiteID(){
        return siteID;
    }

    public int size(){
        return map.size();
    }

    /**
     * Returns the live list, so changes a caller makes to it alter the keeper's records.
     */
    public ArrayList<KeepInformation> getChanges() {
        return map;
    }
    public ArrayList<KeepInformation> getChangesWithoutMove() {
        ArrayList<KeepInformation> res = new ArrayList<KeepInformation>();
        for(KeepInformation keInf : map){
            if(keInf.getType() != MOVE){
                res.add(keInf);
            }
        }
        return res;
    }
    public ArrayList<KeepInformation> getMoves() {
        ArrayList<KeepInformation> res = new ArrayList<KeepInformation>();
        for(KeepInformation keInf : map){
            if(keInf.getType() == MOVE){
                res.add(keInf);
            }
        }
        return res;
    }

    /**
     * The caller's list becomes the keeper's own, and later keep and cancel calls modify it in
     * place.
     */
    public void setChanges(ArrayList<KeepInformation> map) {
        this.map = map;
    }

    /**
     * Counts every record that is not a DELETE, so CONNECT and MOVE count too: ADD, CONNECT and
     * DELETE give 2.
     */
    public int countAdded(){
        int count = 0;
        for(KeepInformation keInf : map){
            if(keInf.getType() != DELETE ){
                count++;
            }
        }
        return count;
    }

    public void clear(){
        map.clear();
        // siteID becomes an empty string, not null, after a clear.
        siteID = "";
    }

    /**
     * Only CONNECT records count as a use of the id.
     */
    public boolean alreadyUses(String id){
        for(KeepInformation keInf : map){
            if(keInf.getType() == CONNECT && keInf.objID.equals(id)){
                return true;
            }
        }
        return false;
    }

    public boolean isMarkForMove(String id){
        for(KeepInformation keInf : map){
            if(keInf.getType() == MOVE && keInf.objID.equals(id)){
                return true;
            }
        }
        return false;
    }


}
