/*
 * Represents a field that points at a single record of another collection, identified by coID and
 * viewID, along with a sync view, a display format, a qualifier and attached fill parameters. Its
 * default value is ReferenceValue JSON. setDefaultValue copies the referenced id into the current
 * value, and getVisualValue shows the name. getValueBySpecifyType prefers the current value parsed
 * as an int and falls back to the JSON id. writeExternal and readExternal append the reference
 * settings after the CField state in one fixed order.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.lanberix.streamline.co_core.CustomFillParameterData;
import com.lanberix.streamline.co_core.ext.ReferenceValue;
import com.lanberix.streamline.utils.Converter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stores information about reference fields.
 *
 * @see ReferenceData
 */
public class CFReference extends CField implements ReferenceData, Externalizable {

	public static final String KEY_CO_ID = "co_id";
	public static final String KEY_VIEW_ID = "view_id";
	public static final String KEY_DISPLAY_FORMAT = "display_format";
	public static final String KEY_QUALIFIER = "qualifier";
	public static final String KEY_SYNC_VIEW_ID = "sync_view_id";
	public static final String KEY_VIEW_MC = "view_mc";

	private int coID;
	private int viewID;
	private int syncViewID;
	/**
	 * Starts as an empty string because writeExternal hands it directly to writeUTF, which does
	 * not accept null; the same holds for qualifier.
	 */
	private String displayFormat = "";
	private String qualifier = "";
	/**
	 * related {@link CustomFillParameterData}
	 */
	private CustomFillParameterData data = null;

	/**
	 * Default constructor
	 */
	public CFReference() {
		super();
	}

	/**
	 * Copy constructor
	 *
	 * @param cField
	 * 		- parent object
	 */
	public CFReference(CField cField) {
		super(cField);
	}

	/**
	 * Getter
	 *
	 * @return {@link CFType#REFERENCE}
	 */
	@Override
	public CFType getType() {
		return CFType.REFERENCE;
	}

	@Override
	public void setDefaultValue(String defaultValue) {
		// When the JSON yields no ReferenceValue the method returns early, so neither the value
		// nor the default changes. An empty input skips parsing and is stored as the default as it
		// is.
		if (!TextUtils.isEmpty(defaultValue)) {
			ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class,
					defaultValue);
			if (refVal == null)
				return;
			super.setValue(String.valueOf(refVal.id));
		}
		super.setDefaultValue(defaultValue);
	}

	@Override
	public String getVisualValue() {
		if (!TextUtils.isEmpty(getDefaultValue())) {
			ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class, getDefaultValue());
			// Only the name is shown; unlike the global reference field, there is no fallback to
			// the id.
			return refVal.name != null ? refVal.name : "";
		}
		return "";
	}

	@Override
	public CField clone() throws CloneNotSupportedException {
		// The copy shares the same CustomFillParameterData object rather than a copy of it.
		CFReference cfReference = new CFReference(this);
		cfReference.setIDs(this.coID, this.viewID);
		cfReference.setSyncViewID(this.syncViewID);
		cfReference.setDisplayFormat(this.displayFormat);
		cfReference.setQualifier(this.qualifier);
		cfReference.setData(this.data);
		return cfReference;
	}

	@Override
	public Object getValueBySpecifyType() {
		// The current value is parsed directly as an int, so it is expected to hold digits such as
		// 17; only when it is empty is the id from the default JSON used.
		if (!TextUtils.isEmpty(getValue())) {
			return Integer.parseInt(getValue());
		} else if (!TextUtils.isEmpty(getDefaultValue())) {
			ReferenceValue refVal = Converter.fromJSON(ReferenceValue.class, getDefaultValue());
			return refVal.id;
		}

		return null;
	}

	@Override
	public String getValueAsPartOfString(String quoteCharacter) {
		// quoteCharacter is ignored because the id is written as a bare number.
		Object specifiedValue = getValueBySpecifyType();
		return specifiedValue == null
				? "null"
				: String.valueOf(specifiedValue);
	}

	@Override
	public String getValueForJSScript() {
		return getValueAsPartOfString();
	}

	/**
	 * Setter
	 *
	 * @param coID
	 * 		- collection ID
	 * @param viewID
	 * 		- view ID
	 */
	public void setIDs(int coID, int viewID) {
		this.coID = coID;
		this.viewID = viewID;
	}

	/**
	 * Getter
	 *
	 * @return collection ID
	 */
	@Override
	public int getCoID() {
		return coID;
	}

	/**
	 * Getter
	 *
	 * @return view ID
	 */
	@Override
	public int getViewID() {
		return viewID;
	}

	/**
	 * Setter
	 *
	 * @param syncViewID
	 * 		- sync view ID
	 */
	public void setSyncViewID(int syncViewID) {
		this.syncViewID = syncViewID;
	}

	/**
	 * Getter
	 *
	 * @return sync view ID
	 */
	public int getSyncViewID() {
		return syncViewID;
	}

	/**
	 * Getter
	 *
	 * @return display format of field
	 */
	@Override
	public String getDisplayFormat() {
		return displayFormat;
	}

	/**
	 * Setter
	 *
	 * @param displayFormat
	 * 		- display format
	 */
	public void setDisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	/**
	 * Setter
	 *
	 * @param qualifier
	 * 		- qualifier
	 */
	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * Getter
	 *
	 * @return qualifier
	 */
	public String getQualifier() {
		return qualifier;
	}

	/**
	 * Setter
	 *
	 * @param data
	 * 		- {@link CustomFillParameterData}
	 */
	public void setData(CustomFillParameterData data) {
		this.data = data;
	}

	/**
	 * Getter
	 *
	 * @return {@link CustomFillParameterData}
	 */
	public CustomFillParameterData getData() {
		return data;
	}

	/**
	 * Clears {@link CFReference#data}
	 */
	public void clearData() {
		this.data = null;
	}

	/**
	 * @return true if field doesn't depend on other fields
	 */
	public boolean canLoadLocally() {
		// A null dependentFrom and an empty one both mean the field has no dependencies.
		return this.dependentFrom == null || this.dependentFrom.isEmpty();
	}

	// <editor-fold defaultstate="collapsed" desc="Object">
	@Override
	public String toString() {
		return String.format("id '%d' co '%d'", this.id, this.coID);
	}
	// </editor-fold>

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);

		output.writeInt(coID);
		output.writeInt(viewID);
		output.writeInt(syncViewID);
		output.writeUTF(displayFormat);
		output.writeUTF(qualifier);
		// data may be null; writeObject and readObject carry a null through unchanged.
		output.writeObject(data);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);

		// Fields are read in the exact order writeExternal wrote them, right after the CField
		// state.
		coID = input.readInt();
		viewID = input.readInt();
		syncViewID = input.readInt();
		displayFormat = input.readUTF();
		qualifier = input.readUTF();
		this.data = (CustomFillParameterData) input.readObject();
	}

}
