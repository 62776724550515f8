/*
 * Runs a dialog that lists records so the user can pick a value for a global reference field, with
 * paging and quick search. `load` stores the context and reads the search settings, title and view
 * appearance off the main thread. It then publishes an `OnLoad` state, initializes the records
 * retriever and loads the first page. Each page flows from `recordsRetriever` through
 * `getRecordsPart`, which marks the current value as checked and applies appearance rules, into
 * `recordsData` for observers. Paging, searching and clearing share `currentPageIndex`,
 * `searchQuery` and the two jobs, and selecting or deleting reports to the listener and emits
 * `Close`.
 */
package com.lanberix.streamline.ui.dialog.global_reference.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomAppearancesProvider
import com.lanberix.streamline.co.providers.CustomViewProvider
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule
import com.lanberix.streamline.co_core.field.CFGlobalReference
import com.lanberix.streamline.co_core.field.CFGlobalReferenceItem
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.fragments.SingleLiveEvent

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GlobalReferenceDialogViewModelImpl(
    private val logger: Logger,
    private val recordsRetriever: RecordsRetriever,
    private val coProvider: COProvider,
    private val viewProvider: CustomViewProvider,
    private val configProvider: ConfigProvider,
    private val appearancesProvider: CustomAppearancesProvider,
    private val l10n: L10NProvider
) : GlobalReferenceDialogViewModel() {

    private val TAG = GlobalReferenceDialogViewModelImpl::class.qualifiedName

    /**
     * Server-side config keys, read only when local quick search settings may not be changed.
     */
    private val KEY_SEARCH_DELAY_SERVER: String = "input_delay_to_perform_search"
    private val KEY_MIN_QUERY_LENGTH_SERVER: String = "number_of_chars_to_perform_search"

    private val viewState = MutableLiveData<ViewState>()

    private val toast = SingleLiveEvent<Toast>()

    /**
     * These are set only by `load`. Paging, searching or clicking before `load` reaches an
     * uninitialized `lateinit` and throws.
     */
    private lateinit var server: String
    private lateinit var cfGlobRef: CFGlobalReference
    private lateinit var referenceItem: CFGlobalReferenceItem
    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private var onRecordSelectListener: OnRecordSelectListener? = null

    private var title: String = ""
    /**
     * `searchQuery` is the filter sent to the retriever. `oldSearchQuery` is updated only after a
     * search job finishes, and repeated or too-short input is compared against it.
     */
    private var searchQuery: String = ""
    private var oldSearchQuery: String = ""
    private var searchHint: String = ""
    private var searchDelay: Int = 0
    private var minQueryLength: Int = 0
    private val searchProgress = MutableLiveData<Boolean>()
    private val loadingProgress = MutableLiveData<Boolean>()

    private val recordsData = MutableLiveData<List<GlobRefItem>>()

    /**
     * Page passed to the retriever. It is reset to 0 by every first-page load and incremented
     * before each following page.
     */
    private var currentPageIndex: Int = 0

    private lateinit var appearanceRules: List<AppearanceRule>
    override lateinit var cellLayout: CustomLayout

    private var loadingJob: Job? = null
    private var searchJob: Job? = null

    override val hasSearchQuery: Boolean
        get() = searchQuery.isNotEmpty()

    override val searchInProgress: Boolean
        get() = searchProgress.value ?: false

    override val loadingInProgress: Boolean
        get() = loadingProgress.value ?: false


    override fun observeViewState(owner: LifecycleOwner, onChanged: (viewState: ViewState) -> Unit) {
        viewState.observe(owner, { onChanged(it) })
    }

    override fun observeRecords(owner: LifecycleOwner, onChanged: (records: List<GlobRefItem>) -> Unit) {
        recordsData.observe(owner, { onChanged(it) })
    }

    override fun observeSearchProgress(owner: LifecycleOwner, onChanged: (inProgress: Boolean) -> Unit) {
        searchProgress.observe(owner, { onChanged(it) })
    }

    override fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (inProgress: Boolean) -> Unit) {
        loadingProgress.observe(owner, { onChanged(it) })
    }

    override fun observeToast(owner: LifecycleOwner, onChanged: (title: String, message: String, type: ToastType) -> Unit) {
        toast.observe(owner, {
            onChanged(it.title, it.message, it.type)
        })
    }


    override fun load(
        server: String, cfGlobRef: CFGlobalReference, referenceItem: CFGlobalReferenceItem,
        ownerObject: CustomObject, ownerInstance: CustomInstance, ownerInstanceFields: List<CField>,
        onRecordSelectListener: OnRecordSelectListener?
    ) {
        this.server = server
        this.cfGlobRef = cfGlobRef
        this.referenceItem = referenceItem
        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields
        this.onRecordSelectListener = onRecordSelectListener

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                initQuickSearch()
                loadTitle()
                initViewAppearance()
            }

            // With a `syncLimit` of 50 the visible threshold is 25. A `searchDelay` of 2 seconds
            // becomes 2000 ms.
            viewState.value =
                ViewState.OnLoad(
                    title = title,
                    searchHint = searchHint,
                    visibleThreshold = (recordsRetriever.syncLimit / 2),
                    searchDelay = TimeUnit.SECONDS.toMillis(searchDelay.toLong())
                )

            // The retriever must be initialized with the same context before any page is
            // requested.
            withContext(Dispatchers.IO) {
                recordsRetriever.init(
                    server, cfGlobRef, referenceItem, ownerObject, ownerInstance, ownerInstanceFields
                )
            }

            // This is launched inside the load coroutine, so it runs only after `init` returns.
            // Keeping it as `loadingJob` lets a search cancel it.
            loadingJob = launch {
                loadFirstRecordsPage()
            }
        }
    }

    private fun initQuickSearch() {
        // When local changes are allowed, the user settings win. Otherwise the server keys are
        // used, with the same defaults of 2 seconds and 3 characters.
        if (ConfigHelper.isAllowedToChangeQuickSearchSettings(configProvider)) {
            searchDelay = configProvider.getIntBy("settingQuickSearchInputDelay", 2)
            minQueryLength = configProvider.getIntBy("settingQuickSearchCharsNumber", 3)
        } else {
            searchDelay = configProvider.getIntBy(KEY_SEARCH_DELAY_SERVER, 2)
            minQueryLength = configProvider.getIntBy(KEY_MIN_QUERY_LENGTH_SERVER, 3)
        }

        // The hint wraps the minimum length between two localized parts, for example start text,
        // then 3, then end text.
        searchHint = "${l10n.getStringFor(R.string.hint_quick_search_start)} $minQueryLength" +
                " ${l10n.getStringFor(R.string.hint_quick_search_end)}"
    }

    private fun loadTitle() {
        val customObject = coProvider.getCustomBy(referenceItem.coID, server)
        title = "${cfGlobRef.name?.toString()}: ${customObject.name}"
    }

    /**
     * `cellLayout` and `appearanceRules` come from the configured view. A missing appearance
     * leaves an empty rule list, so records are shown unstyled.
     */
    private fun initViewAppearance() {
        val view = viewProvider.getResource(server, referenceItem.coID, referenceItem.viewID)
        val appearance = appearancesProvider.getResource(server, referenceItem.coID, view.appearance)
        appearanceRules = appearance?.rules ?: emptyList()

        cellLayout = view.layout
    }

    /**
     * The index is bumped before fetching, so after the first page (0) the first call asks for
     * page 1.
     */
    override fun loadNextRecordsPart() {
        loadingJob = viewModelScope.launch {
            ++currentPageIndex

            loadingProgress.value = true

            val moreRecords = getRecordsPart()
            appendRecords(moreRecords)

            loadingProgress.value = false
        }
    }

    /**
     * Builds a new list instead of changing the old one, so observers receive a fresh value with
     * all pages so far.
     */
    private fun appendRecords(moreRecords: List<GlobRefItem>) {
        val records = recordsData.value ?: emptyList()
        recordsData.value = records + moreRecords
    }

    /**
     * Only ids in the currently shown list are found. An unknown id does nothing and the dialog
     * stays open.
     */
    override fun onRecordClick(id: Int) {
        viewModelScope.launch {
            (recordsData.value ?: emptyList()).firstOrNull { it.id == id }?.let {
                val refValue = recordsRetriever.getReferenceValue(it as RecordItem)
                onRecordSelectListener?.onSelect(refValue)

                viewState.value = ViewState.Close
            }
        }
    }

    /**
     * Selecting `null` tells the listener to clear the reference, then the dialog closes.
     */
    override fun onDeleteClick() {
        viewModelScope.launch {
            onRecordSelectListener?.onSelect(null)

            viewState.value = ViewState.Close
        }
    }

    override fun onSearchChanged(newValue: String) {
        viewModelScope.launch {
            val query = newValue.trim()

            // Whitespace-only edits trim to the same query and are skipped.
            if (query == oldSearchQuery) {
                return@launch
            }

            // With `minQueryLength` 3 and no prior search, typing "ab" is ignored. After a search
            // for "abc", shortening to "ab" or "" still searches, so the filter can be widened
            // again.
            if (query.length < minQueryLength && oldSearchQuery.isBlank()) {
                return@launch
            }

            // Stops any page still loading so it can't append unfiltered records to the search
            // results.
            loadingJob?.cancel()
            loadingProgress.value = false

            searchJob?.cancel()
            searchJob = launch {
                searchFirstRecordsPage(query)

                // Runs only if the search was not cancelled. A cancelled search leaves the
                // previous query as the comparison point.
                oldSearchQuery = query
            }
        }
    }

    /**
     * Restarts paging from page 0 under the new query and replaces the list rather than appending
     * to it.
     */
    private suspend fun searchFirstRecordsPage(query: String) {
        currentPageIndex = 0
        recordsRetriever.resetOffset()

        searchQuery = query

        searchProgress.value = true

        val records = getRecordsPart()
        recordsData.value = records

        viewState.value = ViewState.ScrollToTop

        searchProgress.value = false
    }

    /**
     * Always stops a pending search. The unfiltered list is reloaded only if a search had
     * finished, since otherwise the shown records were never filtered.
     */
    override fun clearSearch() {
        viewModelScope.launch {
            searchJob?.cancel()
            searchQuery = ""
            searchProgress.value = false

            if (oldSearchQuery.isNotBlank()) {
                loadingJob?.cancel()
                oldSearchQuery = ""

                recordsData.value = emptyList()

                loadingJob = launch {
                    loadFirstRecordsPage()
                }
            }
        }
    }

    private suspend fun loadFirstRecordsPage() {
        currentPageIndex = 0
        recordsRetriever.resetOffset()

        loadingProgress.value = true

        val records = getRecordsPart()
        recordsData.value = records

        viewState.value = ViewState.ScrollToTop

        loadingProgress.value = false
    }

    /**
     * Reads `currentPageIndex` and `searchQuery` at call time, so callers set them first, and does
     * the fetch and styling on the IO dispatcher.
     */
    private suspend fun getRecordsPart(): List<GlobRefItem> = withContext(Dispatchers.IO) {
        val records = recordsRetriever.getRecordsPart(currentPageIndex, searchQuery)

        // the record matching the current reference value is shown as checked
        val refValID = cfGlobRef.referenceValue?.id
        records.forEach {
            it.isChecked =
                if (refValID == null) {
                    false
                } else {
                    it.id == refValID
                }

            // Appearance is applied per page, so records appended later are styled the same way.
            it.applyAppearance(appearanceRules)
        }

        records
    }

    override fun showToast(type: ToastType, message: String) {
        // Only `WARNING` gets its own title. Every other type is shown as "Error".
        val title = when (type) {
            ToastType.WARNING -> "Warning"
            else -> "Error"
        }

        toast.value = Toast(title, message, type)
    }


    /**
     * Stops both jobs so no page or search writes after the ViewModel is cleared, and drops the
     * retriever's cached records.
     */
    override fun onCleared() {
        super.onCleared()

        loadingJob?.cancel()
        searchJob?.cancel()
        recordsRetriever.clearCache()
    }
}
