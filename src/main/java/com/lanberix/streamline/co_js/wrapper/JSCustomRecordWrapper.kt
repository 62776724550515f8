/*
 * Exposes one custom record to Rhino scripts by wrapping a JSCustomInstanceWrapper and turning its
 * fields and attachments into NativeObject and NativeArray values. Reads come from the instance
 * wrapper's current fields, and writes go through its setValueToField. Validation, submit, save
 * and update are handed to the instance wrapper or to FieldsValidator, while the model lookup and
 * delete use providers taken from DependencyInjector. The server string is passed to the provider
 * lookup, the validator, the copy returned by update and every attachment. Delete keeps an order:
 * the delete marker is written to the wrapper and to the stored copy before the instance is
 * removed.
 */
package com.lanberix.streamline.co_js.wrapper

import android.text.TextUtils

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProviderImpl
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomAttachment
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.field.LastDbOperation
import com.lanberix.streamline.co_js.FieldsValidator
import com.lanberix.streamline.co_js.JSFieldHelper

import java.io.Serializable

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class JSCustomRecordWrapper(
    val instanceWrapper: JSCustomInstanceWrapper,
    val server: String
) :
    Serializable {

    /**
     * The model is looked up again on every call from coID and server, and the result is null when
     * the provider finds no custom object.
     */
    fun getModel(): Scriptable? {
        val coProvider = DependencyInjector.getInstance(COProviderImpl::class.java)
        val customObject = coProvider.getCustomBy(instanceWrapper.coID, server)
        return customObject?.let { JsWrapperObject(it) }
    }

    fun getAttributes(): NativeObject {
        val attributes = NativeObject()

        // A field whose alias is __type or __inserted replaces these entries, because the later
        // put on the same key overwrites them.
        attributes.put("__type", attributes, instanceWrapper.modelAliasName)
        attributes.put("__inserted", attributes, isPersisted)

        instanceWrapper.allCurrentFields.forEach {
            val value = when {
                // An empty id field reports ciID instead, so a record whose id field is blank
                // still shows an id to the script.
                it.alias == "id" && it.isEmpty -> instanceWrapper.ciID
                // Float fields give their raw value rather than the typed value used for the other
                // field kinds.
                it is CFFloat -> it.value
                else -> it.getValueBySpecifyType()
            }

            attributes.put(it.alias, attributes, value)
        }

        return attributes
    }

    val isPersisted get() = instanceWrapper.isPersisted

    fun assignAttributes(args: NativeObject?) {
        // A null or empty object leaves the record unchanged.
        if (args.isNullOrEmpty()) return

        // Null keys are skipped and each entry is set on its own, so a value that throws does not
        // stop the remaining entries from being assigned.
        args.entries.forEach { (key, value) ->
            key ?: return@forEach
            trySetValue(key.toString(), value)
        }
    }

    /**
     * Returns false when setValueToField throws any Exception and true otherwise; callers in this
     * class ignore the result.
     */
    private fun trySetValue(fieldAlias: String, value: Any?): Boolean {
        return try {
            instanceWrapper.setValueToField(fieldAlias, value)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies only the non-empty fields of the other record, matched by alias, so empty source
     * fields keep this record's values and aliases this record lacks fail silently.
     */
    fun assignAttributes(record: JSCustomRecordWrapper) {
        record.instanceWrapper.allCurrentFields.forEach {
            if (!it.isEmpty) {
                when (it) {
                    is CFFloat -> trySetValue(it.alias, it.value)
                    else -> trySetValue(it.alias, it.getValueBySpecifyType())
                }
            }
        }
    }

    fun getAttachments(): NativeArray {
        return mapAttachments(
            modelId = instanceWrapper.coID,
            recordId = instanceWrapper.ciID,
            attachments = instanceWrapper.attachments.toList()
        )
    }

    /**
     * Keeps only attachments whose version parameter equals the argument; attachments with no
     * version never appear here.
     */
    fun getAttachments(version: Int): NativeArray {
        return mapAttachments(
            modelId = instanceWrapper.coID,
            recordId = instanceWrapper.ciID,
            attachments = instanceWrapper.attachments.filter { it.isSameVersion(version) }
        )
    }

    private fun CustomAttachment.isSameVersion(version: Int): Boolean {
        // A version of "2" matches 2, while a missing or non-integer value such as "v2" always
        // gives false.
        val selectedVersion = findAttachmentParameterValue("version")?.toIntOrNull()

        return if (selectedVersion != null) {
            selectedVersion == version
        } else false
    }

    private fun mapAttachments(
        modelId: Int,
        recordId: Int,
        attachments: List<CustomAttachment>
    ): NativeArray {
        // The attachments keep their list order in the resulting array.
        val jsAttachments = attachments.map {
            createJsAttachment(
                modelId = modelId,
                recordId = recordId,
                attachment = it
            )
        }.toTypedArray()

        return NativeArray(jsAttachments)
    }

    private fun createJsAttachment(
        modelId: Int,
        recordId: Int,
        attachment: CustomAttachment
    ): JsAttachment {
        // Parameters are parsed from strings, so a missing or unparsable number becomes null, and
        // last_version is true only when its text equals "true" ignoring case.
        return JsAttachment(
            id = attachment.id,
            target_record = attachment.findAttachmentParameterValue("target_record"),
            field_id = attachment.fieldId,
            file_name = attachment.fileName,
            version = attachment.findAttachmentParameterValue("version")?.toIntOrNull(),
            last_version = attachment.findAttachmentParameterValue("last_version")?.toBoolean() ?: false,
            file_content_type = attachment.findAttachmentParameterValue("file_content_type"),
            file_size = attachment.findAttachmentParameterValue("file_size")?.toFloatOrNull(),
            linked_from = attachment.findAttachmentParameterValue("linked_from")?.toIntOrNull(),
            p_lat = attachment.locationPoint?.latitude,
            p_lon = attachment.locationPoint?.longitude,
            created_at = attachment.createdAt.time,
            created_by = attachment.createdBy,
            updated_at = attachment.findAttachmentParameterValue("updated_at")?.toLongOrNull(),
            updated_by = attachment.findAttachmentParameterValue("updated_by"),
            path = attachment.getPath(),
            server = server,
            modelId = modelId,
            recordId = recordId
        )
    }

    private fun CustomAttachment.getPath() : String {
        // The local file path is preferred, and the server relative path is used when the local
        // one is null or empty.
        return if (TextUtils.isEmpty(localAbsolutePath)) {
            serverRelativePath
        } else {
            localAbsolutePath
        }
    }

    private fun CustomAttachment.findAttachmentParameterValue(alias: String): String? {
        // Null parameters count as an empty list, and when several share an alias the first one
        // wins.
        return attachmentParameters.orEmpty()
            .find { it.alias == alias }
            ?.value
    }

    fun getVisibleValue(alias: String?): Any? {
        return instanceWrapper.getVisibleValueByField(alias)
    }

    fun setValue(alias: String, value: Any?) {
        instanceWrapper.setValueToField(alias, value)
    }

    fun isChanged(alias: String?) = instanceWrapper.isChanged(alias)
    fun isChanged() = instanceWrapper.isChanged()
    fun getInstance(): CustomInstance = instanceWrapper.instance
    fun getField(alias: String?): JSCustomFieldWrapper {
        return instanceWrapper.makeFieldWrapper(alias)
    }

    fun getFields(): List<CField> {
        return instanceWrapper.getAllCurrentFields()
    }

    fun submit(validate: Boolean): Boolean {
        // With validate false, the record is submitted without validation. With true,
        // submit() runs only when validateFields succeeds, because && short-circuits.
        return if (validate) {
            instanceWrapper.validateFields() && instanceWrapper.submit()
        } else {
            instanceWrapper.submit()
        }
    }

    /**
     * Calling submit without an argument always validates first.
     */
    fun submit(): Boolean = submit(true)

    /**
     * Only reports problems: the errors come from FieldsValidator over the current fields, an
     * empty array means none, and nothing is submitted.
     */
    fun validate(): NativeArray {
        val errors = FieldsValidator.validateFields(server, instanceWrapper.allCurrentFields)
        return if (errors.isEmpty()) NativeArray(0)
        else {
            errors.toTypedArray().let { NativeArray(it) }
        }
    }

    fun save() = instanceWrapper.save()
    /**
     * The argument is ignored.
     */
    fun save(args: Any) = save()
    fun update(jsonFields: NativeObject?): JSCustomRecordWrapper {
        val updatedInstanceWrapper = instanceWrapper.update(jsonFields)

        // The returned wrapper holds the updated instance wrapper, while this wrapper keeps the
        // instanceWrapper reference it had before.
        return JSCustomRecordWrapper(updatedInstanceWrapper, server)
    }

    fun delete() {
        val instanceProvider = DependencyInjector
            .getInstance(CustomInstanceProviderImpl::class.java)

        // The delete marker is written before deleteInstance runs.
        setLastDbOperation(instanceProvider)

        instanceProvider.deleteInstance(instanceWrapper.instance)
    }

    private fun setLastDbOperation(instanceProvider: CustomInstanceProvider) {
        setLastDbOpToJsWrapper()
        setLastDbOpToDB(instanceProvider)
    }

    private fun setLastDbOpToJsWrapper() {
        // Goes through setValue, not trySetValue, so a failure here throws out of delete before
        // anything is deleted.
        setValue(
            alias = "__last_db_op",
            value = LastDbOperation.Delete.value
        )
    }

    private fun setLastDbOpToDB(instanceProvider: CustomInstanceProvider) {
        val dynamics = listOf(
            AliasValuePair("__last_db_op", LastDbOperation.Delete.value)
        )
        // When no stored instance is found, only the wrapper gets the marker.
        val instance = instanceProvider.getInstance(
            instanceWrapper.server,
            instanceWrapper.coID,
            instanceWrapper.ciID
        ) ?: return

        COFieldHelper.updateDynamics(
            instanceWrapper.server,
            instanceWrapper.customObject,
            dynamics,
            instance
        )

        // The stored copy is saved with the marker before delete removes the instance.
        instanceProvider.createOrUpdateInstanceLocally(instance)
    }

    fun getValue(alias: String): Any? {
        val field = instanceWrapper.findFieldByAlias(alias)
        val fillParameter = instanceWrapper
            .instance
            .fillParameters.find { it.alias == alias }

        // A value is read only when the field exists and the instance has a fill parameter with
        // that alias; otherwise the result is null.
        var value = if (fillParameter != null && field != null) {
            JSFieldHelper.getValue(field)
        } else null

        // For id, a missing field, a null value or the literal text "null" all fall back to ciID,
        // so a record with ciID 7 and an unfilled id returns 7.
        if (alias == "id" && (field == null || value == null || value == "null"))
            value = instanceWrapper.ciID

        return value
    }

    /**
     * Returns the old value the instance wrapper holds for the alias.
     */
    fun getPrevValue(alias: String): Any? =
        instanceWrapper.getOldValueByField(alias)
}
