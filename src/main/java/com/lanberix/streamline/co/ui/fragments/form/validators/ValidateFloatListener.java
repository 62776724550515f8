/*
 * Checks a value typed into a dialog against the limits of a CFFloat field, and builds the
 * matching error text and range text. isValueCorrect normalises the text and parses it as a
 * double. It then applies one of two checks: the field's own min and max with FLOAT defaults when
 * the engine value read through ConfigHelper exceeds 1.0, or otherwise defaults chosen by the
 * field's subtype. A failed check stores a localised message in validationErrorMsg, so
 * getValidationError is meaningful only after isValueCorrect has run. getValidationDescription
 * uses the same engine test, so the range it shows matches the one enforced.
 */
package com.lanberix.streamline.co.ui.fragments.form.validators;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.field.CFFloat;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

import java.math.BigDecimal;

public final class ValidateFloatListener implements SimpleDialogFragment.OnValidateValueListener {

    private static final Logger log = LoggerFactory.getLogger(ValidateFloatListener.class);
    private final CFFloat field;
    private final L10NProvider l10n;
    private final ConfigProvider configProvider;
    /**
     * Written only by isValueCorrect, which resets it to null first, so it always describes the
     * most recent check.
     */
    private String validationErrorMsg;
    /**
     * Default bounds, used only when the field has no min or max of its own. FLOAT_* serve the
     * engine-driven path, and SINGLE_*, DECIMAL_* and DOUBLE_* serve the matching subtypes.
     */
    private static final double FLOAT_MIN = -9.22337203685477E14;
    private static final double FLOAT_MAX = 9.223372036854776E15;
    private static final double SINGLE_MIN = -2.147483648E9;
    private static final double SINGLE_MAX = 2.147483647E9;
    private static final double DECIMAL_MIN = -99999999.99;
    private static final double DECIMAL_MAX = 99999999.99;
    /**
     * DOUBLE defaults are BigDecimals spanning the long range, so the DOUBLE subtype compares
     * exactly instead of through double rounding.
     */
    private static final BigDecimal DOUBLE_MIN = new BigDecimal(Long.MIN_VALUE);
    private static final BigDecimal DOUBLE_MAX = new BigDecimal(Long.MAX_VALUE);

    public ValidateFloatListener(L10NProvider l10n, ConfigProvider configProvider, CFFloat field) {
        this.l10n = l10n;
        this.configProvider = configProvider;
        this.field = field;
    }

    @Override
    public boolean isValueCorrect(Object value) {
        // Cleared first so that a message left from an earlier rejected entry is not reported for
        // this one.
        validationErrorMsg = null;
        // Replacing the comma lets "3,5" parse as 3.5. value is dereferenced here, so it must not
        // be null.
        String text = value.toString().replace(",", ".");
        // An empty entry is accepted without any bounds check. Whitespace-only text is not empty,
        // and it fails parsing below.
        if (text.length() == 0) {
            return true;
        }

        // A null result means Double.parseDouble threw, and that exception has already been
        // logged.
        Double parsedDouble = parseDouble(text);
        if (parsedDouble == null) {
            validationErrorMsg = l10n.getStringFor(R.string.error_entered_invalid_value);
            return false;
        }

        return isCO2() ? isCorrectByBounds(text,parsedDouble) : isCorrectBySubtypeBounds(text, parsedDouble);
    }

    /**
     * Bounds are inclusive. With min 0 and max 10, the entry 10.0 gives compareMax 0 and is
     * accepted, while 10.5 gives a negative compareMax and a "greater than max" message formatted
     * with 10.0.
     */
    private boolean isCorrectByBounds(String text, Double parsedDouble) {
        double minBound = field.getMinValue() != null ? field.getMinValue() : FLOAT_MIN;
        double maxBound = field.getMaxValue() != null ? field.getMaxValue() : FLOAT_MAX;

        int compareMin = Double.compare(parsedDouble, minBound);
        // The operands are reversed relative to compareMin, so a negative result on either side
        // means the value is outside the range. Double.compare orders NaN above every number, so
        // an entry of "NaN" fails the max check.
        int compareMax = Double.compare(maxBound, parsedDouble);

        if (compareMin < 0) {
            validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                    minBound);
            return false;
        }
        if (compareMax < 0) {
            validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                    maxBound);
            return false;
        }

        return true;
    }


    private boolean isCorrectBySubtypeBounds(String text, Double parsedDouble) {
        // A field without a subtype accepts any number that parsed.
        if (field.getSubType() == null) {
            return true;
        }

        switch (field.getSubType()) {
            case DECIMAL:
                double decimalMinBound = field.getMinValue() != null ? field.getMinValue() : DECIMAL_MIN;
                double decimalMaxBound = field.getMaxValue() != null ? field.getMaxValue() : DECIMAL_MAX;

                int decimalMin = Double.compare(parsedDouble, decimalMinBound);
                int decimalMax = Double.compare(decimalMaxBound, parsedDouble);

                // The digit count is checked before the range, so "1.234" reports the decimal-part
                // error even when it is also out of range.
                if (!isCorrectDecimalPart(text)) {
                    validationErrorMsg = l10n.getStringFor(R.string.decimal_part_should_be_two_numbers);
                    return false;
                }

                if (decimalMin < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            decimalMinBound);
                    return false;
                }
                if (decimalMax < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            decimalMaxBound);
                    return false;
                }
                return true;
            case SINGLE:
                double singleMinBound = field.getMinValue() != null ? field.getMinValue() : SINGLE_MIN;
                double singleMaxBound = field.getMaxValue() != null ? field.getMaxValue() : SINGLE_MAX;

                int singleMin = Double.compare(parsedDouble, singleMinBound);
                int singleMax = Double.compare(singleMaxBound, parsedDouble);

                if (singleMin < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            singleMinBound);
                    return false;
                }
                if (singleMax < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            singleMaxBound);
                    return false;
                }
                return true;
            case DOUBLE:
                // BigDecimal.valueOf goes through Double.toString, so a field bound of 0.1 becomes
                // exactly 0.1 rather than its binary expansion.
                BigDecimal doubleMinBound = field.getMinValue() != null ? BigDecimal.valueOf(field.getMinValue().doubleValue()) : DOUBLE_MIN;
                BigDecimal doubleMaxBound = field.getMaxValue() != null ? BigDecimal.valueOf(field.getMaxValue().doubleValue()) : DOUBLE_MAX;

                BigDecimal enteredDecimal;
                try {
                    // The text is parsed a second time because BigDecimal keeps every digit
                    // entered. Input that Double accepts but BigDecimal rejects, such as
                    // "Infinity", "NaN" or "1f", lands in the catch as invalid. trim is needed
                    // because BigDecimal, unlike Double.parseDouble, rejects surrounding spaces.
                    enteredDecimal = new BigDecimal(text.trim());
                } catch (NumberFormatException ex) {
                    validationErrorMsg = l10n.getStringFor(R.string.error_entered_invalid_value);
                    return false;
                }
                // compareTo ignores scale, so an entry of "5.00" equals a bound of 5 and is
                // accepted.
                int doubleMin = enteredDecimal.compareTo(doubleMinBound);
                int doubleMax = doubleMaxBound.compareTo(enteredDecimal);

                if (doubleMin < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            doubleMinBound);
                    return false;
                }
                if (doubleMax < 0) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            doubleMaxBound);
                    return false;
                }
                return true;
        }
        // Reached only for a subtype value the switch does not handle, and such a value is
        // accepted.
        return true;
    }

    @Override
    public String getValidationError() {
        return validationErrorMsg;
    }

    /**
     * Any parse exception is logged and turned into null, which the caller reports as an invalid
     * value.
     */
    private Double parseDouble(String string) {
        try {
            return Double.parseDouble(string);
        } catch (Exception ex) {
            log.toError(ex);
            return null;
        }
    }

    /**
     * Counts the characters after the first dot. For "12.345" the index is 2, the substring ".345"
     * has length 4, and 4 - 1 = 3 exceeds 2, so it fails. "12.5" gives 1 and passes, and text
     * without a dot always passes.
     */
    private boolean isCorrectDecimalPart(String text) {
        if (!text.contains(".")) {
            return true;
        }

        int index = text.indexOf(".");
        int lengthAfterPoint = text.substring(index).length();
        return lengthAfterPoint - 1 <= 2;
    }

    @Override
    public String getValidationDescription() {
        // Branches on the same engine test as isValueCorrect, so the range shown to the user is
        // the one that gets enforced.
        return isCO2() ? getValidationDescriptionByBounds() : getValidationDescriptionBySubtype();
    }

    private String getValidationDescriptionByBounds() {
        String format = l10n.getStringFor(R.string.dialog_title_format_range_double);
        double minBound = field.getMinValue() != null ? field.getMinValue() : FLOAT_MIN;
        double maxBound = field.getMaxValue() != null ? field.getMaxValue() : FLOAT_MAX;
        return String.format(format, minBound, maxBound);
    }

    /**
     * The engine value is read on every call rather than cached.
     */
    private boolean isCO2() {
        return ConfigHelper.getCoEngine(configProvider) > 1.0;
    }

    private String getValidationDescriptionBySubtype() {
        // Without a subtype no range is enforced, so no description is given.
        if (field.getSubType() == null) {
            return "";
        }
        String format = l10n.getStringFor(R.string.dialog_title_format_range_double);
        switch (field.getSubType()) {
            case DECIMAL:
                double decimalMinBound = field.getMinValue() != null ? field.getMinValue() : DECIMAL_MIN;
                double decimalMaxBound = field.getMaxValue() != null ? field.getMaxValue() : DECIMAL_MAX;
                return String.format(format, decimalMinBound, decimalMaxBound);
            case SINGLE:
                double singleMinBound = field.getMinValue() != null ? field.getMinValue() : SINGLE_MIN;
                double singleMaxBound = field.getMaxValue() != null ? field.getMaxValue() : SINGLE_MAX;
                return String.format(format, singleMinBound, singleMaxBound);
            case DOUBLE:
                BigDecimal doubleMinBound = field.getMinValue() != null ? BigDecimal.valueOf(field.getMinValue().doubleValue()) : DOUBLE_MIN;
                BigDecimal doubleMaxBound = field.getMaxValue() != null ? BigDecimal.valueOf(field.getMaxValue().doubleValue()) : DOUBLE_MAX;
                // Here the format receives BigDecimal arguments, whereas the other cases pass
                // doubles to the same format string.
                return String.format(format, doubleMinBound, doubleMaxBound);
            default:
                return "";
        }
    }
}
