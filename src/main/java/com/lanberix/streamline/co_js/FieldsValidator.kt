/*
 * Checks form fields and returns readable error messages. For each field, validateFields may first
 * run a required script in a fresh JavaScript environment, then applies the mandatory-and-empty
 * test or a type-specific listener. validateFieldValue runs only that listener against a candidate
 * string.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateFloatListener
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateIntegerListener
import com.lanberix.streamline.co.ui.fragments.form.validators.ValidateTextListener
import com.lanberix.streamline.co_core.field.CFFloat
import com.lanberix.streamline.co_core.field.CFInteger
import com.lanberix.streamline.co_core.field.CFText
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment.OnValidateValueListener
import kotlin.jvm.JvmStatic

object FieldsValidator {

    /**
     * Fetched from the injector on every access, not cached.
     */
    private val l10n: L10NProvider
        get() = DependencyInjector.getInstance(L10NProviderImpl::class.java)

    private val configProvider: ConfigProvider
        get() = DependencyInjector.getInstance(ConfigProviderImpl::class.java)

    /**
     * Errors keep the order of the fields; valid fields add nothing, so an empty list means every
     * field passed.
     */
    fun validateFields(server: String, fields: List<CField>): List<String> {
        return fields.mapNotNull { getValidationError(server, it) }
    }

    private fun getValidationError(server: String, field: CField): String? {
        val requiredScriptUid: String = field.requiredScript
        // The script runs before isMandatory is read, so whatever it sets on the field is in place
        // for that check; a hand-changed mandatory flag skips the script.
        if (!field.isManuallyChangedMandatory) {
            // The values true and false, in any letter case, are skipped; only other non-empty
            // values are treated as a script uid.
            if (requiredScriptUid.isNotEmpty() && !"false".equals(
                    requiredScriptUid, ignoreCase = true
                ) && !"true".equals(requiredScriptUid, ignoreCase = true)
            ) {
                applyRequiredScript(server, field, requiredScriptUid)
            }
        }
        if (field.isMandatory && field.isEmpty) {
            return "Need to set value for field ${field.alias}"
        } else if (field.value != null) {
            val listener: OnValidateValueListener? = createValidateListener(field)
            if (listener != null && !listener.isValueCorrect(field.value)) {
                return listener.validationError
            }
        }
        return null
    }

    private fun applyRequiredScript(
        server: String, field: CField, requiredScriptUid: String
    ) {
        val jsField = JSCustomFieldWrapper(server, field)
        val jsEnvironment = JSEnvironmentCore.Builder(server).buildEnvironment()
        // The key comes from the field's hash code, and the generated script refers to the field
        // by this same name.
        val fieldKey = "field${field.hashCode()}"
        jsEnvironment.changeFieldOnRuntime(fieldKey, jsField)

        val script = COBakedJSScriptsFactory.getFieldRequiredScript(
            jsEnvironment, requiredScriptUid, fieldKey
        )
        // The environment is built and released within each call, so nothing carries over between
        // fields.
        jsEnvironment.compileScript(script)
        jsEnvironment.release()
    }

    /**
     * Each cast assumes the field's class matches its type; types other than TEXT, FLOAT and
     * INTEGER get null, meaning no further check.
     */
    private fun createValidateListener(field: CField): OnValidateValueListener? {
        return when (field.type) {
            CFType.TEXT -> {
                ValidateTextListener(l10n, field as CFText)
            }

            CFType.FLOAT -> {
                ValidateFloatListener(l10n, configProvider, field as CFFloat)
            }

            CFType.INTEGER -> {
                ValidateIntegerListener(l10n, field as CFInteger)
            }

            else -> null
        }
    }

    /**
     * Returns the validation error for [value], or null when the value is valid
     */
    @JvmStatic
    fun validateFieldValue(field: CField, value: String): String? {
        // No mandatory check or required script runs here, and an empty string still goes to the
        // listener.
        val listener: OnValidateValueListener? = createValidateListener(field)
        if (listener != null && !listener.isValueCorrect(value)) {
            return listener.validationError
        }
        return null
    }
}
