/*
 * Wraps a single Date, sent under the date key.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DateParameters extends BaseRequestParameters {

  public static final String KEY_DATE = "date";

  @Expose
  @SerializedName (KEY_DATE)
  public Date date;

  @Override
  public int hashCode () {
    // The hash follows the wrapped date, and a null date throws NullPointerException;
    // DatePeriodParameters instead counts a null date as zero.
    return this.date.hashCode();
  }
}
