/*
 * Gson-mapped pair of an id and a model number from JSON.
 */
package com.lanberix.streamline.data.mapper

import com.google.gson.annotations.SerializedName

data class GlobRefValue(
  @SerializedName("id")
  val id: Int,
  @SerializedName("model")
  val model: Int,
)
