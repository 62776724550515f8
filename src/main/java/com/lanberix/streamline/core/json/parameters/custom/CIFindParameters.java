/*
 * Adds a where condition string to the custom object ID for finding CI records. The hash combines
 * the inherited coID hash with the condition.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Find CI records with specified custom object ID,
 * and condition
 *
 */
public class CIFindParameters extends COIDParameters {

  public static final String KEY_WHERE_CONDITION = "where_condition";
  @Expose @SerializedName(KEY_WHERE_CONDITION)
  public String whereCondition;

  @Override
  public int hashCode() {
    // For coID 1 and a null condition: 17 * 37 + 1 = 630, then 630 * 37 = 23310, since a null
    // append adds 0.
    return new HashCodeBuilder()
        .append(super.hashCode())
        .append(whereCondition)
        .build();
  }
}
