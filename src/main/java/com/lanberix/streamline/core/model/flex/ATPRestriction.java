/*
 * Holds a numeric restriction and the conditions that adjust it, readable from JSON through Gson
 * and written or read through Java externalization. getConditionedValue classifies a condition by
 * its sign through getConditionType. It then moves the base value down for "<" and "<=" or up for
 * ">" and ">=". The step is either a percentage of the base value or an absolute amount, depending
 * on type. Strict signs are pulled a further 0.01 inward, so a bound meant to be excluded is
 * replaced by the nearest included value.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class ATPRestriction implements Externalizable {
    public static final String TYPE_PERCENT = "percent";
    public static final String TYPE_VALUE = "value";

    public static final String KEY_CONDITIONS = "conditions";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VALUE = "value";

    @SerializedName(KEY_CONDITIONS)
    @Expose
    protected ArrayList<Condition> conditions;
    /**
     * Compared case-insensitively with TYPE_PERCENT; any other text, including TYPE_VALUE, makes
     * condition values absolute amounts. It must not be null when a MIN or MAX condition is
     * applied or when the object is written.
     */
    @SerializedName(KEY_TYPE)
    @Expose
    protected String type;
    /**
     * Base amount that every condition is applied to; with a percent type, condition values are
     * taken as percentages of this number.
     */
    @SerializedName(KEY_VALUE)
    @Expose
    protected float value;

    public ATPRestriction() {
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<Condition> conditions) {
        this.conditions = conditions;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Dispatches on the condition's cached type; an UNKNOWN type, produced by any sign outside the
     * four constants, returns the base value unchanged.
     */
    public float getConditionedValue(Condition condition) {
        float result;
        switch (condition.getConditionType()) {
            case MIN:
                result = getMinConditionedValue(condition);
                break;
            case MAX:
                result = getMaxConditionedValue(condition);
                break;
            case UNKNOWN:
            default:
                result = value;
        }
        return result;
    }

    private float getMinConditionedValue(Condition condition) {
        if (type.equalsIgnoreCase(TYPE_PERCENT)) {
            // Percent example: value 100, condition 10 with sign "<" gives 100 - 1 * 10 + 0.01 =
            // 90.01, while "<=" gives exactly 90.
            return value - value / 100f * (condition.value) + (condition.hasDoubleSign() ? 0 : 0.01f);
        } else {
            // Absolute example: value 100, condition 5 with sign "<" gives 100 - 5 + 0.01 = 95.01.
            return value - (condition.value) + (condition.hasDoubleSign() ? 0 : 0.01f);
        }
    }

    private float getMaxConditionedValue(Condition condition) {
        if (type.equalsIgnoreCase(TYPE_PERCENT)) {
            // Percent example: value 100, condition 10 with sign ">" gives 100 + 10 - 0.01 =
            // 109.99, while ">=" gives 110.
            return value + value / 100f * (condition.value) - (condition.hasDoubleSign() ? 0 : 0.01f);
        } else {
            return value + (condition.value) - (condition.hasDoubleSign() ? 0 : 0.01f);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Field order here must match readExternal exactly, since the stream carries no names.
        out.writeFloat(value);
        out.writeObject(conditions);
        out.writeUTF(type);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        value = in.readFloat();
        // The list is read back as a serialized object, so each Condition inside it goes through
        // its own readExternal.
        conditions = (ArrayList<Condition>) in.readObject();
        type = in.readUTF();
    }

    public static class Condition implements Externalizable {
        @SerializedName(KEY_VALUE)
        @Expose
        float value;

        @SerializedName(KEY_SIGN)
        @Expose
        private String sign;

        public static final String SIGN_LESS = "<";
        public static final String SIGN_LESS_OR_EQUAL = "<=";
        public static final String SIGN_MORE = ">";
        public static final String SIGN_MORE_OR_EQUAL = ">=";

        /**
         * Derived from sign on first use; it is neither exposed to Gson nor written out, so it is
         * rebuilt after reading.
         */
        ConditionType conditionType;

        public Condition() {
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public ConditionType getConditionType() {
            // The type is worked out once and cached, so a setSign call made after the first call
            // does not change it. sign must be non-null on that first call, because a switch on a
            // null String throws NullPointerException.
            if (conditionType == null) {
                switch (sign) {
                    case SIGN_LESS:
                    case SIGN_LESS_OR_EQUAL:
                        conditionType = ConditionType.MIN;
                        break;
                    case SIGN_MORE:
                    case SIGN_MORE_OR_EQUAL:
                        conditionType = ConditionType.MAX;
                        break;
                    default:
                        conditionType = ConditionType.UNKNOWN;
                }
            }
            return conditionType;
        }

        /**
         * True only for "<=" and ">=", the signs that keep the bound itself; sign must be non-null
         * here.
         */
        public boolean hasDoubleSign() {
            return sign.equals(SIGN_MORE_OR_EQUAL) || sign.equals(SIGN_LESS_OR_EQUAL);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // sign is written with writeUTF, so it must be non-null when a Condition is written.
            out.writeFloat(value);
            out.writeUTF(sign);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            value = in.readFloat();
            sign = in.readUTF();
        }

        public enum ConditionType {
            MIN,
            MAX,
            UNKNOWN
        }
    }
}
