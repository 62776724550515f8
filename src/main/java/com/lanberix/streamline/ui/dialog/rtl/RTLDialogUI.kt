/*
 * Builds the view for a dialog that lists checkable records, with a delayed search box, paging as
 * the list nears its end, and create, apply and cancel buttons. Every user action is forwarded to
 * the RTLDialogUIListener. The owner changes the view's state through the public setters.
 * createView must run before any setter, because each view field is a lateinit that init assigns.
 * A search is reported only after the text has stayed unchanged for searchDelayMillis, and that
 * report arrives on a java.util.Timer thread, not the main thread.
 */
package com.lanberix.streamline.ui.dialog.rtl

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanberix.streamline.R
import com.lanberix.streamline.utils.ViewUtils.setVisible
import com.lanberix.streamline.ui.dialog.rtl.list.OnRecordClickListener
import com.lanberix.streamline.ui.dialog.rtl.list.RTLListItem
import com.lanberix.streamline.ui.dialog.rtl.list.RecordsAdapter
import com.lanberix.streamline.ui.dialog.base.OffsetDecoration
import com.lanberix.streamline.ui.utils.DensityConverter
import com.lanberix.streamline.ui.widget.RecyclerViewDirectionScrollListener
import com.lanberix.streamline.ui.widget.RecyclerViewEndlessScrollListener
import java.util.Timer
import java.util.TimerTask

class RTLDialogUI(private val uiListener: RTLDialogUIListener) {

  private lateinit var context: Context
  private lateinit var title: TextView
  private lateinit var searchEdit: EditText
  private lateinit var btnCreate: ImageView
  private lateinit var btnCancel: View
  private lateinit var btnApply: View
  private lateinit var recyclerView: RecyclerView
  private lateinit var quickSearchLayout: View
  private lateinit var searchProgress: View
  private lateinit var searchStop: View
  private lateinit var noSearchResults: View
  private lateinit var layoutManager: LinearLayoutManager
  private lateinit var recordsAdapter: RecordsAdapter
  private lateinit var endlessScrollListener: RecyclerViewEndlessScrollListener

  /**
   * This is read only once, when initRecyclerView builds the endless scroll listener, so changing
   * it after createView has no effect.
   */
  var visibleThreshold = 5
  /**
   * This is read each time a timer is scheduled, so a new value applies from the next edit. For
   * example, with 2000 ms, typing "ab" quickly cancels the timer for "a" and reports only "ab",
   * two seconds after the last key.
   */
  var searchDelayMillis = 2000L

  // Reports the search text once it has stayed unchanged for searchDelayMillis
  private val delayedTextWatcher = object : TextWatcher {
    // Each edit cancels this timer and replaces it with a new one, so at most one report is
    // pending at any time.
    private var timer: Timer? = null
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      timer?.cancel()
    }

    override fun afterTextChanged(newValue: Editable) {
      setSearchStopBtnVisibility(newValue.isNotBlank())

      // The Editable is converted to a string only when the task runs, so the report carries the
      // text as it is at that moment.
      timer = Timer().apply {
        schedule(
            object : TimerTask() {
              override fun run() {
                uiListener.onSearchChanged(newValue.toString())
              }
            },
            searchDelayMillis)
      }
    }
  }

  private val onRecordClickListener =
      object : OnRecordClickListener {
        override fun onCheckedChanged(item: RTLListItem, isChecked: Boolean) {
          uiListener.onRecordCheckedChanged(item.id, isChecked)
        }
      }

  /**
   * The layout is inflated with no parent. The context is stored first because initRecyclerView
   * uses it for the layout manager, the divider and the keyboard service.
   */
  fun createView(inflater: LayoutInflater): View {
    context = inflater.context
    return inflater
        .inflate(R.layout.dialog_rtl, null)
        .also {
          init(it)
        }
  }

  private fun init(rootView: View) {
    initHeader(rootView)
    initSearchControls(rootView)
    initRecyclerView(rootView)
    initBottomButtons(rootView)
  }

  private fun initHeader(rootView: View) {
    title = rootView.findViewById(R.id.title)
    // This lets a title that is too long scroll inside its TextView.
    title.movementMethod = ScrollingMovementMethod()
    btnCreate =
        rootView.findViewById<ImageView>(R.id.btn_create).apply {
          // The create button starts hidden and appears only through setCreateBtnVisibility(true).
          setVisible(this, false)
          setOnClickListener { uiListener.onCreateClick() }
        }
  }

  private fun initSearchControls(rootView: View) {
    // The quick search bar starts hidden and appears only when setReadOnly(false) is called.
    quickSearchLayout = rootView.findViewById<View>(R.id.quick_search).apply { setVisible(this, false) }
    noSearchResults = rootView.findViewById<View>(R.id.no_results).apply { setVisible(this, false) }
    searchEdit =
        rootView.findViewById<EditText>(R.id.search_edit).apply { addTextChangedListener(delayedTextWatcher) }
    searchProgress = rootView.findViewById(R.id.search_progress)
    searchStop =
        rootView.findViewById<View>(R.id.search_stop).apply {
          setOnClickListener { uiListener.onClearSearchBtnClick() }
        }
  }

  private fun initRecyclerView(rootView: View) {
    recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
      layoutManager = object : LinearLayoutManager(this@RTLDialogUI.context) {
        override fun supportsPredictiveItemAnimations(): Boolean {
          return false
        }
      }.also { this@RTLDialogUI.layoutManager = it }

      val divider =
          GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(this@RTLDialogUI.context, R.color.divider))
            // For a vertical DividerItemDecoration only the drawable's height is used, so each
            // divider is 1 dp thick.
            setSize(LinearLayout.LayoutParams.MATCH_PARENT, DensityConverter.dp(this@RTLDialogUI.context, 1))
          }

      val dividerItemDecoration =
          DividerItemDecoration(this@RTLDialogUI.context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(divider)
          }

      addItemDecoration(dividerItemDecoration)
      addItemDecoration(OffsetDecoration(this@RTLDialogUI.context))

      endlessScrollListener =
          object : RecyclerViewEndlessScrollListener(visibleThreshold) {
            override fun onLoadMore() {

              uiListener.onLoadMore()
            }
          }

      addOnScrollListener(endlessScrollListener)
      addOnScrollListener(object : RecyclerViewDirectionScrollListener() {
        override fun onDownScrolling() {
          // Scrolling the list down hides the soft keyboard that the search field opened.
          hideKeyboard(searchEdit)
        }

        private fun hideKeyboard(view: View) {
          with(this@RTLDialogUI.context) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
          }
        }
      })

      recordsAdapter = RecordsAdapter().also {
        it.setOnItemClickListener(onRecordClickListener)
      }

      this.adapter = recordsAdapter
    }
  }

  private fun initBottomButtons(rootView: View) {
    btnApply = rootView.findViewById<View>(R.id.buttonPositive).apply {
      setOnClickListener { uiListener.onApplyClick() }
    }
    btnCancel = rootView.findViewById<View>(R.id.buttonNegative).apply {
      setOnClickListener { uiListener.onCancelClick() }
    }
  }

  fun setTitle(title: String) {
    this@RTLDialogUI.title.text = title
  }

  fun setSearchHint(hint: String) {
    searchEdit.hint = hint
  }

  /**
   * The watcher is detached so that setText("") neither schedules a search nor shows the stop
   * button. The manual onTextChanged call cancels any pending timer. As a result, clearing never
   * calls onSearchChanged, and the owner has to reload the records itself.
   */
  fun clearSearch() {
    searchEdit.apply {
      removeTextChangedListener(delayedTextWatcher)
      delayedTextWatcher.onTextChanged("", 0, 0, 0)
      setText("")
      addTextChangedListener(delayedTextWatcher)
    }
    // This is needed because afterTextChanged did not run for the cleared text, so nothing else
    // hides the stop button.
    setSearchStopBtnVisibility(false)
  }

  /**
   * The adapter and the endless scroll listener are given the same flag, so both of them see the
   * same loading state.
   */
  fun setRecordsLoading(isLoading: Boolean) {
    recordsAdapter.setLoading(isLoading)
    endlessScrollListener.setLoading(isLoading)
  }

  fun setCreateBtnVisibility(isVisible: Boolean) {
    setVisible(btnCreate, isVisible)
  }

  /**
   * In read-only mode the search bar and the apply button are hidden, and the adapter is told to
   * switch to read-only.
   */
  fun setReadOnly(isReadOnly: Boolean) {
    recordsAdapter.setReadOnly(isReadOnly)
    setVisible(quickSearchLayout, !isReadOnly)
    setVisible(btnApply, !isReadOnly)
  }

  fun setSearchProgressVisibility(isVisible: Boolean) {
    setVisible(searchProgress, isVisible)
  }

  fun setSearchStopBtnVisibility(isVisible: Boolean) {
    setVisible(searchStop, isVisible)
  }

  fun setNoResultsMsgVisibility(isVisible: Boolean) {
    setVisible(noSearchResults, isVisible)
  }

  fun scrollToTop() {
    recyclerView.scrollToPosition(0)
  }

  fun updateRecords(records: List<RTLListItem>) {
    recordsAdapter.updateItems(records)
  }
}
