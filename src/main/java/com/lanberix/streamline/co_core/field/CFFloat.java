/*
 * Implements the FLOAT field type. The string value is parsed into a Double, with a comma accepted
 * as the decimal separator. It also carries a sub-type and optional lower and upper bounds. These
 * go out through Gson under their keys and through Externalizable, where each bound is preceded by
 * a presence flag. The clone copies the same three attributes.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CFFloat extends CField {

    private static final Logger log = LoggerFactory.getLogger(CFFloat.class);

    public static final String KEY_SUB_TYPE = "sub_type";
    public static final String KEY_MIN_VALUE = "min";
    public static final String KEY_MAX_VALUE = "max";

    /**
     * Gson maps it to "sub_type", and writeExternal writes it by enum constant name.
     */
    @Expose
    @SerializedName(KEY_SUB_TYPE)
    protected CFFloatType subType;

    /**
     * Null means no bound is set. Gson maps it to "min", and maxValue below maps to "max" the same
     * way.
     */
    @Expose
    @SerializedName(KEY_MIN_VALUE)
    protected Double minValue;
    @Expose
    @SerializedName(KEY_MAX_VALUE)
    protected Double maxValue;

    public CFFloat() {
    }

    public CFFloat(CField origin) {
        super(origin);
    }

    public void setSubType(CFFloatType subType) {
        this.subType = subType;
    }

    public CFFloatType getSubType() {
        return subType;
    }

    public Double getMinValue() {
        return minValue;
    }

    /**
     * Takes a primitive, so a bound cannot be reset to null through the setter. clone therefore
     * skips the call when the source bound is null.
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public CFType getType() {
        return CFType.FLOAT;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(subType.name());
        // Each bound is written as a boolean presence flag followed by the double only when
        // present. readExternal must read the flag before deciding whether a double follows.
        out.writeBoolean(minValue != null);
        if (minValue != null) out.writeDouble(minValue);
        out.writeBoolean(maxValue != null);
        if (maxValue != null) out.writeDouble(maxValue);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        subType = CFFloatType.valueOf(in.readUTF());
        // When a flag is false, the bound keeps whatever value it already held, which is null on a
        // freshly constructed object.
        if (in.readBoolean()) {
            minValue = in.readDouble();
        }
        if (in.readBoolean()) {
            maxValue = in.readDouble();
        }
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFFloat result = new CFFloat(this);
        result.setSubType(subType);
        // Null bounds are skipped, since the setters take primitive doubles and unboxing null
        // would throw.
        if (minValue != null) {
            result.setMinValue(minValue);
        }
        if (maxValue != null) {
            result.setMaxValue(maxValue);
        }
        return result;
    }

    @Override
    public Object getValueBySpecifyType() {
        if (!isEmpty()) {
            try {
                // Every comma becomes a dot, so "3,5" parses as 3.5. "1,234.5" becomes "1.234.5",
                // fails, is logged, and null is returned.
                return Double.valueOf(value.replace(",", "."));
            } catch (NumberFormatException ex) {
                log.toError(ex);
            }
        }
        return null;
    }

    @Override
    public String getValueAsPartOfString(String qotChar) {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            // Returns the stored text, not the parsed Double, and ignores qotChar. A value of
            // "3,5" is emitted as 3,5 even though it parsed as 3.5.
            return value;
        }
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField o) {
        try {
            Double valR = (Double)o.getValueBySpecifyType();
            Double valL = (Double)getValueBySpecifyType();
            // Numeric ordering by Double.compareTo. An empty or unparsable value gives null on
            // either side, throws, and the pair compares as equal.
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
