/*
 * Backs a dialog for picking records for a reference-to-list field. load stores the owner context,
 * reads quick-search settings and the title on the IO dispatcher, and publishes an OnLoad state.
 * It then initializes the RecordsRetriever, seeds the selection from the field and loads the first
 * page. Pages are fetched by page index and the current search query; selected records are listed
 * first and filtered out of the fetched pages. The loading and search coroutines share recordsData
 * and the page counters, and each cancels the other before replacing the list. The UI observes
 * state, records, progress flags and toasts through LiveData, and applyChanges writes the
 * selection back into the field's default value before notifying the listener.
 */
package com.lanberix.streamline.ui.dialog.rtl.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lanberix.streamline.R
import com.lanberix.streamline.co.builders.JSEnvironmentHelper
import com.lanberix.streamline.co.providers.COProvider
import com.lanberix.streamline.co.providers.CustomPermissionProvider
import com.lanberix.streamline.co_core.CustomInstance
import com.lanberix.streamline.co_core.CustomObject
import com.lanberix.streamline.co_core.ext.ReferenceToListValue
import com.lanberix.streamline.co_core.field.CFReferenceToList
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.core.controller.ConfigProvider
import com.lanberix.streamline.core.controller.L10NProvider
import com.lanberix.streamline.core.helper.ConfigHelper
import com.lanberix.streamline.domain.Logger
import com.lanberix.streamline.domain.base.Toast
import com.lanberix.streamline.domain.base.ToastType
import com.lanberix.streamline.ui.dialog.rtl.OnRTLDialogClickListener
import com.lanberix.streamline.ui.dialog.rtl.list.RTLListItem
import com.lanberix.streamline.ui.fragments.SingleLiveEvent
import com.lanberix.streamline.utils.Converter

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RTLDialogViewModelImpl(
    private val logger: Logger,
    private val recordsRetriever: RecordsRetriever,
    private val coProvider: COProvider,
    private val permissionProvider: CustomPermissionProvider,
    private val configProvider: ConfigProvider,
    private val l10n: L10NProvider,
) : RTLDialogViewModel() {

    /**
     * Carries OnLoad, ScrollToTop and Close; Close is emitted after each listener callback so the
     * view can dismiss the dialog.
     */
    private val viewState = MutableLiveData<ViewState>()
    private val toast = SingleLiveEvent<Toast>()

    // Events
    private var onClickListener: OnRTLDialogClickListener? = null

    // States
    private var currentPageIndex = 0
    private var readOnly = false

    private var title = ""
    private var subtitle = ""

    // Quick search
    private var minQueryLength = 0
    private var searchDelay = 0
    private var searchHint = ""

    /**
     * searchQuery is what page fetches filter by, while oldSearchQuery is assigned only after a
     * search coroutine completes, so it holds the last finished search and drives duplicate
     * skipping and whether clearSearch must reload.
     */
    private var searchQuery = ""
    private var oldSearchQuery = ""
    private val searchProgress = MutableLiveData<Boolean>()
    private var searchJob: Job? = null
    private val loadingProgress = MutableLiveData<Boolean>()
    private var loadingJob: Job? = null

    /**
     * selectedIds and selectedRecords are kept in step by onRecordCheckedChanged; the set drives
     * filtering and checked state, the list keeps selection order and display data.
     */
    private var selectedIds: MutableSet<Int> = mutableSetOf()
    private var selectedRecords: MutableList<RTLListItem> = mutableListOf()

    /**
     * The same mutable list instance is posted to records each time, so observers receive one
     * reference that this class keeps mutating.
     */
    private val recordsData: MutableList<RTLListItem> = mutableListOf()
    private val records = MutableLiveData<List<RTLListItem>>()

    private lateinit var server: String
    private lateinit var cfRtl: CFReferenceToList

    private lateinit var ownerObject: CustomObject
    private lateinit var ownerInstance: CustomInstance
    private lateinit var ownerInstanceFields: List<CField>
    private var ownerFormId: Int = 0

    override fun observeViewState(owner: LifecycleOwner, onChanged: (ViewState) -> Unit) {
        viewState.observe(owner) {
            onChanged(it)
        }
    }

    override fun observeRecords(owner: LifecycleOwner, onChanged: (List<RTLListItem>) -> Unit) {
        records.observe(owner) {
            onChanged(it)
        }
    }

    override fun observeSearchProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        searchProgress.observe(owner) {
            onChanged(it)
        }
    }

    override fun observeLoadingProgress(owner: LifecycleOwner, onChanged: (Boolean) -> Unit) {
        loadingProgress.observe(owner) {
            onChanged(it)
        }
    }

    override fun observeToast(owner: LifecycleOwner, onChanged: (String, String, ToastType) -> Unit) {
        toast.observe(owner) {
            onChanged(it.title, it.message, it.type)
        }
    }

    override val hasSearchQuery: Boolean
        get() = searchQuery.isNotBlank()

    override val searchInProgress: Boolean
        get() = searchProgress.value ?: false

    override val loadingInProgress: Boolean
        get() = loadingProgress.value ?: false

    override val isReadOnly: Boolean
        get() = readOnly

    override fun load(
        server: String,
        cfRtl: CFReferenceToList,
        ownerObject: CustomObject,
        ownerInstance: CustomInstance,
        ownerInstanceFields: List<CField>,
        ownerFormId: Int,
        isReadOnly: Boolean,
        onClickListener: OnRTLDialogClickListener?
    ) {
        this.server = server
        this.cfRtl = cfRtl

        this.ownerObject = ownerObject
        this.ownerInstance = ownerInstance
        this.ownerInstanceFields = ownerInstanceFields
        this.ownerFormId = ownerFormId

        readOnly = isReadOnly

        this.onClickListener = onClickListener

        // Runs on viewModelScope, so LiveData values are set on the main thread while config,
        // localization and retriever setup run on IO.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                initQuickSearch()
                loadTitle()
            }

            // Display basic info
            viewState.value = ViewState.OnLoad(
                title,
                subtitle,
                searchHint,
                recordsRetriever.syncLimit / 2,
                TimeUnit.SECONDS.toMillis(searchDelay.toLong()),
                (!isReadOnly && canCreate())
            )

            // The retriever must be initialized before any page is fetched, so this completes
            // before the first load starts.
            withContext(Dispatchers.IO) {
                recordsRetriever.init(
                    server,
                    cfRtl,
                    ownerObject,
                    ownerInstance,
                    ownerInstanceFields,
                    ownerFormId
                )
            }

            // Selection is seeded before the first page so already selected ids are filtered out
            // of it.
            initSelectedIds()

            // Launched as a child and kept in loadingJob so a search can cancel it.
            loadingJob = launch {
                loadFirstRecordsPage()
            }
        }
    }

    /**
     * Chooses local setting keys when the user may change them, otherwise the server keys;
     * defaults are a 2 second delay and 3 characters. The hint is assembled as start text, the
     * minimum length, then end text, separated by spaces.
     */
    private fun initQuickSearch() {
        val allowedToChangeQuickSearchSettings = ConfigHelper.isAllowedToChangeQuickSearchSettings(configProvider)
        if (allowedToChangeQuickSearchSettings) {
            searchDelay = configProvider.getIntBy("settingQuickSearchInputDelay", 2)
            minQueryLength = configProvider.getIntBy("settingQuickSearchCharsNumber", 3)
        } else {
            // If the user is not allowed to change the settings locally, we should take into account the settings received from the server
            searchDelay = configProvider.getIntBy(KEY_SEARCH_DELAY_SERVER, 2)
            minQueryLength = configProvider.getIntBy(KEY_MIN_QUERY_LENGTH_SERVER, 3)
        }

        searchHint = "${l10n.getStringFor(R.string.hint_quick_search_start)} "
        searchHint += "$minQueryLength "
        searchHint += l10n.getStringFor(R.string.hint_quick_search_end)
    }

    private fun loadTitle() {
        title = cfRtl.name
    }

    /**
     * Returns false when the target custom object is unknown or is a system object; otherwise asks
     * the permission provider with a JS environment built from the owner context, releasing that
     * environment afterwards.
     */
    private fun canCreate(): Boolean {
        val coID = cfRtl.coID
        val customObject = coProvider.getCustomBy(coID, server) ?: return false
        if (customObject.isSystem) return false
        val jsEnvironment = JSEnvironmentHelper.makeFor(
            server,
            customObject,
            ownerObject,
            ownerInstance,
            ownerInstanceFields
        )
        val canCreate = permissionProvider.canCreate(jsEnvironment, server, customObject.id)
        jsEnvironment.release()
        return canCreate
    }

    /**
     * Ids come from the field value when it is an IntArray, else an empty set; selected rows come
     * from the parsed default value, each marked checked.
     */
    private fun initSelectedIds() {
        selectedIds = (cfRtl.getValueBySpecifyType() as? IntArray)?.toHashSet() ?: hashSetOf()
        selectedRecords = (cfRtl.getDefaultValueAsRTL()?.toListItems() ?: listOf()).toMutableList()
    }

    /**
     * Null visual values become an empty name and null fill parameters an empty list.
     */
    private fun List<ReferenceToListValue>.toListItems(): MutableList<RTLListItem> {
        return this.map {
            RTLListItem(it.id, it.visualValue ?: "", true, it.fillParameters ?: emptyList())
        }.toMutableList()
    }

    /**
     * The page index is incremented before fetching, so the first call after a fresh load requests
     * page 1 with the current search query.
     */
    override fun loadNextRecordsPart() {
        loadingJob = viewModelScope.launch {
            currentPageIndex++

            loadingProgress.value = true

            val records = getRecordsPartWithoutSelected()
            appendRecords(records)

            loadingProgress.value = false
        }
    }

    private fun appendRecords(records: List<RTLListItem>) {
        recordsData.addAll(records)
        this.records.value = recordsData
    }

    /**
     * A record not present in recordsData is still selected, but with an empty name and no fill
     * parameters.
     */
    override fun onRecordCheckedChanged(id: Int, checked: Boolean) {
        viewModelScope.launch {
            val recordData = recordsData.find { it.id == id }

            recordData?.isChecked = checked

            if (checked) {
                selectedIds.add(id)
                selectedRecords.add(
                    RTLListItem(
                        id,
                        recordData?.name ?: "",
                        true,
                        recordData?.fillParameters ?: emptyList()
                    )
                )
            } else {
                selectedIds.remove(id)
                selectedRecords.removeIf { it.id == id }
            }
        }
    }

    override fun createRecord() {
        viewModelScope.launch {
            onClickListener?.onCreate()

            viewState.value = ViewState.Close
        }
    }

    override fun applyChanges() {
        viewModelScope.launch {
            updateFieldDefaultValue()

            onClickListener?.onApply(selectedIds.toIntArray())

            viewState.value = ViewState.Close
        }
    }

    /**
     * Stores the selected records as JSON, or an empty string when nothing is selected.
     */
    private fun updateFieldDefaultValue() {
        cfRtl.defaultValue = if (selectedRecords.isNotEmpty()) {
            Converter.toJSON(selectedRecords.map {
                ReferenceToListValue(it.id, it.fillParameters, it.name)
            })
        } else {
            ""
        }
    }

    override fun closeDialog() {
        viewModelScope.launch {
            onClickListener?.onClose()

            viewState.value = ViewState.Close
        }
    }

    /**
     * A trimmed query equal to the last finished search is ignored. A query shorter than
     * minQueryLength is ignored only while no search is active: with a minimum of 3, typing "ab"
     * does nothing, but shortening "abc" to "ab" still searches.
     */
    override fun onSearchChanged(newValue: String) {
        viewModelScope.launch {
            val query = newValue.trim()

            when {
                query == oldSearchQuery -> {
                    return@launch
                }

                query.length < minQueryLength && oldSearchQuery.isBlank() -> return@launch

                else -> {
                    // Any running page load is cancelled and its progress flag cleared so it
                    // cannot append into the list the search is rebuilding.
                    loadingJob?.cancel()
                    loadingProgress.value = false

                    searchJob?.cancel()
                    searchJob = launch {
                        searchFirstRecordsPage(query)
                        oldSearchQuery = query
                    }
                }
            }
        }
    }

    /**
     * Restarts paging from page 0 and rebuilds recordsData from scratch. With a query, selected
     * records are not filtered out; they are marked checked, and items equal to a selectedRecords
     * entry move to the front in selection order while the rest keep their order, since sortedWith
     * is stable.
     */
    private suspend fun searchFirstRecordsPage(query: String) {
        currentPageIndex = 0
        recordsRetriever.resetOffset()
        searchQuery = query

        searchProgress.value = true

        recordsData.clear()

        if (hasSearchQuery) {
            val records = getRecordsPart()

            // Update records checked state
            records.forEach {
                it.isChecked = selectedIds.contains(it.id)
            }

            // Sort records
            val indexedSelectedRecords = selectedRecords.withIndex().associate { it.value to it.index }

            val sortedRecords = records.sortedWith(
                compareBy { indexedSelectedRecords[it] ?: Int.MAX_VALUE }
            )

            recordsData.addAll(sortedRecords)
        } else {
            recordsData.addAll(selectedRecords)
            recordsData.addAll(getRecordsPartWithoutSelected())
        }

        recordsData.let {
            records.value = it
        }

        viewState.value = ViewState.ScrollToTop

        searchProgress.value = false
    }

    /**
     * Stops any pending search; the list is reloaded only when a completed search is currently
     * shown.
     */
    override fun clearSearch() {
        viewModelScope.launch {
            searchJob?.cancel()

            searchQuery = ""
            searchProgress.value = false

            if (oldSearchQuery.isNotBlank()) {
                loadingJob?.cancel()
                oldSearchQuery = ""
                recordsData.clear()
                records.value = emptyList()

                loadingJob = launch {
                    loadFirstRecordsPage()
                }
            }
        }
    }

    /**
     * When there is neither a selection nor a fetched record, an error toast about missing local
     * data is shown and the current list is left unchanged.
     */
    private suspend fun loadFirstRecordsPage() {
        currentPageIndex = 0
        recordsRetriever.resetOffset()

        loadingProgress.value = true

        val records = getRecordsPartWithoutSelected()

        // Sync control
        if (selectedRecords.isEmpty() && records.isEmpty()) {
            showToast(ToastType.ERROR, l10n.getStringFor(R.string.co_warning_no_local_data))
        } else {
            recordsData.clear()
            recordsData.addAll(selectedRecords)
            recordsData.addAll(records)

            records.let {
                this.records.value = recordsData
            }

            viewState.value = ViewState.ScrollToTop
        }

        loadingProgress.value = false
    }

    /**
     * Drops records already shown at the top as selected.
     */
    private suspend fun getRecordsPartWithoutSelected(): List<RTLListItem> {
        return getRecordsPart().filter { !selectedIds.contains(it.id) }
    }

    /**
     * Fetches on IO using the current page index and search query.
     */
    private suspend fun getRecordsPart(): List<RTLListItem> {
        return withContext(Dispatchers.IO) {
            recordsRetriever.getRecordsPart(currentPageIndex, searchQuery)
        }
    }

    /**
     * WARNING gets the title "Warning"; every other type gets "Error".
     */
    override fun showToast(type: ToastType, message: String) {
        val toast = when (type) {
            ToastType.WARNING -> Toast("Warning", message, type)
            else -> Toast("Error", message, type)
        }
        this.toast.value = toast
    }

    /**
     * Cancels both jobs before clearing the retriever cache so no coroutine fetches after cleanup.
     */
    override fun onCleared() {
        super.onCleared()

        loadingJob?.cancel()
        searchJob?.cancel()

        recordsRetriever.clearCache()
    }

    private val TAG = RTLDialogViewModelImpl::class.qualifiedName

    /**
     * Server-provided keys, read only when local changes to the quick search settings are not
     * allowed.
     */
    private val KEY_SEARCH_DELAY_SERVER = "input_delay_to_perform_search"
    private val KEY_MIN_QUERY_LENGTH_SERVER = "number_of_chars_to_perform_search"
}
