/*
 * Supplies pages of records that a reference field can point to. They come from the server when
 * the device is online and from the local database otherwise. init must run before anything else:
 * it loads the referenced custom object and view, then builds optional conditions from the
 * reference qualifier, the view filter, the view's content sort and the first dependent-from
 * field. getRecordsPart uses the server and falls back to local data on network errors. The local
 * path keeps a running dbOffset across calls, which clearCache or resetOffset sets back to zero.
 * getReferenceValue turns a chosen record into the value stored in the field.
 */
package com.lanberix.streamline.ui.dialog.reference.vm

import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.presenter.quick_search.FilterParser
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.presenter.quick_search.SearchProvider
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomFieldProvider
import com.lanberix.streamline.co.providers.CustomInstanceProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co.utils.CustomFilterHelper
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.CustomView
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.ext.LayoutSortOrder
import com.lanberix.streamline.co_core.ext.ReferenceValue
import com.lanberix.streamline.co_core.field.CFReference
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_core.mapper.toDomain
import com.lanberix.streamline.core.controller.NetworkManager
import com.lanberix.streamline.core.exception.StatusException
import com.lanberix.streamline.core.helper.NetworkHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.entity.AliasCondition
import com.lanberix.streamline.domain.entity.Limit
import com.lanberix.streamline.domain.entity.OrderByField
import com.lanberix.streamline.domain.entity.RecordParts
import com.lanberix.streamline.domain.entity.ValueCondition
import com.lanberix.streamline.domain.global_scripts.GlobalScriptExecutor
import com.lanberix.streamline.domain.js.JSEnvironment

class RecordsRetrieverImpl(
    private val logger: Logger,
    private val coProvider: COProvider,
    private val instanceProvider: CustomInstanceProvider,
    private val fieldProvider: CustomFieldProvider,
    private val viewProvider: CustomViewProvider,
    private val networkManager: NetworkManager,
    private val globalScriptExecutor: GlobalScriptExecutor,
    private val searchProvider: SearchProvider,
    private val filterParser: FilterParser,
) : RecordsRetriever {

    /**
     * Position in the local database of the next batch to read. Only the local path advances it,
     * by syncLimit each time, and it persists between getRecordsPart calls, so the next call
     * continues where the last one stopped.
     */
    private var dbOffset: Int = 0

    /**
     * These are assigned only in init; reading them before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var customObject: CustomObject
    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private lateinit var cfReference: CFReference
    private lateinit var customView: CustomView
    private lateinit var layoutCells: List<LayoutCell>
    private lateinit var server: String

    /**
     * Each condition stays null when its source is missing or could not be built, and
     * createSearchConditions then skips it.
     */
    private var qualifierCondition: ValueCondition? = null
    private var viewFilterCondition: ValueCondition? = null
    private var sortCondition: ValueCondition? = null
    private var dependentFieldCondition: ValueCondition? = null

    /**
     * Read once, when the object is constructed, and used as the page size on both the server and
     * local paths.
     */
    override val syncLimit: Int = instanceProvider.getInstancesSyncLimit()

    override suspend fun init(
        server: String,
        cfReference: CFReference,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
    ) {
        this.server = server
        this.cfReference = cfReference
        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields

        // customObject and customView must be loaded before the init* calls below, because all
        // three read them.
        customObject = coProvider.getCustomBy(cfReference.coID, server)
        customView = viewProvider.getResource(server, cfReference.coID, cfReference.viewID)
        layoutCells = customView.layout?.cells ?: emptyList()

        initConditionsFromFilters()
        initSortCondition()
        initDependentFieldCondition()
    }

    /**
     * Both filter conditions are built in one JS environment. An exception is logged and
     * swallowed, so any condition not yet assigned keeps its previous value.
     */
    private suspend fun initConditionsFromFilters() {
        var environment: JSEnvironment? = null
        try {
            environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(
                server, customObject, ownerInstanceFields, ownerInstance
            )

            // Global scripts run on the environment first, so the filter simplification below is
            // evaluated against an environment those scripts have already run on.
            globalScriptExecutor.execute(environment)

            val qualifier = cfReference.qualifier ?: ""
            val parsedQualifier = simplifyJS(environment, qualifier)
            qualifierCondition = filterParser.getConditions(customObject, parsedQualifier)

            val filter = customView.filter?.condition ?: ""
            val parsedFilter = simplifyJS(environment, filter)
            viewFilterCondition = filterParser.getConditions(customObject, parsedFilter)

        } catch (e: Exception) {
            logger.toError(e)
        } finally {
            // Released in finally even when parsing throws. It stays null only when creating the
            // environment itself failed.
            environment?.release()
        }
    }

    private fun simplifyJS(environment: JSEnvironment, script: String): String {
        // Scripts without JS are passed to the parser unchanged.
        return if (CustomFilterHelper.containsJS(script)) {
            CustomFilterHelper.simplifyJS(script, environment)
        } else
            script
    }

    private fun initSortCondition() {
        // Without a content sort, sortCondition is left as it was.
        val contentSort = customView.layout?.contentSort ?: return
        val field = contentSort.field
        val fieldId = field.id

        val orderField = customObject.getCopyCustomFieldBy(fieldId)
        // Null when the sort field does not exist on the referenced object, which leaves
        // sortCondition null.
        val orderByField = orderField?.let {
            OrderByField(
                0,
                it.alias,
                it.type.toDomain(),
                contentSort.direction == LayoutSortOrder.A_Z,
            )
        }

        sortCondition = orderByField
    }

    /**
     * Restricts referenced records to those matching the owner's value. For example, owner alias
     * "sites" with fill value "42" gives the condition site_id = "42". Nothing is set unless both
     * the mapped alias and the value are found.
     */
    private fun initDependentFieldCondition() {
        val dependentFrom = getFirstDependentFromField() ?: return
        val queryFieldAlias = getDependentFieldAlias(dependentFrom)
        val ownerFieldAlias = dependentFrom.alias

        val ownerFieldValue = findDependentFieldValue(ownerFieldAlias)

        if (queryFieldAlias != null && ownerFieldValue != null) {
            dependentFieldCondition = AliasCondition(
                0,
                queryFieldAlias,
                "=",
                ownerFieldValue,
            )
        }
    }

    // Maps a owner field alias to the alias used for filtering the referenced records
    private fun getDependentFieldAlias(dependentFrom: CField?): String? {
        // Any alias other than the four listed is used unchanged.
        val dependentFieldAlias = when (dependentFrom?.alias) {
            "sites" -> "site_id"
            "users" -> "user_id"
            "zones" -> "zone_id"
            "regions" -> "region_id"
            else -> dependentFrom?.alias
        }

        return dependentFieldAlias
    }

    private fun findDependentFieldValue(fieldAlias: String?): String? {
        // Takes the first fill parameter with a matching alias, or null when none matches.
        return ownerInstance.fillParameters.firstOrNull { it.alias == fieldAlias }?.value
    }

    /**
     * When the server throws a StatusException, the code falls back to local data only if
     * NetworkHelper classifies it as a network error. Other status errors return an empty list,
     * and exceptions of other types propagate.
     */
    override fun getRecordsPart(page: Int, query: String): List<RecordItem> {
        return if (!networkManager.isInternetAvailable) {
            getLocalInstancesPart(query)
        } else {
            try {
                getServerInstancesPart(page, query)
            } catch (e: StatusException) {
                logger.toError(e)
                if (NetworkHelper.isNetworkError(e)) {
                    getLocalInstancesPart(query)
                } else {
                    emptyList()
                }
            }
        }
    }

    private fun getServerInstancesPart(page: Int, query: String): List<RecordItem> {
        // For example, page 2 with a syncLimit of 50 gives offset 100. This path never reads or
        // changes dbOffset.
        val offset = page * syncLimit

        // The query and paging are handed to the server call; the locally built conditions are not
        // used here.
        val referenceItems = fieldProvider.getVariantsForReferenceOnServer(
            server,
            ownerInstance,
            cfReference,
            query,
            offset,
        )

        val items = referenceItems.map {
            RecordItem(
                customObject = customObject,
                customInstance = it,
                layoutCells = layoutCells,
            )
        }

        return items
    }

    // Pages through the local database until enough records pass the query filter or no records are left
    private fun getLocalInstancesPart(query: String): List<RecordItem> {
        val resultItems = mutableListOf<RecordItem>()

        var conditions = createSearchConditions(dbOffset)

        // Each batch is appended whole, so the result can exceed syncLimit. For example, with a
        // limit of 50, batches yielding 30 and then 40 matches return 70 items.
        while (resultItems.size < syncLimit) {
            // The loop stops as soon as no stored record lies at or past the current offset, which
            // ends an otherwise endless search.
            if (instanceProvider.getCountByConditions(server, customObject.id, conditions) <= 0) {
                break
            }

            val filteredItems = getLocalFilteredInstances(conditions, query)
            resultItems.addAll(filteredItems)

            // The offset advances by a full batch however many records passed the query, so the
            // next call resumes after the last batch read.
            dbOffset += syncLimit
            conditions = createSearchConditions(dbOffset)
        }

        return resultItems
    }

    private fun getLocalFilteredInstances(
        conditions: List<ValueCondition>,
        query: String
    ): List<RecordItem> {
        val instances = instanceProvider.getAllInstancesByConditions(
            server, customObject.id, conditions, RecordParts.DYNAMICS
        )

        val resultItems = instances.map {
            RecordItem(
                customObject = customObject,
                customInstance = it,
                layoutCells = layoutCells,
            )
        }

        // The text query is applied in memory after the database read, which is why a batch can
        // yield fewer than syncLimit items.
        return searchProvider.filterByQuery(resultItems, query)
    }

    private fun getFirstDependentFromField(): CField? {
        // Only the first dependent-from id is used; any further ids are ignored.
        if (cfReference.dependentFrom.isNullOrEmpty()) return null

        val fieldId = cfReference.dependentFrom[0]
        return ownerObject.getCopyCustomFieldBy(fieldId)
    }

    /**
     * The filter conditions come first, then a Limit of syncLimit records starting at the given
     * offset.
     */
    private fun createSearchConditions(offset: Int): List<ValueCondition> {
        val conditions = mutableListOf<ValueCondition>()

        sortCondition?.let { conditions.add(it) }
        dependentFieldCondition?.let { conditions.add(it) }
        qualifierCondition?.let { conditions.add(it) }
        viewFilterCondition?.let { conditions.add(it) }

        conditions.add(Limit(0, syncLimit, offset))

        return conditions
    }

    override fun getReferenceValue(recordItem: RecordItem): ReferenceValue {
        // The display text is built from the referenced object, the view layout, the chosen
        // instance and the field's displayFormat.
        val referenceValue = fieldProvider.makeInstanceName(
            customObject,
            customView.layout,
            recordItem.instance,
            cfReference.displayFormat,
        )

        return ReferenceValue(
            customObject.id,
            recordItem.instance,
            referenceValue,
        )
    }

    /**
     * Sets the local paging back to the start and clears whatever searchProvider holds, so the
     * next local read begins from offset 0.
     */
    override fun clearCache() {
        resetOffset()
        searchProvider.clear()
    }

    override fun resetOffset() {
        dbOffset = 0
    }
}
