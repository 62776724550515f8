/*
 * Resolves one target's object, view and layout cells, then turns the target's filter, the view's
 * filter, the view's content sort and the field's first dependency into optional query conditions.
 * getRecordsPart chooses the source on each call: the server path pages by the page argument,
 * while the local path keeps its own running offset in dbOffset and ignores page. Both paths wrap
 * results as GlobRefItem with the same object and layout cells, and getReferenceValue turns a
 * chosen record into the stored value. clearCache or resetOffset must be called before a new local
 * listing should start again from the first row.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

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
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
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

/**
 * Loads the records offered by one target (referenceItem) of a global reference field. It reads
 * from the server when online and from the local database otherwise. init must run before any
 * other member is used, because most state is lateinit.
 */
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
     * Database row offset for the local path; it persists between calls so each offline load
     * continues after the rows already scanned.
     */
    private var dbOffset: Int = 0

    private lateinit var server: String
    private lateinit var cfGlobRef: CFGlobalReference
    private lateinit var referenceItem: CFGlobalReferenceItem
    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private lateinit var customObject: CustomObject
    private lateinit var customView: CustomView
    private lateinit var layoutCells: List<LayoutCell>

    /**
     * Each condition may stay null; createSearchConditions drops the null ones from the query.
     */
    private var qualifierCondition: ValueCondition? = null
    private var viewFilterCondition: ValueCondition? = null
    private var sortCondition: ValueCondition? = null
    private var dependentFieldCondition: ValueCondition? = null

    /**
     * Read once at construction; it is both the page size and the size of each local database
     * window.
     */
    override val syncLimit: Int = instanceProvider.instancesSyncLimit

    /**
     * The referenced object and view are those of the chosen reference item, not of the field
     * itself, which may point to several objects.
     */
    override suspend fun init(
        server: String,
        cfGlobRef: CFGlobalReference,
        referenceItem: CFGlobalReferenceItem,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>
    ) {
        this.server = server
        this.cfGlobRef = cfGlobRef
        this.referenceItem = referenceItem
        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields

        // Object and view come from the reference item's coID and viewID.
        customObject = coProvider.getCustomBy(referenceItem.coID, server)
        customView = viewProvider.getResource(server, referenceItem.coID, referenceItem.viewID)
        // A view without a layout gives an empty cell list, not null.
        layoutCells = customView.layout?.cells ?: emptyList()

        // These run after customObject and customView are set, because all three read them.
        initConditionsFromFilters()
        initSortCondition()
        initDependentFieldCondition()
    }

    /**
     * The item's filter plays the part of a reference qualifier. On any failure the error is
     * logged and conditions not yet built stay null.
     */
    private suspend fun initConditionsFromFilters() {
        // Declared outside the try so the finally block can release an environment even when a
        // later step throws.
        var environment: JSEnvironment? = null
        try {
            environment = JSEnvironmentHelper.makeForFillParameterHolderWithoutUI(
                server, customObject, ownerInstanceFields, ownerInstance
            )

            // Global scripts run in the same environment that the filters are simplified against
            // below.
            globalScriptExecutor.execute(environment)

            val qualifier = simplifyJS(environment, referenceItem.filter ?: "")
            qualifierCondition = filterParser.getConditions(customObject, qualifier)

            // If the qualifier step throws, this line is never reached and viewFilterCondition
            // also stays null.
            val viewFilter = simplifyJS(environment, customView.filter?.condition ?: "")
            viewFilterCondition = filterParser.getConditions(customObject, viewFilter)
        } catch (e: Exception) {
            logger.toError(e)
        } finally {
            environment?.release()
        }
    }

    private fun simplifyJS(environment: JSEnvironment, script: String): String {
        // Scripts without JS are passed to the parser unchanged.
        return if (CustomFilterHelper.containsJS(script)) {
            CustomFilterHelper.simplifyJS(script, environment)
        } else {
            script
        }
    }

    private fun initSortCondition() {
        val contentSort = customView.layout?.contentSort ?: return
        // The sort field is looked up in the target object; an unknown id leaves sortCondition
        // null.
        val field = customObject.getCopyCustomFieldBy(contentSort.field.id)

        sortCondition = field?.let {
            // The direction flag is true only for A_Z; any other direction gives false.
            OrderByField(
                0,
                it.alias,
                it.type.toDomain(),
                contentSort.direction == LayoutSortOrder.A_Z,
            )
        }
    }

    /**
     * Only the first dependentFrom field is used, and only when the owner instance has a value
     * for it.
     */
    private fun initDependentFieldCondition() {
        val dependentFrom = getFirstDependentFromField() ?: return
        // The query side uses the mapped alias, while the owner's value is looked up by the
        // original alias; for example owner field "sites" holding "42" gives the condition site_id
        // = "42".
        val queryFieldAlias = getDependentFieldAlias(dependentFrom)
        val ownerFieldValue = findDependentFieldValue(dependentFrom.alias)

        if (queryFieldAlias != null && ownerFieldValue != null) {
            dependentFieldCondition = AliasCondition(0, queryFieldAlias, "=", ownerFieldValue)
        }
    }

    private fun getDependentFieldAlias(dependentFrom: CField): String? {
        // Four plural aliases map to their id columns; any other alias is queried as is.
        return when (dependentFrom.alias) {
            "sites" -> "site_id"
            "users" -> "user_id"
            "zones" -> "zone_id"
            "regions" -> "region_id"
            else -> dependentFrom.alias
        }
    }

    private fun findDependentFieldValue(fieldAlias: String?): String? {
        // The first fill parameter with a matching alias wins; no match gives null, and then no
        // condition is built.
        return ownerInstance.fillParameters.firstOrNull { it.alias == fieldAlias }?.value
    }

    private fun getFirstDependentFromField(): CField? {
        val dependentFrom = cfGlobRef.dependentFrom
        // A null or empty dependency list means no dependent condition.
        if (dependentFrom.isNullOrEmpty()) return null

        return ownerObject.getCopyCustomFieldBy(dependentFrom[0])
    }

    /**
     * Offline, or after a network error, the local database is used. Other StatusExceptions give
     * an empty list.
     */
    override fun getRecordsPart(page: Int, query: String): List<GlobRefItem> {
        // Offline, the page argument is not used; local paging relies on dbOffset.
        return if (!networkManager.isInternetAvailable) {
            getLocalInstancesPart(query)
        } else {
            try {
                getServerInstancesPart(page, query)
            } catch (e: StatusException) {
                logger.toError(e)
                // Only network errors fall back to the local database, which continues from the
                // current dbOffset.
                if (NetworkHelper.isNetworkError(e)) {
                    getLocalInstancesPart(query)
                } else {
                    emptyList()
                }
            }
        }
    }

    private fun getServerInstancesPart(page: Int, query: String): List<GlobRefItem> {
        // Server offset is derived from the page; with a syncLimit of 50, page 2 starts at record
        // 100.
        val offset = page * syncLimit

        // The reference item carries the field id (set when the target was chosen) with the
        // target's object and view.
        val referenceValues = fieldProvider.getVariantsForReferenceOnServer(
            server,
            ownerInstance,
            referenceItem,
            query,
            offset,
        )

        return referenceValues.map {
            GlobRefItem(
                customObject = customObject,
                customInstance = it,
                layoutCells = layoutCells,
            )
        }
    }

    // Pages through the local database until enough records pass the query filter or none are left
    private fun getLocalInstancesPart(query: String): List<GlobRefItem> {
        val resultItems = mutableListOf<GlobRefItem>()

        var conditions = createSearchConditions(dbOffset)

        // Whole windows are added, so the result can exceed syncLimit; with a limit of 50, windows
        // yielding 30 and then 40 matches return 70 items.
        while (resultItems.size < syncLimit) {
            // The count uses the same conditions as the fetch, so the loop ends once a window
            // reports no rows.
            if (instanceProvider.getCountByConditions(server, customObject.id, conditions) <= 0) {
                break
            }

            resultItems.addAll(getLocalFilteredInstances(conditions, query))

            // The offset advances by a full window whether or not its rows passed the query
            // filter.
            dbOffset += syncLimit
            conditions = createSearchConditions(dbOffset)
        }

        return resultItems
    }

    private fun getLocalFilteredInstances(
        conditions: List<ValueCondition>,
        query: String
    ): List<GlobRefItem> {
        val instances = instanceProvider.getAllInstancesByConditions(
            server, customObject.id, conditions, RecordParts.DYNAMICS
        )

        val items = instances.map {
            GlobRefItem(
                customObject = customObject,
                customInstance = it,
                layoutCells = layoutCells,
            )
        }

        // The query filter is applied in memory after the database window is read, so one window
        // can yield fewer than syncLimit items.
        return searchProvider.filterByQuery(items, query)
    }

    private fun createSearchConditions(offset: Int): List<ValueCondition> {
        // Null conditions are dropped; Limit, always present, restricts each fetch to one window
        // starting at offset.
        return listOfNotNull(
            sortCondition,
            dependentFieldCondition,
            qualifierCondition,
            viewFilterCondition,
            Limit(0, syncLimit, offset)
        )
    }

    /**
     * The value keeps the referenced object's id, which a global reference needs to tell its
     * targets apart.
     */
    override fun getReferenceValue(recordItem: RecordItem): ReferenceValue {
        // The display name is built from the target view's layout and the reference item's display
        // format.
        val name = fieldProvider.makeInstanceName(
            customObject,
            customView.layout,
            recordItem.instance,
            referenceItem.displayFormat,
        )

        return ReferenceValue(customObject.id, recordItem.instance, name)
    }

    override fun clearCache() {
        // Besides the offset, the search provider's state is cleared.
        resetOffset()
        searchProvider.clear()
    }

    override fun resetOffset() {
        dbOffset = 0
    }
}
