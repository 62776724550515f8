/*
 * Models a time flex value whose stored value may be a Date or text; text is converted to a Date
 * through TemplateHelper. toString shows the value as HH:mm, and getValueForJSScript emits a
 * JavaScript Date built from its epoch milliseconds. Both fall back when conversion yields null.
 * isValueSupported accepts text that parses as either a date or a time.
 */
package com.lanberix.streamline.core.model.flex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.streamline.core.helper.TemplateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Flex time
 *
 */
public class FlexTime extends FlexValue {

    private static final int FLAG_IS_TIMESTAMP = 0x0000_0010;
    public static final String KEY_TIMESTAMP = "ts";

    @Expose
    @SerializedName(KEY_TIMESTAMP)
    protected boolean timestamp;

    public boolean isTimestamp() {

        return timestamp;
    }

    public void setTimestamp(boolean isTimestamp) {

        this.timestamp = isTimestamp;
    }

    @Override
    public FlexType getType() {
        return FlexType.TIME;
    }

    @Override
    public String toString() {
        if (value == null)
            return super.toString();

        // A non-null value is a Date or a text time; it is formatted in the default time zone.
        Date date = value instanceof Date ? (Date)value : (Date) TemplateHelper.getValueByType(value.toString(), this);
        // When the text cannot be turned into a Date, the raw text is shown unchanged.
        if (date == null)
            return value.toString();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    @Override
    public boolean  isValueSupported(String v) {
        try {
            // Tries yyyy-MM-dd first and then HH:mm. For example, 10:30 fails the date pattern at
            // the colon and then passes the time pattern. Because parse reads only a leading
            // match, text with trailing characters can still pass.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
             sdf.parse(v);
        }
        catch (Exception e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
                sdf.parse(v);
            }
            catch (Exception e2) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getValueForJSScript() {
        if (this.isEmpty()) {
            return "null";
        }

        Date date = (Date) TemplateHelper.getValueByType(value.toString(), this);

        if (date != null) {
            // Locale.US keeps the digits ASCII so the script parses under any default locale. For
            // example, a Date at epoch millisecond 0 yields new Date(0).
            return String.format(Locale.US, "new Date(%d)", date.getTime());
        }

        return "null";
    }
}
