/*
 * Stores, per user, a summary of a view's data: total count, last update and sync times, a
 * reliability flag and the list of instance groups. It persists to customviewheader, with the
 * groups saved as a serialized blob. The type writes its parent's state first, then its own
 * fields, through Externalizable. It also gives flattened access to the instances across all
 * groups. clone gives each copy its own group objects.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.utils.apache.CollectionUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "customviewheader")
public class CustomViewHeader extends CustomObjectUserDependency implements Externalizable, Cloneable {

	public static final String KEY_COUNT = "count";
	public static final String KEY_LAST_UPDATE = "time";
	public static final String KEY_LAST_SYNC = "last_sync";
	public static final String KEY_GROUPS = "groups";
	public static final String KEY_RELIABLE = "reliable";
	
	@Expose @SerializedName(KEY_COUNT)
	@DatabaseField(columnName=KEY_COUNT)
	public int count;
	
	@Expose @SerializedName(KEY_LAST_UPDATE)
	@DatabaseField(columnName=KEY_LAST_UPDATE)
	public long lastUpdateTime;
	
	@Expose @SerializedName(KEY_LAST_SYNC)
	@DatabaseField(columnName=KEY_LAST_SYNC)
	public long lastSyncTime;
	
	/**
	 * The full group list, including each group's instances, is saved as one Java-serialized blob.
	 */
	@Expose @SerializedName(KEY_GROUPS)
	@DatabaseField(columnName=KEY_GROUPS, dataType = DataType.SERIALIZABLE)
	public ArrayList<CustomViewGroup> groups = new ArrayList<>(0);
	
	/**
	 * Not Gson-exposed, but saved in the database and included in the Externalizable stream.
	 */
	@DatabaseField(columnName=KEY_RELIABLE)
	private boolean isReliable;

	@Override
	public String toString() {
		return String.format(Locale.US, "count: %d, groups: %s", count, groups);
	}

	/**
	 * Parent state comes first, then these fields in exactly the order writeExternal emits them.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		count = input.readInt();
		lastUpdateTime = input.readLong();
		lastSyncTime = input.readLong();
		groups = (ArrayList<CustomViewGroup>)input.readObject();
		isReliable = input.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeInt(count);
		output.writeLong(lastUpdateTime);
		output.writeLong(lastSyncTime);
		output.writeObject(groups);
		output.writeBoolean(isReliable);
	}

	public boolean isReliable() {
		return isReliable;
	}
	
	public void setReliable(boolean reliable) {
		isReliable = reliable;
	}


	/**
	 * Sums the per-group counts, which can differ from the header's own count field. Groups with
	 * counts 3 and 4 give 7, and null groups give 0.
	 */
	public int getCountByGroups(){
		if (groups == null) return 0;
		
		int countByGroups = 0;
		for (CustomViewGroup customViewGroup : groups) {
			countByGroups += customViewGroup.count;
		}
		return countByGroups;
	}
	
	/**
	 * Reads each group's instances field directly rather than its read-only view. The result is a
	 * new list, so changing it leaves the groups untouched.
	 */
	public List<CustomInstance> getAllInstances(){
		List<CustomInstance> instances = new ArrayList<>();
		
		if (groups == null) return instances;
		
		for (CustomViewGroup customViewGroup : groups){
			if (customViewGroup.instances != null) {
				instances.addAll(customViewGroup.instances);
			}
		}
		
		return instances;
	}
	
	/**
	 * Rebuilds the flattened list on each call and scans it in order.
	 */
	public boolean containsInstanceById(final int instanceId) {
		for (CustomInstance instance : getAllInstances()) {
			if (instance.getID() == instanceId) {
				return true;
			}
		}
		return false;
	}
	
	public List<Integer> getAllInstancesIds(){
		List<CustomInstance> allInstances = getAllInstances();
		List<Integer> instancesIds = new ArrayList<>(allInstances.size());
		for (CustomInstance instance:allInstances) {
			instancesIds.add(instance.getID());
		}
		
		return instancesIds;
	}
	
	/**
	 * Does nothing when there are no groups. Otherwise the instance goes to the first group under
	 * its newer-time rule, and the header count rises by one on each call that gets past the empty
	 * check.
	 */
	public void addCustomInstance(CustomInstance customInstance) {
		if (CollectionUtils.isNullOrEmpty(groups)) return;

		CustomViewGroup customGroup = groups.get(0);
		customGroup.addCustomInstance(customInstance);
		count++;
	}

	/**
	 * Each group is cloned, so the copies have separate groups and lists but share the
	 * CustomInstance objects.
	 */
	@Override
	public CustomViewHeader clone() throws CloneNotSupportedException {
		CustomViewHeader cViewHeader = (CustomViewHeader) super.clone();
		if (groups != null) {
			cViewHeader.groups = new ArrayList<>();
			for (CustomViewGroup customViewGroup : groups) {
				cViewHeader.groups.add(customViewGroup.clone());
			}
		}
		return cViewHeader;
	}
}
