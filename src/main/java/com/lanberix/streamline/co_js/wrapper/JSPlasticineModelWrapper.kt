/*
 * Exposes one CustomObject to scripts for querying and creating records. Queries are
 * JSPlasticineQuery objects built over that object and the optional script context. Single records
 * go through the JSCustomObjectWrapper's create or build and are wrapped in JSCustomRecordWrapper,
 * and both insert paths run FieldsValidator. massInsert builds CustomInstance objects itself and
 * adds creation metadata to each one; it then saves them all in one ciProvider call and refreshes
 * the view headers. The services massInsert uses are fetched from DependencyInjector on each call
 * and are not kept as fields.
 */
package com.lanberix.streamline.co_js.wrapper

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.OfflineEdit
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.co_core.field.LastDbOperation
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper
import com.lanberix.streamline.co_js.FieldsValidator
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.util.DateUtils
import com.lanberix.streamline.utils.Generation

import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject

class JSPlasticineModelWrapper(
    private val context: JSCustomContext?,
    private val currentUser: JSPlasticineUserWrapper?,
    private val objectWrapper: JSCustomObjectWrapper
) {

    private val customObject: CustomObject = objectWrapper.customObject

    /**
     * Get object id
     */
    val id: Int = customObject.id

    private val viewWrapper: JSCustomViewWrapper? = context?.view

    /**
     * Getting all objects according to the search by parameters.
     */
    fun find(): JSPlasticineQuery {
        return JSPlasticineQuery(customObject, context = context, searchArgs = NativeObject())
    }

    /**
     * Getting all objects according to the search by parameters.
     */
    fun find(searchArgs: NativeObject): JSPlasticineQuery {
        return JSPlasticineQuery(customObject, context = context, searchArgs = searchArgs)
    }

    /**
     * Find and return the first object that satisfies the search parameters.
     */
    fun findOne(searchArgs: NativeObject): JSPlasticineQuery {
        // Calls first() on the query and then returns the query itself, so the caller gets a
        // JSPlasticineQuery and not a record.
        val query = JSPlasticineQuery(customObject, context, searchArgs)
        query.first()
        return query
    }

    /**
     * Creates and write locally an array of objects according to the passed parameters.
     */
    fun massInsert(args: Any?): NativeArray {
        // Input that is not an array is rejected with a JavaScriptException wrapping an
        // IllegalArgumentException; each array element is then cast to NativeObject, and an
        // element of any other type throws ClassCastException.
        if (args !is NativeArray) {
            val exceptionMessage = "Illegal massInsert API usage - the argument has to have the array type"
            throw JavaScriptException(
                IllegalArgumentException(exceptionMessage)
            )
        }
        val deviceManager: DeviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java)
        val configProvider: ConfigProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        val ciProvider: CustomInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        val positionsRepository = DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
        val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        // Each array element becomes one CustomInstance, in array order; the device position, the
        // current date and the current user are read again for every element.
        val customInstances = args.map {
            val fieldsParams = parseFieldsPairs(it as NativeObject)
            val params = fieldsParams.toMutableList()
            // The metadata pairs are appended after the script-supplied pairs and mark the record
            // as mass-created.
            params.add(AliasValuePair("__last_db_op", LastDbOperation.MassCreate.value))
            val point = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition())
            // Coordinates are added only when the current position maps to a point; otherwise the
            // record gets no p_lat or p_lon pair.
            if (point != null) {
                params.add(AliasValuePair("p_lat", point.latitude.toString()))
                params.add(AliasValuePair("p_lon", point.longitude.toString()))
            }
            val createdAt = with(DateUtils) { deviceManager.currentRealDate.formatCreateUpdatedAt() }
            params.add(AliasValuePair("created_at", createdAt))
            // Falls back to -1 when there is no current user for this object's server.
            val userId = userProvider.getCurrentUser(customObject.server)?.id ?: -1
            params.add(AliasValuePair("created_by", userId))
            return@map createCustomInstance(deviceManager, configProvider, params)
        }
        // The IDs returned by ciProvider.massInsert are what the script receives, wrapped in a
        // NativeArray.
        val ids = ciProvider.massInsert(customObject.server, customInstances).toTypedArray()
        // View headers are updated with the new instances as the first list and an empty second
        // list.
        ciProvider.updateViewHeaders(customObject.server, customObject, customInstances, emptyList(), false)
        return NativeArray(ids)
    }

    /**
     * Creates and writes locally an object according to the passed parameters.
     */
    fun insert(args: NativeObject): JSCustomRecordWrapper? {
        val instanceWrapper = objectWrapper.create(args)
        return if (instanceWrapper != null) {
            // All validation messages are joined into one IllegalArgumentException; when create
            // returns null, this method returns null without validating.
            FieldsValidator.validateFields(customObject.server, instanceWrapper.allCurrentFields).apply {
                if (isNotEmpty()) {
                    throw IllegalArgumentException(this.joinToString())
                }
            }
            JSCustomRecordWrapper(instanceWrapper, customObject.server)
        } else {
            null
        }
    }

    fun insert(recordWrapper: JSCustomRecordWrapper, args: NativeObject): JSCustomRecordWrapper {
        // Validation runs before saveLocally, so a record that fails it is not saved.
        FieldsValidator.validateFields(customObject.server, recordWrapper.instanceWrapper.allCurrentFields).apply {
            if (isNotEmpty()) {
                throw IllegalArgumentException(this.joinToString())
            }
        }
        recordWrapper.instanceWrapper.saveLocally()
        return recordWrapper
    }

    /**
     * Creates an object in memory according to the passed parameters without saving it locally.
     */
    fun build(args: NativeObject): JSCustomRecordWrapper? {
        // Unlike insert, build runs no field validation.
        val instanceWrapper = objectWrapper.build(args)
        return if (instanceWrapper != null) {
            JSCustomRecordWrapper(instanceWrapper, customObject.server)
        } else {
            null
        }
    }

    fun setOptions(args: NativeObject?) {
        // Does nothing when no current user was supplied; otherwise passes this object's id
        // together with the options.
        currentUser?.setOptions(id, args)
    }

    private fun parseFieldsPairs(args: NativeObject): List<AliasValuePair> {
        return args.entries.map {
            // Keys are converted to strings, and values are kept as the raw script values.
            AliasValuePair(it.key.toString(), it.value)
        }
    }

    private fun createCustomInstance(
        deviceManager: DeviceManager, configProvider: ConfigProvider, pairs: List<AliasValuePair>
    ): CustomInstance {
        // The new ID serves both as the instance ID and as input to the fill parameters, and the
        // timestamp is taken from deviceManager.currentRealDate.time.
        val ciID = Generation.newCustomInstanceID(configProvider)
        val timestamp = deviceManager.currentRealDate.time
        val fillParams = COFieldHelper.makeCustomFillParameters(customObject.server, customObject, pairs, ciID)
        // New instances start in CREATING status with a CREATE offline edit attached.
        return CustomInstance(customObject.server, customObject.id, ciID, timestamp, fillParams, InstanceStatuses.CREATING)
            .also {
                it.offlineEdit = OfflineEdit(OfflineEdit.Type.CREATE)
            }
    }
}
