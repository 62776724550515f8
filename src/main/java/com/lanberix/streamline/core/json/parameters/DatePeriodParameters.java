/*
 * Carries an optional start date and end date. hashCode adds the two date hashes, so either date
 * may be null.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DatePeriodParameters extends BaseRequestParameters {
  public static final String KEY_START_DATE   = "start_date";
  public static final String KEY_END_DATE     = "end_date";

  @Expose
  @SerializedName (KEY_START_DATE)
  public Date startDate;

  @Expose
  @SerializedName (KEY_END_DATE)
  public Date endDate;

  @Override
  public int hashCode () {
    int hash = 0;
    // a missing date adds nothing to the hash
    hash += (this.startDate == null ? 0 : this.startDate.hashCode());

    // Addition is symmetric, so swapping the start and end dates gives the same hash; an int
    // overflow just wraps around.
    hash += (this.endDate == null ? 0 : this.endDate.hashCode());
    return hash;
  }
}
