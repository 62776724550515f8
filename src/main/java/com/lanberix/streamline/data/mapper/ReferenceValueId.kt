/*
 * Gson-mapped wrapper for a single id read from the JSON id key.
 */
package com.lanberix.streamline.data.mapper

import com.google.gson.annotations.SerializedName

data class ReferenceValueId(
  @SerializedName("id")
  val id: Int,
)
