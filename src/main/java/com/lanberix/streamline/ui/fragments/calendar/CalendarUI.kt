/*
 * Builds and drives the calendar screen: it inflates the layout, wires a period spinner, a legend
 * panel and a WeekView, and forwards user input to the CalendarUIListener given at construction.
 * createView must run first, since it sets the context and every lateinit view, and
 * updateInteractions then attaches the spinner, click, scroll and month listeners. State comes
 * back in through updatePeriodViews, updateToolbar, updateLegendList and refreshWeekView. The
 * spinner listener and updatePeriodViews share ignoredSelection, so a selection made from code is
 * not reported back as a user choice.
 */
package com.lanberix.streamline.ui.fragments.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.OnMonthChangeListener
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewDisplayable
import com.lanberix.common.log.LoggerFactory
import com.lanberix.streamline.R
import com.lanberix.streamline.co.ui.uscheduler.LegendItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerEventItem
import com.lanberix.streamline.co.ui.uscheduler.USchedulerViewState
import com.lanberix.streamline.domain.uscheduler.USchedulerPeriod
import com.lanberix.streamline.utils.ViewUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarUI(private val uiListener: CalendarUIListener) {

    private val logger = LoggerFactory.getLogger(CalendarUI::class.java)

    private lateinit var context: Context

    private lateinit var periodSpinner: Spinner
    private lateinit var spinnerAdapter: ArrayAdapter<String>
    /**
     * Position that the next onItemSelected call must swallow, set when updatePeriodViews selects
     * from code; INVALID_POSITION means the next selection is reported.
     */
    private var ignoredSelection = AdapterView.INVALID_POSITION
    private lateinit var monthTitle: TextView

    private lateinit var legendContainer: View
    private lateinit var legendList: LinearLayout

    private lateinit var weekView: WeekView<USchedulerEventItem>

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        context = inflater.context
        val view = inflater.inflate(R.layout.fragment_uscheduler, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        legendContainer = view.findViewById(R.id.legendContainer)
        legendList = view.findViewById(R.id.legendList)
        // Returning true consumes every touch event, so onLegendListClick runs for each event of a
        // gesture, not only once per tap.
        legendList.setOnTouchListener { _, _ ->
            uiListener.onLegendListClick()
            true
        }

        monthTitle = view.findViewById(R.id.monthTitle)
        initPeriodSpinner(view)
        initWeekView(view)

        val toolbarLegend = view.findViewById<ImageView>(R.id.buttonLegend)
        toolbarLegend.setOnClickListener { uiListener.onButtonLegendClick() }
    }

    private fun initPeriodSpinner(view: View) {
        // Positions 0, 1 and 2 are the values passed to onSpinnerItemSelected and expected back as
        // spinnerSelection in updatePeriodViews.
        val periods = arrayOf("Day", "3-day", "Week")
        spinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, periods)
        periodSpinner = view.findViewById(R.id.periodSpinner)
        periodSpinner.adapter = spinnerAdapter
    }

    private fun initWeekView(view: View) {
        weekView = view.findViewById(R.id.weekView)

        // Draw the week view with a software layer
        weekView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        weekView.dateTimeInterpreter = dateTimeInterpreter
    }

    /**
     * Brings the spinner, month title and WeekView in line with the given state; period only
     * affects the title, while visibleDays and firstVisibleHour go straight to the WeekView.
     */
    fun updatePeriodViews(
        spinnerSelection: Int,
        visibleDays: Int,
        firstVisibleDay: Date,
        firstVisibleHour: Int,
        period: USchedulerPeriod
    ) {
        // The listener is detached while selecting, and ignoredSelection is also set, because the
        // spinner may deliver this selection after the listener is attached again; the listener
        // then swallows that one position.
        if (periodSpinner.selectedItemPosition != spinnerSelection) {
            periodSpinner.onItemSelectedListener = null
            ignoredSelection = spinnerSelection
            spinnerAdapter.notifyDataSetChanged()
            periodSpinner.setSelection(spinnerSelection, false)
            periodSpinner.onItemSelectedListener = spinnerSelectListener
        }

        // This calendar is shared by the title update and the delayed goToDate, so
        // updateMonthTitle must not change it.
        val calendar = Calendar.getInstance()
        calendar.time = firstVisibleDay

        updateMonthTitle(calendar, period)

        // Skips scrolling when the view already shows this hour, date and day count.
        if (weekView.firstVisibleHour.toInt() == firstVisibleHour &&
            calendar[Calendar.YEAR] == weekView.firstVisibleDate?.get(Calendar.YEAR) &&
            calendar[Calendar.DAY_OF_YEAR] ==
            weekView.firstVisibleDate?.get(Calendar.DAY_OF_YEAR) &&
            weekView.numberOfVisibleDays == visibleDays
        ) {
            return
        }

        // The day count is applied at once, while the date and hour jumps are posted with a 100 ms
        // delay and use the calendar captured here.
        weekView.numberOfVisibleDays = visibleDays

        weekView.postDelayed({
            weekView.goToDate(calendar)
            weekView.goToHour(firstVisibleHour)
        }, 100)
    }

    /**
     * For THREE_DAYS the title follows offset 1 and for WEEK offset 3. Example: a week starting 30
     * January gives 2 February, another month, so the title reads February. A week starting 30
     * December gives 2 January and the following year.
     */
    private fun updateMonthTitle(
        firstVisibleDay: Calendar,
        period: USchedulerPeriod
    ) {
        var monthDay: Calendar = firstVisibleDay

        if (period == USchedulerPeriod.THREE_DAYS || period == USchedulerPeriod.WEEK) {
            // A copy is shifted so the caller's calendar, later used for goToDate, keeps its date.
            val newCalendar = Calendar.getInstance()
            newCalendar.timeInMillis = firstVisibleDay.timeInMillis

            // Calendar is lenient by default, so adding past the month's last day rolls into the
            // next month.
            newCalendar[Calendar.DAY_OF_MONTH] += when (period) {
                USchedulerPeriod.THREE_DAYS -> 1
                else -> 3
            }

            // The shifted day falls in another month. Show that month instead of the current one.
            if (newCalendar[Calendar.MONTH] != firstVisibleDay[Calendar.MONTH]) {
                monthDay = newCalendar
            }
        }

        // Month names are always English (Locale.US), unlike the day and hour labels, which use
        // the default locale.
        val month = monthDay.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)
        val year = monthDay[Calendar.YEAR]
        monthTitle.text = "$month $year"
    }

    fun updateToolbar(state: USchedulerViewState.ToolbarsState) {
        // Both branches check the current visibility, so a repeated state does not start the
        // fade again from the beginning.
        if (state.isLegendShowing &&
            (legendContainer.visibility != View.VISIBLE || legendContainer.alpha < 1.0f)
        ) {
            // Cancelling stops a running fade-out, and a cancelled ViewPropertyAnimator does not
            // run its end action, so the container is not hidden right after being shown.
            legendContainer.animate().cancel()
            // Only a hidden container restarts from transparent; a partly faded one fades in from
            // its current alpha.
            if (legendContainer.visibility != View.VISIBLE) legendContainer.alpha = 0.0f
            legendContainer.visibility = View.VISIBLE
            legendContainer.animate()
                .alpha(1.0f).setDuration(300)
                .apply {
                    setInterpolator(DecelerateInterpolator())
                }
        } else if (!state.isLegendShowing && legendContainer.visibility == View.VISIBLE) {
            legendContainer.animate()
                .alpha(0.0f).setDuration(300)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { ViewUtils.setVisible(legendContainer, false) }
        }
    }

    /**
     * Rebuilds every row on each call; an empty legendItems list leaves the list blank.
     */
    fun updateLegendList(state: USchedulerViewState.LegendState) {
        legendList.removeAllViews()
        for (item in state.legendItems) {
            val legendItemView = makeLegendItemView(item)
            legendList.addView(legendItemView)
        }
    }

    private fun makeLegendItemView(item: LegendItem): View {
        // Inflated with no parent; updateLegendList attaches it with addView.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_item_calendar_legend, null)

        // A blank group title leaves the title view as the layout defines it, so only group
        // headers show it.
        if (item.groupTitle.isNotBlank()) {
            view.findViewById<TextView>(R.id.groupTitle).apply {
                text = item.groupTitle
                visibility = View.VISIBLE
            }
        }

        val colorView = view.findViewById<View>(R.id.color)
        colorView.setBackgroundColor(item.color)
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = item.title

        return view
    }

    fun refreshWeekView() {
        weekView.notifyDataSetChanged()
    }

    /**
     * Attaches all listeners and makes the WeekView visible; until this runs, spinner choices,
     * clicks, scrolls and month requests are not forwarded.
     */
    fun updateInteractions() {
        periodSpinner.onItemSelectedListener = spinnerSelectListener
        weekView.run {
            visibility = View.VISIBLE
            onMonthChangeListener = monthChangedListener
            onEmptyViewClickListener = uiListener::onEmptyClick
            onEventClickListener = { event, _ ->
                uiListener.onEventClick(event)
            }
            scrollListener = { newFirstVisibleDay: Calendar ->
                uiListener.onWeekViewScroll(newFirstVisibleDay, weekView.firstVisibleHour.toDouble())
            }
        }
    }

    /**
     * Created at construction, before initWeekView assigns it. Days read as day of month plus
     * short weekday, hours as 24-hour HH:mm; interpretTime reuses one Calendar with minutes zeroed
     * and sets only the hour, so hour 9 gives 09:00.
     */
    private val dateTimeInterpreter = object : DateTimeInterpreter {

        val dateFormat = SimpleDateFormat("d EEE", Locale.getDefault())
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val calendar = Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
        }

        override fun interpretDate(date: Calendar): String = dateFormat.format(date.time)

        override fun interpretTime(hour: Int): String =
            run {
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                timeFormat.format(calendar.time)
            }

    }

    /**
     * ignoredSelection is cleared on every call, so at most the very next callback is swallowed,
     * and only when it matches that position.
     */
    private val spinnerSelectListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            val ignored = position == ignoredSelection
            ignoredSelection = AdapterView.INVALID_POSITION
            if (ignored) return
            logger.toInfo(
                String.format("Period spinner item selected: %d", position)
            )
            uiListener.onSpinnerItemSelected(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    /**
     * Only startDate's year and 0-based Calendar.MONTH are forwarded, and endDate is not used; the
     * listener's list is what the WeekView draws for that range.
     */
    private val monthChangedListener = object : OnMonthChangeListener<USchedulerEventItem> {
        override fun onMonthChange(
            startDate: Calendar,
            endDate: Calendar
        ): List<WeekViewDisplayable<USchedulerEventItem>>? {
            val newYear = startDate[Calendar.YEAR]
            val newMonth = startDate[Calendar.MONTH]
            return uiListener.onMonthChange(newYear, newMonth)
        }
    }
}
