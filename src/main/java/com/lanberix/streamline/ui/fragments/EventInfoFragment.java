/*
 * Shows one scheduled event or custom event (ticket), loaded by id, and lets the user change its
 * start and end date and time, then save it. onCreateView reads the mode and id, loads the record
 * into timeBased, saves its original start and end, and fills the views. Date and time pickers
 * write straight into that shared timeBased object. The done action checks that end is after start
 * and runs a background update, while back restores the saved start and end. Postpone, cancel,
 * route and old-reports buttons start their own tasks or pages, each gated by mode, config or
 * feature flags.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.TimeBased;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.DateUtils;
import com.lanberix.streamline.utils.ViewUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Every helper below reads the mode, timeBased and isEditable fields, so they are only usable
 * after onCreateView has set them.
 */
public class EventInfoFragment extends AboveFragment
{
    /**
     * Argument keys used both for the caller's arguments and, through makeSavedStateKey, for the
     * values written by saveState.
     */
    public static final String ARG_MODE = "mode";
    public static final String ARG_EVENT_ID = "event_id";

    public static final String INSTALL_APP_DIALOG_TAG = "Install application dialog";

    /**
     * The int type codes are what go into the bundle, so getType and getModeByType must stay
     * inverse to each other.
     */
    public static enum Mode {

        EVENT(0), CUSTOM_EVENT(1);

        private int type = 0;

        private Mode(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return type;
        }

        /**
         * Maps 0 to EVENT and 1 to CUSTOM_EVENT; any other code throws IllegalArgumentException,
         * which would abort onCreateView.
         */
        public static Mode getModeByType(int type)
        {
            switch (type)
            {
                case 0:
                    return EVENT;

                case 1:
                    return CUSTOM_EVENT;

                default:
                    throw new IllegalArgumentException("Unknown mode type");
            }
        }
    };

    /**
     * DATE_FORMAT renders month/day/year and TIME_FORMAT 24-hour hours:minutes; the click
     * listeners also parse the labels back with these same patterns, so label text and pattern
     * must match.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    protected static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * All these providers are filled in by the injector through the Dependency annotation; the
     * type attribute names the implementation to create.
     */
    @Dependency(type = DialogProviderImpl.class)
    protected DialogProvider dialogProvider;

    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;

    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    @Dependency
    protected NavigationManager navigationManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = COProviderImpl.class)
    protected COProvider coProvider;

    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    protected TextView textViewTimeStart;
    protected TextView textViewTimeEnd;

    protected TextView textViewDateStart;
    protected TextView textViewDateEnd;

    /**
     * Holds either an Event or a CustomEvent, matching mode; the casts throughout assume that
     * pairing.
     */
    protected TimeBased timeBased;
    protected Mode mode;

    /**
     * Snapshot of the loaded times used by onBackButtonPressed to undo unsaved edits; the pickers
     * here only store new Date objects from Calendar.getTime(), so these references are not
     * changed by them.
     */
    protected Date initialStart;
    protected Date initialEnd;

    /**
     * Starts true and is cleared only for an Event that isSent(); custom events stay editable.
     */
    protected boolean isEditable = true;

    public EventInfoFragment()
    {
        super(EventInfoFragment.class);
    }

    /**
     * Any mode other than EVENT, including a mode not yet set, gets the ticket title.
     */
    @Override
    public String getTitle()
    {
        String result = "";

        if (mode == Mode.EVENT)
        {
            result = l10n.getStringFor(R.string.update_event);
        }
        else
        {
            result = l10n.getStringFor(R.string.update_ticket);
        }

        return result;
    }

    @Override
    public int getActionBarMenuID()
    {
        return R.menu.done;
    }

    /**
     * Saves only after areValuesCorrect passes; the matching cast picks which UpdateEventTask
     * constructor, and so which provider update, is used.
     */
    @Override
    public void onMenuItemSelected(MenuItem menuItem)
    {
        if (areValuesCorrect() == false)
            return;

        switch (mode)
        {
            case EVENT:
                Event changedEvent = (Event) timeBased;
                new UpdateEventTask(changedEvent).execute();
            break;

            case CUSTOM_EVENT:
                CustomEvent customEvent = (CustomEvent) timeBased;
                new UpdateEventTask(customEvent).execute();
            break;

            default:

            break;
        }

    }

    /**
     * Picker targets; setTime acts only on DATE_START and DATE_END, while DateClickListener
     * handles all four.
     */
    protected enum DateType
    {
        DATE_START,
        DATE_END,
        DATE_DUE,
        DATE_START_FROM;
    }

    /**
     * Exactly one of event or customEvent is set, by whichever constructor was used, and
     * doInBackground relies on that.
     */
    final class UpdateEventTask extends ProgressTaskDialog
    {
        Event event;
        CustomEvent customEvent;

        public UpdateEventTask(Event event)
        {
            super(l10n.getStringFor(R.string.progress_updating_event));

            this.event = event;
        }

        public UpdateEventTask(CustomEvent event)
        {
            super(l10n.getStringFor(R.string.progress_updating_event));

            this.customEvent = event;
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            try
            {
                // A null event means the CustomEvent constructor was used.
                if (this.event == null)
                {
                    eventProvider.updateCustomEvent(this.customEvent);
                }
                else
                {
                    eventProvider.updateEvent(this.event);
                }
            }
            catch (SQLException e)
            {
                log.toError(e);
                // SQL failures are rethrown as status -2, so onCompleted is the only path that
                // leaves the page.
                throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
            }
        }

        /**
         * Success shows a toast and leaves with the updated flag set through navigateBack.
         */
        @Override
        public void onCompleted()
        {
            toastProvider.showInfo(l10n.getStringFor(R.string.create_event_successfully_updated));

            navigateBack();
        }

        /**
         * Any failure, including a local SQL error, only shows the message and keeps the page open
         * so the user can retry.
         */
        @Override
        public void onInterrupted(StatusException ex)
        {
            toastProvider.showError(ex.getMessage());
        }
    };

    /**
     * Custom events are postponed directly, with no reason dialog, unlike events which go through
     * showReasonDialog.
     */
    final class PostponeCustomEventTask extends ProgressTaskDialog
    {
        CustomEvent customEvent;

        public PostponeCustomEventTask(CustomEvent customEvent)
        {
            super(l10n.getStringFor(R.string.progress_updating_event));

            this.customEvent = customEvent;
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            try
            {
                eventProvider.postponeCustomEvent(customEvent);
            }
            catch (SQLException e)
            {
                log.toError(e);
                throw new StatusException(ResponseStatusProvider.CODE_LOCAL_ERROR);
            }
        }

        @Override
        public void onCompleted()
        {
            toastProvider.showInfo(l10n.getStringFor(R.string.create_event_successfully_updated));

            navigateBack();
        }

        @Override
        public void onInterrupted(StatusException ex)
        {
            toastProvider.showError(ex.getMessage());
        }
    };

    /**
     * Requires end strictly after start; for example start and end both at the same minute of the
     * same day compare equal and are rejected with a toast.
     */
    protected boolean areValuesCorrect()
    {
        if (timeBased.getEndTime().getTime() <= timeBased.getStartTime().getTime())
        {
            toastProvider.showError(l10n.getStringFor(R.string.error_incorrect_dates));
            return false;
        }

        return true;
    }

    /**
     * The order matters: mode, then timeBased and isEditable must be set before the init helpers
     * and getTextColor run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A -1 means the plain key is missing, so the value saved by saveState is read instead;
        // Bundle.getInt returns 0 when that key is missing too, which gives EVENT.
        int mode = getArguments().getInt(ARG_MODE, -1);
        if (mode == -1)
        {
            mode = getArguments().getInt(makeSavedStateKey(ARG_MODE));
        }

        this.mode = Mode.getModeByType(mode);

        // Same fallback as mode; if both keys are missing the id becomes 0.
        int id = getArguments().getInt(ARG_EVENT_ID, -1);
        if (id == -1)
        {
            id = getArguments().getInt(makeSavedStateKey(ARG_EVENT_ID));
        }

        switch (this.mode)
        {
            case EVENT:
                timeBased = eventProvider.getEventBy(id);

                Event event = (Event) timeBased;
                // A sent event becomes read-only: pickers and the checkbox are disabled, and
                // postpone and cancel stay hidden.
                this.isEditable = !event.isSent();
            break;

            case CUSTOM_EVENT:
                timeBased = eventProvider.getCustomEventBy(id);

            break;

            default:

                break;
        }

        // Taken before any listener can change the times, so back can restore the loaded values.
        initialStart = timeBased.getStartTime();
        initialEnd = timeBased.getEndTime();

        // Inflated without a parent, so layout parameters from a container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.event_info_fragment, null);

        // Each button helper decides its own visibility from mode, config, feature flags and
        // isEditable.
        initButtonShowRoute(view);
        initButtonOldReports(view);
        initButtonPostpone(view);
        initButtonRemove(view);

        TextView textView = ViewUtils.getTextView(view, R.id.subTitleLabel);
        textView.setText(getSubTitleLabel());

        textView = ViewUtils.getTextView(view, R.id.subTitle);
        textView.setText(getSubTitle());

        textView = ViewUtils.getTextView(view, R.id.site);
        textView.setText(getSite());

        // Severity and status exist only on CustomEvent, so the block is shown and filled only in
        // that mode.
        View ticketView = ViewUtils.getSimpleView(view, R.id.ticketParams);
        ViewUtils.setVisible(ticketView, this.mode == Mode.CUSTOM_EVENT);
        if (this.mode == Mode.CUSTOM_EVENT)
        {
            initTicketParams(view);
        }

        textViewDateStart = ViewUtils.getTextView(view, R.id.startTime);
        textViewDateStart.setText(DATE_FORMAT.format(timeBased.getStartTime()));

        textViewTimeStart = ViewUtils.getTextView(view, R.id.timeStart);
        textViewTimeStart.setText(TIME_FORMAT.format(timeBased.getStartTime()));

        textViewTimeEnd = ViewUtils.getTextView(view, R.id.timeEnd);
        textViewTimeEnd.setText(TIME_FORMAT.format(timeBased.getEndTime()));

        textViewDateEnd = ViewUtils.getTextView(view, R.id.endTime);
        textViewDateEnd.setText(DATE_FORMAT.format(timeBased.getEndTime()));

        // Start and end labels get picker listeners; a label disabled by isEditable does not react
        // to clicks.
        textViewDateStart.setOnClickListener(new DateClickListener(DateType.DATE_START));
        textViewTimeStart.setOnClickListener(new TimeClickListener(DateType.DATE_START));

        textViewTimeStart.setEnabled(isEditable);
        textViewTimeStart.setTextColor(getTextColor());

        textViewDateEnd.setEnabled(isEditable);
        textViewDateEnd.setTextColor(getTextColor());

        textViewTimeEnd.setEnabled(isEditable);
        textViewTimeEnd.setTextColor(getTextColor());

        textViewDateStart.setEnabled(isEditable);
        textViewDateStart.setTextColor(getTextColor());

        textViewTimeEnd.setOnClickListener(new TimeClickListener(DateType.DATE_END));
        textViewDateEnd.setOnClickListener(new DateClickListener(DateType.DATE_END));

        // Due and start-from dates are shown as formatted text only; no listener is attached to
        // them here.
        textView = ViewUtils.getTextView(view, R.id.dueDate);
        textView.setText(DATE_FORMAT.format(timeBased.getDueDate()));

        textView = ViewUtils.getTextView(view, R.id.startFromDate);
        textView.setText(DATE_FORMAT.format(timeBased.getStartFromDate()));

        initCheckBox(view);
        initComments(view);

        return view;
    }

    /**
     * Writes mode and id under the saved-state keys that onCreateView looks up in getArguments()
     * when the plain keys are absent.
     */
    @Override
    public void saveState(Bundle bundle)
    {
        bundle.putInt(makeSavedStateKey(ARG_MODE), mode.getType());
        switch (mode)
        {
            case EVENT:
                bundle.putInt(makeSavedStateKey(ARG_EVENT_ID), ((Event) timeBased).getID());
            break;

            case CUSTOM_EVENT:
                bundle.putInt(makeSavedStateKey(ARG_EVENT_ID), ((CustomEvent) timeBased).getID());
            break;

            default:

            break;
        }

        super.saveState(bundle);
    }

    /**
     * Edits from the pickers are applied in place to timeBased, so leaving without saving first
     * puts back the original start and end.
     */
    @Override
    public boolean onBackButtonPressed()
    {
        if (timeBased != null)
        {
            timeBased.setStartTime(initialStart);
            timeBased.setEndTime(initialEnd);

            Bundle args = new Bundle(1);
            // The previous page receives the original start time to scroll to, but no data-updated
            // flag, unlike navigateBack.
            args.putLong("extra_scroll_to_datetime", initialStart.getTime());
            
            navigationManager.navigateBack(args);
        }
        else
        {
            navigationManager.navigateBack();
        }

        // Returns false after navigating itself; how the caller treats false is left to
        // AboveFragment's contract.
        return false;
    }

    /**
     * Events are labelled by activity; any other mode gets the generic name label.
     */
    protected String getSubTitleLabel()
    {
        String result = "";

        switch (mode)
        {
            case EVENT:
                result = l10n.getStringFor(R.string.activity);
            break;

            default:
                result = l10n.getStringFor(R.string.name);

            break;
        }

        return result;
    }

    /**
     * For a custom event the title is the name of the CO record looked up by coId on the default
     * server host.
     */
    protected String getSubTitle()
    {
        String result = "";

        switch (mode)
        {
            case EVENT:
                Event event = (Event) timeBased;
                result = event.activity.getName();
            break;

            case CUSTOM_EVENT:
                CustomEvent customEvent = (CustomEvent) timeBased;
                int coID = customEvent.coId;

                String host = serverProvider.getDefaultHost();

                result = coProvider.getCustomBy(coID, host).getName();
            break;

            default:

                break;
        }

        return result;
    }

    /**
     * Returns "siteID - name", or the no_site text when the site is missing or has id -1.
     */
    protected String getSite()
    {
        String result = "";

        Site site;
        if (mode == Mode.EVENT)
        {
            site = ((Event) timeBased).site;
        }
        else
        {
            site = ((CustomEvent) timeBased).site;
        }

        // An id of -1 is treated here, and in initButtonShowRoute, the same as having no site.
        boolean isSiteExists = (site != null && site.getId() != -1);
        if (isSiteExists)
        {
            result = String.format("%s - %s", site.getSiteID(), site.getName());
        }
        else
        {
            result = l10n.getStringFor(R.string.no_site);
        }

        return result;
    }

    /**
     * Only called in CUSTOM_EVENT mode, so the cast holds.
     */
    protected void initTicketParams(View view)
    {
        TextView textView;
        CustomEvent customEvent = (CustomEvent) timeBased;

        textView = ViewUtils.getTextView(view, R.id.severity);
        textView.setText(customEvent.severity);

        textView = ViewUtils.getTextView(view, R.id.status);
        textView.setText(customEvent.status);
    }

    /**
     * The button is made visible only when the show_route config flag is on and a real site
     * exists; otherwise its visibility is left as the layout sets it.
     */
    protected void initButtonShowRoute(View view)
    {
        TextView buttonShowRoute = ViewUtils.getTextView(view, R.id.showRoute);
        boolean isShowRouteAllow = configProvider.getBoolBy("show_route");

        Site site = null;
        if (mode == Mode.EVENT)
        {
            site = ((Event) timeBased).site;
        }
        else
        {
            site = ((CustomEvent) timeBased).site;
        }

        if (isShowRouteAllow && site != null && site.getId() != -1)
        {
            ViewUtils.setVisible(buttonShowRoute, true);

            // A final copy so the click listener can use the site.
            final Site routeSite = site;
            buttonShowRoute.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    log.toInfo("'Show route' btn clicked");

                    // An empty show_route_params string stops with a warning before any JSON
                    // parsing.
                    String jsonData = configProvider.getStringBy("show_route_params");
                    if (jsonData.length() == 0)
                    {
                        toastProvider.showWarning("Show route params are empty!");
                        return;
                    }

                    // The JSON must have an "action" of exactly "startActivity"; its "params"
                    // string is a format pattern for the map URI.
                    RouteParams routeParams = Converter.fromJSON(RouteParams.class, jsonData);

                    if (!routeParams.getAction().equals("startActivity"))
                    {
                        toastProvider.showWarning("Wrong show route params!");
                        return;
                    }

                    String params = routeParams.getParams();

                    // The first two format specifiers in params receive latitude then longitude;
                    // for example a pattern with two %s and a point at 1.5, 2.5 yields a URI
                    // containing 1.5 and 2.5 in that order.
                    String sitePinset = String.format(params, routeSite.getLocationPoint().getLatitude(), routeSite.getLocationPoint().getLongitude());

                    try
                    {
                        // ACTION_VIEW lets the system pick an app that can open the URI; when none
                        // exists, ActivityNotFoundException leads to the install dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sitePinset));
                        getActivity().startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        log.toError(ex);

                        dialogProvider.show(getInstallApplicationConfirmDialog(), INSTALL_APP_DIALOG_TAG);

                    }
                }

                // Yes opens the install target from config; No and clearing do nothing.
                private SimpleDialogFragment getInstallApplicationConfirmDialog()
                {
                    return DialogFragmentBuilderFactory.create()
                                              .setTitle(l10n.getStringFor(R.string.install_application_dialog_title))
                                              .setVisualValue(l10n.getStringFor(R.string.install_application_dialog_msg))
                                              .setCancelable(true)
                                              .makePositiveButton(l10n.getStringFor(R.string.yes))
                                              .makeNegativeButton(l10n.getStringFor(R.string.no))
                                              .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener()
                                              {

                                                @Override
                                                public void onPositiveClick()
                                                {
                                                    startActivityFromRouteInstallParams();
                                                }

                                                @Override
                                                public void onNegativeClick()
                                                {
                                                    // do nothing
                                                }

                                                @Override
                                                public void onClearClick()
                                                {
                                                    // do nothing
                                                }
                                              }).build();
                }

                // Reads a second config entry with the same JSON shape and the same startActivity
                // check, but uses params as the URI directly, with no formatting.
                void startActivityFromRouteInstallParams()
                {
                    String jsonData = configProvider.getStringBy("route_application_install_params");
                    if (jsonData.length() == 0)
                    {
                        toastProvider.showWarning("Route install params are empty!");
                        return;
                    }

                    RouteParams routeParams = Converter.fromJSON(RouteParams.class, jsonData);

                    if (!routeParams.getAction().equals("startActivity"))
                    {
                        toastProvider.showWarning("Wrong route install params!");
                        return;
                    }

                    String params = routeParams.getParams();

                    try
                    {
                        // If no app can open this URI either, only a warning toast is shown.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
                        getActivity().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        log.toError(e);

                        toastProvider.showWarning("Cannot start App from route install params!");
                    }
                }
            });
        }
    }

    /**
     * Gson mapping of the route config JSON, with keys "action" and "params".
     */
    private static class RouteParams
    {
        public static final String KEY_ACTION = "action";
        public static final String KEY_PARAMS = "params";

        @Expose
        @SerializedName(KEY_ACTION)
        private String action;
        @Expose
        @SerializedName(KEY_PARAMS)
        private String params;

        private RouteParams(String action, String params)
        {
            this.action = action;
            this.params = params;
        }

        public String getAction()
        {
            return this.action;
        }

        public String getParams()
        {
            return this.params;
        }
    }

    /**
     * Old reports exist only for events; in that mode visibility follows the OLD_REPORTS feature.
     */
    protected void initButtonOldReports(View view)
    {
        TextView buttonOldReports = ViewUtils.getTextView(view, R.id.oldReport);
        if (mode == Mode.CUSTOM_EVENT)
        {
            ViewUtils.setVisible(buttonOldReports, false);
            return;
        }

        final Event event = (Event) timeBased;

        boolean isOldReportsFeatureAllow = userProvider.isFeatureAllowed(Feature.OLD_REPORTS);
        ViewUtils.setVisible(buttonOldReports, isOldReportsFeatureAllow);
        buttonOldReports.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.toInfo("'Old reports' btn clicked");

                Bundle args = new Bundle(2);

                // Without a site, -1 is passed as site_id so the reports page gets no real site.
                int siteID = -1;
                if (event.hasSite())
                {
                    siteID = event.site.getId();
                }

                args.putInt("site_id", siteID);
                args.putInt("activity_id", event.activity.getID());

                NavigationPage navigationPage = new NavigationPage.Builder()
                        .setArguments(args)
                        .buildForClass(OldReportsFragment.class);

                navigationManager.navigateTo(navigationPage);
            }
        });
    }

    /**
     * Shown only for editable records whose user has the EVENT_POSTPONE feature, in both modes.
     */
    protected void initButtonPostpone(View view)
    {
        TextView buttonPostpone = ViewUtils.getTextView(view, R.id.postpone);

        boolean isEventPostponeFeatureAllow = userProvider.isFeatureAllowed(Feature.EVENT_POSTPONE);
        ViewUtils.setVisible(buttonPostpone, isEditable && isEventPostponeFeatureAllow);

        buttonPostpone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.toInfo("'Postpone' btn clicked");

                // Events ask for a reason first, while custom events are postponed at once.
                switch (mode)
                {
                    case EVENT:
                        Event event = (Event) timeBased;

                        showReasonDialog(event, EventUpdateType.POSTPONE);
                    break;

                    case CUSTOM_EVENT:
                        CustomEvent customEvent = (CustomEvent) timeBased;
                        new PostponeCustomEventTask(customEvent).execute();
                    break;

                    default:

                        break;
                }
            }
        });
    }

    /**
     * Chooses which provider call UpdateStateEventProcess makes.
     */
    protected enum EventUpdateType
    {
        CANCEL, POSTPONE;
    }

    /**
     * Its fields are set after construction: showReasonDialog sets updateType and event, and the
     * reason arrives from the dialog just before execute.
     */
    class UpdateStateEventProcess extends ProgressTaskDialog
    {
        EventUpdateType updateType;
        Event event;
        String reason;

        public UpdateStateEventProcess(String progressTitle)
        {
            super(progressTitle);
        }

        @Override
        protected void doInBackground() throws StatusException
        {
            // Any type other than CANCEL is treated as postpone.
            if (updateType == EventUpdateType.CANCEL)
            {
                eventProvider.cancelEvent(event, reason);
            }
            else
            {
                eventProvider.postponeEvent(event, reason);
            }

            // After the server call the event is also removed locally, unless the task was
            // cancelled meanwhile.
            if (!isCancelled())
            {
                eventProvider.removeEvent(event);
            }
        }

        @Override
        public void onCompleted()
        {
            navigateBack();
        }

        /**
         * With no internet connection the event is still removed locally and the page is left; any
         * other failure only shows the message.
         */
        @Override
        public void onInterrupted(StatusException ex)
        {
            if (ex.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE)
            {
                try
                {
                    eventProvider.removeEvent(event);
                }
                catch (StatusException exc)
                {
                    log.toError(exc);
                }

                navigateBack();
            }
            else
            {
                toastProvider.showError(ex.getMessage());
            }
        }
    }

    /**
     * Static so it holds only the task, not the fragment; the dialog's confirmed text becomes the
     * reason and starts the task.
     */
    private static class ReasonValueChangedListener implements SimpleDialogFragment.OnValueChangedListener
    {
        private final UpdateStateEventProcess updateProcess;

        public ReasonValueChangedListener(UpdateStateEventProcess updateProcess)
        {
            this.updateProcess = updateProcess;
        }

        @Override
        public void onValueChanged(Object oldValue, Object newValue)
        {
            // The reason is set before execute so doInBackground sees it.
            updateProcess.reason = newValue.toString();
            updateProcess.execute();
        }
    }

    /**
     * Builds the task first and hands it to a text-input dialog; nothing is sent unless the user
     * confirms a value.
     */
    protected void showReasonDialog(Event event, EventUpdateType updateType)
    {
        String progressTitle = l10n.getStringFor(R.string.progress_cancelling_event);

        UpdateStateEventProcess updateStateTask = new UpdateStateEventProcess(progressTitle);
        updateStateTask.updateType = updateType;
        updateStateTask.event = event;

        BaseDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .setTitle(l10n.getStringFor(R.string.please_enter_reason))
                .setCancelable(true)
                .setOnValueChangedListener(new ReasonValueChangedListener(updateStateTask))
                .build();

        // Cancel or dismiss of this dialog leaves the task unexecuted.
        dialogProvider.show(dialog, "enter_reason");
    }

    /**
     * Cancel is for events only; it is visible when the record is editable and EVENT_CANCEL is
     * allowed.
     */
    protected void initButtonRemove(View view)
    {
        TextView buttonRemove = ViewUtils.getTextView(view, R.id.remove);
        if (mode == Mode.CUSTOM_EVENT)
        {
            ViewUtils.setVisible(buttonRemove, false);
            return;
        }

        boolean isEventCancelFeatureAllow = userProvider.isFeatureAllowed(Feature.EVENT_CANCEL);
        ViewUtils.setVisible(buttonRemove, isEditable && isEventCancelFeatureAllow);

        buttonRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.toInfo("'Cancel' btn clicked");

                Event event = (Event) timeBased;

                showReasonDialog(event, EventUpdateType.CANCEL);
            }
        });
    }

    /**
     * Checking the box sets the times to the start and end of the current real day; unchecking
     * does nothing, so earlier times are not restored.
     */
    protected void initCheckBox(View view)
    {
        CheckBox checkBox = ViewUtils.getCheckbox(view, R.id.check);
        checkBox.setEnabled(isEditable);
        checkBox.setTextColor(getTextColor());

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // setTime copies only hour and minute, so the stored start and end keep their own
                // days and only their times of day change.
                if (isChecked)
                {
                    Date date = deviceManager.getCurrentRealDate();
                    Date start = DateUtils.startOfDay(date);
                    setTime(textViewTimeStart, start, DateType.DATE_START);

                    Date end = DateUtils.endOfDay(date);
                    setTime(textViewTimeEnd, end, DateType.DATE_END);
                }
            }
        });
    }

    /**
     * Comments exist only for events; an empty or null description leaves the label as the layout
     * sets it.
     */
    protected void initComments(View view)
    {
        TextView textViewTitle = ViewUtils.getTextView(view, R.id.commentsTitle);
        TextView textView = ViewUtils.getTextView(view, R.id.comments);

        ViewUtils.setVisible(textView, mode == Mode.EVENT);
        ViewUtils.setVisible(textViewTitle, mode == Mode.EVENT);

        if (mode == Mode.EVENT)
        {
            Event event = (Event) timeBased;
            String comment = event.description;
            if (TextUtils.isEmpty(comment) == false)
            {
                textView.setText(comment);
            }
        }
    }

    /**
     * Brown for editable records, the disabled colour otherwise; getResources needs the fragment
     * to be attached, which holds during onCreateView.
     */
    protected int getTextColor()
    {
        Resources resources = getResources();
        int result = resources.getColor(isEditable ? R.color.brown : R.color.disabled);

        return result;
    }

    /**
     * Opens a date picker starting at the label's date and writes the picked day into timeBased
     * according to type.
     */
    class DateClickListener implements View.OnClickListener
    {

        DateType type;

        DateClickListener(DateType type)
        {
            this.type = type;
        }

        @Override
        public void onClick(View v)
        {
            final TextView textView = (TextView) v;
            // Falls back to the current real date when the label is empty or does not parse with
            // DATE_FORMAT.
            Date date = deviceManager.getCurrentRealDate();
            if (TextUtils.isEmpty(textView.getText()) == false)
            {
                try
                {
                    date = DATE_FORMAT.parse(textView.getText().toString());
                }
                catch (ParseException e)
                {
                    log.toError(e);
                }
            }

            BaseDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.DATE)
                    .setTitle(l10n.getStringFor(R.string.select_date))
                    .setCancelable(true)
                    .setVisualValue(date)
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener()
                    {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue)
                        {
                            Date newDate = (Date) newValue;
                            // For start and end only the day of the picked Date is stored; the
                            // time of day is kept. Only the date label is refreshed here.
                            textView.setText(DATE_FORMAT.format(newValue));

                            switch (type)
                            {
                                case DATE_START:
                                    timeBased.setStartTime(mergeDay(timeBased.getStartTime(), newDate));
                                break;

                                case DATE_END:
                                    timeBased.setEndTime(mergeDay(timeBased.getEndTime(), newDate));
                                break;

                                // Due and start-from take the whole picked Date, not just its day.
                                case DATE_DUE:
                                    timeBased.setDueDate(newDate);
                                break;

                                case DATE_START_FROM:
                                    timeBased.setStartFromDate(newDate);
                                break;

                                default:

                                    break;
                            }
                        }
                    })
                    .build();

            dialogProvider.show(dialog, "select date");
        }
    }

    /**
     * Opens a time picker starting at the label's time and applies the pick through setTime.
     */
    class TimeClickListener implements View.OnClickListener
    {

        DateType type;

        TimeClickListener(DateType type)
        {
            this.type = type;
        }

        @Override
        public void onClick(View v)
        {
            final TextView textView = (TextView) v;
            Date date = deviceManager.getCurrentRealDate();
            if (TextUtils.isEmpty(textView.getText()) == false)
            {
                try
                {
                    // A parse with TIME_FORMAT yields only hour and minute on the epoch day; that
                    // is enough because setTime copies only those two fields.
                    date = TIME_FORMAT.parse(textView.getText().toString());
                }
                catch (ParseException e)
                {
                    log.toError(e);
                }
            }

            BaseDialogFragment dialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TIME)
                    .setTitle(l10n.getStringFor(R.string.select_time))
                    .setCancelable(true)
                    .setVisualValue(date)
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener()
                    {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue)
                        {
                            Date newDate = (Date) newValue;

                            // setTime refreshes the label and, for start or end, merges the hour
                            // and minute into the stored time.
                            setTime(textView, newDate, type);
                        }
                    })
                    .build();

            dialogProvider.show(dialog, "select date");
        }
    }

    /**
     * Sets the label, then copies hour and minute from date onto the stored start or end, keeping
     * its day, seconds and milliseconds; for example a stored start at 09:30 on some day and a
     * picked 17:45 gives 17:45 on that day.
     */
    protected void setTime(TextView textView, Date date, DateType type)
    {
        // Starts at the current time; for types other than start and end it is never stored, so
        // only the label changes.
        Calendar calendar = Calendar.getInstance();
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.setTime(date);

        textView.setText(TIME_FORMAT.format(date));

        switch (type)
        {
            case DATE_START:
                calendar.setTime(timeBased.getStartTime());
                break;

            case DATE_END:
                calendar.setTime(timeBased.getEndTime());
                break;
        }

        calendar.set(Calendar.HOUR_OF_DAY, calendarNew.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendarNew.get(Calendar.MINUTE));

        switch (type)
        {
            case DATE_START:
                timeBased.setStartTime(calendar.getTime());
            break;

            case DATE_END:
                timeBased.setEndTime(calendar.getTime());
            break;
        }
    }

    /**
     * Copies year, month and day of month from picked into stored and keeps stored's time of day;
     * for example stored 09:30 on day A and picked day B give 09:30 on day B.
     */
    private Date mergeDay(Date stored, Date picked)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(stored);
        Calendar calendarNew = Calendar.getInstance();
        calendarNew.setTime(picked);
        // Calendar.set(year, month, date) leaves hour, minute, second and millisecond untouched.
        calendar.set(calendarNew.get(Calendar.YEAR), calendarNew.get(Calendar.MONTH), calendarNew.get(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * Used after a successful save or state change: the flag tells the previous page its data
     * changed, and it scrolls to the new start time.
     */
    protected void navigateBack()
    {
        Bundle bundle = new Bundle(2);
        bundle.putBoolean("extra_data_set_updated", true);
        bundle.putLong("extra_scroll_to_datetime", timeBased.getStartTime().getTime());

        navigationManager.navigateBack(bundle);
    }
}
