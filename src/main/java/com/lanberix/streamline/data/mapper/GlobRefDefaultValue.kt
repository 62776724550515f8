/*
 * Gson-mapped pair of an id and the JSON co_id field.
 */
package com.lanberix.streamline.data.mapper

import com.google.gson.annotations.SerializedName

data class GlobRefDefaultValue(
  @SerializedName("id")
  val id: Int,
  @SerializedName("co_id")
  val coId: Int,
)
