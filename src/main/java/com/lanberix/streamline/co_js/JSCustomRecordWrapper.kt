/*
 * Exposes one custom record to Rhino scripts by delegating reads, writes, saving, submitting and
 * validation to a JSCustomInstanceWrapper. Values handed back to scripts are packed into Rhino
 * NativeObject and NativeArray instances. Attachment metadata comes partly from CustomAttachment
 * properties and partly from its alias/value parameters, looked up by alias. Deleting first marks
 * __last_db_op as Delete on the wrapper and on the stored instance, and only then deletes the
 * instance.
 */
package com.lanberix.streamline.co_js

import android.text.TextUtils
import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.providers.COProvider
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
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import java.io.Serializable

/**
 * The server property is used for attachments, model lookup, validation and the wrappers returned
 * by update, while setLastDbOpToDB uses instanceWrapper.server instead.
 */
class JSCustomRecordWrapper(
    val instanceWrapper: JSCustomInstanceWrapper,
    val server: String
) : Serializable {

    private fun createJsAttachment(
        modelId: Int,
        recordId: Int,
        attachment: CustomAttachment
    ): JsAttachment {
        // Id, fieldId, filename, location and creation data come straight from the attachment; the
        // rest are parsed from parameters. A missing or unparsable number becomes null, so "3"
        // gives version 3 but "v3" gives null. A missing last_version gives false, and only "true"
        // in any letter case gives true.
        return JsAttachment(
            attachmentID = attachment.id,
            targetRecord = findAttachmentParameterValue(attachment, "target_record"),
            fieldId = attachment.fieldId,
            filename = attachment.fileName,
            version = findAttachmentParameterValue(attachment, "version")?.toIntOrNull(),
            isLastVersion = findAttachmentParameterValue(attachment, "last_version")?.toBoolean()
                ?: false,
            contentType = findAttachmentParameterValue(attachment, "file_content_type"),
            fileSize = findAttachmentParameterValue(
                attachment,
                "file_size"
            )?.toFloatOrNull(),
            rawAttachment = findAttachmentParameterValue(
                attachment,
                "linked_from"
            )?.toIntOrNull(),
            latitude = attachment.locationPoint?.latitude,
            longitude = attachment.locationPoint?.longitude,
            createdAt = attachment.createdAt.time,
            createdBy = attachment.createdBy,
            updatedAt = findAttachmentParameterValue(
                attachment,
                "updated_at"
            )?.toLongOrNull(),
            updatedBy = findAttachmentParameterValue(attachment, "updated_by"),
            relativePath = getPath(attachment),
            server = server,
            modelID = modelId,
            recordID = recordId
        )
    }

    /**
     * Returns the value of the first parameter with a matching alias, or null when there is no
     * parameter list or no match.
     */
    private fun findAttachmentParameterValue(attachment: CustomAttachment, alias: String): String? {
        return attachment.attachmentParameters
            ?.find { it.alias == alias }
            ?.value
    }

    private fun getPath(attachment: CustomAttachment): String {
        // The local absolute path wins; the server relative path is used only when the local one
        // is null or empty.
        return if (TextUtils.isEmpty(attachment.localAbsolutePath)) {
            attachment.serverRelativePath
        } else {
            attachment.localAbsolutePath
        }
    }

    /**
     * An attachment with no version parameter, or one that is not an integer, never matches, so
     * getAttachments(version) leaves it out.
     */
    private fun isSameVersion(attachment: CustomAttachment, version: Int): Boolean {
        return findAttachmentParameterValue(attachment, "version")
            ?.toIntOrNull()
            ?.let {
                it == version
            } ?: false
    }

    private fun mapAttachments(
        modelId: Int,
        recordId: Int,
        attachments: List<CustomAttachment>
    ): NativeArray {
        return attachments
            .map { createJsAttachment(modelId, recordId, it) }
            .toTypedArray()
            .let(::NativeArray)
    }

    /**
     * Reloads the stored instance by server, coID and ciID, writes the Delete marker into it and
     * saves it locally. If the provider finds no instance, nothing is persisted.
     */
    private fun setLastDbOpToDB(instanceProvider: CustomInstanceProvider) {
        val list = listOf(AliasValuePair("__last_db_op", LastDbOperation.Delete.value))
        val instance = instanceProvider.getInstance(
            instanceWrapper.server,
            instanceWrapper.coID,
            instanceWrapper.ciID
        )
        if (instance != null) {
            COFieldHelper.updateDynamics(
                instanceWrapper.server,
                instanceWrapper.getCustomObject(),
                list,
                instance
            )
            instanceProvider.createOrUpdateInstanceLocally(instance)
        }
    }

    private fun setLastDbOpToJsWrapper() {
        setValue("__last_db_op", LastDbOperation.Delete.value)
    }

    /**
     * The marker is set on the wrapper first and then in storage, and both happen before delete
     * removes the instance.
     */
    private fun setLastDbOperation(instanceProvider: CustomInstanceProvider) {
        setLastDbOpToJsWrapper()
        setLastDbOpToDB(instanceProvider)
    }

    /**
     * Any exception from setValueToField is swallowed and reported as false. Both assignAttributes
     * overloads ignore the result, so one rejected alias does not stop the remaining assignments.
     */
    private fun trySetValue(alias: String?, value: Any?): Boolean {
        try {
            instanceWrapper.setValueToField(alias, value)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * An empty id field reports the record's ciID instead. CFFloat returns its raw value rather
     * than the type-specific conversion.
     */
    private fun valueBySpecifyType(cField: CField): Any? {
        if (cField.alias == "id" && cField.isEmpty) {
            return instanceWrapper.ciID
        }
        if (cField is CFFloat) {
            return cField.value
        }
        return cField.valueBySpecifyType
    }

    /**
     * Copies every non-empty field of the other record onto this one, matched by alias. Floats
     * pass their raw value, as in valueBySpecifyType.
     */
    fun assignAttributes(record: JSCustomRecordWrapper) {
        record.instanceWrapper
            .allCurrentFields
            .filter { !it.isEmpty }
            .forEach {
                trySetValue(
                    it.alias,
                    if (it is CFFloat) it.value else it.valueBySpecifyType
                )
            }
    }

    /**
     * A null or empty object is a no-op. Entries with null keys are skipped, and other keys are
     * converted to strings before being used as aliases.
     */
    fun assignAttributes(args: NativeObject?) {
        if (args != null && !args.isEmpty()) {
            for (entry in args.entries) {
                val key = entry.key
                if (key != null) {
                    trySetValue(key.toString(), entry.value)
                }
            }
        }
    }

    fun delete() {
        val instanceProvider: CustomInstanceProvider =
            DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        setLastDbOperation(instanceProvider)
        instanceProvider.deleteInstance(instanceWrapper.getInstance())
    }

    /**
     * Builds a new NativeArray of every attachment on each read.
     */
    val attachments: NativeArray
        get() = mapAttachments(
            instanceWrapper.coID,
            instanceWrapper.ciID,
            instanceWrapper.attachments.toList()
        )

    fun getAttachments(version: Int): NativeArray {
        return instanceWrapper.attachments
            .filter {
                isSameVersion(it, version)
            }
            .let {
                mapAttachments(
                    instanceWrapper.coID,
                    instanceWrapper.ciID,
                    it
                )
            }
    }

    /**
     * Builds a new object on each read: __type and __inserted are written first, then one entry
     * per field. A field aliased __type or __inserted would overwrite them.
     */
    val attributes: NativeObject
        get() {
            val nativeObject = NativeObject()

            nativeObject.put("__type", nativeObject, instanceWrapper.modelAliasName)
            nativeObject.put("__inserted", nativeObject, isPersisted)

            instanceWrapper
                .allCurrentFields
                .forEach {
                    nativeObject.put(it.alias, nativeObject, valueBySpecifyType(it))
                }

            return nativeObject
        }

    fun getField(alias: String?): JSCustomFieldWrapper? {
        return instanceWrapper.makeFieldWrapper(alias)
    }

    val fields: List<CField>
        get() = instanceWrapper.allCurrentFields

    val instance: CustomInstance
        get() = instanceWrapper.instance

    /**
     * Creates a new JsWrapperObject filled from the custom object on each read. It is null when
     * the provider has no custom object for this coID on this server.
     */
    val model: Scriptable?
        get() {
            val coProvider = DependencyInjector.getInstance(
                COProviderImpl::class.java
            ) as COProvider
            return coProvider.getCustomBy(instanceWrapper.coID, server)
                ?.let { customObject ->
                    JsWrapperObject(null).apply {
                        JsWrapperObject.fillFields(this, customObject)
                    }
                }
        }

    fun getPrevValue(alias: String): Any? {
        return instanceWrapper.getOldValueByField(alias)
    }

    fun getValue(alias: String): Any? {
        val customField: CField? = instanceWrapper.findFieldByAlias(alias)
        val instance: CustomInstance = instanceWrapper.instance
        // A value is read only when the instance's fillParameters contain the alias and the field
        // exists; otherwise it is null.
        val value: Any? = if (instance.fillParameters.find {
                it.alias == alias
            } != null && customField != null
        ) {
            JSFieldHelper.getValue(customField)
        } else {
            null
        }
        // For id, a missing field, a null value or the string "null" all fall back to ciID.
        if (alias == "id" && (customField == null || (value == null || value == "null"))) {
            return instanceWrapper.ciID
        }
        return value
    }

    fun getVisibleValue(alias: String?): Any? {
        return instanceWrapper.getVisibleValueByField(alias)
    }

    val isChanged: Boolean
        get() = instanceWrapper.isChanged()

    fun isChanged(alias: String?): Boolean {
        return instanceWrapper.isChanged(alias)
    }

    val isPersisted: Boolean
        get() = instanceWrapper.isPersisted

    fun save() {
        instanceWrapper.save()
    }

    fun save(args: Any) {
        instanceWrapper.save()
    }

    fun setValue(alias: String, value: Any?) {
        instanceWrapper.setValueToField(alias, value)
    }

    fun submit(): Boolean {
        return submit(true)
    }

    fun submit(validate: Boolean): Boolean {
        // Without validation the record is submitted as it is. With it, submit runs only if
        // validateFields passed.
        if (validate && !instanceWrapper.validateFields()) {
            return false
        }
        return instanceWrapper.submit()
    }

    /**
     * Wraps whatever instanceWrapper.update returns in a new record wrapper with the same server.
     */
    fun update(jsonFields: NativeObject?): JSCustomRecordWrapper {
        return JSCustomRecordWrapper(instanceWrapper.update(jsonFields), server)
    }

    fun validate(): NativeArray {
        val invalidFields = FieldsValidator.validateFields(
            server,
            instanceWrapper.allCurrentFields
        )
        // Returns an empty array when no fields are invalid; otherwise it returns an array of the
        // entries reported by FieldsValidator.
        if (invalidFields.isEmpty()) {
            return NativeArray(0L)
        }
        return invalidFields
            .toTypedArray()
            .let(::NativeArray)
    }
}
