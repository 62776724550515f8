/*
 * Describes one layout cell: the field it shows, its display settings and a list of appearance
 * rules. Gson reads the cell from JSON and Java externalization saves it. The copy constructor
 * clones the field and builds new style, position and rule objects, so the copy's parts are
 * separate from the source's. getLayoutCellId gives field cells the field's id and other cells the
 * absolute hash of their display name. Rules are added through addRule and emptied through
 * clearRules.
 */
package com.lanberix.streamline.co_core.ext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.field.CFBase;
import com.lanberix.streamline.co_core.field.CField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class LayoutCell implements Externalizable {
	public  static final String KEY_FIELD = "field";
	@Expose
	@SerializedName(KEY_FIELD)
	protected           CFBase field;

	public  static final String KEY_TYPE = "type";
	@Expose
	@SerializedName(KEY_TYPE)
	public              LayoutCellVisibilityType type;

	public  static final String KEY_DISPLAY_NAME = "display_name";
	@Expose
	@SerializedName(KEY_DISPLAY_NAME)
	public              String displayName;

	public  static final String KEY_SHOW_NAME = "show_name";
	@Expose
	@SerializedName(KEY_SHOW_NAME)
	public              boolean showName;

	public  static final String KEY_STYLE = "style";
	@Expose
	@SerializedName(KEY_STYLE)
	public              Style   style;

	public  static final String KEY_POSITION = "position";
	@Expose
	@SerializedName(KEY_POSITION)
	public              Position position;

	/**
	 * Unlike the other data fields, carries no Gson annotation. The no-arg constructor starts it
	 * empty with room for two rules.
	 */
	private             ArrayList<AppearanceRule> appearanceRules;

	public  static final String KEY_SHOW_PLACEHOLDER = "show_placeholder";
	@Expose
	@SerializedName(KEY_SHOW_PLACEHOLDER)
	public              boolean showPlaceholder;

	public  static final String KEY_PLACEHOLDER = "placeholder";
	@Expose
	@SerializedName(KEY_PLACEHOLDER)
	public              String placeholder;

	/**
	 * Public no-arg constructor that Externalizable requires. It leaves field and type null.
	 */
	public LayoutCell() {
		displayName = "";
		placeholder = "";
		position = new Position();
		style = new Style();
		appearanceRules = new ArrayList<>(2);
	}

	public LayoutCell(LayoutCell origin) {
		try {
			// When clone throws CloneNotSupportedException, falls back to the CFBase copy
			// constructor.
			this.field = origin.field == null ? null : origin.getField().clone();
		} catch (CloneNotSupportedException e) {
			this.field = new CFBase(origin.field);
		}
		this.type = origin.type;
		this.displayName = origin.displayName;
		this.showName = origin.showName;
		this.style = new Style(origin.style);
		this.position = new Position(origin.position);
		this.showPlaceholder = origin.showPlaceholder;
		this.placeholder = origin.placeholder;
		// Maps each source rule through the AppearanceRule copy constructor into a new list of the
		// same size. The source's rule list must be non-null.
		appearanceRules = CollectionUtils.mapTo(origin.appearanceRules, new ArrayList<>(origin.appearanceRules.size()), AppearanceRule::new);
	}

	public CField getField() {
		return (CField) field;
	}

	public void setField(CField field) {
		this.field = field;
	}

	public void addRule(AppearanceRule rule) {
		appearanceRules.add(rule);
	}

	/**
	 * Field cells use the field id, other cells a hash of their display name.
	 */
	public int getLayoutCellId() {
		// type must be set, and a FIELD cell must have a field.
		if (type == LayoutCellVisibilityType.FIELD) {
			return getField().getId();
		} else {
			// Math.abs turns a negative hash positive, for example -5 into 5, so names whose
			// hashes differ only in sign share an id.
			return Math.abs(displayName.hashCode());
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// A leading boolean, matching writeExternal, tells whether a field follows. A cell saved
		// without a field reads back with field null.
		if (in.readBoolean()) {
			field = (CField) in.readObject();
		}
		// The type is stored by name, so renaming a constant breaks reading of older data.
		type = LayoutCellVisibilityType.valueOf(in.readUTF());
		displayName = in.readUTF();
		showName = in.readBoolean();
		style = (Style) in.readObject();
		position = (Position) in.readObject();
		// The rule list comes back as the single object written, so the rules keep their order.
		appearanceRules = (ArrayList<AppearanceRule>) in.readObject();
		showPlaceholder = in.readBoolean();
		placeholder = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(field != null);
		if (field != null) {
			out.writeObject(field);
		}
		// type must be non-null when writing.
		out.writeUTF(type.name());
		// A null display name or placeholder is written as an empty string, since writeUTF needs
		// non-null text. It reads back as empty.
		out.writeUTF(displayName == null ? "" : displayName);
		out.writeBoolean(showName);
		out.writeObject(style);
		out.writeObject(position);
		out.writeObject(appearanceRules);
		out.writeBoolean(showPlaceholder);
		out.writeUTF(placeholder == null ? "" : placeholder);
	}

	public void clearRules() {
		// Clears the list in place, so a list obtained earlier from getAppearanceRules also
		// becomes empty.
		appearanceRules.clear();
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes alter this cell.
	 */
	public ArrayList<AppearanceRule> getAppearanceRules() {
		return appearanceRules;
	}
}
