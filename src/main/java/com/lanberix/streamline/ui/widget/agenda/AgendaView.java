/*
 * Shows one day as a scrollable column of half-hour rows, with timed events placed over the rows
 * and full-day events listed in a strip above them. Callers queue timed events with add(Event) and
 * full-day events with add(FullDayEvent), and nothing appears until notifyEventsChanged. That call
 * drops events whose rounded end comes before their start, and groups overlapping events into
 * neighbour lists. Each list is then laid out by NeighbourDrawer, which sets the size and margins
 * of every event view and attaches it to the inner events container. clear removes the drawn views
 * and empties the lists, and the first layout pass scrolls to a default or chosen time.
 */
package com.lanberix.streamline.ui.widget.agenda;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanberix.streamline.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AgendaView extends RelativeLayout {
    /**
     * Hour of the first row. setUpEmptyEvents counts the row times from it, and the top margins of
     * events are measured from it.
     */
    private static final int START_OF_DAY = 0;
    /**
     * Half an hour, expressed in hours. Grid keys are built by adding and subtracting this value,
     * and since 0.5 is exact in float, the sums match the Float keys of the HashMap exactly.
     */
    private static final float PERIOD = 0.5f;
    private LinearLayout fullDayEventsWrapper;
    private LinearLayout fullDayEventsContainer;

    private ScrollView scrollView;

    private List<FullDayEvent> fullDayEvents = new ArrayList<>();
    private RelativeLayout eventsContainer;

    /**
     * Events added since the last draw. They are grouped into {@link #events} when the view is updated.
     */
    private List<Event> eventBuffer = new ArrayList<>();

    /**
     * List of all neighbour lists. Each list holds events that overlap each other; an event without
     * neighbours is stored in a list of its own.
     */
    private List<ArrayList<Event>> events = new ArrayList<>();
    /**
     * Width given to each empty half-hour row. It starts as the screen width minus the hour column
     * and one divider, findMostFilledRow may widen it when more than four events share a row, and
     * clear resets it.
     */
    int maxContentWidth;
    int displayWidth;
    int periodViewWidth;
    int periodViewHeight;
    int dividerSize;
    /**
     * May be null, in which case long clicks on empty rows are not consumed.
     */
    EmptyEventLongClickListener emptyEventLongClickListener;
    private Date initialScrollDateTime;
    /**
     * Set after the first scroll so later layout passes keep the user's scroll position.
     * setInitialScrollDateTime clears it again.
     */
    private boolean initialScrollDone;
    /**
     * Height of the full-day wrapper as inflated, saved so it can be restored when three or fewer
     * full-day events are shown.
     */
    private int fullDayWrapperHeight;


    /**
     * Every constructor runs init, so the layout, the measured sizes and the empty-row listeners
     * exist whichever constructor Android uses.
     */
    public AgendaView(Context context) {
        super(context);
        init(context);
    }

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AgendaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialization of the view's inner params
     *
     * @param context Context to get params from
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.agenda_view, this, true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Widths come from the screen width, not from this view's own measured width.
        displayWidth = display.getWidth();
        Resources res = getResources();
        periodViewWidth = res.getDimensionPixelOffset(R.dimen.agenda_hour_width);
        periodViewHeight = res.getDimensionPixelOffset(R.dimen.agenda_item_height);
        dividerSize = res.getDimensionPixelOffset(R.dimen.divider);
        maxContentWidth = displayWidth - periodViewWidth - dividerSize;
        eventsContainer = (RelativeLayout) findViewById(R.id.events);
        fullDayEventsContainer = (LinearLayout) findViewById(R.id.fullDayEvents);
        fullDayEventsWrapper = (LinearLayout) findViewById(R.id.fullDayWrapper);
        // Read before drawFullDayEvents can change it, so this is the height from the layout file.
        fullDayWrapperHeight = fullDayEventsWrapper.getLayoutParams().height;
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        setUpEmptyEvents();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only the first pass after construction or after setInitialScrollDateTime scrolls, so
        // later layouts leave the scroll position alone.
        if (initialScrollDone) {
            return;
        }
        initialScrollDone = true;
        if (initialScrollDateTime == null) {
            // Each half-hour row is periodViewHeight + dividerSize tall, so 14 rows puts 7:00 at
            // the top. This runs on the first layout pass, and again after setInitialScrollDateTime.
            int initialScrollPosition = (periodViewHeight + dividerSize) * 14;
            scrollView.scrollTo(0, initialScrollPosition);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(initialScrollDateTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int hourSize = (periodViewHeight + dividerSize) * 2;
            // One hour is two rows. With periodViewHeight 40 and dividerSize 1, hourSize is 82,
            // and 9:30 gives 82*9 + 82*30/60 = 738 + 41 = 779. The multiplication happens before
            // the integer division.
            int posToScrollTo = hourSize * hour + hourSize * minute / 60;
            int svHeight = scrollView.getHeight();
            // Subtracting half the ScrollView height centres the chosen time in view rather than
            // placing it at the top.
            scrollView.scrollTo(0, posToScrollTo - svHeight / 2);
        }
    }

    /**
     * Tags every child of the empty-rows layout with its start time, alternating :00 and :30 from
     * START_OF_DAY. Child 0 gets 0:00, child 1 gets 0:30, child 2 gets 1:00, and so on. A long
     * click on a row reports its start time to the listener.
     */
    private void setUpEmptyEvents() {
        LinearLayout emptyEvents = (LinearLayout) findViewById(R.id.emptyEvents);
        int hours = START_OF_DAY;
        int minutes = 0;
        for (int i = 0; i < emptyEvents.getChildCount(); i++) {
            View emptyEvent = emptyEvents.getChildAt(i);
            // Resource ids serve as tag keys here, so the hours and minutes sit in two separate
            // slots on the same view.
            emptyEvent.setTag(R.string.hours_lower_case, hours);
            emptyEvent.setTag(R.string.minutes_lower_case, minutes);
            emptyEvent.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The field is read at click time, so a listener set after init still receives
                    // clicks.
                    if (emptyEventLongClickListener != null) {
                        int hours = (Integer) view.getTag(R.string.hours_lower_case);
                        int minutes = (Integer) view.getTag(R.string.minutes_lower_case);
                        emptyEventLongClickListener.onEmptyEventLongClick(hours, minutes);
                        return true;
                    }
                    // Returning false leaves the long click unconsumed when no listener is set.
                    return false;
                }
            });
            // Moves to the next half hour: a :30 row is followed by the next hour at :00, and a
            // :00 row by the same hour at :30.
            if (minutes > 0) {
                hours++;
                minutes = 0;
            } else {
                minutes = 30;
            }
        }
    }

    public void setEmptyEventLongClickListener(EmptyEventLongClickListener emptyEventLongClickListener) {
        this.emptyEventLongClickListener = emptyEventLongClickListener;
    }

    public void setVerticalScrollPosition(int position) {
        scrollView.scrollTo(0, position);
    }

    public int getVerticalScrollPosition() {
        return scrollView.getScrollY();
    }

    /**
     * Only stores the time and re-arms the scroll flag; the scroll happens in onLayout on the next
     * layout pass.
     */
    public void setInitialScrollDateTime(Date datetime) {
        initialScrollDateTime = datetime;
        initialScrollDone = false;
    }

    /**
     * Sends single-argument addView calls into the events container instead of this layout.
     * NeighbourDrawer.draw attaches event views through this method.
     */
    @Override
    public void addView(View child) {
        eventsContainer.addView(child);
    }

    /**
     * Only queues the event; it is grouped and drawn on the next notifyEventsChanged.
     */
    public void add(Event event) {
        eventBuffer.add(event);
    }

    /**
     * Full-day views are appended to the container by drawFullDayEvents without removing earlier
     * ones; clear is what removes them.
     */
    public void add(FullDayEvent fullDayEvent) {
        if (fullDayEvents == null) {
            fullDayEvents = new ArrayList<>();
        }
        fullDayEvents.add(fullDayEvent);
    }

    /**
     * Cleaning up inner state fields. Should be called each time when view data reset.
     */
    public void clear() {
        // Only events already grouped into neighbour lists were attached, so only those views are
        // removed. Buffered events were never added to the container.
        for (List<Event> neighbours : events) {
            for (Event event : neighbours) {
                eventsContainer.removeView(event.getView());
            }
        }
        fullDayEventsContainer.removeAllViews();
        // Restores the base width that findMostFilledRow may have widened. The empty rows keep
        // their old width until updateEmptyEventsWidth next runs.
        maxContentWidth = displayWidth - periodViewWidth - dividerSize;
        events.clear();
        eventBuffer.clear();
        fullDayEvents.clear();
        invalidate();
    }

    @Override
    public void invalidate() {
        fullDayEventsContainer.invalidate();
        super.invalidate();
    }

    /**
     * Updates agenda view.
     * <p/>
     * Draws all events to agenda.
     * Also updates all full day events
     */
    public void notifyEventsChanged() {
        // drawEvents must run before updateEmptyEventsWidth, because laying out the neighbour
        // lists can widen maxContentWidth and the empty rows should take the new width.
        drawFullDayEvents();
        drawEvents();
        updateEmptyEventsWidth();
        invalidate();
    }

    private void updateEmptyEventsWidth() {
        LinearLayout emptyEvents = (LinearLayout) findViewById(R.id.emptyEvents);
        for (int i = 0; i < emptyEvents.getChildCount(); i++) {
            View emptyEvent = emptyEvents.getChildAt(i);
            ViewGroup.LayoutParams params = emptyEvent.getLayoutParams();
            params.width = maxContentWidth;
            emptyEvent.setLayoutParams(params);
        }
    }

    private void drawFullDayEvents() {
        for (int i = 0; i < fullDayEvents.size(); i++) {
            FullDayEvent fullDayEvent = fullDayEvents.get(i);
            setUpFullDayView(fullDayEvent);
            fullDayEventsContainer.addView(fullDayEvent.getView());
            // Puts dividers only between events, so three full-day events get two dividers.
            if (i < fullDayEvents.size() - 1) {
                fullDayEventsContainer.addView(makeDividerView());
            }
        }
        // With more than three full-day events, the wrapper is capped at three event heights, so
        // five events still take the space of three. Otherwise the inflated height is restored.
        if (fullDayEvents.size() > 3) {
            RelativeLayout.LayoutParams params = (LayoutParams) fullDayEventsWrapper.getLayoutParams();
            int height = getResources().getDimensionPixelOffset(R.dimen.agenda_full_day_height);
            params.height = height * 3;
            fullDayEventsWrapper.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = fullDayEventsWrapper.getLayoutParams();
            params.height = fullDayWrapperHeight;
            fullDayEventsWrapper.setLayoutParams(params);
        }
    }

    private void setUpFullDayView(FullDayEvent event) {
        // A width of -1 is MATCH_PARENT. The bottom margin of one divider separates stacked
        // events.
        int width = -1;
        int height = getResources().getDimensionPixelOffset(R.dimen.agenda_full_day_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.divider));
        event.getView().setLayoutParams(params);
    }


    private View makeDividerView() {
        View view = new View(getContext());
        int height = getResources().getDimensionPixelOffset(R.dimen.divider);
        // This is RelativeLayout.LayoutParams, inherited through this class.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        int color = getResources().getColor(R.color.agenda_divider);
        view.setBackgroundColor(color);
        return view;
    }

    private void drawEvents() {
        removeOutOfRangeEvents();
        sortEvents();
        for (ArrayList<Event> event : events) {
            drawNeighbours(event);
        }
    }

    /**
     * Removes buffered events whose rounded end comes before their rounded start. An event from
     * 23:00 to 01:00 the next day gives 23 and 1 and is dropped, because only the hour of day is
     * read.
     */
    private void removeOutOfRangeEvents() {
        Iterator<Event> iterator = eventBuffer.iterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            float periodTimeStart = getPeriodTime(event.getStart());
            float periodTimeEnd = getPeriodTime(event.getEnd());
            if ((periodTimeStart < 0) || periodTimeEnd > 24 || periodTimeEnd < periodTimeStart) {
                iterator.remove();
            }
        }
    }

    /**
     * Converts a time to hours on the half-hour grid, rounding up. Whole hours stay as they are,
     * minutes 1 to 30 add 0.5, and minutes 31 to 59 add 1. So 9:15 gives 9.5, 9:45 gives 10 and
     * 23:45 gives 24. The calendar uses the default time zone and ignores the date.
     */
    float getPeriodTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes == 0) {
            return hours;
        } else {
            return hours + (minutes > 30 ? 1 : PERIOD);
        }
    }

    /**
     * Sorts all events in the buffer to divide them to several neighbour list
     */
    private void sortEvents() {
        EventComparator comparator = new EventComparator();
        // Orders the events longest first, and earlier start first for equal lengths. Long events
        // are therefore grouped, and later given columns, before shorter ones.
        Collections.sort(eventBuffer, comparator);
        for (Event event : eventBuffer) {
            // An event joins only the first existing list that holds an event overlapping it;
            // lists are never merged. If nothing overlaps, the event starts a new list of its own.
            if (addedNeighbour(event)) {
                continue;
            }
            ArrayList<Event> neighbours = new ArrayList<>();
            neighbours.add(event);
            events.add(neighbours);
        }
        for (ArrayList<Event> neighbours : events) {
            neighbours.trimToSize();
        }
        // Emptied so the same events are not grouped a second time on the next call.
        eventBuffer.clear();
    }

    /**
     * Searches for proper list for new event
     *
     * @param eventView An event to insert to one of list
     * @return True if an event successfully inserted to some list. Otherwise returns false
     */
    private boolean addedNeighbour(Event eventView) {
        // Checks the lists in creation order and stops at the first one that accepts the event.
        for (List<Event> neighbours : events) {
            if (addedNeighbour(neighbours, eventView)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Search in current list for proper position and insert an event
     *
     * @param neighbours List of neighbours
     * @param event      An event to insert to current list
     * @return True if the event can be inserted to given list
     */
    private boolean addedNeighbour(List<Event> neighbours, Event event) {
        for (Event potentialNeighbour : neighbours) {
            if (eventsAreDirectNeighbours(event, potentialNeighbour)) {
                neighbours.add(event);
                // Re-sorting keeps each list in comparator order, and NeighbourDrawer uses that
                // order for columns and indexes.
                Collections.sort(neighbours, new EventComparator());
                return true;
            }
        }
        return false;
    }

    /**
     * eventsAreDirectNeighbours - Checks if two events are on the one time.
     * Lasting of event is borders of the event
     * For example: event1 is 3.00 - 15.00, event 2 is 4.00 - 5.00. Then event2 lies on
     * event1 and their borders are neighbours
     *
     * @param event1 First event
     * @param event2 Second event
     * @return True if both events lie on one time
     */
    private boolean eventsAreDirectNeighbours(Event event1, Event event2) {
        float st1 = getPeriodTime(event1.getStart());
        float st2 = getPeriodTime(event2.getStart());
        float et1 = getPeriodTime(event1.getEnd());
        float et2 = getPeriodTime(event2.getEnd());
        // Overlap is tested on the rounded half-hour values, and touching ends do not count. For
        // 9:00 to 10:00 and 10:00 to 11:00, et1 is 10 and st2 is 10, so they are not neighbours.
        boolean notNeighbours = et1 <= st2 || st1 >= et2;
        return !notNeighbours;
    }

    /**
     * Final step of view update is setting layout params to {@link com.lanberix.streamline.ui.widget.agenda.AgendaView.Event} views.
     * Each list of neighbours is laid out separately.
     *
     * @param neighbours List of neighbour events
     */
    private void drawNeighbours(List<Event> neighbours) {
        new NeighbourDrawer(neighbours).draw();
    }

    /**
     * There are five main steps for neighbours list drawing.
     * 1. Fill timeGrid
     * 2. Find maxFilledRow and layout it
     * 3. Layout all other rows from maxFilledRow
     * 4. Setup margins for each event
     * 5. Plug each event view to inner RelativeLayout
     *
     * @see #draw()
     */
    final class NeighbourDrawer {
        List<EventView> neighbours;
        /**
         * Maps each half-hour row key, from the earliest start up to but not including the latest
         * end, to one slot per column. Each slot holds an index into neighbours, or -1 if empty.
         * Events from 9:00 to 11:00 and from 9:30 to 10:00 give rows 9, 9.5, 10 and 10.5, each
         * with an int array of length 2.
         */
        Map<Float, int[]> timeGrid;

        /**
         * Add internal wrappers for events
         *
         * @param neighbours List of neighbour events
         * @see com.lanberix.streamline.ui.widget.agenda.AgendaView.NeighbourDrawer.EventView
         */
        NeighbourDrawer(List<Event> neighbours) {
            // The wrappers keep the same order as the given list, so grid indexes refer to both
            // lists alike.
            this.neighbours = new ArrayList<>(neighbours.size());
            for (Event event : neighbours) {
                this.neighbours.add(new EventView(event));
            }
            timeGrid = new HashMap<>();
            float earliestStart = findEarliestStart(neighbours);
            float latestEnd = findLatestEnd(neighbours);
            for (float time = earliestStart; time < latestEnd; time += PERIOD) {
                // As many columns as events is always enough, since fillTimeGrid places each event
                // in a column no greater than its own index.
                int[] indexArray = new int[neighbours.size()];
                for (int i = 0; i < neighbours.size(); i++) {
                    indexArray[i] = -1;
                }
                timeGrid.put(time, indexArray);
            }
            fillTimeGrid(neighbours);
        }

        /**
         * Reads element 0 first, so the list must not be empty. Lists built by sortEvents always
         * hold at least one event.
         */
        float findEarliestStart(List<Event> neighbours) {
            float start = getPeriodTime(neighbours.get(0).getStart());
            for (int i = 1; i < neighbours.size(); i++) {
                Event neighbour = neighbours.get(i);
                float time = getPeriodTime(neighbour.getStart());
                if (time < start) {
                    start = time;
                }
            }
            return start;
        }

        float findLatestEnd(List<Event> neighbours) {
            float end = getPeriodTime(neighbours.get(0).getEnd());
            for (int i = 1; i < neighbours.size(); i++) {
                Event neighbour = neighbours.get(i);
                float time = getPeriodTime(neighbour.getEnd());
                if (time > end) {
                    end = time;
                }
            }
            return end;
        }

        /**
         * Fill timeGrid values with indexes of events.
         * Index is index in {@link com.lanberix.streamline.ui.widget.agenda.AgendaView.NeighbourDrawer#neighbours} list
         *
         * @param neighbours List of neighbour events
         */
        void fillTimeGrid(List<Event> neighbours) {
            // Events are placed in list order, longest first. For A 9 to 11, B 9.5 to 10 and C
            // 10.5 to 11: A takes column 0, and B finds column 0 taken at 9.5, so it takes column
            // 1. C finds column 0 taken at 10.5 and column 1 free, so it also takes column 1.
            for (int column = 0; column < neighbours.size(); column++) {
                Event event = neighbours.get(column);
                int mostLeftFreeColumn = findMostLeftFreeColumn(column, event);
                putEventToGrid(mostLeftFreeColumn, event, column);
            }
        }

        /**
         * Searches the columns left of the current one for the first column that is free during the
         * whole time of the event. If there is none, the current column is returned.
         *
         * @param currentColumn Current column of grid
         * @param event         An event to find most left free column
         * @return Index of most left free column
         */
        int findMostLeftFreeColumn(int currentColumn, Event event) {
            // Column currentColumn is never tested: earlier events sit in columns no greater than
            // their own index, which is below currentColumn, so that column is still empty here.
            for (int i = 0; i < currentColumn; i++) {
                float start = getPeriodTime(event.getStart());
                boolean found = true;
                do {
                    if (timeGrid.get(start)[i] != -1) {
                        found = false;
                        break;
                    }
                    start += PERIOD;
                } while (timeGrid.containsKey(start) && start < getPeriodTime(event.getEnd()));
                if (found) {
                    return i;
                }
            }
            return currentColumn;
        }

        void putEventToGrid(int column, Event event, int index) {
            float start = getPeriodTime(event.getStart());
            do {
                // Marks the event's index in every row from its rounded start up to but not
                // including its rounded end.
                timeGrid.get(start)[column] = index;
                start += PERIOD;
            } while (timeGrid.containsKey(start) && start < getPeriodTime(event.getEnd()));
        }

        void draw() {
            // The busiest row is laid out first with equal shares. Rows are then laid out one at a
            // time moving earlier from it, and then moving later. Each row can then reuse widths
            // that the rows already done have set.
            float mostFilledRow = findMostFilledRow();
            layoutMostFilledRow(mostFilledRow);
            for (float time = mostFilledRow - PERIOD; timeGrid.containsKey(time); time -= PERIOD) {
                layoutTopAndBottomOfMostFilledRow(time);
            }
            for (float time = mostFilledRow + PERIOD; timeGrid.containsKey(time); time += PERIOD) {
                layoutTopAndBottomOfMostFilledRow(time);
            }
            setUpMargins();

            for (EventView eventView : neighbours) {
                // Goes through the overridden addView, so the views land in the events container.
                addView(eventView.event.getView());
            }
        }

        /**
         * Find most filled row of timeGrid
         * Also check if maxContentWidth should be updated (if too much columns
         * on a row maxContentWidth must be increased)
         *
         * @return Key of most filled row
         */
        float findMostFilledRow() {
            float mostFilledRow = 0;
            int countOfFilled = 0;
            // Only a strictly larger count replaces the current best. Among rows with equal
            // counts, the winner is the first one met in HashMap iteration order, which is
            // unspecified.
            for (float time : timeGrid.keySet()) {
                int filled = countOfFilled(timeGrid.get(time));
                if (filled > countOfFilled) {
                    countOfFilled = filled;
                    mostFilledRow = time;
                }
            }
            // With more than four events in a row, each gets a quarter of the base width, so the
            // content must widen. With a base of 600 and six events, contentWidth is 600*0.25*6 =
            // 900.
            if (countOfFilled > 4) {
                int contentWidth = Math.round((displayWidth - periodViewWidth - dividerSize) * 0.25f * countOfFilled);
                if (contentWidth > maxContentWidth) {
                    maxContentWidth = contentWidth;
                }
            }
            return mostFilledRow;
        }

        int countOfFilled(int[] intArray) {
            int count = 0;
            for (int i : intArray) {
                if (i != -1) {
                    count++;
                }
            }
            return count;
        }

        void layoutMostFilledRow(float row) {
            int[] indexArray = timeGrid.get(row);
            int filledCount = countOfFilled(indexArray);
            for (int index : indexArray) {
                if (index != -1) {
                    EventView eventView = neighbours.get(index);
                    // Each event in the busiest row gets an equal share. Three events get 1/3
                    // each, and six would get 1/6, which is raised to 0.25.
                    updateWidthFactor(eventView, filledCount);
                    updateSize(eventView);
                }
            }
        }

        void updateWidthFactor(EventView eventView, int neighbourCount) {
            float factor = 1f / neighbourCount;
            if (factor < 0.25f) {
                factor = 0.25f;
            }
            eventView.widthFactor = factor;
        }

        void layoutTopAndBottomOfMostFilledRow(float row) {
            int[] indexArray = timeGrid.get(row);
            int mostRightIndex = findMostRightIndex(indexArray);
            // The event in the rightmost occupied column decides the path. If it already has a
            // width, every event in this row is given that same factor, even one that already had
            // a factor. Otherwise the unset events share what is left.
            float widthFactor = neighbours.get(mostRightIndex).widthFactor;
            if (widthFactor != -1) {
                layoutRowRightLeft(indexArray, widthFactor);
            } else {
                layoutRowLeftRight(indexArray);
            }
        }

        int findMostRightIndex(int[] indexArray) {
            for (int i = indexArray.length - 1; i >= 0; i--) {
                if (indexArray[i] != -1) {
                    return indexArray[i];
                }
            }
            // Reached only for a row with no event in any column.
            throw new IllegalStateException("Row not filled");
        }

        void layoutRowRightLeft(int[] indexArray, float widthFactor) {
            for (int index : indexArray) {
                if (index != -1) {
                    EventView eventView = neighbours.get(index);
                    eventView.widthFactor = widthFactor;
                    updateSize(eventView);
                }
            }
        }

        void layoutRowLeftRight(int[] indexArray) {
            float sumFactor = 0;
            int sumNotLayout = 0;
            for (int index : indexArray) {
                if (index != -1) {
                    EventView eventView = neighbours.get(index);
                    if (eventView.widthFactor == -1) {
                        sumNotLayout++;
                    } else {
                        sumFactor += eventView.widthFactor;
                    }
                }
            }
            for (int index : indexArray) {
                if (index != -1) {
                    EventView eventView = neighbours.get(index);
                    if (eventView.widthFactor == -1) {
                        // Unset events split the width that set events leave over. If one event
                        // has 0.5 and two are unset, each of those gets (1 - 0.5) / 2 = 0.25.
                        // Division happens only when at least one event is unset, so sumNotLayout
                        // is never zero here.
                        eventView.widthFactor = (1 - sumFactor) / sumNotLayout;
                        updateSize(eventView);
                    }
                }
            }
        }

        /**
         * Based on value of factor recalculates size of event. The height follows from the number of
         * half-hour periods the event lasts, the width from its factor of the available content width.
         * <p/>
         * Factor is coefficient of width which the event is need.
         * Note: -1 for factor is uninitialized value
         *
         * @param eventView An event to recalculate size
         */
        private void updateSize(EventView eventView) {
            float start = getPeriodTime(eventView.event.getStart());
            float end = getPeriodTime(eventView.event.getEnd());
            // Number of half-hour rows the event spans. An event from 9 to 10.5 gives (10.5 - 9) /
            // 0.5 = 3.
            int timeHeight = (int) ((end - start) / PERIOD);
            float maxWidth = displayWidth - periodViewWidth - dividerSize;
            // Width is a share of the base content width, not of maxContentWidth.
            int width = Math.round(eventView.widthFactor * maxWidth);
            // Counts the row heights plus the dividers between them. Three rows give
            // 3*periodViewHeight + 2*dividerSize.
            int height = periodViewHeight * timeHeight + dividerSize * (timeHeight - 1);
            // Replaces the view's layout params and so drops any margins. setUpMargins therefore
            // runs after every size is final.
            eventView.event.getView().setLayoutParams(new LayoutParams(width, height));
        }

        private void setUpMargins() {
            // Visits rows in the same order as draw. The completed flag lets each event take its
            // left margin from the first row that reaches it: the busiest row, or the row nearest
            // to it.
            float mostFilledRow = findMostFilledRow();
            setUpMargins(timeGrid.get(mostFilledRow));
            for (float time = mostFilledRow - PERIOD; timeGrid.containsKey(time); time -= PERIOD) {
                setUpMargins(timeGrid.get(time));
            }
            for (float time = mostFilledRow + PERIOD; timeGrid.containsKey(time); time += PERIOD) {
                setUpMargins(timeGrid.get(time));
            }
        }

        private void setUpMargins(int[] indexes) {
            for (int i = 0; i < indexes.length; i++) {
                int index = indexes[i];
                if (index != -1) {
                    EventView eventView = neighbours.get(index);
                    if (!eventView.completed) {
                        setUpMargins(eventView, indexes, i);
                    }
                }
            }
        }

        private void setUpMargins(EventView eventView, int[] indexes, int position) {
            LayoutParams params = (LayoutParams) eventView.event.getView().getLayoutParams();
            float timeFromStart = getPeriodTime(eventView.event.getStart());
            float distance = timeFromStart - START_OF_DAY;
            int topMargin = 0;
            if (distance > 0) {
                // Top margin is the number of half-hour rows above the event, each one row plus
                // one divider tall. A start of 9.5 gives 19 periods, so 19*periodViewHeight +
                // 19*dividerSize.
                float periods = distance / PERIOD;
                topMargin = (int) (periods * periodViewHeight + periods * dividerSize);
            }
            params.topMargin = topMargin;
            params.leftMargin = evaluateMarginLeft(indexes, position);
            eventView.event.getView().setLayoutParams(params);
            eventView.completed = true;
        }

        /**
         * Starts at one divider, then adds each occupied column's width plus a divider for every
         * column to the left of position, skipping empty columns. With widths 200 and 150 to the
         * left, position 2 gets dividerSize + 200 + dividerSize + 150 + dividerSize. It relies on
         * updateSize having set those widths.
         */
        int evaluateMarginLeft(int[] indexes, int position) {
            int marginLeft = dividerSize;
            if (position == 0) {
                return marginLeft;
            }
            for (int i = position - 1; i >= 0; i--) {
                if (indexes[i] != -1) {
                    EventView eventView = neighbours.get(indexes[i]);
                    marginLeft += eventView.event.getView().getLayoutParams().width + dividerSize;
                }
            }
            return marginLeft;
        }

        class EventView {
            /**
             * Set once the margins are written, so a later row does not move the event again.
             */
            boolean completed;
            Event event;
            /**
             * -1 means no width has been assigned yet. updateSize and the row layouts treat it as
             * unset.
             */
            float widthFactor = -1;

            EventView(Event event) {
                this.event = event;
            }
        }
    }

    /**
     * Orders events by duration, longest first. Events of equal duration are ordered by start
     * time, earliest first, using the difference between the two start times in milliseconds cast
     * to int.
     */
    static final class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event event1, Event event2) {
            long duration1 = event1.getEnd().getTime() - event1.getStart().getTime();
            long duration2 = event2.getEnd().getTime() - event2.getStart().getTime();
            if (duration2 > duration1) {
                return 1;
            } else if (duration2 == duration1) {
                return (int) (event1.getStart().getTime() - event2.getStart().getTime());
            }
            return -1;
        }
    }

    /**
     * Receives the start time of the long-pressed empty row, with minutes always 0 or 30.
     */
    public interface EmptyEventLongClickListener {
        public void onEmptyEventLongClick(int startHour, int startMinutes);
    }

    /**
     * A timed event is also a full-day event, so it supplies its view through getView. The views
     * are sized, positioned and attached by this class.
     */
    public interface Event extends FullDayEvent {
        public Date getStart();

        public Date getEnd();
    }

    /**
     * The view returned is the one given layout params and added to a container, so each call
     * should return the same view.
     */
    public interface FullDayEvent {
        public View getView();
    }
}
