/*
 * Turns a custom instance into a JS wrapper that carries a list of field copies filled from the
 * instance, along with a saver and reference lookup helpers. The mode chooses the field list:
 * either only the fields the instance has fill values for, or every model field. All
 * single-instance overloads funnel into the four-argument wrap, which attaches a
 * CustomInstanceSaver, this class as JSON serializer and a JSCustomProvider. The list overload
 * shares one JS environment across all of its wrappers.
 */
package com.lanberix.streamline.co_js.delegates

import android.util.SparseArray

import com.lanberix.streamline.co.delegates.CustomInstanceSaver
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.JsonSerializer
import com.lanberix.streamline.co_js.wrapper.JSCustomContext
import com.lanberix.streamline.co_js.wrapper.JSCustomInstanceWrapper
import com.lanberix.streamline.domain.js.JSEnvironment
import com.lanberix.streamline.js.JSEnvironmentCore
import com.lanberix.streamline.utils.Converter

/**
 * JS CO instance wrap delegate
 *
 * @constructor Wraps Custom instance for JS engine
 *
 * @param customObject Source custom object
 * @param server Server ID
 * @param viewId Input fields source view ID
 */
class CustomInstanceWrapDelegate(private val customObject: CustomObject,
                                 private val server: String,
                                 private val viewId: Int,
                                 private val viewGroupId: String?) : JsonSerializer {

    /**
     * Field templates indexed by field id and built once per delegate; if an id repeats, the last
     * field put under it is kept.
     */
    private val sourceFields = SparseArray<CField>(customObject.fieldsSize).apply {
        customObject.makeFieldsList().forEach { put(it.id, it) }
    }

    fun wrap(instance: CustomInstance, mode: WrapFieldsMode = WrapFieldsMode.RECORD_DYNAMICS_ONLY)
            : JSCustomInstanceWrapper {

        // With no environment and no context, the saver gets a null action and a parent field id
        // of -1.
        return wrap(instance, mode, null, null)
    }

    fun wrap(instance: CustomInstance, mode: WrapFieldsMode = WrapFieldsMode.RECORD_DYNAMICS_ONLY,
             context: JSCustomContext? = null)
            : JSCustomInstanceWrapper {

        return wrap(instance, mode, null, context)
    }

    fun wrap(instance: CustomInstance, mode: WrapFieldsMode = WrapFieldsMode.RECORD_DYNAMICS_ONLY,
             environment: JSEnvironment?, context: JSCustomContext?)
            : JSCustomInstanceWrapper {

        val fields = getFilledCFields(instance, mode)
        return JSCustomInstanceWrapper(server, customObject, environment, fields, instance).apply {

            // The saver receives the same field list the wrapper holds; the parent field id falls
            // back to -1 when there is no context or the context has no parent field.
            defineInstanceSaver(CustomInstanceSaver(server, customObject, instance, viewId, viewGroupId,
                    fields, context?.cAction, context?.parentField?.id ?: -1))
            setJsonSerializer(this@CustomInstanceWrapDelegate)
            setReferenceFieldsProvider(JSCustomProvider(customObject, server, instance))
        }
    }

    override fun toJson(referenceDetails: Any?): String {
        return Converter.toJSON(referenceDetails)
    }

    private fun getFilledCFields(instance: CustomInstance, mode: WrapFieldsMode): ArrayList<CField> {

        return when(mode) {
            WrapFieldsMode.RECORD_DYNAMICS_ONLY -> makeFieldsFromRecordDynamics(instance)
            else -> makeFieldsIncludingEmpty(instance)
        }
    }

    private fun makeFieldsFromRecordDynamics(instance: CustomInstance): ArrayList<CField> {
        // Fill values whose id has no model field are skipped; for example, values for ids 3 and 9
        // with only field 3 in the model produce one field.
        val result = ArrayList<CField>(instance.fillParameters.size)
        instance.fillParameters.forEach {
            val field = sourceFields[it.id]
            if(field != null) {
                // Each value is applied to a clone so the shared templates in sourceFields stay
                // unchanged from one wrap to the next.
                val clone = field.clone()
                COFieldHelper.applyDynamic(clone, it)
                result.add(clone)
            }
        }
        return result
    }

    private fun makeFieldsIncludingEmpty(instance: CustomInstance): ArrayList<CField> {

        // Values are applied directly to the list that makeFieldsList returns, and fields without
        // a fill value are kept as well.
        return customObject.makeFieldsList().onEach { field -> COFieldHelper.findAndApplyDynamic(field, instance) }
    }

    fun wrap(list: List<CustomInstance>, mode: WrapFieldsMode = WrapFieldsMode.RECORD_DYNAMICS_ONLY): Array<JSCustomInstanceWrapper> {

        // One environment serves every wrapper in the list and is released once all of them are
        // built.
        val environment = JSEnvironmentCore.Builder(server).buildEnvironment()
        val result = Array(list.size) { wrap(list[it], mode, environment, null) }
        environment.release()
        return result
    }

    enum class WrapFieldsMode {

        WITH_EMPTY_MODEL_FIELDS,
        RECORD_DYNAMICS_ONLY
    }
}
