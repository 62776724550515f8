/*
 * Holds one user's reported shift state at a site, filled from JSON. It sorts on-shift entries
 * ahead of off-shift ones.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserShiftStatus implements Comparable{
	@Expose
	@SerializedName(KEY_USER_ID)
	protected int userID;

	@Expose
	@SerializedName(KEY_SHIFT_STATUS)
	protected boolean shiftStatus;

	@Expose
	@SerializedName(KEY_SITE_ID)
	protected int siteID;

	@Expose
	@SerializedName(KEY_REPORTED_ON)
	protected Date reportedOn;
	
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_SHIFT_STATUS = "shift_status";
	public static final String KEY_SITE_ID = "site_id";
	public static final String KEY_REPORTED_ON = "reported_on";


    public int getUserID() {
        return userID;
    }

    public boolean isShiftStatus() {
        return shiftStatus;
    }

    public int getSiteID() {
        return siteID;
    }

    public Date getReportedOn() {
        return reportedOn;
    }

    /**
     * Sorting therefore puts entries with shiftStatus true first. Entries with equal status
     * compare as 0, so a stable sort keeps their order. The argument must be a UserShiftStatus, or
     * the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (shiftStatus && !((UserShiftStatus) o).isShiftStatus()) {
            return -1;
        } else if (!shiftStatus && ((UserShiftStatus) o).isShiftStatus()) {
            return 1;
        } else {
            return 0;
        }
    }
}
