/*
 * Represents a whole-number field whose text value is parsed as a Long, with an optional subtype
 * and optional lower and upper bounds. The bounds are nullable Long objects. writeExternal,
 * readExternal and clone keep an unset bound distinct from a set one, either through a presence
 * flag or by skipping the setter. Typed access, script output and comparison all go through
 * getValueBySpecifyType, so a value that does not parse behaves like an empty one.
 */
package com.lanberix.streamline.co_core.field;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Stores information about field that can contains only int/long value.
 *
 * @see CField
 * @see CFIntegerType
 */
public class CFInteger extends CField {

    private static final Logger log = LoggerFactory.getLogger(CFInteger.class);

    public static final String KEY_SUB_TYPE = "sub_type";
    public static final String KEY_MAX_VALUE = "max";
    public static final String KEY_MIN_VALUE = "min";

    /**
     * Integer subtype
     *
     * @see CFIntegerType
     */
    @Expose
    @SerializedName(KEY_SUB_TYPE)
    protected CFIntegerType subType;

    /**
     * Minimum value.
     */
    @Expose
    @SerializedName(KEY_MIN_VALUE)
    protected Long minValue;

    /**
     * Maximum value.
     */
    @Expose
    @SerializedName(KEY_MAX_VALUE)
    protected Long maxValue;

    /**
     * Default constructor
     */
    public CFInteger() {
        super();
    }

    /**
     * Copy constructor
     *
     * @param cField
     *         - parent object
     */
    public CFInteger(CField cField) {
        super(cField);
    }

    /**
     * Setter
     *
     * @param subType
     *         - {@link CFIntegerType}
     */
    public void setSubType(CFIntegerType subType) {
        this.subType = subType;
    }

    /**
     * Getter
     *
     * @return {@link CFIntegerType}
     */
    public CFIntegerType getSubType() {
        return this.subType;
    }

    /**
     * Getter
     *
     * @return min value
     */
    public Long getMinValue() {
        return this.minValue;
    }

    /**
     * Setter
     *
     * @param minValue
     *         - min value
     */
    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    /**
     * Getter
     *
     * @return max value
     */
    public Long getMaxValue() {
        return this.maxValue;
    }

    /**
     * Setter
     *
     * @param maxValue
     *         - max value
     */
    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Getter
     *
     * @return {@link CFType#INTEGER}
     */
    @Override
    public CFType getType() {
        return CFType.INTEGER;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The subtype is stored by enum constant name and restored with CFIntegerType.valueOf, so
        // the names must stay stable for stored data to read back.
        output.writeUTF(this.subType.name());

        // A boolean flag precedes each bound so readExternal knows whether a long follows; for
        // example, min 0 with no max is written as true, 0, false.
        output.writeBoolean(this.minValue != null);
        if (this.minValue != null) {
            output.writeLong(this.minValue);
        }

        output.writeBoolean(this.maxValue != null);
        if (this.maxValue != null) {
            output.writeLong(this.maxValue);
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        this.subType = CFIntegerType.valueOf(input.readUTF());

        // A false flag leaves the bound untouched, which is null on a freshly constructed field.
        if (input.readBoolean()) {
            this.minValue = input.readLong();
        }

        if (input.readBoolean()) {
            this.maxValue = input.readLong();
        }

    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFInteger cfInteger = new CFInteger(this);
        cfInteger.setSubType(this.subType);
        // The setters take a primitive long, so passing a null bound would throw on unboxing;
        // skipping them keeps the copy's bound null.
        if (this.minValue != null) {
            cfInteger.setMinValue(this.minValue);
        }
        if (this.maxValue != null) {
            cfInteger.setMaxValue(this.maxValue);
        }
        return cfInteger;
    }

    @Override
    public Object getValueBySpecifyType() {
        if (!isEmpty()) {
            try {
                // For example, 42 yields 42L, while 4.2 or a number beyond the long range fails to
                // parse, is logged and gives null.
                return Long.valueOf(this.value);
            } catch (NumberFormatException ex) {
                log.toError(ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public String getValueAsPartOfString(String quoteCharacter) {
        // Numbers are written without quotes, so quoteCharacter plays no part.
        Object specifiedValue = getValueBySpecifyType();
        return specifiedValue == null
                ? "null"
                : String.valueOf(specifiedValue);
    }

    @Override
    public String getValueForJSScript() {
        return getValueAsPartOfString();
    }

    @Override
    public int compareTo(CField cField) {
        // Both sides are cast to Long. An empty or unparsable value on either side, or a field
        // whose typed value is not a Long, raises an exception, and the two are then reported as
        // equal. For example, 5 against 12 gives a negative result.
        try {
            Long valR = (Long) cField.getValueBySpecifyType();
            Long valL = (Long) getValueBySpecifyType();
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
