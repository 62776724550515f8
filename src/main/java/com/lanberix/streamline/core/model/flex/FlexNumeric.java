/*
 * Models a numeric flex value with float bounds, a flag choosing decimal or whole-number input,
 * and an optional ATP restriction. The restriction's MIN and MAX conditions take precedence over
 * the plain bounds. isValueSupported only checks that the text parses and never compares it
 * against minimum or maximum. getATPMin and getATPMax read atpRestriction directly, so callers
 * need hasATPValue to be true first.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Flex numeric
 *
 */

public class FlexNumeric extends FlexValue {

    public static final String KEY_MINIMUM_VALUE = "min_value";
    public static final String KEY_MAXIMUM_VALUE = "max_value";
    public static final String KEY_FLOAT_POINT = "fp";
    public static final String KEY_ATP_RESTRICTION = "atp_restriction";

    @Expose
    @SerializedName(KEY_MINIMUM_VALUE)
    public float minimum;

    @Expose
    @SerializedName(KEY_MAXIMUM_VALUE)
    public float maximum;

    @Expose
    @SerializedName(KEY_FLOAT_POINT)
    public boolean isFloatPoint;

    @Expose
    @SerializedName(KEY_ATP_RESTRICTION)
    public ATPRestriction atpRestriction;

    public FlexNumeric() {

        // Long.MIN_VALUE and Long.MAX_VALUE widen to float, about ±9.22e18, which gives a wide
        // default range; decimal input is allowed by default.
        this(Long.MIN_VALUE, Long.MAX_VALUE, true);
    }

    public FlexNumeric(float minimum, float maximum, boolean isFloatPoint) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.isFloatPoint = isFloatPoint;
    }

    @Override
    public FlexType getType() {
        return FlexType.NUMERIC;
    }

    public boolean hasATPValue() {
        return atpRestriction != null;
    }

    public float getATPMin() {
        // The first MIN condition in list order wins. When there is none, the plain minimum is
        // returned, and getATPMax works the same way for MAX.
        for (ATPRestriction.Condition c : atpRestriction.conditions) {
            if (c.getConditionType() == ATPRestriction.Condition.ConditionType.MIN) {
                return atpRestriction.getConditionedValue(c);
            }
        }

        return minimum;
    }

    public float getATPMax() {
        for (ATPRestriction.Condition c : atpRestriction.conditions) {
            if (c.getConditionType() == ATPRestriction.Condition.ConditionType.MAX) {
                return atpRestriction.getConditionedValue(c);
            }
        }
        return maximum;
    }

    @Override
    public boolean isValueSupported(String v) {
        try {
            if (isFloatPoint) {
                // The number is built only to test parsing, and any exception, including one for
                // null input, means unsupported. For example, "1.5" passes when isFloatPoint is
                // true but fails as a BigInteger when it is false.
                new BigDecimal(v);
            } else {
                new BigInteger(v);
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
