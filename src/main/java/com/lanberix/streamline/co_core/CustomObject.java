/*
 * Holds one custom object's metadata, read from JSON by Gson and stored by ORMLite in the
 * "customobject" table. The primary key uniqueId is derived from hashCode(), which uses only id
 * and server, so only setId, setServer and the constructors rebuild it. The field definitions sit
 * in a private list and are handed out only as clones, through a lazy filtering iterator, list
 * builders and single-field lookups. ListHash holds one hash string per resource kind and is
 * stored as one serialized column. ListHashBuilder copies an existing ListHash and then overrides
 * individual parts.
 */
package com.lanberix.streamline.co_core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.field.CFType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.domain.Logger;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * POJO that represents a Custom Object API response with minimum data
 */
@DatabaseTable(tableName = "customobject")
public class CustomObject {
	/**
	 * Starting value of every ListHash part except object, which starts as an empty string.
	 */
	public static final String DEFAULT_CUSTOM_HASH = "default_hash";

	// REST API value Keys
	public static final String KEY_ID = "id";
	public static final String KEY_SERVER = "server";
	public static final String KEY_PLURAL = "plural";
	public static final String KEY_SINGULAR = "singular";
	public static final String KEY_NAME = "name";
	/**
	 * Used only to log clone failures while copying fields out.
	 */
	private static final Logger log = LoggerFactory.getLogger(CustomObject.class);
	public static final String KEY_IMAGE = "image";
	public static final String KEY_ALIAS = "alias";

	public static final String FIELD_LOCATION_ALIAS = "sys_location";

	public static final String KEY_VISIBLE_RULE = "visibility_rule";
	public static final String KEY_ACCESS_SCRIPT = "access_script";
	public static final String KEY_ORDER = "order";
	public static final String KEY_SYSTEM = "system";
	public static final String KEY_HASHES = "hashes";
	public static final String KEY_FIELDS = "fields";
	public static final String KEY_RELIABLE = "reliable";
	public static final String KEY_LAST_FULL_SYNC_TIME = "last_full_sync_time";

	/**
	 * Not sent or read as JSON; it always equals hashCode() of id and server, so it must be
	 * rebuilt whenever either of them changes.
	 */
	@DatabaseField(id = true)
	private int uniqueId;

	/**
	 * id and server together form the unique combination in the table, the same pair that equals
	 * and hashCode compare.
	 */
	@SerializedName(KEY_ID)
	@DatabaseField(columnName = KEY_ID, uniqueCombo = true)
	@Expose
	protected int id;

	@SerializedName(KEY_SERVER)
	@DatabaseField(columnName = KEY_SERVER, uniqueCombo = true)
	@Expose
	protected String server;

	@SerializedName(KEY_PLURAL)
	@DatabaseField(columnName = KEY_PLURAL)
	@Expose
	protected String plural;

	@SerializedName(KEY_SINGULAR)
	@DatabaseField(columnName = KEY_SINGULAR)
	@Expose
	protected String singular;

	@SerializedName(KEY_NAME)
	@DatabaseField(columnName = KEY_NAME)
	@Expose
	protected String name;

	@SerializedName(KEY_ALIAS)
	@DatabaseField(columnName = KEY_ALIAS)
	@Expose
	protected String alias;

	@SerializedName(KEY_IMAGE)
	@DatabaseField(columnName = KEY_IMAGE)
	@Expose
	protected String image;

	@SerializedName(KEY_VISIBLE_RULE)
	@DatabaseField(columnName = KEY_VISIBLE_RULE)
	@Expose
	protected String jsVisibilityRule;

	@SerializedName(KEY_ACCESS_SCRIPT)
	@DatabaseField(columnName = KEY_ACCESS_SCRIPT)
	@Expose
	protected String accessScript;

	@SerializedName(KEY_ORDER)
	@DatabaseField(columnName = KEY_ORDER)
	@Expose
	protected int order;

	@SerializedName(KEY_SYSTEM)
	@DatabaseField(columnName = KEY_SYSTEM)
	@Expose
	protected boolean system;

	/**
	 * Persisted as one serialized blob through ListHash's writeExternal/readExternal.
	 */
	@SerializedName(KEY_HASHES)
	@DatabaseField(columnName = KEY_HASHES, dataType = DataType.SERIALIZABLE)
	@Expose
	protected ListHash hashes;

	/**
	 * Not exposed to Gson; filled through setFields or by the CustomObjectFull constructor, and
	 * read from outside only as clones.
	 */
	@DatabaseField(columnName = KEY_FIELDS, dataType = DataType.SERIALIZABLE)
	private ArrayList<CField> fields;

	/**
	 * This flag and lastFullSyncTime are database-only state with no JSON mapping.
	 */
	@DatabaseField(columnName = KEY_RELIABLE)
	protected boolean isReliable;

	@DatabaseField(columnName = KEY_LAST_FULL_SYNC_TIME)
	protected long lastFullSyncTime;


	public CustomObject() {
		// Defaults: id -1, empty server, empty object hash, order 0 and not a system object.
		this("", -1, "", "", "", "", "", "", "", "", 0, false);
	}

	public CustomObject(String server, int id, String hash, String name, String iconURL,
	                    String pluralName, String singularName, String jsVisibRule,
	                    String jsAccessScript, String alias, int order, boolean isSystem) {

		this.server = server;
		// Must come before setHash, which writes into this ListHash; reversing the two lines
		// throws a NullPointerException.
		this.hashes = new ListHash();
		this.id = id;
		setHash(hash);
		this.name = name;
		this.image = iconURL;
		this.jsVisibilityRule = jsVisibRule;
		this.accessScript = jsAccessScript;
		this.order = order;
		fields = new ArrayList<>(20);
		this.plural = pluralName;
		this.singular = singularName;
		this.alias = alias;
		this.system = isSystem;

		isReliable = false;
		lastFullSyncTime = 0;

		// Runs last, after id and server are set, because uniqueId is hashed from both.
		buildUniqueId();
	}

	public CustomObject(CustomObjectFull customObject) {

		id = customObject.id;
		server = customObject.server;
		plural = customObject.plural;
		singular = customObject.singular;
		name = customObject.name;
		alias = customObject.alias;
		image = customObject.image;
		jsVisibilityRule = customObject.jsVisibilityRule;
		accessScript = customObject.accessScript;
		order = customObject.order;
		system = customObject.system;
		hashes = customObject.hashes;
		// Throws if resources or resources.fields is null; the identity mapping places the
		// source's CField objects themselves, not clones, in the new list.
		fields = CollectionUtils.mapTo(customObject.resources.fields, new ArrayList<>(customObject.resources.fields.length), f -> f);

		// hashes above is the same ListHash reference, so later setHash calls on either object
		// change both.
		isReliable = customObject.isReliable;
		lastFullSyncTime = customObject.lastFullSyncTime;

		buildUniqueId();
	}

	private void buildUniqueId() {
		uniqueId = hashCode();
	}

	public int getId() {
		return id;
	}

	/**
	 * Rebuilds uniqueId because id is part of the key; a row saved under the old key will not
	 * match the new one.
	 */
	public void setId(int id) {
		this.id = id;

		buildUniqueId();
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;

		buildUniqueId();
	}

	/**
	 * The object-level hash is the object part of hashes, not a separate column.
	 */
	public String getHash() {
		return getHashes().getCO();
	}

	/**
	 * Writes into the current ListHash instance, which may be shared with another CustomObject
	 * through the copy constructors or setHashes.
	 */
	public void setHash(String hash) {
		this.hashes.object = hash;
	}

	/**
	 * Stores the reference as given and leaves uniqueId alone, since hashes are not part of the
	 * identity.
	 */
	public void setHashes(ListHash hashes) {
		this.hashes = hashes;
	}

	public String getPlural() {
		return plural;
	}

	public void setPlural(String plural) {
		this.plural = plural;
	}

	public String getIconURL() {
		return image;
	}


	public String getIconFileName() {
		// Example: id 12 and image "icons/car.png" give "12_car.png"; a null image makes the File
		// constructor throw.
		return String.format("%d_%s", getId(), new File(getIconURL()).getName());
	}

	public String getSingular() {
		return singular;
	}

	public void setSingular(String singular) {
		this.singular = singular;
	}

	public String getJsVisibilityRule() {
		return jsVisibilityRule;
	}

	public void setJsVisibilityRule(String jsVisibilityRule) {
		this.jsVisibilityRule = jsVisibilityRule;
	}

	public String getAccessScript() {
		return accessScript;
	}

	public void setAccessScript(String accessScript) {
		this.accessScript = accessScript;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ListHash getHashes() {
		return hashes;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Passes null, meaning no type filter.
	 */
	public Iterator<CField> makeFieldsIterator() {
		return makeFieldsIterator(null);
	}

	/**
	 * @param byType will return all items if null
	 */
	public Iterator<CField> makeFieldsIterator(final CFType byType) {
		// Looks ahead by one matching field and caches its clone, so hasNext can be called any
		// number of times without skipping elements. It iterates the live list, so setFields
		// during iteration makes the backing iterator throw ConcurrentModificationException.
		return new Iterator<CField>() {
			private final Iterator<CField> backing = fields.iterator();

			private CField next = null;

			private void prepareNext() {
				// Stops as soon as a clone is cached; fields that do not match, or that fail to
				// clone, are passed over, and a failed clone is only logged.
				while ((next == null) && backing.hasNext()) {
					CField n = backing.next();
					if ((byType == null) || (n.getType() == byType)) {
						try {
							next = n.clone();
						} catch (CloneNotSupportedException e) {
							log.toError(e);
						}
					}
				}
			}

			public boolean hasNext() {
				prepareNext();
				return next != null;
			}

			@Override
			public CField next() {
				prepareNext();
				if (next == null) {
					throw new NoSuchElementException();
				}
				CField result = next;
				// Clears the cache so the following call moves on to the next match.
				next = null;
				return result;
			}
		};
	}

	public ArrayList<CField> makeFieldsList() {
		return makeFieldsListByType(null);
	}

	/**
	 * Types are compared by reference and a null type keeps every field; each kept field is a
	 * clone, so edits to the result never reach this object.
	 */
	public ArrayList<CField> makeFieldsListByType(CFType byType) {
		ArrayList<CField> cloneList = new ArrayList<>(fields.size());

		for (CField field : fields) {
			if ((byType == null) || (field.getType() == byType)) {
				try {
					cloneList.add(field.clone());
				} catch (CloneNotSupportedException e) {
					log.toError(e);
				}
			}
		}

		return cloneList;
	}

	public ArrayList<CField> makeFieldsListByTypes(CFType... byTypes) {
		List<CFType> byTypesList = null;
		// An empty argument list becomes null, which means all types rather than none:
		// makeFieldsListByTypes() returns every field.
		if (byTypes.length > 0) {
			byTypesList = Arrays.asList(byTypes);
		}

		return makeFieldsListByTypes(byTypesList);
	}

	/**
	 * null keeps every field, while an empty list keeps none.
	 */
	public ArrayList<CField> makeFieldsListByTypes(List<CFType> byTypes) {
		ArrayList<CField> cloneList = new ArrayList<>(fields.size());

		for (CField field : fields) {
			if ((byTypes == null) || byTypes.contains(field.getType())) {
				try {
					cloneList.add(field.clone());
				} catch (CloneNotSupportedException e) {
					log.toError(e);
				}
			}
		}

		return cloneList;
	}


	/**
	 * null keeps every field; contains uses equals, so a null entry in aliases matches fields
	 * whose alias is null.
	 */
	public ArrayList<CField> makeFieldsListByAliases(List<String> aliases) {
		ArrayList<CField> cloneList = new ArrayList<>(fields.size());

		for (CField field : fields) {
			if ((aliases == null) || aliases.contains(field.getAlias())) {
				try {
					cloneList.add(field.clone());
				} catch (CloneNotSupportedException e) {
					log.toError(e);
				}
			}
		}

		return cloneList;
	}


	/**
	 * Replaces the contents in place, keeping the same list object; the given fields are stored
	 * without cloning, and a null argument throws at addAll after the list is already cleared.
	 */
	public void setFields(List<CField> newFields) {
		fields.clear();
		fields.addAll(newFields);
	}

	public void setImage(String _image) {
		image = _image;
	}

	/**
	 * Returns a clone of the first field with this id, or null if none matches; if cloning fails
	 * the live field itself is returned, so changes to it reach this object.
	 */
	public CField getCopyCustomFieldBy(int fid) {
		for (CField field : fields) {
			if (field.getId() == fid) {

				try {
					return field.clone();
				} catch (CloneNotSupportedException e) {
					log.toError(e);
					return field;
				}

			}
		}

		return null;
	}

	/**
	 * Case-sensitive exact match; a null fieldAlias never matches, since equals(null) is false.
	 */
	public CField getCopyCustomFieldBy(String fieldAlias) {
		for (CField field : fields) {
			if ((field.getAlias() != null) && field.getAlias().equals(fieldAlias)) {

				try {
					return field.clone();
				} catch (CloneNotSupportedException e) {
					log.toError(e);
					return field;
				}

			}
		}

		return null;
	}

	/**
	 * Same as the alias lookup but case-insensitive, so "SYS_LOCATION" finds a field aliased
	 * "sys_location".
	 */
	public CField getCopyCustomFieldIgnoreCase(String fieldAlias) {
		for (CField field : fields) {
			if ((field.getAlias() != null) && field.getAlias().equalsIgnoreCase(fieldAlias)) {

				try {
					return field.clone();
				} catch (CloneNotSupportedException e) {
					log.toError(e);
					return field;
				}

			}
		}

		return null;
	}

	public boolean hasSystemLocationField() {
		// Presence test by exact, case-sensitive alias; the clone made by the lookup is discarded.
		return getCopyCustomFieldBy(FIELD_LOCATION_ALIAS) != null;
	}

	/**
	 * Until setHashes is called every setter does nothing and build returns a fresh default
	 * ListHash.
	 */
	public static class ListHashBuilder {

		private ListHash hashes;

		public void setHashes(ListHash _hashes) {
			// Copies the values into a new ListHash, so the setters below never alter the ListHash
			// that was passed in.
			hashes = new ListHash();
			hashes.object = _hashes.object;
			hashes.views = _hashes.views;
			hashes.forms = _hashes.forms;
			hashes.fields = _hashes.fields;
			hashes.uiRules = _hashes.uiRules;
			hashes.permissions = _hashes.permissions;
			hashes.actions = _hashes.actions;
			hashes.layouts = _hashes.layouts;
			hashes.filters = _hashes.filters;
			hashes.appearances = _hashes.appearances;
		}

		public void setHash(String hash) {
			if (hashes == null) return;
			hashes.object = hash;
		}
		public void setFieldsHash(String fields) {
			if (hashes == null) return;
			hashes.fields = fields;
		}

		public void setUIRulesHash(String uiRules) {
			if (hashes == null) return;
			hashes.uiRules = uiRules;
		}

		public void setPermissionsHash(String permissions) {
			if (hashes == null) return;
			hashes.permissions = permissions;
		}

		public void setFormsHash(String forms) {
			if (hashes == null) return;
			hashes.forms = forms;
		}

		public void setViewsHash(String views) {
			if (hashes == null) return;
			hashes.views = views;
		}

		public void setLayoutsHash(String layouts) {
			if (hashes == null) return;
			hashes.layouts = layouts;
		}

		public void setFiltersHash(String filters) {
			if (hashes == null) return;
			hashes.filters = filters;
		}

		public void setActionsHash(String actions) {
			if (hashes == null) return;
			hashes.actions = actions;
		}

		public void setAppearancesHash(String appearances) {
			if (hashes == null) return;
			hashes.appearances = appearances;
		}

		/**
		 * Returns the builder's own instance, so setters called after build still change the
		 * returned object.
		 */
		public ListHash build() {
			if (hashes == null) return new ListHash();
			return hashes;
		}

	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public static class ListHash implements Externalizable {

		@SerializedName("object")
		@Expose
		String object = "";

		@SerializedName("views")
		@Expose
		String views = DEFAULT_CUSTOM_HASH;

		@SerializedName("forms")
		@Expose
		String forms = DEFAULT_CUSTOM_HASH;

		@SerializedName("fields")
		@Expose
		String fields = DEFAULT_CUSTOM_HASH;

		@SerializedName("ui_rules")
		@Expose
		String uiRules = DEFAULT_CUSTOM_HASH;

		@SerializedName("permissions")
		@Expose
		String permissions = DEFAULT_CUSTOM_HASH;

		@SerializedName("actions")
		@Expose
		String actions = DEFAULT_CUSTOM_HASH;

		@SerializedName("layouts")
		@Expose
		String layouts = DEFAULT_CUSTOM_HASH;

		@SerializedName("filters")
		@Expose
		String filters = DEFAULT_CUSTOM_HASH;

		@SerializedName("appearances")
		@Expose
		String appearances = DEFAULT_CUSTOM_HASH;

		public String getCO() {
			return object;
		}

		public String getViews() {
			return views;
		}

		public String getForms() {
			return forms;
		}

		public String getFields() {
			return fields;
		}

		public String getUiRules() {
			return uiRules;
		}

		public String getPermissions() {
			return permissions;
		}

		public String getLayouts() {
			return layouts;
		}

		public String getActions() {
			return actions;
		}

		public String getFilters() {
			return filters;
		}

		public String getAppearances() {
			return appearances;
		}

		@Override
		public boolean equals(Object second) {
			// Every part of this instance must be non-null, since each one is dereferenced; the
			// two sides are compared part by part and all ten parts must match.
			if (second == null) return false;

			if (!(second instanceof ListHash)) return false;

			ListHash s = (ListHash) second;

			return object.equals(s.object) &&
					views.equals(s.views) &&
					forms.equals(s.forms) &&
					fields.equals(s.fields) &&
					uiRules.equals(s.uiRules) &&
					permissions.equals(s.permissions) &&
					actions.equals(s.actions) &&
					layouts.equals(s.layouts) &&
					filters.equals(s.filters) &&
					appearances.equals(s.appearances);
		}

		@Override
		public void writeExternal(ObjectOutput oo) throws IOException {
			// readExternal must read the parts in exactly this order; writeUTF throws on a null
			// part or on one longer than 65535 encoded bytes.
			oo.writeUTF(object);
			oo.writeUTF(views);
			oo.writeUTF(forms);
			oo.writeUTF(fields);
			oo.writeUTF(uiRules);
			oo.writeUTF(permissions);
			oo.writeUTF(actions);
			oo.writeUTF(layouts);
			oo.writeUTF(filters);
			oo.writeUTF(appearances);
		}

		@Override
		public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
			object = oi.readUTF();
			views = oi.readUTF();
			forms = oi.readUTF();
			fields = oi.readUTF();
			uiRules = oi.readUTF();
			permissions = oi.readUTF();
			actions = oi.readUTF();
			layouts = oi.readUTF();
			filters = oi.readUTF();
			appearances = oi.readUTF();
		}
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}


	public boolean isReliable() {
		return isReliable;
	}

	public void setReliable(boolean reliable) {
		isReliable = reliable;
	}

	public long getLastFullSyncTime() {
		return lastFullSyncTime;
	}

	public void setLastFullSyncTime(long lastFullSyncTime) {
		this.lastFullSyncTime = lastFullSyncTime;
	}

    @Override
    public boolean equals(Object obj) {
        // Only id and server are compared, and the classes must match exactly, so a CustomObject
        // never equals a CustomObjectFull with the same id and server.
        if (obj == null) return false;

        if (!obj.getClass().equals(getClass())) return false;

        return new EqualsBuilder().append(getId(), ((CustomObject) obj).getId())
                .append(server, ((CustomObject) obj).getServer())
                .build();
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals, which keeps the two consistent and also yields
        // uniqueId.
        return new HashCodeBuilder().append(getId())
                .append(server)
                .build();
    }

	public int getFieldsSize() {
		// The count is 0 when the list is null.
		if(fields == null) return 0;
		return fields.size();
	}
}
