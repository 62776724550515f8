/*
 * Plain Gson model for one reported flex value: the report id it belongs to, when it was reported
 * and the value kept as text.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Entity that represents information about user information flex value<br/>
 *     - flex report id<br/>
 *     - date time reported<br/>
 *     - value<br/>
 */

public class OldFlexValue {

    public static final String KEY_REPORT_ID = "report_id";
    public static final String KEY_DATE_REPORTED = "reported_at";
    public static final String KEY_VALUE = "value";

    @SerializedName(KEY_REPORT_ID)
    @Expose
    protected int reportID;

    /**
     * How the reported_at text becomes a Date depends on the date settings of the Gson instance
     * that parses it.
     */
    @SerializedName(KEY_DATE_REPORTED)
    @Expose
    protected Date dateReport;

    @SerializedName(KEY_VALUE)
    @Expose
    protected String value;

    public void setReportID(int reportID) {
        this.reportID = reportID;
    }

    public void setDateReport(Date dateReport) {
        this.dateReport = dateReport;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getReportID() {
        return reportID;
    }

    public Date getDateReport() {
        return dateReport;
    }

    public String getValue() {
        return value;
    }
}
