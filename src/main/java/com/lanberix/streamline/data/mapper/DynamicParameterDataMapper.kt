/*
 * Converts server data items into DynamicParameterData and keeps only the attributes that have
 * both an alias and a value. A null list at either level, items or attributes, becomes an empty
 * list.
 */
package com.lanberix.streamline.data.mapper

import com.lanberix.streamline.data.record.api.DataAttributeResponse
import com.lanberix.streamline.data.record.api.DataItemResponse
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterData
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterDataAttribute

object DynamicParameterDataMapper {

    fun fromResponses(responses: List<DataItemResponse>?): List<DynamicParameterData> {
        return responses?.map { fromResponse(it) } ?: emptyList()
    }

    fun fromResponse(response: DataItemResponse): DynamicParameterData {
        return DynamicParameterData(
            attributes = response.attributes?.mapNotNull { fromResponse(it) } ?: emptyList()
        )
    }

    /**
     * Returning null here makes mapNotNull in the caller drop the attribute. For example, an alias
     * with a null value is skipped. A missing translated flag defaults to false.
     */
    private fun fromResponse(response: DataAttributeResponse): DynamicParameterDataAttribute? {
        return if (response.alias != null && response.value != null) {
            DynamicParameterDataAttribute(
                alias = response.alias,
                value = response.value,
                translated = response.translated ?: false
            )
        } else {
            null
        }
    }
}
