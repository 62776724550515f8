/*
 * Gives scripts the operations of one custom object: building records, inserting them one at a
 * time or in bulk, and querying them. Queries are JSPlasticineQuery objects tied to the same
 * custom object and context. Single inserts check fields with FieldsValidator and throw
 * IllegalArgumentException listing every error. massInsert assembles CustomInstance objects itself
 * from each script object plus system fields, stores them in one provider call and then updates
 * view headers. setOptions passes the options to the current user wrapper and does nothing when
 * there is none.
 */
package com.lanberix.streamline.co_js

import com.lanberix.common.injector.DependencyInjector
import com.lanberix.common.injector.RepositoryProvider
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl
import com.lanberix.streamline.co.utils.COFieldHelper
import com.lanberix.streamline.co_core.AliasValuePair
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.OfflineEdit
import com.lanberix.streamline.co_core.ext.InstanceStatuses
import com.lanberix.streamline.co_core.field.LastDbOperation
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.DeviceManager
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl
import com.lanberix.streamline.core.controller.provider.UserProviderImpl
import com.lanberix.streamline.domain.util.DateUtils
import com.lanberix.streamline.utils.Generation

import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject

/**
 * @suppress
 */
class JSPlasticineModelWrapper(
    private val context: JSCustomContext?,
    private val currentUser: JSPlasticineUserWrapper?,
    private val objectWrapper: JSCustomObjectWrapper
) {
    /**
     * These values are read once when the wrapper is constructed and reused by every call.
     */
    private val customObject = objectWrapper.customObject
    private val id = customObject.id
    private val viewWrapper = context?.view

    private fun createCustomInstance(
        deviceManager: DeviceManager,
        configProvider: ConfigProvider,
        pairs: List<AliasValuePair>
    ): CustomInstance {
        // The same new id is used for the instance and for building its field parameters, so the
        // fields belong to the record being created. updatedAt is the device's current real date
        // in milliseconds, and the CREATING status together with a CREATE offline edit marks the
        // record as created locally.
        val newCustomInstanceID = Generation.newCustomInstanceID(configProvider)
        val currentRealDate = deviceManager.currentRealDate
        val time = currentRealDate.time
        return CustomInstance(
            server = customObject.server,
            customObjectId = customObject.id,
            customInstanceID = newCustomInstanceID,
            updatedAt = time,
            currentFields = COFieldHelper.makeCustomFillParameters(
                server = customObject.server,
                customObject = customObject,
                fieldsPairs = pairs,
                customInstanceID = newCustomInstanceID
            ),
            status = InstanceStatuses.CREATING
        ).apply {
            offlineEdit = OfflineEdit(
                type = OfflineEdit.Type.CREATE
            )
        }
    }

    /**
     * Each property key becomes an alias through toString, the value keeps its JS value, and the
     * list follows the order of the entries iteration.
     */
    private fun parseFieldsPairs(args: NativeObject): List<AliasValuePair> {
        val fieldPairs = ArrayList<AliasValuePair>(args.size)

        args.entries.forEach {
            fieldPairs.add(AliasValuePair(it.key.toString(), it.value))
        }
        return fieldPairs
    }

    /**
     * Returns null when objectWrapper.build yields no record.
     */
    fun build(args: NativeObject): JSCustomRecordWrapper? {
        val customRecord = objectWrapper.build(args)
        return if (customRecord != null) {
            JSCustomRecordWrapper(
                customRecordWrapper = customRecord,
                server = customObject.server
            )
        } else
            null
    }

    /**
     * An empty NativeObject is passed as the search arguments when the script gives none.
     */
    fun find(): JSPlasticineQuery {
        return JSPlasticineQuery(
            customObject,
            context,
            NativeObject()
        )
    }

    fun find(searchArgs: NativeObject): JSPlasticineQuery {
        return JSPlasticineQuery(
            customObject,
            context,
            searchArgs
        )
    }

    fun findOne(searchArgs: NativeObject): JSPlasticineQuery {
        val query = JSPlasticineQuery(
            customObject,
            context,
            searchArgs
        )
        // first() is called on the query before it is returned, and the caller receives the query
        // itself rather than a record.
        query.first()
        return query
    }

    /**
     * Get id of this CustomObject
     *
     * @return [Int] value of current CustomObject id
     */
    fun getId() = id

    fun insert(recordWrapper: JSCustomRecordWrapper, args: NativeObject): JSCustomRecordWrapper {
        // The record is validated before it is saved locally, so a record that fails validation is
        // not stored.
        val errors =
            FieldsValidator.validateFields(
                server = customObject.server,
                fields = recordWrapper.instanceWrapper.allCurrentFields
            )
        if (errors.isNotEmpty())
            throw IllegalArgumentException(errors.joinToString())
        recordWrapper.instanceWrapper.saveLocally()
        // The same wrapper that was passed in is returned after saving.
        return recordWrapper
    }

    /**
     * The instance returned by objectWrapper.create is validated and wrapped; a null from create
     * gives null.
     */
    fun insert(args: NativeObject): JSCustomRecordWrapper? {
        val instanceWrapper = objectWrapper.create(args)
        return if (instanceWrapper != null) {
            val errors =
                FieldsValidator.validateFields(
                    server = customObject.server,
                    fields = instanceWrapper.allCurrentFields
                )
            if (errors.isNotEmpty())
                throw IllegalArgumentException(errors.joinToString())
            JSCustomRecordWrapper(
                customRecordWrapper = instanceWrapper,
                server = customObject.server
            )
        } else
            null
    }

    /**
     * Insert list of records
     *
     * @param args [NativeArray] of JS Objects with fields for insert, for example:
     * [{f_header: 'v1', f_header1: 'v2'}, {f_header: 'v3'}]
     *
     * @return [NativeArray] of created instance ids
     */
    fun massInsert(args: NativeArray): NativeArray {
        val deviceManager = DependencyInjector.getInstance(DeviceManagerImpl::class.java)
        val configProvider = DependencyInjector.getInstance(ConfigProviderImpl::class.java)
        val customInstanceProvider =
            DependencyInjector.getInstance(CustomInstanceProviderImpl::class.java)
        val positionsRepository =
            DependencyInjector.getInstance(RepositoryProvider::class.java).positionsRepository
        val userProvider = DependencyInjector.getInstance(UserProviderImpl::class.java)
        // Each element is cast to NativeObject, so an element that is not a JS object throws
        // ClassCastException. The system fields are appended after the script's own fields.
        val customInstances = args.map {
            val fields = parseFieldsPairs(it as NativeObject).toMutableList()
            fields.add(AliasValuePair("__last_db_op", LastDbOperation.MassCreate.value))

            // Coordinates are added only when the current position maps to a point; otherwise
            // p_lat and p_lon are left out.
            DeviceLocationPointMapper.fromPosition(positionsRepository.actualPosition)?.let { point ->
                fields.add(AliasValuePair("p_lat", point.latitude.toString()))
                fields.add(AliasValuePair("p_lon", point.longitude.toString()))
            }

            fields.add(
                AliasValuePair(
                    "created_at",
                    DateUtils.formatCreateUpdatedAt(deviceManager.currentRealDate)
                )
            )
            // When the server has no current user, created_by is set to -1.
            fields.add(
                AliasValuePair(
                    "created_by",
                    userProvider.getCurrentUser(customObject.server)?.id ?: -1
                )
            )

            createCustomInstance(
                deviceManager,
                configProvider,
                fields
            )
        }

        // The ids returned by the provider's bulk insert are turned into the array given back to
        // the script.
        val customInstanceIds = customInstanceProvider.massInsert(customObject.server, customInstances).toTypedArray()

        // View headers are refreshed for the newly created instances only after they have been
        // stored.
        customInstanceProvider.updateViewHeaders(
            customObject.server,
            customObject,
            customInstances,
            listOf(),
            false
        )
        return NativeArray(customInstanceIds)
    }

    /**
     * Set configurations for current CustomObject
     *
     * @param args configuration to set
     */
    fun setOptions(args: NativeObject?) {
        // Options are stored against this custom object's id and are dropped when there is no
        // current user.
        currentUser?.setOptions(id, args)
    }

}
