/*
 * Collects the details for a new event: activity, optional site, start and end date and time, due
 * and start-from dates, and comments. The form is restored from a saved view state or filled with
 * defaults. Pressing Done validates the input, then a chain of progress tasks runs.
 * CheckFromBucketTask first asks the event provider for a bucketed event matching the activity and
 * site. The user may take that event out with TakeOutFromBucket; otherwise CreateEventProcess
 * reuses a matching partial event or creates a new one, then navigates to the scheduler or to the
 * event. Date panels hold text in MM/dd/yyyy and time panels in HH:mm, and every read parses that
 * text back.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProviderImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.entity.Resource;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.widget.ExpandableView;
import com.lanberix.streamline.ui.widget.HeaderPanel;
import com.lanberix.streamline.ui.widget.SitePanel;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.stopwatch.MeasuredAction;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;
import com.lanberix.streamline.utils.stopwatch.StopwatchFactory;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventCreateFragment extends AboveFragment
{
    /**
     * Argument keys a caller may set: an event id, a site id to preselect (int, -1 when absent)
     * and a start time in epoch milliseconds (long, -1 when absent).
     */
    public final static String KEY_EVENT_ID = "event_id";
    public final static String KEY_SITE_ID = "site_id";
    public final static String KEY_STARTTIME = "start_time";

    /**
     * Base key under which the view state is written by saveState and read back by onCreateView,
     * both passing it through makeSavedStateKey.
     */
    protected final static String KEY_VIEW_HOLDER = "view_holder";

    @Dependency
    protected NavigationManager navigationManager;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    @Dependency(type = SyncResourcesProviderImpl.class)
    protected SyncResourcesProvider syncResourcesProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider multiServerProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;

    /**
     * Comments text view, bound in initCommentsView; saveState copies its text into viewState.
     */
    protected TextView comments;

    /**
     * Holds the creatable, name-sorted activities and the current choice. It stays null if
     * initActivityView navigates back early.
     */
    protected ActivityVariantGroups activityVariantGroups;

    /**
     * Holder for the header and site panels. Its fields are null until initPanels runs, so
     * validation and parsing need initViews to have run first.
     */
    protected Panels panels = new Panels();

    /**
     * Parcelable copy of the form values. Times and dates are epoch milliseconds, and -1 means no
     * value for the panel initialisers and the site and activity restore.
     */
    protected EventCreateViewState viewState = new EventCreateViewState();

    /**
     * Keeps only activities whose isCanCreate is true; used first in initActivityView.
     */
    protected Predicate PREDICATE_ONLY_CAN_CREATE = new ActivityEventPredicate();
    /**
     * Applied only when no internet is available, to keep activities the event provider reports as
     * usable offline. It reads eventProvider at evaluation time, so injection must be done before
     * initActivityView.
     */
    protected Predicate PREDICATE_ONLY_OFFLINE = new Predicate<ActivityEvent>()
    {
        @Override
        public boolean evaluate(ActivityEvent activityEvent)
        {
            return eventProvider.isActivityAvailableOffline(activityEvent);
        }
    };

    public EventCreateFragment()
    {
        super(EventCreateFragment.class);
    }

    @Override
    public String getTitle()
    {
        return l10n.getStringFor(R.string.create_new_event);
    }

    @Override
    public int getActionBarMenuID()
    {
        return R.menu.done;
    }

    @Override
    public void onMenuItemSelected(MenuItem item)
    {
        log.toInfo("Done btn clicked");
        // Invalid input stops here, with an error toast already shown by checkInputValues; only
        // valid input starts the bucket check.
        if (checkInputValues())
        {
            new CheckFromBucketTask().execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A saved view state takes priority over defaults; it is looked up with the same composed
        // key that saveState writes.
        final EventCreateViewState loadedViewState = getArguments().getParcelable(makeSavedStateKey(KEY_VIEW_HOLDER));
        if (loadedViewState != null)
        {
            viewState = loadedViewState;
        }
        else
        {
            setUpInitialViewState();
        }
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root.
        View view = inflater.inflate(R.layout.event_create_fragment, null, false);

        // Views are bound only after viewState is settled, because every initialiser copies its
        // values from viewState.
        initViews(view);

        return view;
    }

    /**
     * Builds defaults: start at the passed start time or the device's current real date, end one
     * hour later, start-from set to now, and due one month after now.
     */
    protected void setUpInitialViewState()
    {
        viewState = new EventCreateViewState();

        Calendar calendar = Calendar.getInstance();
        Date currentDate = deviceManager.getCurrentRealDate();

        // A missing argument bundle and a stored -1 both fall back to the current real date.
        if (getArguments() == null || getArguments().getLong(KEY_STARTTIME, -1) == -1)
        {
            calendar.setTime(currentDate);
        }
        else
        {
            calendar.setTime(new Date(getArguments().getLong(KEY_STARTTIME)));
        }
        // Date and time panels share one millisecond value; only the date part or the HH:mm part
        // is shown when formatted.
        viewState.timeStart = calendar.getTimeInMillis();
        viewState.dateStart = calendar.getTimeInMillis();

        // The calendar is lenient, so hour 24 rolls into the next day. For a start of 23:30, the
        // end becomes 00:30 the next day and dateEnd moves with it.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);
        viewState.timeEnd = calendar.getTimeInMillis();
        viewState.dateEnd = calendar.getTimeInMillis();

        // Start-from and due dates always come from the current real date, even when a start time
        // argument was given.
        viewState.dateStartFrom = currentDate.getTime();

        calendar.setTime(currentDate);
        // Month overflow rolls into the next year, so a current month of December gives a due date
        // in January.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
        viewState.dateDue = calendar.getTimeInMillis();
    }

    /**
     * Reads the panels back into viewState before writing it into the state bundle. A panel that
     * is empty or does not parse keeps its previous viewState value.
     */
    @Override
    public void saveState(Bundle state)
    {
        Date date = parseDate(panels.dateStart);
        if (date != null)
        {
            viewState.dateStart = date.getTime();
        }

        date = parseDate(panels.dateEnd);
        if (date != null)
        {
            viewState.dateEnd = date.getTime();
        }

        date = parseDate(panels.dateDue);
        if (date != null)
        {
            viewState.dateDue = date.getTime();
        }

        date = parseDate(panels.dateStartFrom);
        if (date != null)
        {
            viewState.dateStartFrom = date.getTime();
        }

        // parseTime yields a Date on the epoch day carrying only the time of day. That is enough,
        // because initTimeHeaderPanel formats only HH:mm.
        date = parseTime(panels.timeStart);
        if (date != null)
        {
            viewState.timeStart = date.getTime();
        }

        date = parseTime(panels.timeEnd);
        if (date != null)
        {
            viewState.timeEnd = date.getTime();
        }
        
        // A null selection keeps the old siteId, so clearing the site does not clear what
        // viewState holds.
        if(panels.site.getSelectedSite()!=null) {
            viewState.siteId = panels.site.getSelectedSite().getId();
        }

        viewState.comments = comments.getText().toString();

        state.putParcelable(makeSavedStateKey(KEY_VIEW_HOLDER), viewState);
        super.saveState(state);
    }

    /**
     * Returns the panel's MM/dd/yyyy text as a Date at local midnight. Empty text or a
     * ParseException gives null; the exception is only logged.
     */
    protected Date parseDate(HeaderPanel panel)
    {
        String dateString = panel.getText();
        Date date = null;
        if (!TextUtils.isEmpty(dateString))
        {
            try
            {
                date = new SimpleDateFormat("MM/dd/yyyy").parse(dateString);
            }
            catch (ParseException e)
            {
                log.toError(e);
            }
        }
        return date;
    }

    /**
     * Returns the panel's HH:mm text as a Date on the epoch day, for example "14:05" becomes 14:05
     * that day. Empty or unparsable text gives null.
     */
    protected Date parseTime(HeaderPanel panel)
    {
        String timeString = panel.getText();
        Date time = null;
        if (!TextUtils.isEmpty(timeString))
        {
            try
            {
                time = new SimpleDateFormat("HH:mm").parse(timeString);
            }
            catch (ParseException e)
            {
                log.toError(e);
            }
        }
        return time;
    }

    /**
     * Validates in order: an activity is chosen, a required site is selected, and all four start
     * and end panels are filled. The merged end must also be strictly after the merged start. The
     * first failure shows its own error toast and returns false.
     */
    protected boolean checkInputValues()
    {
        HeaderPanel activityPanel = ViewUtils.getHeaderPanel(getView(), R.id.activity);

        // The activity panel text is checked rather than the selection index, because
        // ActivityVariantGroups starts at index 0 before any choice.
        if (TextUtils.isEmpty(activityPanel.getText()))
        {
            toastProvider.showError(l10n.getStringFor(R.string.please_select_activity));
            return false;
        }

        ActivityEvent selectedActivity = activityVariantGroups.getSelectedActivity();
        boolean requiredSite = selectedActivity.isRequiredSite();
        if (requiredSite && panels.site.getSelectedSite() == null)
        {
            toastProvider.showError(l10n.getStringFor(R.string.create_event_needEnterSiteName));
            return false;
        }

        // The four start and end panels are checked for empty text before merging, because merge
        // calls parseTime and passes its result straight to Calendar.setTime.
        if (isEmpty(panels.dateStart) || isEmpty(panels.timeStart) || isEmpty(panels.dateEnd)
            || isEmpty(panels.timeEnd))
        {
            toastProvider.showError(l10n.getStringFor(R.string.error_empty_start_end_date));
            return false;
        }
        else
        {
            Date startDate = merge(panels.dateStart, panels.timeStart);
            Date endDate = merge(panels.dateEnd, panels.timeEnd);

            // Equal instants are rejected as well. A start of 10:00 and an end of 10:00 on the
            // same day fails, while 10:00 to 10:01 passes.
            if (endDate.getTime() <= startDate.getTime())
            {
                toastProvider.showError(l10n.getStringFor(R.string.error_incorrect_dates));
                return false;
            }
        }
        return true;
    }

    protected boolean isEmpty(HeaderPanel panel)
    {
        return TextUtils.isEmpty(panel.getText());
    }

    /**
     * Starts CreateEventProcess with putToBucket false; it does so only while the fragment still
     * has a view, because the task's constructor reads the comments view.
     */
    protected void createEvent()
    {
        if (getView() != null)
        {
            new CreateEventProcess(false).execute();
        }
    }

    /**
     * Binds panels before the activity view, because restoring a saved activity calls
     * updatePanels, which reads the site and date/time panels.
     */
    protected void initViews(View view)
    {
        initAdvancedOptions(view);
        initPanels(view);
        initActivityView(view);
        initCommentsView(view);

        // Checking the box fills the start and end time panels with the start and end of the
        // current day. The date panels are left unchanged, and unchecking does nothing.
        CheckBox checkBox = ViewUtils.getCheckbox(view, R.id.check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (checked)
                {
                    ActivityEvent selectedActivity = activityVariantGroups.getSelectedActivity();
                    // Without a selected activity the box changes nothing.
                    if (selectedActivity == null)
                    {
                        return;
                    }
                    Date currentDate = deviceManager.getCurrentRealDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    // If endOfDay gives a time in the 23:59 minute, the end panel shows 23:59.
                    // merge later sets its seconds to 59.
                    panels.timeStart.setText(sdf.format(DateUtils.startOfDay(currentDate)));
                    panels.timeEnd.setText(sdf.format(DateUtils.endOfDay(currentDate)));
                }
            }
        });
    }

    /**
     * Inflates the advanced options layout full width and puts it in a collapsible ExpandableView.
     * A transparent title reads "advanced options", and its arrow view rotates on toggle.
     */
    protected void initAdvancedOptions(View root)
    {
        ViewGroup advancedOptionsLayout = ViewUtils.getViewGroup(root, R.id.advancedOptions);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View advancedOptions = inflater.inflate(R.layout.event_create_advanced_options, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
        advancedOptions.setLayoutParams(lp);
        
        View expandableTitle = inflater.inflate(R.layout.expandable_title, null);
        expandableTitle.setBackgroundResource(android.R.color.transparent);
        
        TextView expendalbeTitleTextView = ViewUtils.getTextView(expandableTitle, R.id.title);
        expendalbeTitleTextView.setText(l10n.getStringFor(R.string.advanced_options));
        
        ExpandableView expandableView = new ExpandableView(getActivity(), expandableTitle, advancedOptions, ExpandableView.Type.RECTANGLE);
        expandableView.setRotatingViewId(R.id.arrow);

        advancedOptionsLayout.addView(expandableView);
    }

    /**
     * Finds the six header panels and the site panel, then writes their initial text from
     * viewState. Every date and time panel gets a picker dialog on click.
     */
    protected void initPanels(View root)
    {
        initSitePanel(root);

        panels.dateStart = ViewUtils.getHeaderPanel(root, R.id.panelDateStart);
        panels.timeStart = ViewUtils.getHeaderPanel(root, R.id.panelTimeStart);
        panels.dateEnd = ViewUtils.getHeaderPanel(root, R.id.panelDateEnd);
        panels.timeEnd = ViewUtils.getHeaderPanel(root, R.id.panelTimeEnd);
        panels.dateDue = ViewUtils.getHeaderPanel(root, R.id.dueDate);
        panels.dateStartFrom = ViewUtils.getHeaderPanel(root, R.id.startFromDate);

        initDateHeaderPanel(panels.dateStart, viewState.dateStart);
        initDateHeaderPanel(panels.dateEnd, viewState.dateEnd);
        initDateHeaderPanel(panels.dateDue, viewState.dateDue);
        initDateHeaderPanel(panels.dateStartFrom, viewState.dateStartFrom);

        initTimeHeaderPanel(panels.timeStart, viewState.timeStart);
        initTimeHeaderPanel(panels.timeEnd, viewState.timeEnd);
    }

    /**
     * Attaches a date picker to the panel and shows initialDate as MM/dd/yyyy unless it is -1, in
     * which case the panel text is left as inflated.
     */
    protected void initDateHeaderPanel(HeaderPanel panel, long initialDate)
    {
        panel.setOnClickListener(new DatePanelClickListener());
        if (initialDate != -1)
        {
            panel.setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date(initialDate)));
        }
    }

    /**
     * Same as initDateHeaderPanel, but with a time picker and HH:mm text.
     */
    protected void initTimeHeaderPanel(HeaderPanel panel, long initialTime)
    {
        panel.setOnClickListener(new TimePanelClickListener());
        if (initialTime != -1)
        {
            panel.setText(new SimpleDateFormat("HH:mm").format(new Date(initialTime)));
        }
    }

    /**
     * The site id argument wins over the saved viewState.siteId; -1 from both leaves the site
     * unselected.
     */
    protected void initSitePanel(View root)
    {
        panels.site = ViewUtils.getSitePanel(root, R.id.site);
        int siteId = getArguments().getInt(KEY_SITE_ID, -1);
        if (siteId == -1)
        {
            siteId = viewState.siteId;
        }
        if (siteId != -1)
        {
            // The site is looked up on the default host only.
            Site site = resourceProvider.getSiteBy(multiServerProvider.getDefaultHost(), siteId);
            panels.site.setSelectedSite(site);
        }
        else
        {
            panels.site.setSelectedSite(null);
        }
    }

    /**
     * Loads activities, keeps the creatable ones, narrows them to offline-capable ones when
     * offline, sorts them by name and wires the activity picker. If either filter leaves nothing,
     * it shows an error and navigates back without building activityVariantGroups.
     */
    protected void initActivityView(final View root)
    {
        List<ActivityEvent> activityEvents = resourceProvider.getActivities();
        boolean connected = networkManager.isInternetAvailable();

        // CollectionUtils.filter removes in place the elements for which the predicate is false.
        CollectionUtils.filter(activityEvents, PREDICATE_ONLY_CAN_CREATE);

        if (activityEvents.isEmpty())
        {
            String errorMsg = l10n.getStringFor(R.string.error_activities_missed);
            // When the activities resource is still syncing on the default host, the message says
            // so instead of the generic one.
            if (syncResourcesProvider.isBeingSynchronised(multiServerProvider.getDefaultHost(), Resource.ACTIVITIES))
            {
                errorMsg = l10n.getStringFor(R.string.error_activities_missed_sync);
            }
            goBackWithError(errorMsg);
            return;
        }

        // Connectivity is sampled once, when the view is built; later network changes do not
        // refilter the list.
        if (!connected)
        {
            CollectionUtils.filter(activityEvents, PREDICATE_ONLY_OFFLINE);
        }

        if (activityEvents.isEmpty())
        {
            goBackWithError(l10n.getStringFor(R.string.error_activities_missed_offline));
            return;
        }

        // Sorting first fixes the order of ActivityVariantGroups, so index 0, the default
        // selection, is the first activity by name.
        Collections.sort(activityEvents, ActivityEvent.COMPARE_BY_NAME);

        activityVariantGroups = new ActivityVariantGroups(activityEvents);

        final HeaderPanel activityPanel = ViewUtils.getHeaderPanel(root, R.id.activity);
        // A saved activity id is reselected, and the panels are updated as if the user had picked
        // it. An id that is no longer in the list leaves the selection at its current index.
        if (viewState.activityId != -1)
        {
            activityVariantGroups.setSelectedItemID(viewState.activityId);
            updatePanels(activityPanel);
        }
        else
        {
            activityPanel.setText("");
        }
        activityPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SimpleDialogFragment enumDialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM)
                                                                              .setTitle(l10n.getStringFor(R.string.select_activity))
                                                                              .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                                                                              .makePositiveButton(l10n.getStringFor(R.string.ok))
                                                                              .setVisualValue(activityVariantGroups)
                                                                              .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener()
                                                                              {

                                                                                  @Override
                                                                                  public void onValueChanged(Object oldValue, Object newValue)
                                                                                  {
                                                                                      // The enum dialog reports the chosen variant's id,
                                                                                      // which getVariantId maps to the activity id. It is
                                                                                      // stored in viewState so the choice survives a state
                                                                                      // save.
                                                                                      int id = (int) newValue;// variant id has number. getVariantId
                                                                                      viewState.activityId = id;
                                                                                      activityVariantGroups.setSelectedItemID(id);
                                                                                      updatePanels(activityPanel);
                                                                                  }
                                                                              })
                                                                              .build();

                dialogProvider.show(enumDialog, "enum_dialog");
            }

        });

    }

    /**
     * Shows the message as an error toast, then leaves this screen.
     */
    private void goBackWithError(String message)
    {
        toastProvider.showError(message);
        navigationManager.navigateBack();
    }

    /**
     * Order matters: the activity text is set first, then the site panel is enabled or disabled
     * for the activity, and then the end time is recomputed from the start and the activity's
     * default duration.
     */
    protected void updatePanels(HeaderPanel activityPanel)
    {
        updateActivityPanel(activityPanel);
        updateSitePanelAccordingToActivity();
        setActivityDefaultDuration();
    }

    protected void updateActivityPanel(HeaderPanel activityPanel)
    {
        VariantDialogFragment.VariantGroup.VariantItem selectedValue = activityVariantGroups.getSelectedValue();
        activityPanel.setText(selectedValue.getValueFromString());
    }

    /**
     * For an activity without a site, it clears the selection, shows a placeholder and disables
     * the panel. For one that needs a site, it enables the panel and removes only that placeholder
     * text, so any other text in the panel stays.
     */
    private void updateSitePanelAccordingToActivity()
    {
        String siteNotRequiredText = l10n.getStringFor(R.string.create_event_SiteNotRequired);

        if (!activityVariantGroups.getSelectedActivity().isRequiredSite())
        {
            panels.site.setSelectedSite(null);
            panels.site.setText(siteNotRequiredText);
            panels.site.setEnabled(false);
        }
        else
        {
            panels.site.setEnabled(true);
            if (panels.site.getText().equals(siteNotRequiredText))
            {
                panels.site.setText("");
            }
        }
    }

    /**
     * Sets the end date and time panels to the merged start plus the activity's default duration,
     * given in minutes. With no start date it does nothing.
     */
    private void setActivityDefaultDuration()
    {
        Date startDate = merge(panels.dateStart, panels.timeStart);

        if (startDate == null)
        {
            return;
        }

        // ActivityVariantGroups.hasSelectedVariant returns true, so this check does not stop the
        // update.
        if (!activityVariantGroups.hasSelectedVariant())
        {
            return;
        }

        long defaultDuration = activityVariantGroups.getSelectedActivity().getDefaultDuration();

        defaultDuration = TimeUnit.MINUTES.toMillis(defaultDuration);

        // Example: a start of 23:30 with a 90-minute default gives 1 hour 30 minutes, or 5,400,000
        // ms, later. The end panels then show 01:00 on the next day.
        long endDateTimeStamp = startDate.getTime() + defaultDuration;

        Date endDate = new Date(endDateTimeStamp);

        panels.timeEnd.setText(new SimpleDateFormat("HH:mm").format(endDate));
        panels.dateEnd.setText(new SimpleDateFormat("MM/dd/yyyy").format(endDate));
    }

    /**
     * Restores the comments text from viewState.
     */
    protected void initCommentsView(final View root)
    {
        comments = ViewUtils.getTextView(root, R.id.comments);
        comments.setText(viewState.comments);
    }

    /**
     * Opens the scheduler with its data-set-updated flag set, showing the given date and scrolling
     * to the start instant. It uses navigateTo, whereas the task's own returnToScheduler uses
     * navigateInstead.
     */
    protected void returnToScheduler(long currentShowingDate, Date startDate)
    {
        Bundle bundle = new Bundle(3);
        bundle.putBoolean("extra_data_set_updated", true);
        bundle.putLong("extra_shown_date", currentShowingDate);
        bundle.putLong("extra_scroll_to_datetime", startDate.getTime());
        NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle).buildForClass(SchedulerFragment.class);
        navigationManager.navigateTo(navigationPage);
    }

    /**
     * Combines the date panel's day with the time panel's time of day through DateUtils.merge. It
     * returns null when the date panel is empty or unparsable. The time panel must parse, because
     * its result goes straight into Calendar.setTime.
     */
    protected Date merge(HeaderPanel datePanel, HeaderPanel timePanel)
    {
        Date date = parseDate(datePanel);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parseTime(timePanel));

        // A time in minute 59 gets 59 seconds, so 23:59 merges as 23:59:59, the end of the day.
        if (calendar.get(Calendar.MINUTE) == 59)
        {
            calendar.set(Calendar.SECOND, 59);
        }

        Date time = calendar.getTime();

        if (date != null)
        {
            return DateUtils.merge(date, time);
        }

        return null;
    }

    /**
     * Progress task that either finds a matching open partial event or creates a new one from the
     * form. Its fields carry the background results to onCompleted.
     */
    final class CreateEventProcess extends ProgressTaskDialog
    {
        /**
         * Sent to the provider as the template's bucket flag; it is used only when a new event is
         * created.
         */
        private boolean putToBucket;

        private EventTemplate eventTemplate;
        private String description;

        /**
         * Non-null when an existing partial event matched; it then replaces creation and decides
         * the navigation in onCompleted.
         */
        private Event foundExistedPartial;

        /**
         * Reads the comments when the task is built, so the description reflects the form at the
         * moment Done led here.
         */
        public CreateEventProcess(boolean putToBucket)
        {
            super(l10n.getStringFor(R.string.create_event_tryToCreate));
            TextView commentsTextView = ViewUtils.getTextView(getView(), R.id.comments);
            description = commentsTextView.getText().toString();
            this.putToBucket = putToBucket;
        }

        @Override
        protected Stopwatch createStopwatch()
        {
            return StopwatchFactory.createStopwatch(MeasuredAction.CREATE_EVENT);
        }

        /**
         * Fills a new EventTemplate from the panels, then scans the provider's events for the same
         * activity and site. The first event that is partial, not sent and not closed is taken
         * when its start and end each match the template's under DateUtils.isDayAndYearSame. Only
         * when none matches is a new event created.
         */
        @Override
        protected void doInBackground() throws StatusException
        {
            eventTemplate = new EventTemplate();

            ActivityEvent activityEvent = activityVariantGroups.getSelectedActivity();
            eventTemplate.setActivityID(activityEvent.getID());

            if (panels.site.getSelectedSite() != null)
            {
                eventTemplate.setSiteID(panels.site.getSelectedSite().getId());
            }
            eventTemplate.setDescription(description);
            eventTemplate.setStartTime(merge(panels.dateStart, panels.timeStart));
            eventTemplate.setEndTime(merge(panels.dateEnd, panels.timeEnd));
            eventTemplate.setDueDate(parseDate(panels.dateDue));
            eventTemplate.setStartFromDate(parseDate(panels.dateStartFrom));

            for (Event event : eventProvider.getEventsBy(activityEvent, panels.site.getSelectedSite()))
            {
                boolean sameStartDates = DateUtils.isDayAndYearSame(event.getStartTime(), eventTemplate.getStartTime());
                boolean sameEndDates = DateUtils.isDayAndYearSame(event.getEndTime(), eventTemplate.getEndTime());
                if (event.isPartial() && !event.isSent() && !event.isClosed()
                    && sameStartDates && sameEndDates)
                {
                    foundExistedPartial = event;
                    // A matched event without a template gets one built from its compilation head
                    // id before it is used.
                    if (event.getTemplate() == null)
                    {
                        CompilationProvider compilationProvider = DependencyInjector.getInstance(CompilationProviderImpl.class);
                        int compilationHeadId = event.getCompilationHead().getId();
                        Template template = compilationProvider.build(compilationHeadId);
                        event.setTemplate(template);
                    }
                    break;
                }
            }

            if (foundExistedPartial == null)
            {
                eventTemplate.setBucket(putToBucket);
                eventProvider.createEvent(eventTemplate);
            }
        }

        @Override
        public void onCompleted()
        {
            String message;

            if (foundExistedPartial == null)
            {
                message = l10n.getStringFor(R.string.create_event_successfully_created);
                returnToScheduler();
            }
            else
            {
                message = l10n.getStringFor(R.string.create_event_partial_already_exists);
                // A partial event whose template starts today opens directly. Otherwise the
                // scheduler is shown at the template's start.
                if (DateUtils.isDayAndYearSame(eventTemplate.getStartTime(), deviceManager.getCurrentRealDate()))
                {
                    openEvent();
                }
                else
                {
                    returnToScheduler();
                }
            }
            toastProvider.showInfo(message);
        }

        /**
         * Replaces this screen with the event screen for the matched partial event's id.
         */
        private void openEvent()
        {
            Bundle bundle = new Bundle(1);
            bundle.putInt("id", foundExistedPartial.getID());
            NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle).buildForClass(EventFragment.class);
            navigationManager.navigateInstead(navigationPage);
        }

        /**
         * Replaces this screen with the scheduler, showing and scrolling to the template's start
         * time.
         */
        private void returnToScheduler()
        {
            Bundle bundle = new Bundle(3);
            bundle.putBoolean("extra_data_set_updated", true);
            bundle.putLong("extra_shown_date", eventTemplate.getStartTime().getTime());
            bundle.putLong("extra_scroll_to_datetime", eventTemplate.getStartTime().getTime());
            NavigationPage navigationPage = new NavigationPage.Builder().setArguments(bundle).buildForClass(SchedulerFragment.class);
            navigationManager.navigateInstead(navigationPage);
        }

        /**
         * Logs the failure and turns its status code into a message. The generic create-error text
         * is passed as the fallback.
         */
        @Override
        public void onInterrupted(StatusException exception)
        {
            log.toError(exception);

            int status = exception.getStatus();
            String message = l10n.getStringFor(R.string.error_creating_event);
            message = statusProvider.getMessageForCode(status, message);

            toastProvider.showError(message);
        }

    }

    /**
     * Progress task run when the user agrees to take the bucketed event out: doItNow is applied,
     * then the event's start is moved to the form's start.
     */
    final class TakeOutFromBucket extends ProgressTaskDialog
    {
        private Event event;

        public TakeOutFromBucket(Event event)
        {
            super(l10n.getStringFor(R.string.create_event_tryToTakeOut));
            this.event = event;
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            eventProvider.doItNow(event);
            // If the start date panel is empty the event keeps its start; a SQLException from the
            // update is rethrown as a local-error StatusException so onInterrupted reports it.
            Date startTime = merge(panels.dateStart, panels.timeStart);
            if (startTime != null)
            {
                try
                {
                    eventProvider.updateEvent(event, startTime);
                }
                catch (SQLException e)
                {
                    throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
                }
            }
        }

        /**
         * Returns to the scheduler showing the current real date, scrolled to the event's start
         * time.
         */
        @Override
        public void onCompleted()
        {
            String message = l10n.getStringFor(R.string.create_event_put_out_from_bucket);
            toastProvider.showInfo(message);
            returnToScheduler(deviceManager.getCurrentRealDate().getTime(), event.getStartTime());
        }

        @Override
        public void onInterrupted(StatusException exception)
        {
            log.toError(exception);

            String message = l10n.getStringFor(R.string.error_creating_event);

            toastProvider.showError(message);
        }

    }

    /**
     * Progress task that asks the provider for a bucketed event matching the selected activity and
     * site. The result is kept in the event field for onCompleted.
     */
    final class CheckFromBucketTask extends ProgressTaskDialog
    {

        Event event;

        public CheckFromBucketTask()
        {
            super(l10n.getStringFor(R.string.create_event_checkFromBucket));
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            ActivityEvent activityEvent = activityVariantGroups.getSelectedActivity();
            Site selectedSite = panels.site.getSelectedSite();
            event = eventProvider.checkEventFromBucket(activityEvent, selectedSite);
        }

        /**
         * No match goes straight to creation. A match opens a yes/no warning naming the activity
         * and, when set, the site id and name. Yes takes that event out of the bucket; No creates
         * a new event anyway.
         */
        @Override
        public void onCompleted()
        {

            if (event == null)
            {
                createEvent();
            }
            else
            {
                final ActivityEvent activity = activityVariantGroups.getSelectedActivity();
                Site selectedSite = panels.site.getSelectedSite();
                String visualValue;

                if (selectedSite != null)
                {
                    visualValue = getString(R.string.warning_partial_found, activity.getName(), selectedSite.getSiteID(),
                                            selectedSite.getName());
                }
                else
                {
                    visualValue = getString(R.string.warning_partial_found_without_site, activity.getName());
                }

                SimpleDialogFragment processNameDialog = DialogFragmentBuilderFactory.create()
                                                                                     .makeNegativeButton(l10n.getStringFor(R.string.no))
                                                                                     .makePositiveButton(l10n.getStringFor(R.string.yes))
                                                                                     .setTitle(l10n.getStringFor(R.string.warning))
                                                                                     .setVisualValue(visualValue)
                                                                                     .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener()
                                                                                     {

                                                                                         @Override
                                                                                         public void onPositiveClick()
                                                                                         {
                                                                                             new TakeOutFromBucket(event).execute();
                                                                                         }

                                                                                         @Override
                                                                                         public void onNegativeClick()
                                                                                         {
                                                                                             createEvent();
                                                                                         }

                                                                                         // Clearing the dialog does nothing, so neither the
                                                                                         // take-out nor the creation runs.
                                                                                         @Override
                                                                                         public void onClearClick()
                                                                                         {
                                                                                         }
                                                                                     })
                                                                                     .build();

                dialogProvider.show(processNameDialog, "dialog");

            }
        }

        /**
         * Any failure of the bucket check shows the generic create-error text; creation does not
         * start.
         */
        @Override
        public void onInterrupted(StatusException exception)
        {
            log.toError(exception);
            String message = l10n.getStringFor(R.string.error_creating_event);
            toastProvider.showError(message);
        }
    }

    /**
     * Adapts the activity list for the enum picker dialog. Each activity is one variant without
     * sub-variants, and the selection is an index into items.
     */
    public static class ActivityVariantGroups implements VariantDialogFragment.VariantGroup
    {

        List<EventActivityVariantItem> items;
        /**
         * Starts at 0, so the first activity counts as selected before any choice. An empty list
         * would make every getter throw.
         */
        int selectedIndex;

        ActivityVariantGroups(List<ActivityEvent> activityEvents)
        {
            items = new ArrayList<EventActivityVariantItem>();
            for (ActivityEvent activityEvent : activityEvents)
            {
                items.add(new EventActivityVariantItem(activityEvent));
            }
        }

        @Override
        public List<? extends VariantItem> getVariants()
        {
            return items;
        }

        /**
         * Always reports a selection.
         */
        @Override
        public boolean hasSelectedVariant()
        {
            return true;
        }

        @Override
        public VariantItem getSelectedValue()
        {
            return items.get(selectedIndex);
        }

        public ActivityEvent getSelectedActivity()
        {
            return items.get(selectedIndex).activityEvent;
        }

        /**
         * Linear search by activity id. The first match becomes the selection, and an unknown id
         * leaves selectedIndex unchanged.
         */
        public void setSelectedItemID(int id)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).activityEvent.getID() == id)
                {
                    selectedIndex = i;
                    break;
                }
            }

        }

        /**
         * Wraps one activity, using its name as display text and its id as variant id.
         */
        static class EventActivityVariantItem implements VariantItem
        {
            ActivityEvent activityEvent;

            EventActivityVariantItem(ActivityEvent activityEvent)
            {
                this.activityEvent = activityEvent;
            }

            @Override
            public String getValueFromString()
            {
                return activityEvent.getName();
            }

            @Override
            public int getVariantId()
            {
                return activityEvent.getID();
            }

            @Override
            public List<? extends VariantItem> getSubVariants()
            {
                return Collections.emptyList();
            }

        }
    }

    /**
     * View references bound by initPanels and initSitePanel.
     */
    static final class Panels
    {
        HeaderPanel dateStart, timeStart;
        HeaderPanel dateEnd, timeEnd;
        HeaderPanel dateDue, dateStartFrom;
        SitePanel site;
    }

    /**
     * Opens a date picker prefilled with the panel's date, and writes the chosen date back as
     * MM/dd/yyyy.
     */
    class DatePanelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            final HeaderPanel panel = (HeaderPanel) view;
            // Empty or unparsable panel text falls back to the current real date; a parse failure
            // is only logged.
            Date date = deviceManager.getCurrentRealDate();
            if (!TextUtils.isEmpty(panel.getText()))
            {
                try
                {
                    date = new SimpleDateFormat("MM/dd/yyyy").parse(panel.getText());
                }
                catch (ParseException e)
                {
                    log.toError(e);
                }
            }
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.DATE)
                                                                      .setTitle(l10n.getStringFor(R.string.select_date))
                                                                      .setVisualValue(date)
                                                                      .setCancelable(true)
                                                                      .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                                                                      .makePositiveButton(l10n.getStringFor(R.string.ok))
                                                                      .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener()
                                                                      {

                                                                          @Override
                                                                          public void onValueChanged(Object oldValue, Object newValue)
                                                                          {
                                                                              panel.setText(new SimpleDateFormat("MM/dd/yyyy").format(newValue));
                                                                          }

                                                                      }).build();
            dialogProvider.show(dialog, "select date");
        }
    }

    /**
     * Opens a time picker prefilled with the panel's time, and writes the chosen time back as
     * HH:mm.
     */
    class TimePanelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            final HeaderPanel panel = (HeaderPanel) view;
            Date date = deviceManager.getCurrentRealDate();
            if (!TextUtils.isEmpty(panel.getText()))
            {
                try
                {
                    // The parsed time lies on the epoch day; only its time of day matters to the
                    // picker's prefill.
                    date = new SimpleDateFormat("HH:mm").parse(panel.getText());
                }
                catch (ParseException e)
                {
                    log.toError(e);
                }
            }
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TIME)
                                                                      .setTitle(l10n.getStringFor(R.string.select_time))
                                                                      .setVisualValue(date)
                                                                      .setCancelable(true)
                                                                      .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                                                                      .makePositiveButton(l10n.getStringFor(R.string.ok))
                                                                      .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener()
                                                                      {

                                                                          @Override
                                                                          public void onValueChanged(Object oldValue, Object newValue)
                                                                          {
                                                                              panel.setText(new SimpleDateFormat("HH:mm").format(newValue));
                                                                          }
                                                                      }).build();
            dialogProvider.show(dialog, "select time");
        }
    }

    /**
     * Keeps activities the user may create events for.
     */
    private static class ActivityEventPredicate implements Predicate<ActivityEvent>
    {
        @Override
        public boolean evaluate(ActivityEvent activityEvent)
        {
            return activityEvent.isCanCreate();
        }
    }

}
