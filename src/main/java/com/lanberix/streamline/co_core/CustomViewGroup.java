/*
 * Holds one group of custom instances within a view: its id, display name, reported count and
 * instance list. Instances are added with newest first or appended, and removed by id.
 * addCustomInstance and removeFromGroupById adjust count alongside the list, while the bulk add,
 * setInstances and appendCustomInstance leave count unchanged. The group round-trips through
 * Externalizable and Gson, and clone copies the list but shares the instance objects.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.utils.apache.CollectionUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomViewGroup implements Externalizable, Cloneable {
	
	public static final String KEY_ID = "id";
	public static final String KEY_COUNT = "count";
	public static final String KEY_NAME = "name";
	public static final String KEY_CUSTOM_INSTANCE = "records";
	/**
	 * Fallback name used whenever name is null.
	 */
	public static final String NO_GROUP = "No group";
	
	/**
	 * Declared as Object, so any JSON id type fits. writeObject then requires it to be
	 * serializable.
	 */
	@Expose @SerializedName(KEY_ID)
	public Object id;
	
	@Expose @SerializedName(KEY_COUNT)
	public int count;
	
	@Expose @SerializedName(KEY_NAME)
	public String name;
	
	@Expose @SerializedName(KEY_CUSTOM_INSTANCE)
	protected ArrayList<CustomInstance> instances = new ArrayList<>(20);

	public boolean withOfflineInstances;
	
	/**
	 * A null name is replaced with NO_GROUP on first access, and the field itself is changed.
	 */
	public String getName(){
		if (name == null) {
			name = NO_GROUP;
		} 
		return name;
	}

	/**
	 * Callers get a read-only view. Changes must go through this class's methods so that count
	 * stays managed.
	 */
	public List<CustomInstance> getInstances() {
		return Collections.unmodifiableList(instances);
	}
	
	/**
	 * Each input becomes a new CustomInstance built from its server, coID, ID, time, fill
	 * parameters and status. Only those values carry over, and count is not updated.
	 */
	public void setInstances(List<CustomInstance> instances) {
		this.instances.clear();
		for(CustomInstance instance : instances) {
			this.instances.add(new CustomInstance(instance.getServer(), instance.getCoID(), instance.getID(),
					instance.getTime(), instance.getFillParameters(), instance.getStatus()));
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "instances: %s", instances);
	}

	/**
	 * getName is used here so a null name is written as NO_GROUP, since writeUTF rejects null.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(id);
		output.writeInt(count);
		output.writeUTF(getName());
		output.writeObject(instances);
	}

	/**
	 * Reads in the same order writeExternal writes: id, count, name, then the list.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		id = input.readObject();
		count = input.readInt();
		name = input.readUTF();
		instances = (ArrayList<CustomInstance>)input.readObject();
	}
	
	/**
	 * Adds every item with no duplicate check and no change to count.
	 */
	public void addListCustomInstance(List<CustomInstance> customInstances){
		instances.addAll(customInstances);
	}
	
	/**
	 * Collects the ids of the given instances and removes by id.
	 */
	public void removeFromGroup(List<CustomInstance> customInstances) {
		List<Integer> idsForRemove = new ArrayList<>(customInstances.size());
		for (CustomInstance customInstance : customInstances) {
			idsForRemove.add(customInstance.getID());
		}
		removeFromGroupById(idsForRemove);
	}
	
	/**
	 * Null ids are skipped. For each remaining id, the first instance with that id is removed and
	 * count drops by one. For example, with count 5 and ids [3, 9] where only 3 is present, count
	 * becomes 4.
	 */
	public void removeFromGroupById(List<Integer> instancesIds) {
		for (Integer id : instancesIds) {
			if (id == null) continue;
			
			CustomInstance instFormGroup = CollectionUtils.find(instances, COPredicates.instancesById(id));
			if (instFormGroup != null) {
				instances.remove(instFormGroup);
				count--; 
			}
		}
	}
	
	/**
	 * The newer copy wins. If id 7 exists with time 100 and the incoming one has time 150, the old
	 * one is removed (count-1) and the new one goes to the front (count+1), so count is unchanged.
	 * An incoming time of 100 or less does nothing at all.
	 */
	public void addCustomInstance(CustomInstance customInstance){
		CustomInstance instFormGroup = CollectionUtils.find(instances, COPredicates.instancesById(customInstance.getID()));
		if (instFormGroup == null || instFormGroup.time < customInstance.time) {
			if (instFormGroup != null){
				instances.remove(instFormGroup);
				count--; 
			}
			
			instances.add(0, customInstance);
			count++;
		}
	}
	
	/**
	 * Replaces any instance with the same id and appends the new one at the end. Unlike
	 * addCustomInstance it ignores time and leaves count alone.
	 */
	public void appendCustomInstance(CustomInstance customInstance) {
		CustomInstance instFormGroup = CollectionUtils.find(instances, COPredicates.instancesById(customInstance.getID()));
		if (instFormGroup != null){
			instances.remove(instFormGroup);
		}
		instances.add(customInstance);
	}

	/**
	 * The clone gets its own list, but the CustomInstance objects inside are shared with the
	 * original.
	 */
	@Override
	public CustomViewGroup clone() {
		try {
			CustomViewGroup cViewGroup = (CustomViewGroup) super.clone();
			if (instances != null) {
				cViewGroup.instances = new ArrayList<>(instances);
			}
			return cViewGroup;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Clone not supported", e);
		}
	}
}
