/*
 * Builds DynamicParameter objects from CustomFillParameter entries, using the CustomObject to fill
 * in field types and empty values that the parameter lacks. Missing aliases are looked up on the
 * instance's own custom object, which is fetched through the injected provider. When an instance
 * is given, the list entry point drops results whose alias is still empty.
 */
package com.lanberix.streamline.co_core.mapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co_core.CustomFillParameter
import com.lanberix.streamline.co_core.CustomFillParameterData
import com.lanberix.streamline.co_core.CustomFillParameterDataAttribute
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.domain.entity.FieldType
import com.lanberix.streamline.domain.entity.serialized.DynamicParameter
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterData
import com.lanberix.streamline.domain.entity.serialized.DynamicParameterDataAttribute

object DynamicParameterMapper {

    fun fromFillParameterList(
        customObject: CustomObject,
        parameters: List<CustomFillParameter>?,
        instance: CustomInstance? = null
    ): List<DynamicParameter> {
        // A null parameter list gives an empty list, and without an instance, entries with an
        // empty alias are kept.
        return parameters
            ?.map { fromFillParameter(customObject, it, instance) }
            ?.let { if (instance != null) it.filter { d -> d.alias.isNotEmpty() } else it }
            ?: emptyList()
    }

    fun fromFillParameter(
        customObject: CustomObject,
        from: CustomFillParameter,
        instance: CustomInstance?
    ): DynamicParameter {
        // An empty oldValue or defaultValue is stored as null, and so is an empty or null data
        // list.
        return DynamicParameter(
            id = from.id,
            alias = from.alias.takeIf { !it.isNullOrEmpty() } ?: findAlias(instance, from),
            fieldType = from.getParameterType(customObject),
            value = getParameterValue(customObject, from),
            oldValue = from.oldValue.takeIf { !it.isNullOrEmpty() },
            defaultValue = from.defaultValue.takeIf { !it.isNullOrEmpty() },
            data = from.data.takeIf { !it.isNullOrEmpty() }?.mapData()
        )
    }

    /**
     * Reads the alias of the field with the parameter's id. A null instance, a missing field or
     * any exception gives an empty string, and exceptions are logged.
     */
    private fun findAlias(instance: CustomInstance?, fillParameter: CustomFillParameter) =
        instance?.let {
            try {
                val customProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
                val customObject = customProvider.getCustomBy(instance.coID, instance.server)
                customObject.getCopyCustomFieldBy(fillParameter.id)?.alias
            } catch (ex: Exception) {
                LoggerFactory.getLogger(DynamicParameterMapper::class.java).toError(ex)
                ""
            }
        }.orEmpty()

    /**
     * A declared type other than UNKNOWN wins. Otherwise the type of the matching field on
     * customObject is used, falling back to UNKNOWN.
     */
    private fun CustomFillParameter.getParameterType(customObject: CustomObject): FieldType =
        if (type != CFType.UNKNOWN) {
            type.toDomain()
        } else {
            customObject.getCopyCustomFieldBy(id)?.type?.toDomain() ?: FieldType.UNKNOWN
        }

    /**
     * For example, originValue "5" with value "" yields "" for a TEXT field and null for any other
     * field. A null originValue always yields null.
     */
    private fun getParameterValue(customObject: CustomObject, parameter: CustomFillParameter) =
        if (parameter.originValue == null) {
            null
        } else if (parameter.value.isNullOrEmpty()) {
            val field = customObject.getCopyCustomFieldBy(parameter.id)
            if (field?.type == CFType.TEXT) "" else null
        } else {
            parameter.value
        }

    /**
     * The attributes of each data entry map one to one, keeping alias, value and translated.
     */
    private fun List<CustomFillParameterData>.mapData(): List<DynamicParameterData> =
        map { DynamicParameterData(it.attributes.map { attribute -> attribute.mapDataAttribute() }) }

    private fun CustomFillParameterDataAttribute.mapDataAttribute(): DynamicParameterDataAttribute =
        DynamicParameterDataAttribute(alias, value, translated)
}
