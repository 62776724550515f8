/*
 * Adds a list of instance IDs to the by-date query, and keeps the parent's hash based only on
 * coId.
 */
package com.lanberix.streamline.core.json.parameters.custom;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CIGetDeletedParameters extends CIGetByDateParameters {

  /**
   * Unlike most keys here, this one is private, so other classes cannot reference it.
   */
  private static final String KEY_INSTANCES = "instances";
  @Expose @SerializedName(KEY_INSTANCES)
  public List<Integer> instances;
}
