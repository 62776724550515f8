/*
 * Prepares a form's freshly loaded fields in place: it evaluates default-value scripts, fills in
 * default values for reference fields from their stored ids, runs required/hidden/readonly state
 * scripts and locks the dependents of empty fields. The server, object, field provider and form
 * all come from the owning CustomFieldsFragment, and one JSON serializer is shared by every step.
 * Each script step first rebinds the current field into the JS environment under the name "field",
 * so each compiled script sees only that field.
 */
package com.lanberix.streamline.co.ui.fragments.form

import android.text.TextUtils

import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CFType
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.COBakedJSScriptsFactory
import com.lanberix.streamline.co_js.JsonSerializer
import com.lanberix.streamline.co_js.JsonSerializerDefault
import com.lanberix.streamline.co_js.ReferenceFieldsProviderDefault
import com.lanberix.streamline.co_js.wrapper.JSCustomFieldWrapper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.js.ExceptionListener
import com.lanberix.streamline.domain.js.JSEnvironment

import org.apache.commons.lang3.ArrayUtils

class InstanceWrapperPrepareTask(
        private val customFieldsFragment: CustomFieldsFragment,
        private val customInstance: CustomInstance?,
        private val freshFields: List<CField>) {

    private val logger: Logger = LoggerFactory.getLogger(InstanceWrapperPrepareTask::class.java)
    private val jsonSerializer: JsonSerializer = JsonSerializerDefault()

    fun applyDefaultScript(environment: JSEnvironment) {
        freshFields.forEach { field ->
            val defaultValueScript = field.defaultValueScript
            if (!TextUtils.isEmpty(defaultValueScript)) {
                val fieldWrapper = JSCustomFieldWrapper(customFieldsFragment.server, field)
                // When there is no instance, Int.MIN_VALUE is passed as the instance id.
                fieldWrapper.referenceFieldsProvider = ReferenceFieldsProviderDefault(customFieldsFragment.server, customFieldsFragment.co, customInstance?.ciID ?: Int.MIN_VALUE)
                fieldWrapper.jsonSerializer = jsonSerializer
                // This binding must come before compileScript, or the script would act on the
                // previously bound field.
                environment.changeFieldOnRuntime("field", fieldWrapper)

                val script: String = COBakedJSScriptsFactory.getDefaultValueScript(defaultValueScript)
                // If the script fails, it is retried once with the text in single quotes, so a
                // bare abc becomes 'abc'. The retry passes no listener, so a second failure is not
                // handled here.
                environment.compileScript(script, object : ExceptionListener {
                    override fun onException(e: Exception) {
                        // Retry with the default value treated as a string literal
                        val fallbackScript: String = COBakedJSScriptsFactory.getDefaultValueScript("'$defaultValueScript'")
                        environment.compileScript(fallbackScript)
                    }
                })
            }
        }
    }

    /**
     * The lookups below run after findAndApplyDynamic, so they see the value it set. A field is
     * looked up only when it is non-empty and its display data is missing.
     */
    fun applyDynamicParameters() {
        freshFields.forEach { field ->
            COFieldHelper.findAndApplyDynamic(field, customInstance)
            if (field.type == CFType.REFERENCE_TO_LIST && !field.isEmpty) {
                val rtlValues = (field as CFReferenceToList).defaultValueAsRTL
                // An RTL default of null skips the lookup, and only an empty, non-null list
                // triggers it.
                if (rtlValues != null && rtlValues.isEmpty()) {
                    constructRTLDefaultValueFromValue(field)
                }
            }
            if (field.type == CFType.REFERENCE && !field.isEmpty) {
                val cfReference = field as CFReference
                val visualValue = cfReference.visualValue
                if (visualValue == null || visualValue.length == 0) {
                    constructReferenceDefaultValueFromValue(cfReference)
                }
            }
        }
    }

    /**
     * Only an Int value is looked up, and any other type is skipped silently. A failed lookup is
     * logged and leaves defaultValue unchanged.
     */
    private fun constructReferenceDefaultValueFromValue(field: CFReference) {
        val resourceID = field.valueBySpecifyType as? Int
        resourceID?.let {
            try {
                val referenceValue = customFieldsFragment.fieldProvider.getReferenceDetails(customFieldsFragment.server, customFieldsFragment.co, customInstance, field, resourceID)
                field.defaultValue = jsonSerializer.toJson(referenceValue)
            } catch (e: Exception) {
                logger.toError("constructReferenceDefaultValueFromValue: failed for resourceId=$resourceID field=${field.alias}: ${e.message}")
            }
        }
    }

    private fun constructRTLDefaultValueFromValue(field: CFReferenceToList) {
        // Returns early with no form. Without an instance, Int.MIN_VALUE is passed as the instance id.
        customFieldsFragment.customForm ?: return
        // The stored ids are boxed from IntArray into an Integer array before they are passed to
        // getRTLValues.
        val idsToObject = ArrayUtils.toObject(field.valueBySpecifyType as IntArray)
        val rtlValues = customFieldsFragment.fieldProvider.getRTLValues(customFieldsFragment.server,
                customFieldsFragment.co.id, customInstance?.ciID ?: Int.MIN_VALUE,
                field, customFieldsFragment.customForm!!.id, idsToObject)
        // A null result leaves the existing defaultValue as it is.
        rtlValues?.let {
            field.defaultValue = jsonSerializer.toJson(rtlValues)
        }
    }

    /**
     * Unlike applyDefaultScript, this wrapper gets no reference provider or serializer. For each
     * of the three rules, a manual change by the user wins over the script, and each skipped rule
     * is logged.
     */
    fun applyStateScripts(environment: JSEnvironment) {
        freshFields.forEach { field ->
            val wrapper = JSCustomFieldWrapper(customFieldsFragment.server, field)
            environment.changeFieldOnRuntime("field", wrapper)

            if(!field.isManuallyChangedMandatory)
            {
                applyRuleRequired(environment, field)
            }
            else
            {
                logger.toError("Do not apply state script, required rule is only modified manually for " + field.alias)
            }
            if(!field.isManuallyChangedVisibility)
            {
                applyRuleHidden(environment, field)
            }
            else
            {
                logger.toError("Do not apply state script, visibility rule is only modified manually for " + field.alias)
            }
            if(!field.isManuallyChangedReadonly)
            {
                applyRuleReadonly(environment, field)
            }
            else
            {
                logger.toError("Do not apply state script, readonly rule is only modified manually for " + field.alias)
            }
        }
    }

    private fun applyRuleRequired(environment: JSEnvironment, field: CField) {
        val script = field.requiredScript
        // A script that is empty or equal to "false" in any case, such as "FALSE", runs nothing
        // and leaves the current state alone.
        if (!TextUtils.isEmpty(script) && !script.equals("false", ignoreCase = true)) {
            val exec = COBakedJSScriptsFactory.getFieldRequiredScript(environment, script)
            environment.compileScript(exec)
        }
    }

    private fun applyRuleHidden(environment: JSEnvironment, field: CField) {
        val script = field.hiddenScript
        if (!TextUtils.isEmpty(script) && !script.equals("false", ignoreCase = true)) {
            val exec = COBakedJSScriptsFactory.getFieldHiddenScript(environment, script)
            environment.compileScript(exec)
        }
    }

    private fun applyRuleReadonly(environment: JSEnvironment, field: CField) {
        val script = field.readOnlyScript
        if (!TextUtils.isEmpty(script) && !script.equals("false", ignoreCase = true)) {
            val exec = COBakedJSScriptsFactory.getFieldReadOnlyScript(environment, script)
            environment.compileScript(exec)
        }
    }

    /**
     * For each field that has dependents and is itself empty, the fragment is asked to lock those
     * dependents, with the whole freshFields list passed along. Fields that are not empty are not
     * unlocked here.
     */
    fun lockEmptyDependentFields() {
        freshFields.forEach { field ->
            val dependentFields = field.dependentFields
            if (dependentFields?.isNotEmpty() == true) {
                if (field.isEmpty) customFieldsFragment.lockDependentFields(freshFields, field, true)
            }
        }
    }
}
