/*
 * Checks a value typed into a dialog against a CFInteger field's range, which is picked by its
 * subtype, and builds the matching error text and range text. isValueCorrect parses the text as a
 * double. It compares that with the field's own min and max, or with the subtype's default for any
 * bound left unset; for BIGINT the defaults come from ConfigHelper.getIntBorder. A failure leaves
 * a localised message in validationErrorMsg for getValidationError. getValidationDescription
 * computes the same bounds, so the displayed range agrees with the checks.
 */
package com.lanberix.streamline.co.ui.fragments.form.validators;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.field.CFInteger;
import com.lanberix.streamline.co_core.field.CFIntegerType;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.helper.BorderType;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

public class ValidateIntegerListener implements SimpleDialogFragment.OnValidateValueListener {
    private static final Logger log = LoggerFactory.getLogger(ValidateIntegerListener.class);
    private final CFInteger field;
    private final L10NProvider l10n;
    /**
     * Reset at the start of every isValueCorrect call, and set only when a check fails.
     */
    private String validationErrorMsg;
    /**
     * Defaults used only when the field leaves the corresponding bound unset.
     */
    private static final long BYTE_MIN = 0;
    private static final long BYTE_MAX = 255;
    private static final long SHORT_MIN = -32768;
    private static final long SHORT_MAX = 32767;
    private static final long LONG_MIN = -2147483648;
    private static final long LONG_MAX = 2147483647;

    public ValidateIntegerListener(L10NProvider l10n, CFInteger field) {
        this.l10n = l10n;
        this.field = field;
    }

    @Override
    public boolean isValueCorrect(Object value) {
        // Cleared first so that a message from a previous rejected entry is not reported again.
        validationErrorMsg = null;
        // value is dereferenced, so it must not be null. Unlike the float validator, commas are
        // not converted, so "1,5" fails to parse.
        String string = value.toString();
        // An empty entry is accepted without any range check.
        if (string.length() == 0) {
            return true;
        }

        // The text is parsed as a double, so only range is checked. With BYTE and no field bounds,
        // "3.7" parses and lies within 0 to 255, so it is accepted.
        Double parsedDouble = parseDouble(string);
        if (parsedDouble == null) {
            validationErrorMsg = l10n.getStringFor(R.string.error_entered_invalid_value);
            return false;
        }

        // A field without a subtype accepts any number that parsed.
        if (field.getSubType() == null) {
            return true;
        }
        switch (field.getSubType()) {
            case BYTE:
                long byteMin = field.getMinValue() != null ? field.getMinValue() : BYTE_MIN;
                long byteMax = field.getMaxValue() != null ? field.getMaxValue() : BYTE_MAX;
                // Each long bound is widened to double for the comparison, and both ends are
                // inclusive. With BYTE defaults, 255 passes and 256 fails with a message formatted
                // with 255.
                if (parsedDouble < byteMin) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            byteMin);
                    return false;
                }
                if (parsedDouble > byteMax) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            byteMax);
                    return false;
                }
                return true;
            case SHORT:
                long shortMin = field.getMinValue() != null ? field.getMinValue() : SHORT_MIN;
                long shortMax = field.getMaxValue() != null ? field.getMaxValue() : SHORT_MAX;
                if (parsedDouble < shortMin) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            shortMin);
                    return false;
                }
                if (parsedDouble > shortMax) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            shortMax);
                    return false;
                }
                return true;
            case LONG:
                long longMin = field.getMinValue() != null ? field.getMinValue() : LONG_MIN;
                long longMax = field.getMaxValue() != null ? field.getMaxValue() : LONG_MAX;
                if (parsedDouble < longMin) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            longMin);
                    return false;
                }
                if (parsedDouble > longMax) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            longMax);
                    return false;
                }
                return true;
            case BIGINT:
                // The BIGINT defaults are fetched from ConfigHelper.getIntBorder with the long
                // limits passed as the third argument. The field's own bounds still take priority.
                long bigIntMin = field.getMinValue() != null ? field.getMinValue() : ConfigHelper.getIntBorder(CFIntegerType.BIGINT, BorderType.MIN, Long.MIN_VALUE);
                long bigIntMax = field.getMaxValue() != null ? field.getMaxValue() : ConfigHelper.getIntBorder(CFIntegerType.BIGINT, BorderType.MAX, Long.MAX_VALUE);
                if (parsedDouble < bigIntMin) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_less_than_min),
                            bigIntMin);
                    return false;
                }
                if (parsedDouble > bigIntMax) {
                    validationErrorMsg = String.format(l10n.getStringFor(R.string.dialog_error_greater_than_max),
                            bigIntMax);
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

    @Override
    public String getValidationDescription() {
        // The format is fetched before the subtype test, although a null subtype returns an empty
        // description without using it.
        String format = l10n.getStringFor(R.string.dialog_title_format_range_int);
        if (field.getSubType() == null) {
            return "";
        }
        switch (field.getSubType()) {
            case BYTE:
                long byteMin = field.getMinValue() != null ? field.getMinValue() : BYTE_MIN;
                long byteMax = field.getMaxValue() != null ? field.getMaxValue() : BYTE_MAX;
                return String.format(format, byteMin, byteMax);
            case SHORT:
                long shortMin = field.getMinValue() != null ? field.getMinValue() : SHORT_MIN;
                long shortMax = field.getMaxValue() != null ? field.getMaxValue() : SHORT_MAX;
                return String.format(format, shortMin, shortMax);
            case LONG:
                long longMin = field.getMinValue() != null ? field.getMinValue() : LONG_MIN;
                long longMax = field.getMaxValue() != null ? field.getMaxValue() : LONG_MAX;
                return String.format(format, longMin, longMax);
            case BIGINT:
                // Repeats the BIGINT bound lookup from isValueCorrect, so the hint shows the same
                // limits that are enforced.
                long bigIntMin = field.getMinValue() != null ? field.getMinValue() : ConfigHelper.getIntBorder(CFIntegerType.BIGINT, BorderType.MIN, Long.MIN_VALUE);
                long bigIntMax = field.getMaxValue() != null ? field.getMaxValue() : ConfigHelper.getIntBorder(CFIntegerType.BIGINT, BorderType.MAX, Long.MAX_VALUE);
                return String.format(format, bigIntMin, bigIntMax);
        }
        return "";
    }

    /**
     * Any parse exception is logged and turned into null, which isValueCorrect reports as an
     * invalid value.
     */
    private Double parseDouble(String string) {
        try {
            return Double.parseDouble(string);
        } catch (Exception ex) {
            log.toError(ex);
            return null;
        }
    }

}
