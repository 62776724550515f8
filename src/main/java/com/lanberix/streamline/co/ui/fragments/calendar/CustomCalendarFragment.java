/*
 * Shows the instances of a custom object as events in a WeekView calendar and passes user actions
 * to a presenter, which drives the screen back through the CustomCalendarView and
 * CustomInstancesView methods. onCreateView reads the calendar mode from the arguments, sets the
 * toolbars, the legend and the period spinner, and onViewCreated creates the presenter and hands
 * it this fragment. The WeekView itself is inflated and attached only in initViews, so weekView
 * stays null until then; saveState and getCurrentDate check for that. Inner listener classes
 * forward event taps, empty-slot taps, scrolling, spinner choices and sync taps to the presenter,
 * and most view updates are wrapped in runOnUI. Progress is shown either through an external
 * ProgressTaskDialogListener or through the fragment's own ProgressDialogFragment.
 */
package com.lanberix.streamline.co.ui.fragments.calendar;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.OnEmptyViewClickListener;
import com.alamkanak.weekview.OnEventClickListener;
import com.alamkanak.weekview.ScrollListener;
import com.alamkanak.weekview.WeekView;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.CustomInstancesView;
import com.lanberix.streamline.co.ui.fragments.form.CustomFieldsFragment;
import com.lanberix.streamline.co.ui.ocr.OCRDialog;
import com.lanberix.streamline.co.utils.CONavigationHelper;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.action.CustomActionExecutionResult;
import com.lanberix.streamline.co_core.action.CustomActionViewMode;
import com.lanberix.streamline.co_core.action.CustomActionViewType;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.json.parameters.custom.ExecBy;
import com.lanberix.streamline.data.utils.PermissionHelper;
import com.lanberix.streamline.data.utils.PermissionRequestCode;
import com.lanberix.streamline.data.utils.PermissionUtils;
import com.lanberix.streamline.domain.manager.ProgressTaskDialogListener;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.dialog.ListDialogFragment;
import com.lanberix.streamline.ui.dialog.ProgressDialogFragment;
import com.lanberix.streamline.utils.PermissionDialogHelper;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CustomCalendarFragment extends AboveFragment implements CustomCalendarView, CustomInstancesView, View.OnClickListener, View.OnTouchListener {


    /**
     * Keys of the fragment arguments. KEY_FIRST_VISIBLE_DAY is read by getFirstDayFromSavedState
     * and written by saveState, so the same key carries the day to reopen at.
     */
    public static final String KEY_CO_ID = "calendar_co_id";
    public static final String KEY_SERVER = "server";
    public static final String KEY_VIEW_ID = "calendar_view_id";
    public static final String KEY_TITLE = "calendar_title";
    public static final String KEY_CONDITIONS = "calendar_conditions";
    public static final String KEY_MODE = "calendar_mode";
    public static final String KEY_FIRST_VISIBLE_DAY = "first_visible_day";

    /**
     * Set in onAttach. It supplies the fallback date when no first visible day is known.
     */
    private DeviceManager deviceManager;

    // Presenter
    CustomCalendarPresenter presenter;

    // Views
    WeekView weekView;
    FrameLayout calendarContainer;
    private TextView monthTitle;
    Spinner periodSpinner;
    ArrayAdapter<String>spinnerAdapter;
    View legend;
    LinearLayout legendList;
    /**
     * Replaced in onCreateView by the mode from the arguments; the default only matters for calls
     * made before the view is created.
     */
    CalendarMode calendarMode = CalendarMode.FULL;

    /**
     * A single instance, installed as the subtitle icon's listener each time hideSyncProgress
     * runs.
     */
    SyncClickListener syncClickListener = new SyncClickListener();
    ProgressDialogFragment progressDialogFragment;

    private final PermissionDialogHelper permissionDialogHelper = new PermissionDialogHelper();
    private OCRDialog.OCRPermissionsListener ocrPermissionsListener;

    public CustomCalendarFragment() {
        super(CustomCalendarFragment.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_custom_calendar, null);

        // The arguments must carry a CalendarMode under KEY_MODE: the equals calls below are made
        // on this value and would throw a NullPointerException if it were missing.
        calendarMode = (CalendarMode) getArgs().getSerializable(KEY_MODE);

        // The full-mode toolbar shows only in FULL mode and the dashboard toolbar only in
        // ACTIVITY_DASHBOARD mode; in any other mode both are hidden.
        rootView.findViewById(R.id.toolbarFullMode).setVisibility(calendarMode.equals(CalendarMode.FULL) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.toolbarActivityDashboardMode).setVisibility(calendarMode.equals(CalendarMode.ACTIVITY_DASHBOARD) ? View.VISIBLE : View.GONE);

        calendarContainer = (FrameLayout) rootView.findViewById(R.id.calendarContainer);

        // The mask over the calendar container is visible only in FULL mode.
        rootView.findViewById(R.id.calendarContainerMask).setVisibility(!calendarMode.equals(CalendarMode.FULL) ? View.GONE : View.VISIBLE);

        monthTitle = (TextView)rootView.findViewById(R.id.monthTitle);
        // Both legend buttons and the date button are handled in onClick below.
        rootView.findViewById(R.id.buttonLegend).setOnClickListener(this);
        rootView.findViewById(R.id.buttonLegend2).setOnClickListener(this);
        rootView.findViewById(R.id.buttonDatePick).setOnClickListener(this);
        legend = rootView.findViewById(R.id.legend);
        legendList = (LinearLayout) rootView.findViewById(R.id.legendList);
        // Any touch on the open legend list fades the legend out again (see onTouch).
        legendList.setOnTouchListener(this);
        // No selection listener is attached here. initViews attaches it later in a posted
        // runnable, so selections made while the screen is being set up do not reach the
        // presenter.
        initPeriodSpinner(rootView);

        return rootView;
    }

    private void initPeriodSpinner(View rootView) {
        periodSpinner = (Spinner) rootView.findViewById(R.id.periodSpinner);

        // The order of these labels is a contract. Positions 0, 1 and 2 stand for DAY, THREE_DAYS
        // and WEEK in SpinnerSelectListener and in showCalendar's updatePeriodViews.
        String spinnerArray[] = new String[]{"Day", "3-day", "Week"};
        spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        periodSpinner.setAdapter(spinnerAdapter);

    }

    @Override
    public void onAttach(Context context) {
        // The device manager is fetched before super.onAttach, so it is available to anything that
        // runs during attachment.
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new presenter is created each time the view is created. It receives this fragment as
        // its view, and later callbacks such as onDetach assume it exists.
        presenter = new CustomCalendarPresenterImpl();
        presenter.onViewCreated(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The raw request code is mapped to the enum. Only the OCR camera code is handled, and
        // results for any other code are ignored.
        PermissionRequestCode code = PermissionRequestCode.get(requestCode);

        if (code == PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA) {
            handleOCRCameraPermissionResult(grantResults);
        }

    }

    /**
     * @param grantResults user's decision to grant or not required permissions
     */
    private void handleOCRCameraPermissionResult(int[] grantResults) {

        // Permission counts as granted only when the first result is granted. An empty result
        // array, as delivered when the request is interrupted, is treated as a denial.
        if (grantResults.length > 0 && PermissionUtils.isPermissionResultGranted(grantResults[0])) {

            ocrPermissionsListener.onPermissionsGranted();

        } else {
            // If Android still allows a rationale, the dialog offers to request again with the
            // same code, so that answer arrives back in this method. Otherwise the user is pointed
            // to the system settings and the listener is told about the denial at once.
            if (PermissionHelper.shouldShowCameraPermissionRationale(this)) {

                permissionDialogHelper.showRequiredPermissionDialog(
                        R.string.media_camera_required,
                        () -> PermissionHelper.requestCameraPermission(this,
                                PermissionRequestCode.JS_ENVIRONMENT_BUILDER_FOR_FORM__CAMERA),
                        ocrPermissionsListener::onPermissionsDenied);

            } else {

                permissionDialogHelper.showAllowPermissionInSettingsDialog(
                        R.string.media_allow_camera_setting);

                ocrPermissionsListener.onPermissionsDenied();
            }
        }
    }


    @Override
    protected boolean forbidUpdateTitlesOnActivityCreated() {
        // Returns true only in dashboard mode. The null check covers a call made before
        // onCreateView has read the mode.
        return  calendarMode != null && calendarMode == CalendarMode.ACTIVITY_DASHBOARD;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The presenter is told after the fragment has detached.
        presenter.onViewDetach();
    }

    @Override
    public Bundle getArgs() {
        return getArguments();
    }


    @Override
    public void onEventsDownloaded() {
        // Posted to the UI thread because invalidateCalendar touches the WeekView and the callback
        // may arrive from another thread.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                invalidateCalendar();
            }
        });
    }

    @Override
    public void showCalendar(final Period period, final Date firstDay, final float hour) {
        runOnUI(new Runnable() {
            @Override
            public void run() {

                // Each period sets a spinner position and a number of visible days: DAY gives (0,
                // 1), THREE_DAYS gives (1, 3) and WEEK gives (2, 7). Any other value leaves both
                // unchanged.
                switch (period) {
                    case DAY:
                        updatePeriodViews(0, 1);
                        break;
                    case THREE_DAYS:
                        updatePeriodViews(1, 3);
                        break;
                    case WEEK:
                        updatePeriodViews(2, 7);
                        break;
                    default:
                        break;
                }

                // Moving to the date and hour runs 80 ms after the day count has been changed.
                // getCenterPosition reads the WeekView's measured height at that later time.
                weekView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // With a null firstDay the calendar stays on its current dates and only
                        // the hour scroll changes.
                        if (firstDay != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(firstDay);
                            weekView.goToDate(calendar);
                        }
                        // The fractional start hour from getCenterPosition is rounded to a whole
                        // hour, for example 8.6 becomes 9.
                        weekView.goToHour((Math.round(getCenterPosition(hour))));

                        invalidateCalendar();

                        // The presenter learns that the period is shown only after navigation and
                        // redraw have been done.
                        presenter.onPeriodShown(period);
                    }
                }, 80);


            }

            private void updatePeriodViews(int spinnerSelection, int period){
                // The listener is removed while the selection is set from code, so this
                // programmatic change does not call presenter.onPeriodChoose. A new listener is
                // attached afterwards, and passing false to setSelection skips the animation.
                periodSpinner.setOnItemSelectedListener(null);
                spinnerAdapter.notifyDataSetChanged();
                periodSpinner.setSelection(spinnerSelection, false);
                periodSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
                weekView.setNumberOfVisibleDays(period);

            }
        });

    }

    /**
     * Works out which hour to put at the top of the view so that the given hour sits near the
     * vertical middle. measuredHeight / hourHeight uses float division. Example: a height of 1200
     * px and an hour height of 100 give 12 visible hours, half of that is 6, so hour 14 gives 14 -
     * 6 + 1 = 9. Hour 3 gives -2, which is clamped to 0.
     */
    float getCenterPosition(float hour) {
        int measuredHeight = weekView.getMeasuredHeight();
        float hourHeight = weekView.getHourHeight();
        float position = (hour - measuredHeight / hourHeight / 2) + 1;
        return position < 0 ? 0 : position;
    }

    @Override
    public void initViews() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // The WeekView is created here rather than in onCreateView. Any method that uses
                // weekView before this runnable has run would find it null.
                weekView = (WeekView) inflater.inflate(R.layout.calendar_view, null);

                weekView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // The loader receives the presenter and is registered as the month-change
                // listener, so the WeekView asks it for the events of each month it shows.
                EventsLoader eventsLoader = new EventsLoader(presenter);

                weekView.setOnMonthChangeListener(eventsLoader);
                weekView.setOnEventClickListener(new EventClickListener());
                weekView.setOnEmptyViewClickListener(new EmptyItemClickListener());
                weekView.setDateTimeInterpreter(new DateTimeInterpreter());
                weekView.setScrollListener(new CalendarScrollListener());

                // In dashboard mode horizontal scrolling is switched off by setting its speed to
                // 0, and the header row gets a negative padding of dp6.
                if (calendarMode.equals(CalendarMode.ACTIVITY_DASHBOARD)) {
                    weekView.setXScrollingSpeed(0);
                    int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.dp6);
                    weekView.setHeaderRowPadding(-padding);
                }

                calendarContainer.addView(weekView);

                // The spinner listener is attached only once the WeekView has been added and its
                // queued runnables run. Until then, spinner selections are not forwarded.
                weekView.post(new Runnable() {
                    @Override
                    public void run() {
                        periodSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
                    }
                });

            }
        });

    }

    @Override
    public Calendar getFirstVisibleDay() {
        // The result can be null before the WeekView is ready; SpinnerSelectListener, saveState
        // and getCurrentDate check for that.
        return weekView.getFirstVisibleDate();
    }

    @Override
    public void showTitle(final String title) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                getMainView().setActionBarTitle(title);
            }
        });
    }


    @Override
    public CustomObject getCustomObject() {
        return presenter.getCustomObject();
    }

    @Override
    public CustomView getSelectedCustomView() {
        return presenter.getCustomView();
    }

    /**
     * The calendar has no parent instance or group: these methods return null, except
     * getParentInstanceFields, which returns an empty list.
     */
    @Override
    public String getGroupId() {
        return null;
    }

    @Override
    public CustomInstance getParentInstance() {
        return null;
    }

    @Override
    public ArrayList<CField> getParentInstanceFields() {
        return new ArrayList<CField>(0);
    }

    @Override
    public void showActionsDialog(List<ListDialogFragment.ListItem> list, ListDialogFragment.Style style, ListDialogFragment.ListItemClickListener listItemClickListener) {
        // A new dialog is built with the given style and items and shown under the fixed tag
        // "actions_menu_on_view".
        ListDialogFragment listDialogFragment = new ListDialogFragment(style);

        for (ListDialogFragment.ListItem item : list) {
            listDialogFragment.addListItem(item);
        }

        listDialogFragment.setListener(listItemClickListener);

        dialogProvider.show(listDialogFragment, "actions_menu_on_view");
    }

    @Override
    public void reopenView() {
    }

    @Override
    public void trySyncInstancesWithServer(boolean syncFromAddInstanceCallback) {

    }

    @Override
    public void showError(final String message) {
        toastProvider.showError(message);
    }

    @Override
    public void showError(String id, String message) {
        toastProvider.showError(id, message);
    }

    @Override
    public boolean isShowing() {
        // True only while the fragment is added, not being removed, and still has an activity.
        return isAdded() && !isRemoving() && getActivity() != null;
    }


    @Override
    public void setMonthTitle(String title) {
        monthTitle.setText(title);
    }

    @Override
    public void invalidateCalendar() {
        // The presenter is told that the data changed before the WeekView reloads its events.
        presenter.onCalendarViewDataSetChanged();
        weekView.notifyDataSetChanged();
    }

    @Override
    public void showSyncProgress(final String text) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                // The subtitle icon is hidden while the progress indicator runs. hideSyncProgress
                // puts it back as the sync icon, together with the date text.
                getMainView().hideActionBarSubTitleIcon();
                getMainView().showActionbarProgress();
                getMainView().setActionBarSubTitle(text);
            }
        });

    }

    @Override
    public void hideSyncProgress(final String date) {

        runOnUI(new Runnable() {
            @Override
            public void run() {
                getMainView().hideActionbarProgress();
                getMainView().setActionBarSubTitle(date);
                // Tapping this icon calls presenter.onSyncClick through the shared
                // syncClickListener.
                getMainView().showActionBarSubTitleIcon(R.drawable.ic_sync_white_24dp, syncClickListener);
            }
        });
    }


    @Override
    public void initLegend(final List<LegendItem> items) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list is cleared first, so a repeated call replaces the legend instead of
                    // adding to it. Any exception is only logged, which can leave a partly built
                    // list.
                    legendList.removeAllViews();

                    for (LegendItem item : items) {
                        View v = makeLegendItemView(item);
                        legendList.addView(v);
                    }
                } catch (Exception ex) {
                    log.toError(ex);
                }
            }
        });

    }

    @Override
    public Date getFirstDayFromSavedState() {
        // A date stored under KEY_FIRST_VISIBLE_DAY in the arguments takes priority. Otherwise the
        // device manager's current date is returned.
        if (getArguments() != null) {
            Date dateFromArgs = (Date) getArguments().getSerializable(KEY_FIRST_VISIBLE_DAY);
            if (dateFromArgs != null) {
                return dateFromArgs;
            }
        }

        return deviceManager.getCurrentRealDate();
    }

    View makeLegendItemView(LegendItem item) {
        // Each row is inflated fresh, and its swatch and title are filled from the legend item's
        // color and title.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.list_item_calendar_legend, null);

        View color = layout.findViewById(R.id.color);
        TextView title = (TextView) layout.findViewById(R.id.title);

        color.setBackgroundColor(item.color);
        title.setText(item.title);
        return layout;
    }

    @Override
    public void showWarning(final String message) {
        toastProvider.showWarning(message);
    }

    @Override
    public void showWarning(String id, String message) {
        toastProvider.showWarning(id, message);
    }

    @Override
    public void showInfo(final String message) {
        toastProvider.showInfo(message);
    }

    @Override
    public void showInfo(final String id, final String message) {
        toastProvider.showInfo(id, message);
    }

    @Override
    public void showActionToast(String message, String subtitle, String actionText, Runnable r) {
        toastProvider.showActionToast(message, subtitle, actionText, r);
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments) {
        // The view id comes from this fragment's arguments, which must be present.
        CONavigationHelper.navigateToForm(getServer(), coID, ciID,  getArguments().getInt(KEY_VIEW_ID), arguments);
    }

    @Override
    public void openInstanceDetailsFragment(int coID, int ciID, Bundle arguments, int viewID, boolean readOnlyMode, boolean forceLoadInstanceFromDB) {
        // A bundle is built with the explicit form arguments. The caller's bundle is added last,
        // so any of its keys with the same name replace the values set here.
        Bundle bundle = new Bundle(15);
        bundle.putString("server", getServer());
        bundle.putInt("form_co_id", coID);
        bundle.putInt("form_ci_id", ciID);
        bundle.putInt("view_id", viewID);
        bundle.putBoolean("force_get_instance_from_db", forceLoadInstanceFromDB);
        bundle.putBoolean("read_only_mode", readOnlyMode);

        if (arguments != null) {
            bundle.putAll(arguments);
        }

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(bundle)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    @Override
    public void openInstanceDetailsFragment(CustomActionExecutionResult result, Bundle arguments) {
        Bundle bundle = new Bundle(15);
        bundle.putString("server", getServer());
        // The redirect instance is passed under "form_instance". "view_id" is added only when the
        // result has one, while "form_tab" is always put, possibly as null.
        bundle.putSerializable("form_instance", result.getInstanceForRedirect());

        if (result.viewID != null) {
            bundle.putInt("view_id", result.viewID);
        }
        bundle.putString("form_tab", result.tab);

        if (arguments != null) {
            bundle.putAll(arguments);
        }

        NavigationPage navigationPage = new NavigationPage.Builder()
                .setArguments(bundle)
                .buildForClass(CustomFieldsFragment.class);
        navigationManager.navigateTo(navigationPage, false);
    }

    @Override
    public boolean isInRelatedMode() {
        return false;
    }

    @Override
    public void openViewFragment(CustomActionExecutionResult result) {
        CONavigationHelper.navigateToView(getServer(), result);
    }

    @Override
    public void showSyncIcon(int icon, View.OnClickListener listener) {

    }

    @Override
    public void reopenViewAndSyncInstances() {
    }

    @Override
    public String getServer() {
        // The server name comes from the arguments and is passed along to every navigation from
        // this screen.
        return getArguments().getString(KEY_SERVER);
    }

    @Override
    public void refreshActionBarMenu() {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                getMainView().invalidateActionbarMenu();
            }
        });
    }

    @Override
    public CalendarMode getMode() {
        return calendarMode;
    }

    @Override
    public void onDatePickFromAction(Date date) {
        presenter.onDatePickFromAction(date);
    }

    @Override
    public void navigateBack() {
        navigationManager.navigateBack();
    }


    /**
     * When set, this external listener shows and hides progress in place of the fragment's own
     * dialog.
     */
    private ProgressTaskDialogListener taskProgressDialogListener;


    @Override
    public boolean isProgressDialogShowing() {
        // A progress dialog counts as showing when an external listener is set, or when the
        // fragment's own dialog exists and is added.
        if (taskProgressDialogListener == null && (progressDialogFragment == null || !progressDialogFragment.isAdded())) {
            return false;
        }

        return true;
    }

    @Override
    public void showProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {

                // With an external listener set, showing is always delegated to it, and no own
                // dialog is created.
                if (taskProgressDialogListener != null) {
                    taskProgressDialogListener.showTaskProgressDialog();
                    return;
                }

                // This check stops a second dialog from being stacked on one that is already
                // shown.
                if (isProgressDialogShowing()) {
                    return;
                }

                progressDialogFragment = new ProgressDialogFragment();
                progressDialogFragment.setTitle("");
                progressDialogFragment.setMessage(l10n.getStringFor(R.string.progress_please_wait));
                progressDialogFragment.setCancelable(false);
                // The threshold is one day expressed in milliseconds, 86,400,000.
                progressDialogFragment.setThresholdInMillis(TimeUnit.DAYS.toMillis(1));
                // The tag includes the dialog's hashCode, so each new dialog gets its own tag.
                final String tag = "form_progress_"+progressDialogFragment.hashCode();
                dialogProvider.show(progressDialogFragment, tag);
            }
        });
    }

    @Override
    public void hideProgressDialog() {
        runOnUI(new Runnable() {
            @Override
            public void run() {

                // The external listener hides progress only when the fragment has no dialog of its
                // own; if one exists, that dialog is hidden instead.
                if (taskProgressDialogListener != null && progressDialogFragment == null) {
                    taskProgressDialogListener.hideTaskProgressDialog();
                    return;
                }

                if (progressDialogFragment == null) {
                    return;
                }

                dialogProvider.hide(progressDialogFragment);
                // Clearing the field lets isProgressDialogShowing return false again and lets the
                // next showProgressDialog create a new dialog.
                progressDialogFragment = null;
            }
        });
    }

    @Override
    public CustomActionViewMode getActionViewMode() {
        return new CustomActionViewMode();
    }

    @Override
    public CustomActionViewType getActionViewType() {
        CustomActionViewType type = new CustomActionViewType();
        // Marks actions started from this screen as coming from the calendar.
        type.setCalendar(true);

        return type;
    }

    @Override
    public Integer getParentFieldId() {
        return null;
    }

    @Override
    public Integer getParentFormId() {
        return null;
    }

    @Override
    public ExecBy getExecBy() {
        return null;
    }

    @Override
    public void setProgressTaskDialogListener(ProgressTaskDialogListener progressTaskDialogListener) {
        this.taskProgressDialogListener = progressTaskDialogListener;
    }

    @Override
    public void requestCameraPermissions(OCRDialog.OCRPermissionsListener listener) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public void invalidateActionbarMenu() {
        getMainView().invalidateActionbarMenu();
    }

    @Override
    public String getTitle() {
        return getArgs().getString(KEY_TITLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonDatePick:
                presenter.onDatePickButtonClick();
                break;

            case R.id.buttonLegend:
            case R.id.buttonLegend2:
                // The legend opens only when it has rows and is currently hidden. It fades from
                // alpha 0 to 1 over 300 ms.
                if (legendList.getChildCount() > 0 && legend.getVisibility() == View.GONE) {
                    legend.setVisibility(View.VISIBLE);
                    legend.setAlpha(0);
                    legend.animate().alpha(1).setDuration(300).setInterpolator(new DecelerateInterpolator());
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.legendList:
                // Any touch on the list fades the legend out over 300 ms and then hides it.
                // Returning false leaves the touch unconsumed.
                legend.animate().alpha(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.setVisible(legend, false);
                    }
                });
                break;
        }
        return false;
    }


    private final class CalendarScrollListener implements ScrollListener {
        @Override
        public void onFirstVisibleDateChanged(Calendar newDay) {
            // Each change of the first visible day while scrolling is passed to the presenter.
            presenter.onFirstVisibleDayChanged(newDay);
        }
    }

    private final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            log.toInfo(String.format(Locale.US, "Spinner item click: %d", position));

            // Spinner choices are ignored until the WeekView reports a first visible date.
            if(weekView.getFirstVisibleDate() == null){
                log.toError("Calendar view is not initialized yet");
                return;
            }

            // The positions follow the label order set in initPeriodSpinner. Any other position is
            // ignored.
            switch (position){
                case 0:
                    presenter.onPeriodChoose(Period.DAY);
                    break;
                case 1:
                    presenter.onPeriodChoose(Period.THREE_DAYS);
                    break;
                case 2:
                    presenter.onPeriodChoose(Period.WEEK);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    private final class EventClickListener implements OnEventClickListener<CustomCalendarEvent> {
        @Override
        public void onEventClick(CustomCalendarEvent eventItem, RectF rectF) {
            log.toInfo(String.format(Locale.US, "Event item click: %d", eventItem.getId()));
            presenter.onEventClick(eventItem);
        }

    }

    private final class EmptyItemClickListener implements OnEmptyViewClickListener {
        @Override
        public void onEmptyViewClicked(Calendar eventDate) {
            presenter.onEmptyViewClicked(eventDate);
        }
    }

    private final class SyncClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            presenter.onSyncClick();
        }
    }

    private static final class DateTimeInterpreter implements com.alamkanak.weekview.DateTimeInterpreter {
        /**
         * Day headers show the day of month and the short weekday in the device locale, for
         * example "5 Mon" in English.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("d EEE", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        /**
         * One Calendar is reused for every time label. Its minutes are set to zero in the
         * constructor, so hour 9 is formatted as "09:00".
         */
        Calendar calendar;

        DateTimeInterpreter() {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.MINUTE, 0);
        }

        @Override
        public String interpretDate(Calendar date) {
            return dateFormat.format(date.getTime());
        }

        @Override
        public String interpretTime(int hour) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            return timeFormat.format(calendar.getTime());
        }

        @Override
        public void onSetNumberOfDays(int numberOfDays) {

        }
    }

    @Override
    protected void saveState(Bundle outState) {
        // Nothing is saved until initViews has created the WeekView.
        if (weekView == null) {
            return ;
        }

        // All arguments are copied first. The first visible date is then put under
        // KEY_FIRST_VISIBLE_DAY, replacing any value copied from the arguments.
        outState.putAll(getArguments());

        Calendar firstVisibleDate = weekView.getFirstVisibleDate();

        if (firstVisibleDate != null) {
            outState.putSerializable(KEY_FIRST_VISIBLE_DAY, firstVisibleDate.getTime());
        }
    }

    /**
     * Returns the first visible day of the calendar. If there is none, it falls back to the
     * device's current date, and it returns null if the fragment has not been attached yet.
     */
    public Date getCurrentDate() {
        if (weekView != null) {
            Calendar firstVisibleDate = weekView.getFirstVisibleDate();

            if (firstVisibleDate != null) {
                return firstVisibleDate.getTime();
            }
        }

        if (deviceManager == null) {
            return null;
        }

        return deviceManager.getCurrentRealDate();
    }
}
