/*
 * Immutable pair of an action string and a long duration. It is the only parameters class shown
 * that overrides equals, and equals and hashCode both use the two fields.
 */
package com.lanberix.streamline.core.json.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StopwatchParameters extends BaseRequestParameters {
  public static final String KEY_ACTION    = "action";
  public static final String KEY_DURATION  = "duration";
  @Expose
  @SerializedName(KEY_ACTION)
  public final String action;
  @Expose
  @SerializedName(KEY_DURATION)
  public final long duration;

  /**
   * Crates an instance of StopwatchParameters.
   *  @param action           the action for this request
   * @param duration         the time on the timer.
   */
  public StopwatchParameters(
      String action, long duration
  ) {
    super();
    this.action = action;
    this.duration = duration;
  }

  @SuppressWarnings("all")
  @Override
  public boolean equals (Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) return false;

    StopwatchParameters that = (StopwatchParameters) o;

    if (duration != that.duration) return false;
    // A null action throws NullPointerException here and in hashCode.
    return action.equals(that.action);

  }

  @SuppressWarnings("all")
  @Override
  public int hashCode() {
    int result = action.hashCode();
    // Folds the high 32 bits of duration into the low 32 bits, the same way Long.hashCode does,
    // then combines the result with the action hash using the usual 31 multiplier.
    result = 31 * result + (int)(duration ^ (duration >>> 32));
    return result;
  }
}
