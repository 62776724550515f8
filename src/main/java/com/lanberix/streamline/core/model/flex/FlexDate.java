/*
 * Date flex value that turns its stored value into text, a JavaScript Date expression, or a yes/no
 * answer on whether a string can be read as a date. Conversion from text to Date goes through
 * TemplateHelper.getValueByType, and a conversion that yields null falls back to "null" or the raw
 * text.
 */
package com.lanberix.streamline.core.model.flex;

import com.lanberix.streamline.core.helper.TemplateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FlexDate extends FlexValue {
    @Override
    public FlexType getType() {
        return FlexType.DATE;
    }

    @Override
    public String toString() {
        if (value == null)
            return super.toString();

        // A Date is used as it is; anything else is converted from its text, and a null result
        // returns the raw text.
        Date dateTimeReceived = value instanceof Date ? (Date) value : (Date) TemplateHelper.getValueByType(value.toString(), this);
        if (dateTimeReceived == null)
            return value.toString();
        // No locale or time zone is given, so the output follows the device defaults.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String formattedDateTime = sdf.format(dateTimeReceived);
        return formattedDateTime;
    }

    @Override
    public boolean isValueSupported(String value) {
        // parse reads only a leading match and the format is lenient by default, so text with
        // extra trailing characters or out-of-range fields still counts as supported.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        try {
            sdf.parse(value);
            return true;
        } catch (ParseException e) {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            try {
                sdf.parse(value);
                return true;
            } catch (ParseException e2) {
                // This pattern matches the text produced by java.util.Date.toString.
                sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK);
                try {
                    sdf.parse(value);
                    return true;
                } catch (ParseException e3) {
                    return false;
                }
            }
        }
    }

    @Override
    public String getValueForJSScript() {
        String result = "null";
        if (isEmpty()) {
            return result;
        }
        Date date = (Date) TemplateHelper.getValueByType(value.toString(), this);
        if (date != null) {
            // Emits the epoch milliseconds, such as new Date(0) for the epoch, and Locale.US keeps
            // the digits ASCII for the script.
            result = String.format(Locale.US, "new Date(%d)", date.getTime());
        }
        return result;
    }
}
