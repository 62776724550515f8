/*
 * Builds the view for a dialog that shows a searchable list of records, loads more as the user
 * scrolls and reports user actions to a GridViewDialogUIListener. createView inflates the layout
 * and wires the header, search field, list and close button. It must run before any other public
 * method, because every view field is lateinit and is only set there. User actions go out through
 * the listener: search text after a pause, clear and close taps, load-more requests from
 * scrolling, and record taps by id. The owner pushes state back in through setters such as
 * updateRecords, setRecordsLoading and the visibility toggles.
 */
package com.lanberix.streamline.co_js.ui_utils.grid_dialog

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.co.presenter.quick_search.RecordItem
import com.lanberix.streamline.co_core.CustomLayout
import com.lanberix.streamline.co_core.ext.LayoutCell
import com.lanberix.streamline.co_core.field.CField
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.list.OnRecordItemClickListener
import com.lanberix.streamline.co_js.ui_utils.grid_dialog.list.RecordsAdapter
import com.lanberix.streamline.extensions.setVisible
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.RecyclerViewDirectionScrollListener
import com.lanberix.streamline.ui.widget.RecyclerViewEndlessScrollListener
import com.lanberix.streamline.ui.widget.customtable.CellInlineEdit
import java.util.Timer
import java.util.TimerTask

class GridViewDialogUI(
    private val uiListener: GridViewDialogUIListener
) {

    private lateinit var context: Context

    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private lateinit var btnClose: ImageView

    private lateinit var noSearchResults: View
    private lateinit var searchEdit: EditText
    private lateinit var searchProgress: View
    private lateinit var searchStop: View

    private lateinit var recordsAdapter: RecordsAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var endlessScrollListener: RecyclerViewEndlessScrollListener
    private lateinit var recyclerView: RecyclerView

    /**
     * Read once, when initRecyclerView builds the endless scroll listener, so it must be set
     * before createView; changing it later has no effect.
     */
    var visibleThreshold: Int = 5
    /**
     * Read each time a new timer is scheduled, so a change applies from the next edit onward.
     */
    var searchDelay: Long = 2000L

    /**
     * Only onItemClick forwards anything, passing the record's id to uiListener. The edit queries
     * all answer false, and the edit callbacks throw UnsupportedOperationException.
     */
    private val onRecordItemClickListener: OnRecordItemClickListener =
        object : OnRecordItemClickListener {
            override fun onReferenceFieldClick(cell: LayoutCell) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onBooleanFieldClick(cell: LayoutCell, currentValue: TextView) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onEnumFieldClick(cell: LayoutCell, currentValue: TextView) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onDateTimeFieldClick(cell: LayoutCell, currentValue: TextView) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onSignatureFieldClick(cell: LayoutCell) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onJournalFieldClick(cell: LayoutCell) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onAutonumberFieldClick() {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onRTLFieldClick(cell: LayoutCell, currentValue: TextView) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun isEditForbidden(): Boolean {
                return false
            }

            override fun editableFieldsWithPencilIcons(): Boolean {
                return false
            }

            override fun canStartInlineEditing(field: CField): Boolean {
                return false
            }

            override fun isCurrentlyEditing(field: CField): Boolean {
                return false
            }

            override fun onStartInlineEditing(cellInlineEdit: CellInlineEdit) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onContinueInlineEditing(cellInlineEdit: CellInlineEdit) {
                throw UnsupportedOperationException("editing mode is not implemented")
            }

            override fun onFinishInlineEditing(
                cell: LayoutCell, textField: EditText, currentValue: TextView
            ): Boolean {
                return false
            }

            override fun isEditable(cell: LayoutCell): Boolean {
                return false
            }

            override fun isEditable(cell: LayoutCell, showReason: Boolean): Boolean {
                return false
            }

            override fun onItemClick(item: RecordItem, position: Int) {
                uiListener.onRecordClick(item.id)
            }
        }

    // Reports the search text once it has stayed unchanged for searchDelay ms
    private val delayedTextWatcher = object : TextWatcher {

        // Holds the timer of the latest edit; it is replaced on every edit, so at most one pending
        // report stays live.
        private var timer: Timer? = null

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(
            newValue: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Cancelling here, before afterTextChanged schedules a new timer, makes each keystroke
            // restart the countdown. Typing "a" then "b" 500 ms apart with searchDelay 2000
            // reports only "ab", 2000 ms after the "b".
            timer?.cancel()
        }

        override fun afterTextChanged(newValue: Editable) {
            // The stop button appears only while the text has a non-blank character, so typing
            // only spaces keeps it hidden.
            setSearchStopBtnVisibility(newValue.isNotBlank())
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread, not the main thread, so implementations
                        // of onSearchChanged receive the call there.
                        uiListener.onSearchChanged(newValue.toString())
                    }
                }, searchDelay)
            }
        }
    }

    fun createView(inflater: LayoutInflater): View {
        context = inflater.context
        // With a null root, the layout params on the layout's root element are not resolved
        // against any parent.
        val rootView = inflater.inflate(R.layout.dialog_grid_view, null)
        initViews(rootView)
        return rootView
    }

    private fun initViews(rootView: View) {
        initHeader(rootView)
        initSearchControls(rootView)
        initRecyclerView(rootView)
        initCloseBtn(rootView)
    }

    private fun initHeader(rootView: View) {
        title = rootView.findViewById(R.id.title)
        // Lets the title scroll inside its own bounds when the text exceeds them; the subtitle
        // below gets the same.
        title.movementMethod = ScrollingMovementMethod()
        subTitle = rootView.findViewById(R.id.sub_title)
        subTitle.movementMethod = ScrollingMovementMethod()
    }

    private fun initSearchControls(rootView: View) {
        noSearchResults = rootView.findViewById(R.id.no_results)
        // Hidden at start; only setNoResultsMsgVisibility shows it.
        noSearchResults.setVisible(false)
        searchEdit = rootView.findViewById(R.id.search_edit)
        searchEdit.addTextChangedListener(delayedTextWatcher)
        searchProgress = rootView.findViewById(R.id.search_progress)
        searchStop = rootView.findViewById(R.id.search_stop)
        // The tap only notifies uiListener; the field is cleared only when clearSearch is called.
        searchStop.setOnClickListener { uiListener.onClearSearchBtnClick() }
    }

    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recycler_view)

        layoutManager = object : LinearLayoutManager(context) {
            // Turns off predictive item animations for this list.
            override fun supportsPredictiveItemAnimations(): Boolean = false
        }
        recyclerView.layoutManager = layoutManager

        val divider = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(context, R.color.divider))
            // The drawable's intrinsic height, 1 dp as converted by DensityConverter, sets the
            // thickness of each divider line.
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, DensityConverter.dp(context, 1))
        }
        val dividerItemDecoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        dividerItemDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Gets the threshold value as it is at this point; see visibleThreshold.
        endlessScrollListener = object : RecyclerViewEndlessScrollListener(visibleThreshold) {
            override fun onLoadMore() {
                uiListener.onLoadMore()
            }
        }
        recyclerView.addOnScrollListener(endlessScrollListener)

        recyclerView.addOnScrollListener(object : RecyclerViewDirectionScrollListener() {
            override fun onDownScrolling() {
                // Drops the soft keyboard using the search field's window token, so it closes no
                // matter which view has focus.
                hideKeyboard(searchEdit)
            }

            private fun hideKeyboard(view: View) {
                val inputMethodManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        })

        recordsAdapter = RecordsAdapter()
        recordsAdapter.setOnItemClickListener(onRecordItemClickListener)
        recyclerView.adapter = recordsAdapter
    }

    private fun initCloseBtn(rootView: View) {
        btnClose = rootView.findViewById(R.id.btn_close)
        btnClose.setOnClickListener { uiListener.onCloseClick() }
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setSubtitle(subtitle: String) {
        subTitle.text = subtitle
    }

    fun setSearchHint(hint: String) {
        searchEdit.hint = hint
    }

    fun clearSearch() {
        // Detaching first stops setText("") from starting a new countdown that would report an
        // empty search.
        searchEdit.removeTextChangedListener(delayedTextWatcher)
        // Stops any countdown still pending for the text being cleared.
        delayedTextWatcher.onTextChanged(null, 0, 0, 0)
        searchEdit.setText("")
        // Re-attached after the reset so later typing is watched again.
        searchEdit.addTextChangedListener(delayedTextWatcher)
        // Done by hand because the detached watcher did not see the reset and so did not hide the
        // button.
        setSearchStopBtnVisibility(false)
    }

    /**
     * Sets the loading flag on both the adapter and the endless scroll listener, so the two stay
     * in step.
     */
    fun setRecordsLoading(isLoading: Boolean) {
        recordsAdapter.setLoading(isLoading)
        endlessScrollListener.setLoading(isLoading)
    }

    fun setSearchProgressVisibility(isVisible: Boolean) {
        searchProgress.setVisible(isVisible)
    }

    fun setSearchStopBtnVisibility(isVisible: Boolean) {
        searchStop.setVisible(isVisible)
    }

    fun setNoResultsMsgVisibility(isVisible: Boolean) {
        noSearchResults.setVisible(isVisible)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * The layout is passed along with the records to the adapter.
     */
    fun updateRecords(customLayout: CustomLayout, records: List<RecordItem>) {
        recordsAdapter.updateItems(customLayout, records)
    }
}
