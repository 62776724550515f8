/*
 * A server log request that Gson reads with start and end dates as strings and ORMLite stores in
 * "log_requests" with Date columns, plus retry bookkeeping: attempt count, last attempt time and
 * status. Callers must run parseDates after deserialization to fill startDate and endDate, since
 * the string fields are neither persisted nor derived automatically. Identity is the request id
 * alone, shared by equals and hashCode.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.domain.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "log_requests")
public class LogRequest extends UserDependency {

    public static final String KEY_ID = "id";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_END_DATE = "end_date";
    public static final String KEY_STATUS = "status";
    public static final String KEY_LAST_ATTEMPT = "last_attempt";
    public static final String KEY_ATTEMPT = "attempt";

    @DatabaseField(columnName = KEY_ID, id = true)
    @SerializedName(KEY_ID)
    @Expose
    public int requestID;

    @SerializedName(KEY_START_DATE)
    @Expose
    public String startDateString;

    @SerializedName(KEY_END_DATE)
    @Expose
    public String endDateString;

    @DatabaseField(columnName = KEY_ATTEMPT)
    public int attempt = 0;

    /**
     * Stored as the enum constant's name; a stored name that matches no constant is read back as
     * New.
     */
    @DatabaseField(columnName = KEY_STATUS, dataType = DataType.ENUM_STRING, unknownEnumName = "New")
    public LogRequestStatus status = LogRequestStatus.New;

    /**
     * Starts as the object's creation time, so a new request counts as attempted now.
     */
    @DatabaseField(columnName = KEY_LAST_ATTEMPT)
    public Date lastAttempt = new Date();


    @DatabaseField(columnName = KEY_START_DATE)
    public Date startDate;

    @DatabaseField(columnName = KEY_END_DATE)
    public Date endDate;

    private static final Logger logger = LoggerFactory.getLogger(LogRequest.class);

    private int getId() {
        return requestID;
    }

    /**
     * Indicate whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return  <code>true</code> if this object is the same as the obj
     *          argument; <code>false</code> otherwise.
     */
    public boolean equals(final Object obj) {
        // These first two are fast checks, so run them first
        if (null == obj) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Any LogRequest subclass with the same id also counts as equal.
        if (!(obj instanceof LogRequest)) {
            return false;
        }


        final LogRequest rhs = (LogRequest) obj;
        return requestID == rhs.getId();
    }

    @Override
    public int hashCode() {
        return requestID;
    }

    @Override
    public String toString() {
        return "Log request " + requestID + " from " + startDate + " to " + endDate + " attempt " + attempt + " last attempt " + lastAttempt + " status " + status;
    }

    /**
     * Neither date is ever left null here: a bad string falls back to the current time inside
     * parseDateString.
     */
    public void parseDates() {
        startDate = parseDateString(startDateString);
        endDate = parseDateString(endDateString);
    }

    /**
     * Keeps only the first ten characters so any trailing time part is ignored, and parses them as
     * midnight of that day in the default time zone. A null string, one shorter than ten
     * characters or one that does not match yyyy-MM-dd is logged and replaced by the current date
     * and time.
     */
    public Date parseDateString(final String dateString) {
        Date result = null;
        try {
            final String dateStringCropped = dateString.substring(0, "yyyy-MM-dd".length());
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
            result = dateTimeFormat.parse(dateStringCropped);
        } catch (ParseException | IndexOutOfBoundsException | NullPointerException e) {
            logger.toError(e);
            // return current date as a fallback
            result = new Date();
        }
        return result;
    }
}
