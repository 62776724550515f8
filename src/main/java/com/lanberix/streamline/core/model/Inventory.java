/*
 * Holds one site's inventory as an ORMLite row and a Gson-mapped object, and records local edits
 * as a list of InventoryAction objects until they are submitted. Each new unit gets a random
 * 10-character temporary id that links its FlexInventoryUnit in addedToSlots or addedToWarehouse
 * to the action that created it. Action ids come from the lastActionID counter.
 * getSubmitParameters packages the pending actions with the inherited local parameters, and
 * clearChanges empties both. Property lookups fall back from stored properties to those of the
 * brand-new units inside pending add actions.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.streamline.core.json.parameters.InventorySubmitParameters;
import com.lanberix.streamline.core.model.flex.inventory.FlexInventoryUnit;
import com.lanberix.streamline.core.model.inventory.AddedToSlotAction;
import com.lanberix.streamline.core.model.inventory.AddedToWarehouseAction;
import com.lanberix.streamline.core.model.inventory.InventoryAction;
import com.lanberix.streamline.core.model.inventory.InventoryActionType;
import com.lanberix.streamline.utils.Generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

@DatabaseTable( tableName = "inventory" )
public class Inventory extends EntityTemplateBased
{
    public static final String KEY_ACTION_ID = "site";
    public static final String KEY_PROPERTIES = "properties";
    public static final String KEY_ID = "lastID";
    public static final String KEY_COMPILATION = "compilation";
    public static final String KEY_CHANGE_ACTION = "change_actions";
    public static final String KEY_POSSIBLE_UNITS = "possible_to_add";
    public static final String KEY_AVAILABLE_IN_OFFLINE = "offline_available";

    /**
     * The JSON key KEY_ID ("lastID") fills this site id, which is also the table's primary key, so
     * the table holds one row per site.
     */
    @SerializedName( KEY_ID )
    @DatabaseField( columnName = "siteID", id = true )
    protected int                             siteID;

    @Expose
    @SerializedName( KEY_COMPILATION )
    @DatabaseField( foreign = true, columnName = "compilation" )
    protected              CompilationHead                 compilation;

    /**
     * Filled from the JSON key KEY_ACTION_ID and persisted, so generateActionID continues its
     * sequence after a reload instead of restarting.
     */
    @SerializedName( KEY_ACTION_ID )
    @DatabaseField( columnName = "lastActionID" )
    protected              int                             lastActionID;

    @SerializedName( KEY_AVAILABLE_IN_OFFLINE )
    @DatabaseField( columnName = "isAvailableOffline" )
    protected              boolean                         isAvailableOffline;

    /**
     * DataType.SERIALIZABLE makes ORMLite store the whole list as one Java-serialized blob, so
     * every action placed here must be serializable.
     */
    @Expose
    @SerializedName( KEY_CHANGE_ACTION )
    @DatabaseField( columnName = "change_actions",
            dataType = DataType.SERIALIZABLE )
    protected ArrayList<InventoryAction> changeActions = new ArrayList<>();

    @Expose
    @SerializedName( KEY_PROPERTIES )
    @DatabaseField( columnName = "properties",
            dataType = DataType.SERIALIZABLE )
    protected ArrayList<InventoryProperty> properties = new ArrayList<>();

    /**
     * These unit lists have no DatabaseField, so ORMLite does not store them; after a load from
     * the database they start empty while changeActions keeps its entries.
     */
    protected ArrayList<FlexInventoryUnit> addedToWarehouse = new ArrayList<>();
    protected ArrayList<FlexInventoryUnit> addedToSlots     = new ArrayList<>();
    protected ArrayList<FlexInventoryUnit> connectedUnits   = new ArrayList<>();
    protected ArrayList<FlexInventoryUnit> disconnectedUnits
            = new ArrayList<>();

    @SerializedName( KEY_POSSIBLE_UNITS )
    @DatabaseField( columnName = "unitsPossibleToAdd",
            dataType = DataType.SERIALIZABLE )
    protected ArrayList<InventoryBrandNew> unitsPossibleToAdd
            = new ArrayList<>();

    public CompilationHead getCompilation ()
    {
        return compilation;
    }

    public void setSite ( int siteID )
    {
        this.siteID = siteID;
    }

    public List<InventoryProperty> getProperties ()
    {
        return Collections.unmodifiableList( properties );
    }

    public int getSiteID ()
    {
        return siteID;
    }

    /**
     * Appends to the existing list instead of replacing it, so passing the same list twice yields
     * duplicates.
     */
    public void setUnitsPossibleToAdd ( List<InventoryBrandNew> unitsPossibleToAdd )
    {
        this.unitsPossibleToAdd.addAll( unitsPossibleToAdd );
    }

    /**
     * Keeps the matching actions in their original order. The cast to T is unchecked, so the
     * caller must pick the type whose actions really are T, e.g. ADD_TO_SLOT for
     * AddedToSlotAction.
     */
    @SuppressWarnings( "unchecked" )
    public <T extends InventoryAction> List<T> getChangeActions ( InventoryActionType requestedType )
    {
        List<T> actionsByType = new ArrayList<>();
        InventoryAction action;
        for ( Iterator<InventoryAction> iterator = changeActions.iterator(); iterator.hasNext(); )
        {
            action = iterator.next();
            if ( action.getActionType() == requestedType )
            {
                actionsByType.add( (T) action );
            }
        }
        // The read-only wrapper sits over a fresh list, so later changes to changeActions do not
        // show in it.
        return Collections.unmodifiableList( actionsByType );
    }

    /**
     * gets both new objects which are in slot and warehouse
     *
     * @return combined list of them
     */
    public List<FlexInventoryUnit> getAllNewUnits (){
        // Builds a new mutable list with slot units before warehouse units; changing it leaves
        // both source lists untouched.
        List<FlexInventoryUnit> onlyNewObject = new ArrayList<>();
        onlyNewObject.addAll( addedToSlots );
        onlyNewObject.addAll( addedToWarehouse );
        return onlyNewObject;
    }

    public List<FlexInventoryUnit> getDisconnected ()
    {
        return Collections.unmodifiableList( disconnectedUnits );
    }

    /**
     * A read-only view of addedToWarehouse, so it reflects later additions and removals such as
     * those from moveAddedFromSlotToWarehouse.
     */
    public List<FlexInventoryUnit> getBrandNew ()
    {
        return Collections.unmodifiableList( addedToWarehouse );
    }

    public void registerAction ( InventoryAction newAction )
    {
        changeActions.add( newAction );
    }

    public void addToDisconnected ( FlexInventoryUnit unit )
    {
        disconnectedUnits.add( unit );
    }

    public boolean removeFromDisconnected ( FlexInventoryUnit unitToRemove )
    {
        return removeUnitFromStorage( disconnectedUnits, unitToRemove );
    }

    public boolean removeUnitFromWarehouse ( FlexInventoryUnit unitToRemove )
    {
        return removeUnitFromStorage( addedToWarehouse, unitToRemove );
    }

    /**
     * Removes only the first unit whose id equals deleteUnit's id, so a different instance with
     * the same id still matches; returns false and leaves the list unchanged when nothing matches.
     */
    protected boolean removeUnitFromStorage ( List<FlexInventoryUnit> storage,
            FlexInventoryUnit deleteUnit )
    {
        for ( Iterator<FlexInventoryUnit> d = storage.iterator(); d.hasNext(); )
        {
            FlexInventoryUnit disconnectedUnit = d.next();
            if ( disconnectedUnit.getId().equals( deleteUnit.getId() ) )
            {
                d.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the first action with the given action id and stops; an unknown id does nothing, and
     * the unit lists are never touched.
     */
    public void cancelInventoryAction ( int id )
    {
        for ( Iterator<InventoryAction> a = changeActions.iterator(); a.hasNext(); )
        {
            InventoryAction action = a.next();
            if ( action.getActionID() == id )
            {
                a.remove();
                return;
            }
        }
    }

    public void moveAddedFromSlotToWarehouse ( FlexInventoryUnit unit )
    {
        for ( Iterator<FlexInventoryUnit> i = addedToSlots.iterator(); i.hasNext(); )
        {
            FlexInventoryUnit inSlotNew = i.next();
            if ( inSlotNew.getId().equals( unit.getId() ) )
            {
                i.remove();
                break;
            }
        }
        // The passed unit is appended even when no slot entry matched.
        addedToWarehouse.add( unit );
        // Swaps the unit's ADD_TO_SLOT action for an ADD_TO_WAREHOUSE one so the pending changes
        // describe the unit's new place.
        moveActionFromSlotToWarehouse( unit );
    }

    /**
     * Finds the ADD_TO_SLOT action whose generated id equals the unit id and replaces it with an
     * AddedToWarehouseAction that keeps the same selected unit and generated id but gets a fresh
     * action id. For example, with lastActionID at 5 the replacement gets 6 and goes to the end of
     * changeActions.
     */
    protected void moveActionFromSlotToWarehouse ( FlexInventoryUnit unit )
    {
        for ( Iterator<InventoryAction> a = changeActions.iterator(); a.hasNext(); )
        {
            InventoryAction action = a.next();
            if ( action.getActionType() == InventoryActionType.ADD_TO_SLOT )
            {
                AddedToSlotAction add = (AddedToSlotAction) action;
                if ( add.getGeneratedID().equals( unit.getId() ) )
                {
                    a.remove();
                    AddedToWarehouseAction newAddToWarehouse = new AddedToWarehouseAction(
                            add.getSelectedNewUnit(),
                            add.getGeneratedID(),
                            this.generateActionID() );
                    registerAction( newAddToWarehouse );
                    // Returning right after registerAction adds to changeActions means the
                    // iterator is never advanced over the modified list, which would otherwise
                    // throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    /**
     * Returns the live list, so a caller's edits change this inventory's stored data.
     */
    public ArrayList<InventoryBrandNew> getUnitsPossibleToAdd ()
    {
        return unitsPossibleToAdd;
    }

    /**
     * The random id is stored both on the new unit and in the action as its generated id; moves,
     * removals and property lookups later match on it.
     */
    public FlexInventoryUnit addToWarehouseAndRegisterAction ( InventoryBrandNew selectedBrandNewUnit )
    {
        FlexInventoryUnit newUnit = new FlexInventoryUnit();
        String tempID = Generation.randomString( 10 );
        newUnit.setId( tempID );
        newUnit.setName( selectedBrandNewUnit.getName() );
        newUnit.setAdditional( selectedBrandNewUnit.getAdditional() );
        InventoryAction action = new AddedToWarehouseAction( selectedBrandNewUnit, tempID, generateActionID() );
        registerAction( action );
        addedToWarehouse.add( newUnit );
        return newUnit;
    }

    public FlexInventoryUnit addToSlotAndRegisterAction ( String pathToSlot, InventoryBrandNew selectedBrandNewUnit )
    {
        FlexInventoryUnit newUnit = new FlexInventoryUnit();
        String tempID = Generation.randomString( 10 );
        newUnit.setId( tempID );
        newUnit.setName( selectedBrandNewUnit.getName() );
        newUnit.setAdditional( selectedBrandNewUnit.getAdditional() );
        // Unlike the warehouse variant, the action also records pathToSlot, and the unit goes into
        // addedToSlots.
        InventoryAction action = new AddedToSlotAction( pathToSlot, selectedBrandNewUnit, tempID, generateActionID() );
        registerAction( action );
        addedToSlots.add( newUnit );
        return newUnit;
    }

    public InventorySubmitParameters getSubmitParameters ()
    {
        InventorySubmitParameters params = new InventorySubmitParameters();
        params.data = localDynamicParameters;
        // These assignments share the inventory's own list objects rather than copies, so
        // clearChanges also empties what these parameters hold.
        params.changes = changeActions;
        params.site = new Site( "", siteID );
        return params;
    }

    public boolean hasAnyChanges ()
    {
        return !getDynamicParametersFromLocal().isEmpty() || !changeActions.isEmpty();
    }

    /**
     * Pre-increment: a fresh inventory with lastActionID 0 hands out 1, then 2, then 3.
     */
    public int generateActionID ()
    {
        return ++lastActionID;
    }

    /**
     * Looks in stored properties first, then in the properties of the brand-new unit of each
     * pending ADD_TO_SLOT action, then of each ADD_TO_WAREHOUSE action, and returns the first
     * objectID match. It throws NoSuchElementException when none matches.
     */
    public InventoryProperty getPropertyForUnit ( String unitID )
    {
        for ( InventoryProperty currentProperty : getProperties() )
        {
            if ( currentProperty.getObjectID().equals( unitID ) )
            {
                return currentProperty;
            }
        }
        List<AddedToSlotAction> newInSlot =
                getChangeActions( InventoryActionType.ADD_TO_SLOT );
        for ( AddedToSlotAction newInSlotAction : newInSlot )
        {
            for ( InventoryProperty newInSlotActionProp : newInSlotAction.getSelectedNewUnit()
                                                                         .getProperties() )
            {
                if ( newInSlotActionProp.getObjectID()
                                        .equals( unitID ) )
                {
                    return newInSlotActionProp;
                }
            }
        }
        List<AddedToWarehouseAction> newInWarehouse =
                getChangeActions( InventoryActionType.ADD_TO_WAREHOUSE );
        for ( AddedToWarehouseAction newInWarehouseAction : newInWarehouse )
        {
            for ( InventoryProperty newInWarehouseActionProp : newInWarehouseAction.getSelectedNewUnit()
                                                                                   .getProperties() )
            {
                if ( newInWarehouseActionProp.getObjectID()
                                             .equals( unitID ) )
                {
                    return newInWarehouseActionProp;
                }
            }
        }
        throw new NoSuchElementException( "Property for unit not found id: " + unitID );
    }

    public boolean hasInventoryProperty ( String idToFind )
    {
        try
        {
            InventoryProperty property = getPropertyForUnit( idToFind );
            return property != null;
        }
        catch ( NoSuchElementException e )
        {
            return false;
        }
    }

    /**
     * Only pending actions and local parameters are cleared; addedToSlots, addedToWarehouse and
     * lastActionID keep their values, so later action ids keep increasing.
     */
    public void clearChanges ()
    {
        changeActions.clear();
        localDynamicParameters.clear();
    }

    public boolean isAvailableOffline ()
    {
        return isAvailableOffline;
    }
}
