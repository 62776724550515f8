/*
 * Implements the CONNECTOR_GRAPH field type, whose value is JSON parsed into a
 * ConnectorGraphValue. If the value is empty, the inherited default value is parsed instead.
 * Emptiness and validity are both decided by trying that parse. The connector type is serialized
 * with Java object serialization after the base data, and it falls back to STRAIGHT when unset.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co_core.ext.core_assignment.ConnectorGraphValue;
import com.lanberix.streamline.utils.Converter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CFConnectorGraph extends CField {

    public static final String KEY_SUB_TYPE = "sub_type";

    /**
     * Has no Gson annotations, so it travels only through writeExternal and readExternal and the
     * clone.
     */
    private ConnectorType connectorType;

    public CFConnectorGraph() {
    }

    public CFConnectorGraph(CField origin) {
        super(origin);
    }

    public void setConnectorType(ConnectorType connectorType) {
        this.connectorType = connectorType;
    }

    public ConnectorType getConnectorType() {
        // Callers never see null: an unset type reads as STRAIGHT.
        return connectorType == null ? ConnectorType.STRAIGHT : connectorType;
    }

    @Override
    public CFType getType() {
        return CFType.CONNECTOR_GRAPH;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFConnectorGraph cfConnectorGraph = new CFConnectorGraph(this);
        cfConnectorGraph.setConnectorType(getConnectorType());
        return cfConnectorGraph;
    }

    @Override
    public Object getValueBySpecifyType() {
        // The stored value takes priority. The default value is parsed only when the value is
        // empty, and null is returned when both are empty. Malformed JSON surfaces as whatever
        // Converter.fromJSON throws, which isEmpty and isValid catch.
        if (!TextUtils.isEmpty(getValue())) {
            return Converter.fromJSON(ConnectorGraphValue.class, getValue());
        } else if (!TextUtils.isEmpty(getDefaultValue())) {
            return Converter.fromJSON(ConnectorGraphValue.class, getDefaultValue());
        } else return null;
    }

    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            return String.format("%s%s%s", qotChar, vbst, qotChar);
        }
    }

    @Override
    public String getValueForJSScript() {
        // Returns the stored JSON text itself, not the parsed object and not the default value, so
        // it can be null when only a default is set.
        return this.value;
    }

    @Override
    public boolean isEmpty() {
        try {
            // Reports empty when the base check says so, or when the parsed graph is empty. Any
            // exception also counts as empty, and that includes a null parse result, which throws
            // at the isEmpty call.
            return (super.isEmpty() || ((ConnectorGraphValue)getValueBySpecifyType()).isEmpty());
        } catch (Exception e) {
            LoggerFactory.getLogger(CFConnectorGraph.class).toError(e);
            return true;
        }
    }

    public boolean isValid() {
        try {
            // The parsed result is discarded. Only whether parsing throws decides validity, so an
            // empty value with no default still counts as valid.
            getValueBySpecifyType();
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(CFConnectorGraph.class).toError(e);
            return false;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must stay symmetric with writeExternal: one object, read right after the base fields.
        setConnectorType((ConnectorType)in.readObject());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Goes through getConnectorType, so an unset type is stored as STRAIGHT and comes back as
        // STRAIGHT rather than null.
        out.writeObject(getConnectorType());
    }
}
