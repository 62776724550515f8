/*
 * Implements the DATETIME field type. The string value is either epoch milliseconds or text read
 * by DateUtils. getValueBySpecifyType turns it into a Date, and the display, string and script
 * forms are all built from that Date. A serialized flag chooses date-only display.
 */
package com.lanberix.streamline.co_core.field;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.util.DateUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CFDateTime extends CField {

    private static final Logger log = LoggerFactory.getLogger(CFDateTime.class);

    public static final String KEY_ONLY_DATE = "only_date";

    /**
     * Month-first patterns for display, e.g. 03/15/2024 or 03/15/2024 14:05 when time is shown.
     */
    public static final String VISUAL_DATE_PATTERN = "MM/dd/yyyy";
    public static final String VISUAL_TIME_PATTERN = VISUAL_DATE_PATTERN + " HH:mm";


    /**
     * When true, getVisualValue drops the time part. Gson maps it to "only_date", and it is also
     * written as a boolean after the base data.
     */
    @Expose
    @SerializedName(KEY_ONLY_DATE)
    protected boolean onlyDate;

    public CFDateTime() {
    }

    public CFDateTime(CField origin) {
        super(origin);
    }

    public void setOnlyDate(boolean onlyDate) {
        this.onlyDate = onlyDate;
    }

    public boolean isOnlyDate() {
        return onlyDate;
    }

    @Override
    public CFType getType() {
        return CFType.DATETIME;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(onlyDate);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        onlyDate = in.readBoolean();
    }

    @Override
    public String getVisualValue() {
        String vv = "";
        if (!isEmpty()) {
            try {
                // Digit-only values go through getValueBySpecifyType as epoch milliseconds. Other
                // text is parsed with the one-argument tryParseDate, which differs from the
                // two-argument call used in getValueBySpecifyType.
                Object vbst = value != null && TextUtils.isDigitsOnly(value) ? getValueBySpecifyType() : null;
                Date val = vbst != null ? (Date) vbst : DateUtils.INSTANCE.tryParseDate(value);
                String vdp = isOnlyDate() ? CFDateTime.VISUAL_DATE_PATTERN : CFDateTime.VISUAL_TIME_PATTERN;
                // Formats in the default time zone: value "0" shows 01/01/1970 00:00 when that
                // zone is UTC. A ParseException is logged and leaves the result empty.
                vv = new SimpleDateFormat(vdp, Locale.UK).format(val);
            } catch (ParseException e) {
                log.toError(e);
            }
        }
        return vv;
    }

    @Override
    public CField clone() throws CloneNotSupportedException {
        CFDateTime result = new CFDateTime(this);
        result.setOnlyDate(onlyDate);
        return result;
    }

    @Override
    public Object getValueBySpecifyType() {
        if (!isEmpty()) {
            try {
                // A value of more than 19 digits overflows Long.parseLong. The exception is logged
                // and the text then falls through to tryParseDate. A leading minus sign is not a
                // digit, so negative millisecond counts also go to tryParseDate.
                if (TextUtils.isDigitsOnly(value)) {
                    long l = Long.parseLong(value);
                    return new Date(l);
                }
            } catch (Exception ignore) {
                log.toError(ignore);
            }
            try {
                // A ParseException here is logged with the offending value, and null is returned.
                return DateUtils.INSTANCE.tryParseDate(value, true);
            } catch (ParseException e) {
                log.toDebug(String.format("CFDateTime.getValueBySpecifyType throws exception for value: %s", value));
                log.toError(e);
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
            // Day-first with seconds and zone offset, unlike the month-first display pattern:
            // Date(0) in UTC gives 01/01/1970 00:00:00 +0000. Locale.UK keeps the output
            // independent of the device locale.
            String pattern = "dd/MM/yyyy HH:mm:ss Z";
            return String.format("%s%s%s", qotChar, new SimpleDateFormat(pattern, Locale.UK).format(vbst), qotChar);
        }
    }

    @Override
    public String getValueForJSScript() {
        Object vbst = getValueBySpecifyType();
        if (vbst == null) {
            return "null";
        } else {
            // Locale.US keeps the digits ASCII, so epoch 0 becomes new Date(0) in the script.
            return String.format(Locale.US, "new Date(%d)", ((Date)vbst).getTime());
        }
    }

    @Override
    public int compareTo(CField o) {
        try {
            Date valR = (Date)o.getValueBySpecifyType();
            Date valL = (Date)getValueBySpecifyType();
            // Orders by instant. A null date on either side, or a non-date value, ends in the
            // catch, and the pair compares as 0.
            return valL.compareTo(valR);
        } catch (Exception e) {
            return 0;
        }
    }
}
