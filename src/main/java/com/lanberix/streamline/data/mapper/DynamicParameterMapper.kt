/*
 * Converts dynamic parameters into domain DynamicParameter values from two sources: stored
 * entities and API responses. On the entity path, DATETIME values held as numeric strings are
 * rewritten as UTC timestamp text, and everything else is passed through. On the response path,
 * each parameter's field type is looked up in the model's fields, and the default value is
 * serialized to JSON with the shared Gson instance. The list helpers map one element at a time and
 * keep the order.
 */
package com.lanberix.streamline.data.mapper

import com.google.gson.Gson
import com.lanberix.streamline.data.dao.dynamic.DynamicParameterEntity
import com.lanberix.streamline.data.record.api.DynamicParameterResponse
import com.lanberix.streamline.domain.entity.Field
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.ModelDefault
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DynamicParameterMapper {

  /**
   * One Gson instance is shared by every response conversion.
   */
  val gson = Gson()

  fun fromList(from: List<DynamicParameterEntity>): List<DynamicParameter> {
    return from.map { from(it) }
  }

  fun from(from: DynamicParameterEntity): DynamicParameter {
    return DynamicParameter(
      from.id,
      from.alias,
      from.fieldType,
      convertByType(from.value, from.fieldType),
      from.oldValue,
      from.defaultValue,
      from.data,
    )
  }

  private fun convertByType(coreValue: String?, fieldType: FieldType): String? {
    // A null value stays null whatever the field type.
    coreValue ?: return null
    return when (fieldType) {
      FieldType.DATETIME -> convertDateTime(coreValue)
      else -> coreValue
    }
  }

  private fun convertDateTime(coreValue: String): String {
    // Only text that parses as a Long is read as epoch milliseconds, so "0" becomes
    // "1970-01-01T00:00:00.000Z"; any other text, such as an already formatted date, is returned
    // unchanged.
    val timestamp = coreValue.toLongOrNull()
    if (timestamp != null) {
      val date = Date(timestamp)
      return formatDate(date)
    }
    return coreValue
  }

  private fun formatDate(date: Date): String {
    val DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    val dateTimeFormat = SimpleDateFormat(DATETIME_FORMAT, Locale.UK)
    // The zone is fixed to GMT so the Z pattern always prints "+0000", which the next line swaps
    // for "Z".
    dateTimeFormat.timeZone = TimeZone.getTimeZone("GMT+0:00")
    val formattedDate = dateTimeFormat.format(date)
    return formattedDate.replace("+0000", "Z")
  }

  fun fromResponses(
    model: ModelDefault,
    responses: List<DynamicParameterResponse>?,
  ): List<DynamicParameter> {
    // A null response list yields an empty list.
    return responses?.map { fromResponse(model, it) }.orEmpty()
  }

  /**
   * A null alias becomes an empty string, and defaultValue is turned back into a JSON string,
   * while value and oldValue pass through untouched.
   */
  fun fromResponse(model: ModelDefault, response: DynamicParameterResponse): DynamicParameter = DynamicParameter(
    id = response.id,
    alias = response.alias.orEmpty(),
    fieldType = findFieldType(model.fields, response.id),
    value = response.value,
    oldValue = response.oldValue,
    defaultValue = response.defaultValue?.let { gson.toJson(it) },
    data = DynamicParameterDataMapper.fromResponses(response.data),
  )

  /**
   * An id that is missing from the model gives FieldType.UNKNOWN; if ids repeat, the first
   * matching field wins.
   */
  private fun findFieldType(modelFields: List<Field>, dynamicParameterId: Int): FieldType =
    modelFields
      .firstOrNull { it.id == dynamicParameterId }
      ?.type
      ?: FieldType.UNKNOWN

}
