package com.lanberix.streamline.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.itextpdf.text.DocumentException;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.entities.COToCoreRelation;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.FlexObjectProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.ModeProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.PDFProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.delegate.EventTemplateRuleApplyDelegate;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.CompilationProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.FlexObjectProviderImpl;
import com.lanberix.streamline.core.controller.provider.ModeProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.PDFProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.TemplateProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.entity.TemplateModification;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.EventCOCallbackTask;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.OldFlexValue;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexMedia;
import com.lanberix.streamline.core.model.flex.FlexMediaType;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.core.model.flex.attrib.WrongLocation;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectGridViewDecorator;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewWithPathDecorator;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.FilterPanelDialog;
import com.lanberix.streamline.ui.dialog.FlexValueShowHistoryDialog;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.TableDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.ui.widget.FlexObjectSwipeListView;
import com.lanberix.streamline.ui.widget.NavigationPanel;
import com.lanberix.streamline.ui.widget.ProgressWheel;
import com.lanberix.streamline.utils.Converter;
import com.lanberix.streamline.utils.ViewUtils;
import com.lanberix.streamline.utils.stopwatch.Stopwatch;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Each Dependency annotation names the implementation class to inject into its provider field; the
 * annotation on navigationManager names none.
 */
public class EventFragment extends FlexAttributeEditorFragment
{
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;
    @Dependency(type = ModeProviderImpl.class)
    protected ModeProvider modeProvider;
    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = FlexObjectProviderImpl.class)
    protected FlexObjectProvider flexObjectProvider;
    @Dependency
    protected NavigationManager navigationManager;

    /**
     * adapterView points at either swipeListView or gridView, switched by showListView and
     * showGridView; adapter holds the adapter most recently built by a complete updateScreen.
     */
    protected AdapterView adapterView;
    protected ArrayAdapter<? extends FlexBase> adapter;
    protected GridView gridView;
    protected FrameLayout listViewContainer;
    protected FlexObjectSwipeListView swipeListView;
    protected FilterPanelDialog filterPanelDialog;
    protected NavigationPanel navigationPanel;
    protected View searchPanel;
    protected ProgressWheel progressWheel;
    /**
     * Toggled by the expand menu item and reset to false on every complete screen update, because
     * a new adapter starts with collapsed titles.
     */
    protected boolean titlesExpanded;

    /**
     * Inflated lazily by getListFooter and attached to the list only while a folder is open
     * outside search mode.
     */
    protected View doneFooterView;
    /**
     * Null until InitTask loads it, which is why saveState and onBackButtonPressed check it before
     * use.
     */
    protected Event currentEvent;
    /**
     * Bundle keys, each wrapped by makeSavedStateKey; saveState writes them and initViews,
     * InitTask and restoreSavedState read them back from the arguments.
     */
    private static final String KEY_EVENT_ID = "event_id";
    private static final String KEY_NAVIGATION_STACK = "navigation_stack";
    private static final String KEY_FILTER = "filter";
    /**
     * Configuration keys read with configProvider.getBoolBy to decide whether reason dialogs
     * appear and whether a GPS fix is required before sending.
     */
    private static final String SETTING_KEY_OFF_LOCATION_PHOTO_CHECKING = "off_locn_photo_checking";
    private static final String SETTING_KEY_REPORT_STARTED_OFF_LOCATION_CHECKING = "report_started_off_location_checking";
    public static final String SETTING_KEY_WRONG_LOCATION_AVAILABLE = "wrong_location_available";
    private static final String SETTING_KEY_SEND_REPORT_COORDINATES = "send_report_coordinates";
    /**
     * Non-null while a search thread runs; the search button uses this to choose between starting
     * and stopping, and stopLiveSearch interrupts and clears it.
     */
    protected SearchFlexObjectTask searchTask;
    protected EventTemplateRuleApplyDelegate ruleApplyDelegate;
    /**
     * Used by evaluateByFilterSettings, which filters a copied list in place so that only
     * mandatory or only empty items stay.
     */
    public Predicate<FlexBase> PREDICATE_BY_ONLY_MANDATORY = new PredicateByMandatory();
    public Predicate<FlexBase> PREDICATE_BY_ONLY_EMPTY = new PredicateByEmpty();
    /**
     * Path of opened folders from the root; the last entry is the folder on screen and an empty
     * stack means the template root. Each entry also keeps the scroll position of the list it was
     * opened from.
     */
    protected LinkedList<EventFolder> foldersStack = new LinkedList<>();
    /**
     * Read from the "settingSchedulerAutoSave" setting once the event is loaded; when true, every
     * recorded change also saves the event to the database on a new thread.
     */
    protected boolean autosaveTurnedOn;
    /**
     * Set once the completion toast has been shown, so that it appears only once for this fragment
     * instance.
     */
    protected boolean userAlreadyNotified = false;
    private PositionsRepository positionsRepository;

    /**
     * The positions repository supplies the current device position for every location attribute,
     * the GPS check before sending, and the fill point stored on the event.
     */
    public EventFragment() {
        super(EventFragment.class);
        this.positionsRepository = DependencyInjector
                .getInstance(RepositoryProvider.class)
                .getPositionsRepository();
    }

    @Override
    public String getTitle()
    {
        return ""; // suppress text title in action bar
    }

    /**
     * The punch list item is always hidden, PDF export depends on a setting, the filter depends on
     * a user feature, and every other item is available.
     */
    @Override
    public boolean isMenuItemAvailable(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_events_item_punch_list:
            {
                return false;
            }
            case R.id.menu_events_item_pdf:
            {
                return configProvider.getBoolBy("settingAllowExportToPDF");
            }
            case R.id.menu_events_item_filter:
            {
                return userProvider.isFeatureAllowed(Feature.FILTER_PANEL);
            }
            default:
                return true;
        }
    }

    /**
     * Dispatches menu actions; send first runs canReportBeSent, which may show its own
     * confirmation and continue the send from there.
     */
    @Override
    public void onMenuItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_events_item_punch_list:
                log.toInfo("Punch list btn clicked");
                getPunchList();
                break;
            case R.id.menu_events_item_send:
                log.toInfo("Send btn clicked");
                if(canReportBeSent()) {
                    checkCoordinatesAndSend();
                }
                break;
            case R.id.menu_events_item_filter:
                log.toInfo("Filter btn clicked");
                // The search panel is closed and the screen rebuilt first, so that the filter
                // dialog works on the folder list rather than on search results.
                if(ViewUtils.isVisible(searchPanel)) {
                    ViewUtils.setVisible(searchPanel, false);
                    updateScreen(true);
                }
                if (filterPanelDialog.isVisible()) {
                    dialogProvider.hide("filter_panel_dialog");
                } else {
                    dialogProvider.show(filterPanelDialog, "filter_panel_dialog");
                }
                break;
            case R.id.menu_events_item_pdf:
                saveToPDF();
                break;
            case R.id.menu_events_item_expand:
                log.toInfo("Expand btn clicked");
                // Rows already on screen are updated through their view holders, so the expand
                // state shows without rebuilding the adapter; only attached children are visited.
                if (adapter instanceof FlexObjectRowViewDecorator) {
                    titlesExpanded = !titlesExpanded;
                    ((FlexObjectRowViewDecorator)adapter).setExpandedTitles(titlesExpanded);
                    int visibleNum = adapterView.getChildCount();
                    for (int i = 0; i < visibleNum; i++) {
                        View row = adapterView.getChildAt(i);
                        CheckListItemViewHolder holder = (CheckListItemViewHolder) row.getTag();
                        if (holder != null) {
                            holder.expandTitle(titlesExpanded);
                        }
                    }
                    setUpExpandIcon();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the expand item only when the adapter is a row decorator, with the compress icon while
     * titles are expanded and the expand icon otherwise.
     */
    protected void setUpExpandIcon()
    {
        Menu menu = getMainView().getMenu();
        // The menu or the item may not exist yet, so the method returns without changes; the next
        // complete update calls it again.
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_events_item_expand);
        if (item == null) {
            return;
        }
        if (!(adapter instanceof FlexObjectRowViewDecorator)) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            if(titlesExpanded) {
                item.setIcon(R.drawable.ic_arrow_compress_white_24dp);
            } else {
                item.setIcon(R.drawable.ic_arrow_expand_white_24dp);
            }
        }
    }

    /**
     * Inflates the layout without a parent and wires the views; loading the event itself is left
     * to onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.event_fragment, null, false);
        initViews(view);
        return view;
    }

    /**
     * Sets up views and listeners that do not depend on the event, so a screen update can run once
     * the event is loaded.
     */
    protected void initViews(final View view)
    {

        progressWheel = ViewUtils.getProgressWheel(view, R.id.progressWheel);
        // Reads the filter dialog under the same key that saveState writes; when nothing is
        // stored, a new dialog with default settings is used.
        filterPanelDialog = getArguments().getParcelable(makeSavedStateKey(KEY_FILTER));
        if(filterPanelDialog == null) {
            filterPanelDialog = new FilterPanelDialog();
        }

        filterPanelDialog.setFragment(this);
        searchPanel = ViewUtils.getSimpleView(view, R.id.search_panel);
        ViewUtils.setVisible(searchPanel, false);
        final SearchPanelClickListener searchPanelClickListener = new SearchPanelClickListener();
        final ImageButton searchButton = ViewUtils.getImageButton(searchPanel, R.id.buttonSearch);
        searchButton.setOnClickListener(searchPanelClickListener);
        progressWheel.setOnClickListener(new ProgressWheelClickListener());
        navigationPanel = (NavigationPanel) view.findViewById(R.id.navigationPanel);
        navigationPanel.setItemClickListener(new NavigationPanelItemClickListener());

        listViewContainer = (FrameLayout) view.findViewById(R.id.listViewContainer);
        gridView = (GridView) view.findViewById(R.id.gridView);

        // The swipe list is created in code with back and front view ids and added to its
        // container. It uses swipe mode 3, left and right offsets from the dp80 and dp12
        // dimensions, closes open rows when the list scrolls, and opens a row on long press.
        swipeListView = new FlexObjectSwipeListView(getActivity(), R.id.back, R.id.front);
        swipeListView.setSelector(R.color.transparent);
        swipeListView.setSwipeCloseAllItemsWhenMoveList(true);
        swipeListView.setSwipeMode(3);
        swipeListView.setOffsetLeft(getActivity().getResources().getDimensionPixelSize(R.dimen.dp80));
        swipeListView.setOffsetRight(getActivity().getResources().getDimensionPixelSize(R.dimen.dp12));
        swipeListView.setSwipeOpenOnLongPress(true);
        listViewContainer.addView(swipeListView);
    }

    /**
     * Loading runs in InitTask without a dialog; the parent's onViewCreated is called only from
     * InitTask.onCompleted, once the event and template are ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        new InitTask(view, savedInstanceState).execute();
    }

    /**
     * Finds the event id, loads the event, sets the media file-name prefix, restores saved
     * navigation and makes sure the event has a template, all in the background.
     */
    class InitTask extends ProgressTaskDialog
    {
        private View view;
        private Bundle savedInstanceState;

        public InitTask(View view, Bundle savedInstanceState) {
            this.view = view;
            this.savedInstanceState = savedInstanceState;
            doNotUseDialog();
        }

        @Override
        protected void doInBackground() throws StatusException {
            boolean openedAfterCreatingFlexObject = false;
            // An id stored under the saved-state key marks a reopened screen whose folder stack
            // must be restored; otherwise the plain "id" argument is used, and if both are missing
            // the task is interrupted.
            int eventID = getArguments().getInt(makeSavedStateKey(KEY_EVENT_ID), -1);
            if (eventID != -1) {
                openedAfterCreatingFlexObject = true;
            }

            if(eventID == -1) {
                eventID = getArguments().getInt("id", -1);
            }

            if(eventID == -1) {
                throw new StatusException("Event is not specified");
            }

            // If the normal lookup throws, the linked core event is tried; when that is also null,
            // an error is shown and the screen navigates back.
            try {
                currentEvent = eventProvider.getEventBy(eventID);
            } catch (Exception e) {
                currentEvent = eventProvider.getLinkToCoreEvent(eventID);
                if(currentEvent == null) {
                    toastProvider.showError(e.getMessage());
                    navigateBack(null);
                    return;
                }
            }
            currentEvent.setIsNew(false);

            String activityName = currentEvent.activity.getName();
            Site site = currentEvent.site;

            // The prefix is built from site id and activity name, for example site id 12 and
            // activity "Audit" give "12_Audit_"; without a site it is just "Audit_". It is cleaned
            // by Converter.toValidFileName before being stored under "file_name_prefix".
            String mediaFilesPrefix;
            if(currentEvent.hasSite()) {
                mediaFilesPrefix = site.getId() + "_" + activityName + "_";
            } else {
                mediaFilesPrefix = activityName + "_";
            }
            configProvider.putString("file_name_prefix", Converter.toValidFileName(mediaFilesPrefix));

            // Restoring comes before the template check, so a template rebuilt by
            // restoreSavedState counts as present.
            if (openedAfterCreatingFlexObject) {
                restoreSavedState();
            }

            // A missing or empty template is filled by TemplateHelper.updateEventWithTemplate;
            // onCompleted checks it again and leaves the screen if it is still empty.
            boolean isTemplateEmpty = currentEvent.getTemplate() == null || currentEvent.getTemplate().isEmpty();
            if (isTemplateEmpty) {
                TemplateHelper.updateEventWithTemplate(currentEvent, compilationProvider, eventProvider);
            }

            initMediaListener();
        }

        /**
         * Does nothing if the fragment is no longer attached. An event that still has no template
         * sends the user back with an error; otherwise the title is set, the parent view setup
         * runs, and load rules are applied.
         */
        @Override
        public void onCompleted() {
            if (!isAdded()) {
                return;
            }

            boolean isTemplateEmpty = currentEvent.getTemplate() == null || currentEvent.getTemplate().isEmpty();
            if(isTemplateEmpty) {
                navigationManager.navigateBack();
                toastProvider.showError("Sorry, you run out with broken event");
                return;
            }

            updateTitle();
            // The parent's onViewCreated is called here rather than in onViewCreated, so it runs
            // only after currentEvent and its template exist.
            EventFragment.super.onViewCreated(view, savedInstanceState);

            // The rule delegate must exist before OnChecklistLoadTask and
            // ApplyRulesOnItemChangedTask run, since both call it.
            ruleApplyDelegate = new EventTemplateRuleApplyDelegate(currentEvent);
            autosaveTurnedOn = configProvider.getBoolBy("settingSchedulerAutoSave");
            new OnChecklistLoadTask().execute();
        }

        /**
         * The action bar shows the site's SiteID followed by the activity name, or only the
         * activity name for an event without a site.
         */
        private void updateTitle() {
            String activityName = currentEvent.activity.getName();
            String actionBarText;
            if (currentEvent.hasSite()) {
                actionBarText = String.format("%s %s", currentEvent.site.getSiteID(), activityName);
            } else {
                actionBarText = activityName;
            }
            getMainView().setActionBarTitle(actionBarText);
        }

        /**
         * Any StatusException from loading, such as a missing event id, leaves the screen and
         * shows the exception message.
         */
        @Override
        public void onInterrupted(StatusException e) {
            navigationManager.navigateBack();
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Downloads the actual template and reopens the event with it
     */
    class DownloadTemplateAndReopenEvent extends ProgressTaskDialog {
        /**
         * A freshly loaded copy of the event; currentEvent stays untouched, and the screen is
         * reopened by id once the template is rebuilt.
         */
        private Event eventForOpen;

        public DownloadTemplateAndReopenEvent() {
            super(l10n.getStringFor(R.string.progress_updating_template));
        }

        /**
         * Reloads the event, requests the template and compilation sync while pushing queued
         * requests after each step, builds the template with retries, then reapplies server
         * parameters before local ones and recalculates completion.
         */
        @Override
        protected void doInBackground() throws StatusException {
            try {
                eventForOpen = eventProvider.getEventBy(currentEvent.getID());
            } catch (Exception e) {
                eventForOpen = eventProvider.getLinkToCoreEvent(currentEvent.getID());
                if(eventForOpen == null) {
                    throw new StatusException(e.getMessage());
                }
            }

            TemplateProvider templateProvider = DependencyInjector.getInstance(TemplateProviderImpl.class);
            templateProvider.startGettingTemplate(currentEvent.getTemplate());
            transmitRequests();
            compilationProvider.syncCompilation(eventForOpen.getCompilationHead());
            transmitRequests();

            Template template = buildTemplate();
            eventForOpen.setTemplate(template);

            TemplateHelper helper = new TemplateHelper(eventForOpen.getTemplate());
            helper.clear();
            helper.applyDynamicParameters(eventForOpen.getDynamicParametersFromServer(), true);
            helper.applyDynamicParameters(eventForOpen.getDynamicParametersFromLocal(), false);

            eventForOpen.getTemplate().calculateDescriberState();
        }

        /**
         * Forces queued network requests out to the default host; failures are only logged, so the
         * rest of the refresh still runs.
         */
        protected void transmitRequests() {
            try {
                networkManager.forceTransmitRequests(serverProvider.getDefaultHost());
            } catch (StatusException e) {
                log.toError(e);
            }
        }

        /**
         * Up to 4 build attempts; after each CompilationBuildSyncException the thread sleeps 3
         * seconds, so four failures cost about 12 seconds before the exception is thrown. An
         * interrupt during a sleep is ignored.
         */
        protected Template buildTemplate() throws StatusException {
            int tries = 4;
            for (int i = 0; i < tries; i++) {
                try {
                    return compilationProvider.build(eventForOpen.getCompilationHead().getId());
                } catch (CompilationProviderImpl.CompilationBuildSyncException e) {
                    log.toTrace("Too much sync compilation build called, wait 3 sec");
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // it's too much
            throw new CompilationProviderImpl.CompilationBuildSyncException();
        }

        /**
         * Replaces the current page with a new EventFragment that has the same arguments, so the
         * event is loaded again with the refreshed template.
         */
        @Override
        public void onCompleted() {
            NavigationPage reopenEventPage = new NavigationPage.Builder()
                    .setArguments(getArguments())
                    .buildForClass(EventFragment.class);
            navigationManager.navigateInstead(reopenEventPage);
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Applies the template's load rules in the background, then refreshes completion state,
     * rebuilds the screen and shows the opening messages.
     */
    class OnChecklistLoadTask extends ProgressTaskDialog
    {
        public OnChecklistLoadTask() {
            super(l10n.getStringFor(R.string.progress_applying_rules));
        }

        @Override
        protected void doInBackground() throws StatusException {
            ruleApplyDelegate.onLoadTemplate();
        }

        @Override
        public void onCompleted() {
            if (!isAdded() || getView() == null) {
                return;
            }

            currentEvent.updateDescriber();
            updateScreen(true);

            // An activity result held by the parent is processed only now, after the checklist and
            // its adapter exist.
            if (activityResultHolder != null) {
                onActivityResult(activityResultHolder.requestCode, activityResultHolder.resultCode, activityResultHolder.data);
            }

            showWelcomeToasts();
        }

        @Override
        public void onInterrupted(StatusException e) {
            if (!isAdded() || getView() == null) {
                return;
            }

            e.printStackTrace();
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Runs the change rules after every recorded change; the screen is refreshed without
     * rebuilding the adapter, and completion may trigger the one-time toast.
     */
    class ApplyRulesOnItemChangedTask extends ProgressTaskDialog
    {
        public ApplyRulesOnItemChangedTask() {
            super(l10n.getStringFor(R.string.progress_applying_rules));
        }

        @Override
        protected void doInBackground() throws StatusException {
            ruleApplyDelegate.onChangeItem();
        }

        @Override
        public void onCompleted() {
            if (!isAdded() || getView() == null) {
                return;
            }

            currentEvent.updateDescriber();
            updateScreen();
            if (checkNeedToNotifyCompleted()) {
                notifyAboutReportCompleted();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            if (!isAdded() || getView() == null) {
                return;
            }

            e.printStackTrace();
            log.toError(e);
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Each of the three messages is independent: a stored send error, all mandatory items filled,
     * and a changed template.
     */
    protected void showWelcomeToasts()
    {
        if(!TextUtils.isEmpty(currentEvent.sendReportError)) {
            showReportSendError();
        }

        if (checkNeedToNotifyCompleted()) {
            notifyAboutReportCompleted();
        }

        if (currentEvent.templateModification != null) {
            showTemplateChangesMessage();
        }
    }

    /**
     * The error text is appended to a localized prefix, then cleared and saved so the message is
     * shown only once.
     */
    protected void showReportSendError() {
        String errorTemplate = l10n.getStringFor(R.string.error_part_report_was_not_sent) + " %s";
        String toastText = String.format(errorTemplate, currentEvent.sendReportError);
        toastProvider.showError(toastText);
        currentEvent.sendReportError = null;
        saveEventAsync(currentEvent);
    }

    /**
     * Only the two known modification kinds show a warning, but the marker is cleared and saved in
     * every case so it is not reported again.
     */
    protected void showTemplateChangesMessage() {
        if (currentEvent.templateModification == TemplateModification.ADDED_NEW_ELEMENTS) {
            toastProvider.showWarning(l10n.getStringFor(R.string.changed_template_added_elements));
        } else if (currentEvent.templateModification == TemplateModification.RENAMED_OR_DELETED_ELEMENTS) {
            toastProvider.showWarning(l10n.getStringFor(R.string.changed_template_removed_renamed_elements));
        }

        currentEvent.templateModification = null;
        saveEventAsync(currentEvent);
    }

    /**
     * Stamps lastChanged on the given event, then calls eventProvider.saveState, which takes no
     * event argument, on a new thread so the UI is not blocked.
     */
    protected void saveEventAsync(final Event event) {
        new Thread(new Runnable() {
            public void run() {
                event.lastChanged = System.currentTimeMillis();
                eventProvider.saveState();
            }
        }).start();
    }

    /**
     * Check only all mandatory items
     */
    protected boolean checkNeedToNotifyCompleted()
    {
        // Needs at least one mandatory item, so an event with zero mandatory items never triggers
        // the completion toast.
        TemplateDescriber model = currentEvent.getDescriber();
        return (model.mandatoryAllCount() > 0 && model.isComplete() && !userAlreadyNotified);
    }

    /**
     * Partial events get the plain "all mandatory filled" message; others get the variant that
     * says the report can be sent.
     */
    protected void notifyAboutReportCompleted()
    {
        String message;
        if(currentEvent.isPartial()) {
            message = l10n.getStringFor(R.string.event_filled_all_mandatory);
        } else {
            message = l10n.getStringFor(R.string.event_filled_all_mandatory_can_send);
        }

        toastProvider.showInfo(message);
        userAlreadyNotified = true;
    }

    /**
     * Called only when the event was reopened with saved state. It rebuilds a missing template
     * from the compilation and then links the saved folder stack to the folders of the live
     * template.
     */
    protected void restoreSavedState() {
        if (currentEvent.getTemplate() == null) {
            // Partially reanimating event
            Template template;
            try {
                template = compilationProvider.build(currentEvent.getCompilationHead().getId());
                currentEvent.setTemplate(template);

                TemplateHelper helper = new TemplateHelper(template);
                helper.clear();
                helper.applyDynamicParameters(currentEvent.getDynamicParametersFromServer(), true);
                helper.applyDynamicParameters(currentEvent.getDynamicParametersFromLocal(), false);
            } catch (StatusException e) {
                toastProvider.showError(e.getMessage());
                return;
            }
        }

        // The saved stack holds deserialized folder copies, so each entry is matched by id against
        // the live template, one level at a time. For a stack [A, B], A is looked up in the root
        // content, then B inside A's content, and each entry is switched to the live folder
        // object.
        List<EventFolder> navigationStack = (List<EventFolder>) getArguments().getSerializable(makeSavedStateKey(KEY_NAVIGATION_STACK));
        foldersStack = new LinkedList<>(navigationStack);
        List<FlexBase> searchFlexBaseList = currentEvent.getTemplate().getContent();
        if (foldersStack != null && !foldersStack.isEmpty()) {
            for (EventFolder eventFolder : foldersStack) {
                for (FlexBase flexBase : searchFlexBaseList) {
                    if (flexBase.getId().equals(eventFolder.flexFolder.getId())) {
                        FlexFolder f = (FlexFolder) flexBase;
                        searchFlexBaseList = f.getContent();
                        eventFolder.flexFolder = f;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Back first closes search, then closes the innermost folder and restores the parent list's
     * scroll position, and only at the root saves the event and leaves. It returns false on every
     * path.
     */
    @Override
    public boolean onBackButtonPressed()
    {
        stopLiveSearch();
        if (ViewUtils.isVisible(searchPanel)) {
            ViewUtils.setVisible(searchPanel, false);
            updateScreen(true);
            return false;
        }
        if (!foldersStack.isEmpty()) {
            final EventFolder deletedFolder = foldersStack.removeLast();
            updateScreen(true, deletedFolder.adapterViewPosition);
            return false;
        }
        eventProvider.saveState();

        Bundle args = new Bundle(1);
        if (currentEvent != null) {
            // The event's start time in milliseconds goes back to the previous screen under
            // "extra_scroll_to_datetime".
            args.putLong("extra_scroll_to_datetime", currentEvent.getStartTime().getTime());
        }
        navigateBack(args);
        return false;
    }

    protected void navigateBack(Bundle navigateBackArgs) {
        if(navigateBackArgs != null) {
            navigationManager.navigateBack(navigateBackArgs);
        } else {
            navigationManager.navigateBack();
        }
    }

    @Override
    protected ArrayAdapter<? extends FlexBase> getViewAdapter()
    {
        return adapter;
    }

    /**
     * Searches only the level on screen, either the root or the last opened folder, not nested
     * folders; it returns null when no id matches and casts the match to FlexValue.
     */
    @Override
    protected FlexValue getObjectByID(final String id)
    {
        List<FlexBase> searchList;

        if (foldersStack.isEmpty()) {
            searchList = currentEvent.getTemplate().getContent();
        } else {
            searchList = foldersStack.getLast().flexFolder.getContent();
        }

        for (FlexBase flexBase : searchList) {
            if (flexBase.getId().equals(id)) {
                return (FlexValue) flexBase;
            }
        }
        return null;
    }


    /**
     * The progress wheel and the navigation bar are shown only when the user's features allow
     * them.
     */
    @Override
    public void applyFeatures()
    {
        ViewUtils.setVisible(progressWheel, userProvider.isFeatureAllowed(Feature.REPORT_PROGRESS));
        ViewGroup navBar = ViewUtils.getViewGroup(getView(), R.id.navigationPanel);
        ViewUtils.setVisible(navBar, userProvider.isFeatureAllowed(Feature.REPORT_NAV_BAR));
    }

    /**
     * Note that if attribute type is photo, audio or video, then value param has to be a list of file names
     */
    @Override
    protected void onFlexAttributeChanged(FlexBase flexBase, final FlexAttributeType attrType, Object attrValue)
    {
        // Attributes changed through this entry point are created as immutable.
        onFlexAttributeChanged(flexBase, attrType, true, attrValue);
    }

    /**
     * Media attributes go to onMediaAttributeChanged and NA is toggled. Any other type is
     * replaced: the old attribute is removed, a new one is added unless the value is null, and the
     * change is recorded for non-folder items. In every branch completion is then recalculated and
     * the screen refreshed without rebuilding the adapter.
     */
    protected void onFlexAttributeChanged(FlexBase flexBase, final FlexAttributeType attrType, boolean isImmutable, Object attrValue) {
        switch (attrType) {
            case PHOTO:
            case AUDIO:
            case VIDEO:
                onMediaAttributeChanged((FlexValue) flexBase, attrType, attrValue);
                break;
            case NA:
                onNAAttributeChanged(flexBase);
                break;
            default:
                if(flexBase.hasAttribute(attrType)) {
                    flexBase.deleteAttribute(attrType);
                }
                if (attrValue != null) {
                    FlexAttribute attribute = new FlexAttribute(attrType, isImmutable);
                    attribute.setValue(attrValue.toString());
                    flexBase.addAttribute(attribute);
                }
                if(flexBase.getType() != FlexType.SET) {
                    onFlexBaseChanged(flexBase);
                }
                break;
        }

        currentEvent.getTemplate().calculateDescriberState();
        updateScreen();
    }

    /**
     * A null value removes every attribute of that media type and records the change only if there
     * was one; otherwise the value must be the list of file names.
     */
    protected void onMediaAttributeChanged(final FlexValue flexValue, final FlexAttributeType attrType, Object attrValue) {
        if(attrValue == null) {
            if(flexValue.hasAttribute(attrType)) {
                flexValue.deleteAttribute(attrType);
                onFlexBaseChanged(flexValue);
            }
            return;
        }

        List<String> attrFileNames = (List<String>) attrValue;
        processReceivedMediaAttributes(flexValue, attrType, attrFileNames);
    }

    /**
     * Matches received media file names with the current attributes:
     * attributes of already known files are reused, new files get new attributes.
     * <p></p>
     * If new files were made, location, time and, if needed, an off-location reason are added.
     */
    protected void processReceivedMediaAttributes(final FlexValue flexValue, final FlexAttributeType attrType, final List<String> fileNames)
    {
        // If the received names match the current ones in any order, nothing changes. Example:
        // current a.jpg and b.jpg, received a.jpg and b_e.jpg: a.jpg reuses its attribute, and
        // b_e.jpg reuses b.jpg's attribute under the new name, so there is no new file and no
        // location check.
        List<FlexAttribute> currentAttrs = Collections.emptyList();
        if(flexValue.hasAttribute(attrType)) {
            currentAttrs = flexValue.getAttributesByType(attrType);
            if(receivedAttrsEqualsToCurrent(currentAttrs, fileNames)) {
                return;
            }
            flexValue.deleteAttribute(attrType);
        }

        List<FlexAttribute> actualAttrs = new ArrayList<>();
        // Kept as a snapshot because takeAttrByFileName removes matched entries from currentAttrs;
        // the snapshot restores the previous attributes if the user cancels the reason dialog.
        List<FlexAttribute> originAttrs = new ArrayList<>(currentAttrs);
        boolean hasNewMadeFiles = false;
        for (String fileName : fileNames) {
            // a file name with postfix _e.jpg may reuse the attribute of the original .jpg file
            FlexAttribute attr;
            // An edited file named with "_e.jpg" first looks for the attribute of its ".jpg"
            // original, then for its own name.
            if (fileName.endsWith("_e.jpg")) {
                final String originFileName = fileName.replace("_e.jpg", ".jpg");
                attr = takeAttrByFileName(originFileName, currentAttrs);
                if(attr == null) {
                    attr = takeAttrByFileName(fileName, currentAttrs);
                }
            } else {
                attr = takeAttrByFileName(fileName, currentAttrs);
            }

            if (attr == null) {
                hasNewMadeFiles = true;
                attr = new FlexAttribute(attrType);
                MediaAttributeContent content = new MediaAttributeContent();
                content.fileName = fileName;
                content.type = MediaAttributeContent.MediaContentType.MADE;
                attr.setValue(content);
                actualAttrs.add(attr);
            } else {
                MediaAttributeContent content = (MediaAttributeContent) attr.getValue();
                content.fileName = fileName;
                actualAttrs.add(attr);
            }
        }

        // Only newly made files need a location; when every file reused an attribute, the list is
        // put back without any check.
        if(hasNewMadeFiles) {
            addMediaAttrsWithLocation(flexValue, originAttrs, actualAttrs);
        } else {
            addMediaAttrs(flexValue, actualAttrs);
        }
    }

    /**
     * Checking location and add it to media attributes
     */
    protected void addMediaAttrsWithLocation(final FlexValue flexValue, final List<FlexAttribute> figNewItems, final List<FlexAttribute> newAttrs) {
        // The position is read once and shared by every new attribute, including those added later
        // from the dialog callback.
        DeviceLocationPoint locationPoint = DeviceLocationPointMapper.INSTANCE
                .fromPosition(positionsRepository.getActualPosition());
        // At the expected location, or when any attribute is not a photo, location and time are
        // added without a reason.
        if(!isLocationWrong() || !isPhotoAttributes(newAttrs)) {
            addLocationAndTimeToMediaAttrs(locationPoint, newAttrs, null);
            addMediaAttrs(flexValue, newAttrs);
            return;
        }

        boolean wrongLocationsAreAvailable;
        boolean checkingOffLocationAvailable = false;
        wrongLocationsAreAvailable = configProvider.getBoolBy(SETTING_KEY_WRONG_LOCATION_AVAILABLE);
        checkingOffLocationAvailable = configProvider.getBoolBy(SETTING_KEY_OFF_LOCATION_PHOTO_CHECKING);

        // When both settings are on, the user is asked for a reason: entering one attaches it with
        // the location, and cancelling puts back the attributes from before the change. Otherwise
        // a localized automatic reason is used.
        if (checkingOffLocationAvailable && wrongLocationsAreAvailable) {
            SimpleDialogFragment.OnValueChangedListener onValueChangedListener = new SimpleDialogFragment.OnValueChangedListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    String reason = newValue.toString();
                    addLocationAndTimeToMediaAttrs(locationPoint, newAttrs, reason);
                    addMediaAttrs(flexValue, newAttrs);
                }
            };
            CustomViewDialogFragment.OnButtonListener buttonListener = new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                }

                @Override
                public void onNegativeClick() {
                    addMediaAttrs(flexValue, figNewItems);
                }

                @Override
                public void onClearClick() {
                }
            };

            showReasonDialog(onValueChangedListener, buttonListener);
        } else {
            String reason = l10n.getStringFor(R.string.event_send_off_location_auto_reason);
            addLocationAndTimeToMediaAttrs(locationPoint, newAttrs, reason);
            addMediaAttrs(flexValue, newAttrs);
        }
    }

    /**
     * Returns true for an empty list, since no element fails the check.
     */
    protected boolean isPhotoAttributes(List<FlexAttribute> attrs) {
        for (FlexAttribute attr : attrs) {
            if(attr.getType() != FlexAttributeType.PHOTO) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only attributes without a location point are stamped, so reused attributes keep their
     * original location, reason and date.
     */
    protected void addLocationAndTimeToMediaAttrs(DeviceLocationPoint location, List<FlexAttribute> attrs, String reason) {
        for (FlexAttribute attr : attrs) {
            MediaAttributeContent content = (MediaAttributeContent) attr.getValue();
            if(content.locationPoint == null) {
                content.locationPoint = location;
                content.wrongLocationReason = reason;
                content.date = deviceManager.getCurrentRealDate();
            }
        }
    }

    /**
     * All attributes are added before the change is recorded, so the change is recorded once per
     * batch.
     */
    protected void addMediaAttrs(FlexValue flexValue, List<FlexAttribute> actualAttrs) {
        for (FlexAttribute attr : actualAttrs) {
            flexValue.addAttribute(attr);
        }
        onFlexBaseChanged(flexValue);
    }

    /**
     * Compares size and membership only, so the order of file names does not matter.
     */
    protected boolean receivedAttrsEqualsToCurrent(List<FlexAttribute> originList, List<String> actualFileNames) {
        if(originList.size() != actualFileNames.size()) {
            return false;
        }
        for (FlexAttribute attr : originList) {
            String fileName = ((MediaAttributeContent)attr.getValue()).fileName;
            if(!actualFileNames.contains(fileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The match is removed from the given list so that each current attribute is reused at most
     * once; the method returns right after the removal, so the loop does not continue over the
     * changed list.
     */
    protected FlexAttribute takeAttrByFileName(String fileName, List<FlexAttribute> where) {
        for (FlexAttribute attr : where) {
            String attrFileName = ((MediaAttributeContent) attr.getValue()).fileName;
            if(attrFileName.equals(fileName)) {
                where.remove(attr);
                return attr;
            }
        }

        return null;
    }

    /**
     * Toggles NA. Removing it records the change. Adding it to an empty non-folder item goes
     * through the location check, while other items are recorded directly.
     */
    protected void onNAAttributeChanged(FlexBase flexBase) {
        if(flexBase.hasAttribute(FlexAttributeType.NA)) {
            flexBase.deleteAttribute(FlexAttributeType.NA);
            onFlexBaseChanged(flexBase);
        } else {
            flexBase.addAttribute(FlexAttributeType.NA);
            if(flexBase.isEmpty() && flexBase.getType() != FlexType.SET) {
                makeEmptyFlexBaseNotApplicable(flexBase);
            } else {
                onFlexBaseChanged(flexBase);
            }
        }
    }

    /**
     * An event without local dynamic parameters counts as not yet started, so the item goes
     * through the wrong-location check with a null value.
     */
    protected void makeEmptyFlexBaseNotApplicable(FlexBase flexBase) {
        boolean isEventWithoutParameters = currentEvent.getDynamicParametersFromLocal().isEmpty();
        if(isEventWithoutParameters) {
            checkWrongLocationForObject(flexBase, null, true);
        } else {
            if(flexBase.getType() != FlexType.SET) {
                onFlexBaseChanged(flexBase);
            }
        }
    }

    /**
     * After placing value, user we change attributes of FlexObject
     * If it's a Media, we have to clear previous ones
     */
    @Override
    protected void onFlexValueChanged(FlexValue flexObj, final Object value, boolean wasEmptyBeforeChanges)
    {
        // The first edit stamps the event's start time with the device's current real date.
        if(!currentEvent.isStarted()) {
            currentEvent.startedAt = deviceManager.getCurrentRealDate();
        }

        // Clearing a value skips location and time handling and is recorded through setNewValue.
        if (value == null) {
            setNewValue(flexObj, null);
            return;
        }

        // A media value gets all attributes removed and then fresh LOCATION and TIME attributes
        // for this capture.
        if (flexObj.getType() == FlexType.MEDIA) {
            flexObj.removeAllAttributes();
            addLocationAttribute(flexObj);
            addTimeAttribute(flexObj);
        }

        // Without local dynamic parameters this is the first change of the report, so the item
        // gets fill order 1 and a started-report location check. Later changes check location only
        // for media whose value changed.
        boolean isEventWithoutParameters = currentEvent.getDynamicParametersFromLocal().isEmpty();

        if (isEventWithoutParameters) {
            addFillOrderAttribute(flexObj);
            checkWrongLocationForObject(flexObj, value, true);
        } else {
            // Media from the same source is stored directly; media from a new source goes through
            // the location check with reportStarted false; an equal value from another source is
            // ignored.
            if (flexObj.getType() == FlexType.MEDIA) {
                if(((FlexMedia) flexObj).hasSameMediaSource(value)) {
                    setNewValue(flexObj, value);
                } else if (!value.equals(flexObj.getValue()))
                {// value has been changed
                    checkWrongLocationForObject(flexObj, value, false);
                }
            } else {
                setNewValue(flexObj, value);
            }
        }
    }

    /**
     * Depth-first search through variants and their sub-variants for the item whose variant id
     * equals optionId. It returns that item's string id, or "" when none matches; for example,
     * option 7 found in a sub-variant of the first item is returned through the recursive call.
     */
    protected String findVariantId(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, int optionId) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            int managedVariantId = variantItem.getVariantId();
            if (managedVariantId == optionId) {
                return ((FlexVariant.VariantItemValue)variantItem).getId();
            }

            if (!variantItem.getSubVariants().isEmpty()) {
                String id = findVariantId(variantItem.getSubVariants(), optionId);
                if (!id.isEmpty()) {
                    return id;
                }
            }
        }
        return "";
    }

    /**
     * The filter is always saved; the event id and folder stack are saved only once an event is
     * loaded, and these keys are the ones InitTask and restoreSavedState read.
     */
    @Override
    public void saveState(Bundle outState)
    {
        outState.putParcelable(makeSavedStateKey(KEY_FILTER), filterPanelDialog);
        if (currentEvent != null) {
            outState.putInt(makeSavedStateKey(KEY_EVENT_ID), currentEvent.getID());
            outState.putSerializable(makeSavedStateKey(KEY_NAVIGATION_STACK), foldersStack);
        }
        super.saveState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public int getActionBarMenuID()
    {
        return R.menu.events;
    }

    /**
     * Sending requires shift mode. An incomplete partial event asks for confirmation, and its Yes
     * continues the send from the dialog, so false is returned here. An incomplete non-partial
     * event only gets a warning.
     */
    protected boolean canReportBeSent() {
        boolean shiftModeOn = modeProvider.isOnShift();
        if (!shiftModeOn) {
            toastProvider.showWarning(l10n.getStringFor(R.string.event_send_turn_on_shift_mode));
            return false;
        }

        boolean eventTemplateIsFilledCompletely = currentEvent.getDescriber().isComplete();
        if(currentEvent.isPartial() && !eventTemplateIsFilledCompletely) {
            SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                    .setTitle(l10n.getStringFor(R.string.event_send_dialog_title))
                    .setVisualValue(l10n.getStringFor(R.string.event_send_dialog_partial))
                    .makePositiveButton(l10n.getStringFor(R.string.yes))
                    .makeNegativeButton(l10n.getStringFor(R.string.no))
                    .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                        @Override
                        public void onPositiveClick() {
                            checkCoordinatesAndSend();
                        }

                        @Override
                        public void onNegativeClick() {
                        }

                        @Override
                        public void onClearClick() {

                        }
                    })
                    .build();

            dialogProvider.show(dialog, "send partial");
            return false;
        } else if (!currentEvent.isPartial() && !eventTemplateIsFilledCompletely) {
            toastProvider.showWarning(l10n.getStringFor(R.string.event_send_fill_all_mandatory));
            return false;
        }

        return true;
    }

    /**
     * When the coordinates setting is on and the current position has no location, the user must
     * confirm sending without GPS; otherwise the site distance check follows directly.
     */
    protected void checkCoordinatesAndSend() {
        boolean checkCoordinates = configProvider.getBoolBy(SETTING_KEY_SEND_REPORT_COORDINATES);
        DeviceLocationPoint actualLocation = DeviceLocationPointMapper.INSTANCE
                .fromPosition(positionsRepository.getActualPosition());

        if(checkCoordinates && actualLocation.isLocationEmpty()) {
            showNoGPSSendDialog();
            return;
        }

        checkWrongLocationAndSend();
    }

    protected void showNoGPSSendDialog() {
        SimpleDialogFragment dialog = DialogFragmentBuilderFactory.create()
                .setTitle(l10n.getStringFor(R.string.event_send_dialog_title))
                .setVisualValue(l10n.getStringFor(R.string.event_send_dialog_no_gps))
                .makePositiveButton(l10n.getStringFor(R.string.yes))
                .makeNegativeButton(l10n.getStringFor(R.string.no))
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        checkWrongLocationAndSend();
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onClearClick() {

                    }
                })
                .build();

        dialogProvider.show(dialog, "send-report-no-gps");
    }

    /**
     * The current position is stored as the event's fill point before the check. Then the report
     * is sent at once when near the site, after a reason dialog when wrong locations are allowed,
     * or with an automatic reason otherwise.
     */
    protected void checkWrongLocationAndSend() {
        DeviceLocationPoint actualPosition = DeviceLocationPointMapper.INSTANCE
                .fromPosition(positionsRepository.getActualPosition());
        currentEvent.completeEventFillPoint = actualPosition;
        boolean wrongLocationsAreAvailable;

        wrongLocationsAreAvailable = configProvider.getBoolBy(SETTING_KEY_WRONG_LOCATION_AVAILABLE);

        if (!isLocationWrong()) {
            sendReport();
        } else if (wrongLocationsAreAvailable) {
            showSendReasonDialog();
        } else {
            String reason = l10n.getStringFor(R.string.event_send_off_location_auto_reason);
            currentEvent.wrongLocationReason = reason;
            sendReport();
        }
    }

    /**
     * Only events with a non-mobile site are checked; events without a site or with a mobile site
     * are never treated as off location.
     */
    protected boolean isLocationWrong() {
        if(currentEvent.hasSite() && !currentEvent.site.isMobile()) {
            SiteProvider siteProvider = DependencyInjector.getInstance(SiteProviderImpl.class);
            return !siteProvider.isUserNearSite(currentEvent.site);
        }

        return false;
    }

    /**
     * The entered reason is stored on the event by the value listener, and the positive button
     * starts the send.
     */
    protected void showSendReasonDialog() {
        SimpleDialogFragment.OnValueChangedListener valueChangedListener = new SimpleDialogFragment.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object oldValue, Object newValue) {
                currentEvent.wrongLocationReason = newValue.toString();
            }
        };
        CustomViewDialogFragment.OnButtonListener btnListener = new CustomViewDialogFragment.OnButtonListener() {
            @Override
            public void onPositiveClick() {
                sendReport();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onClearClick() {

            }
        };

        showReasonDialog(valueChangedListener, btnListener);
    }

    /**
     * Shared text dialog for reasons, with OK and Cancel; ReasonValidateValueListener rejects an
     * empty reason.
     */
    protected void showReasonDialog(SimpleDialogFragment.OnValueChangedListener valueChangedListener, CustomViewDialogFragment.OnButtonListener btnListener) {
        SimpleDialogFragment fragment = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(l10n.getStringFor(R.string.event_reporting_wrong_location_title))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .setOnValueChangedListener(valueChangedListener)
                .setOnValidateValueListener(new ReasonValidateValueListener(l10n))
                .setOnButtonListener(btnListener)
                .build();

        dialogProvider.show(fragment, "reason dialog");
    }

    protected void sendReport() {
        new CreateReport(l10n.getStringFor(R.string.progress_report_sending)).execute();
    }

    @Override
    public void updateScreen()
    {
        updateScreen(false);
    }

    public void updateScreen(boolean isNeedToCompleteUpdate)
    {
        updateScreen(isNeedToCompleteUpdate, null);
    }

    /**
     * A complete update resets expanded titles, rebuilds the filtered list and adapter, restores
     * the scroll position only in list mode, and refreshes the path bar and expand icon. Every
     * update refreshes the progress wheel and runs the parent's update.
     */
    public void updateScreen(boolean isNeedToCompleteUpdate, AdapterViewPosition adapterViewPosition) {
        if (isNeedToCompleteUpdate) {
            titlesExpanded = false;
            List<FlexBase> listFlexes = makeNewListFlexObject();
            adapter = makeNewAdapterBySetting(listFlexes);
            adapterView.setAdapter(adapter);
            // Grid mode ignores the saved position, since the cast to ListView applies only to the
            // list.
            boolean listViewMode = (filterPanelDialog.getViewType() == FilterPanelDialog.ViewType.LIST);
            if (listViewMode && adapterViewPosition != null) {
                ((ListView) adapterView).setSelectionFromTop(adapterViewPosition.firstVisiblePosition, adapterViewPosition.top);
            }

            updateVisualPath();
            setUpExpandIcon();
        }

        updateProgressWheel();
        super.updateScreen();
    }

    /**
     * The template content is copied, so the filters below remove items from the copy and never
     * from the template's own lists.
     */
    List<FlexBase> makeNewListFlexObject()
    {
        List<FlexBase> currentGroupForShow = new ArrayList<>();
        log.toTrace(String.format("Current event has %d items", currentEvent.getTemplate().getContent().size()));
        if (foldersStack.isEmpty()) {
            currentGroupForShow.addAll(currentEvent.getTemplate().getContent());
        } else {
            currentGroupForShow.addAll(foldersStack.getLast().flexFolder.getContent());
        }
        evaluateByFilterSettings(currentGroupForShow);
        return currentGroupForShow;
    }

    /**
     * Filters are applied one after another, so an item must pass every active one. The text
     * filter runs only when it is enabled and the text is non-empty.
     */
    protected void evaluateByFilterSettings(Collection<? extends FlexBase> list) {
        if (filterPanelDialog.isOnlyMandatoryChecked()) {
            CollectionUtils.filter(list, PREDICATE_BY_ONLY_MANDATORY);
        }

        if (filterPanelDialog.isOnlyEmptyChecked()) {
            CollectionUtils.filter(list, PREDICATE_BY_ONLY_EMPTY);
        }

        String filterText = filterPanelDialog.getTextForSearch();
        if(filterPanelDialog.isWithTextChecked() && !TextUtils.isEmpty(filterText)) {
            new PredicateByTextName().evaluateCollection(list);
        }

        if(filterPanelDialog.hasAnyCheckedType()) {
            new PredicateByType(getCheckedFilterTypes()).evaluateCollection(list);
        }
    }

    /**
     * Collects one FlexType per checked box; the capacity of 7 matches the seven boxes, and the
     * list is trimmed when not empty.
     */
    private List<FlexType> getCheckedFilterTypes() {
        ArrayList<FlexType> listType = new ArrayList<>(7);
        if (filterPanelDialog.isTextObjectChecked()) {
            listType.add(FlexType.TEXT);
        }

        if (filterPanelDialog.isNumericObjectChecked()) {
            listType.add(FlexType.NUMERIC);
        }

        if (filterPanelDialog.isDateObjectChecked()) {
            listType.add(FlexType.DATE);
        }

        if (filterPanelDialog.isTimeObjectChecked()) {
            listType.add(FlexType.TIME);
        }

        if (filterPanelDialog.isCheckObjectChecked()) {
            listType.add(FlexType.CHECK);
        }

        if (filterPanelDialog.isMediaObjectChecked()) {
            listType.add(FlexType.MEDIA);
        }

        if (filterPanelDialog.isFolderObjectChecked()) {
            listType.add(FlexType.SET);
        }

        if(!listType.isEmpty()) {
            listType.trimToSize();
        }

        return listType;
    }

    /**
     * Chooses the adapter: the search-result adapter while the search panel is visible, the swipe
     * row adapter in list mode, and the grid adapter otherwise. Each adapter makes its matching
     * view visible.
     */
    private ArrayAdapter<? extends FlexBase> makeNewAdapterBySetting(List<FlexBase> list)
    {
        boolean siteSupportNA = currentEvent.activity.isSkipAvailable();
        boolean siteSupportNE = currentEvent.activity.isNaAvailable();
        CheckListItemViewHolder.SkipAvailability skipAvailability = new CheckListItemViewHolder.SkipAvailability(siteSupportNA, siteSupportNE);

        ArrayAdapter<? extends FlexBase> adapter;
        // The search adapter starts empty and gets its items from the running search task, not
        // from the filtered list.
        if (ViewUtils.isVisible(searchPanel)) {
            FlexObjectRowViewWithPathDecorator rowViewWithPathDecorator = createRowPathAdapter(skipAvailability);
            showListView();
            adapter = rowViewWithPathDecorator;
        } else if (filterPanelDialog.getViewType() == FilterPanelDialog.ViewType.LIST) {
            FlexObjectRowViewDecorator rowViewDecorator = createRowAdapter(skipAvailability, list);
            showListView();
            adapter = rowViewDecorator;
        } else {
            FlexObjectGridViewDecorator gridViewDecorator = createGridAdapter(list);
            showGridView();
            adapter = gridViewDecorator;
        }
        return adapter;
    }

    private FlexObjectRowViewWithPathDecorator createRowPathAdapter(CheckListItemViewHolder.SkipAvailability skipAvailability) {
        FlexObjectRowViewWithPathDecorator adapter = new FlexObjectRowViewWithPathDecorator(getActivity());
        adapter.setItemClickListener(new SearchResultsClickListener());
        adapter.setPathClickListener(new PathClickListener());
        adapter.setContextClickListener(new QuickActionClickListener());
        adapter.setSkipAvailability(skipAvailability);
        adapter.setItemLongClickListener(new ItemLongClickListener());
        return adapter;
    }

    private FlexObjectRowViewDecorator createRowAdapter(CheckListItemViewHolder.SkipAvailability skipAvailability, List<FlexBase> list) {
        FlexObjectRowViewDecorator adapter = new FlexObjectRowViewDecorator(getActivity(), list);
        adapter.setItemClickListener(new ItemClickListener());
        adapter.setContextClickListener(new QuickActionClickListener());
        adapter.setSkipAvailability(skipAvailability);
        adapter.setItemLongClickListener(new ItemLongClickListener());
        return adapter;
    }

    private FlexObjectGridViewDecorator createGridAdapter(List<FlexBase> list) {
        FlexObjectGridViewDecorator adapter = new FlexObjectGridViewDecorator(getActivity(), list);
        adapter.setItemClickListener(new ItemClickListener());
        return adapter;
    }

    /**
     * The footer is removed at the root and in search mode, and added once inside a folder;
     * checking the footer count keeps it from being added twice.
     */
    protected void showListView()
    {
        ListView listView = swipeListView;
        adapterView = listView;

        boolean isRootList = foldersStack.isEmpty() || ViewUtils.isVisible(searchPanel);
        if(isRootList && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(doneFooterView);
        } else if(listView.getFooterViewsCount() == 0 && foldersStack.size() > 0) {
            listView.addFooterView(getListFooter());
        }

        ViewUtils.setVisible(listViewContainer, true);
        ViewUtils.setVisible(gridView, false);
    }

    /**
     * Inflated once and reused; a tap on it acts like the back button and closes the current
     * folder.
     */
    protected View getListFooter()
    {
        if(doneFooterView == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            doneFooterView = inflater.inflate(R.layout.checklist_footer, null);
            doneFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButtonPressed();
                }
            });
        }
        return doneFooterView;
    }

    protected void showGridView()
    {
        ViewUtils.setVisible(listViewContainer, false);
        GridView gridView = this.gridView;
        adapterView = gridView;
        ViewUtils.setVisible(gridView, true);
    }

    /**
     * The describer is read on a new thread, and the results are posted to the wheel's UI thread.
     * Example: 40 percent completed shows the text "40%", while the mandatory and filled-mandatory
     * percentages drive the two progress arcs.
     */
    void updateProgressWheel()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TemplateDescriber describer = currentEvent.getDescriber();
                final int relativePercentage = describer.mandatoryPercentage();
                final int filledRelativePercentage = describer.mandatoryCompletedPercentage();
                final String percent = describer.percentCompleted() + "%";
                if(progressWheel != null) {
                    progressWheel.post(new Runnable() {
                        @Override
                        public void run() {
                            progressWheel.setMainProgress(relativePercentage);
                            progressWheel.setAdditionalProgress(filledRelativePercentage);
                            progressWheel.setText(percent);
                            progressWheel.invalidate();
                        }
                    });
                }
            }
        }).start();
    }

    void updateVisualPath()
    {
        navigationPanel.setItems(foldersStack);
    }

    public void showHistoryFlexObjectDialog(FlexValue flexObject)
    {
        new ShowHistoryProcess("Please wait, sync data for history", flexObject).execute();
    }

    /**
     * Null clears the value; for ENUM the integer option id is turned into a variant string id,
     * which is "" if no option matches. NUMERIC goes through range checks that record the change
     * themselves, hence the early return. Any other type is stored as it is.
     */
    protected void setNewValue(FlexValue flexValue, Object value) {
        if (value == null) {
            flexValue.setValue(null);
        } else if (flexValue.getType() == FlexType.ENUM) {
            FlexVariant flexVariant = (FlexVariant) flexValue;
            String variantId = findVariantId(flexVariant.getVariants(), (Integer) value);
            flexValue.setValue(variantId);
        } else if (flexValue.getType() == FlexType.NUMERIC) {
            new NumericCorrectValueHandler((FlexNumeric) flexValue, value).checkAtpValue();
            return;
        } else {
            flexValue.setValue(value);
        }
        onFlexBaseChanged(flexValue);
    }

    /**
     * Turns the item into a dynamic parameter and prefixes its id with the open folder path, then
     * records or cancels it on the event. It updates lastChanged, may autosave, and then runs the
     * change rules.
     */
    protected void onFlexBaseChanged(FlexBase flexBase) {
        FlexDynamic dynamicParameter = FlexBase.morphing(flexBase);
        // For open folders F1 then F2 and item X, the id becomes "F1.F2.X", which keeps items with
        // the same id in different folders apart.
        String pathToDynamicID = getPathToCurrentFlexObjects() + dynamicParameter.getId();
        dynamicParameter.setId(pathToDynamicID);
        // An item that is not changing and has no server parameter with this id is cancelled as a
        // local change; otherwise the parameter is added.
        if (!flexBase.isChanging() && !currentEvent.containsServerDynamicWithId(pathToDynamicID)) {
            currentEvent.cancelParameter(dynamicParameter);
        } else {
            currentEvent.addFlexDynamic(dynamicParameter);
        }
        currentEvent.lastChanged = System.currentTimeMillis();

        if (autosaveTurnedOn) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    eventProvider.saveEventToDB(currentEvent);
                }
            }).start();
        }

        new ApplyRulesOnItemChangedTask().execute();
    }

    /**
     * Near the site, the value is set at once (folders have no value). Off the site, the settings
     * decide whether to ask for a reason; without asking, an automatic reason is attached and the
     * value is set.
     */
    protected void checkWrongLocationForObject(final FlexBase flexBase, final Object value, boolean reportStarted) {
        if (!isLocationWrong()) {
            if (flexBase.getType() != FlexType.SET) {
                setNewValue((FlexValue) flexBase, value);
            }
            return;
        }

        boolean wrongLocationsAreAvailable = configProvider.getBoolBy(SETTING_KEY_WRONG_LOCATION_AVAILABLE);
        boolean startedCheckingAvailable = configProvider.getBoolBy(SETTING_KEY_REPORT_STARTED_OFF_LOCATION_CHECKING);
        boolean photoCheckingAvailable = configProvider.getBoolBy(SETTING_KEY_OFF_LOCATION_PHOTO_CHECKING);

        // Started report: needs started-report checking and allowed wrong locations. Media: needs
        // photo checking and allowed wrong locations. Other items: need only allowed wrong
        // locations. For example, media edited later with photo checking off gets the automatic
        // reason without a dialog.
        boolean askReason;
        if (reportStarted) {
            askReason = startedCheckingAvailable && wrongLocationsAreAvailable;
        } else if (flexBase.getType() == FlexType.MEDIA) {
            askReason = photoCheckingAvailable && wrongLocationsAreAvailable;
        } else {
            askReason = wrongLocationsAreAvailable;
        }

        if (askReason) {
            SimpleDialogFragment.OnValueChangedListener valueChangedListener = new SimpleDialogFragment.OnValueChangedListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    addWrongLocationAttribute(flexBase, newValue.toString());
                    if (flexBase.getType() != FlexType.SET) {
                        setNewValue((FlexValue) flexBase, value);
                    }
                }
            };
            CustomViewDialogFragment.OnButtonListener btnListener = new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                }

                // Cancelling the reason clears the value and removes the fill order, time and
                // location attributes, then records the change, so nothing from this edit stays.
                @Override
                public void onNegativeClick() {
                    if (flexBase.getType() != FlexType.SET) {
                        setNewValue((FlexValue) flexBase, null);
                        flexBase.deleteAttributeIfPresented(FlexAttributeType.FILL_ORDER);
                        flexBase.deleteAttributeIfPresented(FlexAttributeType.TIME);
                        flexBase.deleteAttributeIfPresented(FlexAttributeType.LOCATION);
                        onFlexBaseChanged(flexBase);
                    }
                }

                @Override
                public void onClearClick() {
                }
            };

            showReasonDialog(valueChangedListener, btnListener);
        } else {
            // The automatic reason is a localized string, and it is stored with the current
            // position like a reason the user entered.
            String reason = l10n.getStringFor(R.string.event_send_off_location_auto_reason);
            addWrongLocationAttribute(flexBase, reason);
            if (flexBase.getType() != FlexType.SET) {
                setNewValue((FlexValue) flexBase, value);
            }
        }
    }

    /**
     * Fill order 1 marks the item that started the report.
     */
    protected void addFillOrderAttribute(FlexBase flexBase) {
        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.FILL_ORDER);
        attribute.setValue(1);
        flexBase.addAttribute(attribute);
    }

    /**
     * Records the current position and the reason together as one WRONG_LOCATION attribute.
     */
    protected void addWrongLocationAttribute(FlexBase flexBase, String reason) {
        DeviceLocationPoint locationPoint = DeviceLocationPointMapper.INSTANCE
                .fromPosition(positionsRepository.getActualPosition());
        WrongLocation wrongLocation = new WrongLocation(locationPoint, reason);
        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.WRONG_LOCATION);
        attribute.setValue(wrongLocation);
        flexBase.addAttribute(attribute);
    }

    protected void addLocationAttribute(FlexBase flexBase) {
        DeviceLocationPoint locationPoint = DeviceLocationPointMapper.INSTANCE
                .fromPosition(positionsRepository.getActualPosition());
        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.LOCATION);
        attribute.setValue(locationPoint);
        flexBase.addAttribute(attribute);
    }

    protected void addTimeAttribute(FlexBase flexBase) {
        Date date = deviceManager.getCurrentRealDate();
        FlexAttribute attribute = new FlexAttribute(FlexAttributeType.TIME);
        // Time is stored as text in the pattern "yyyy-MM-dd HH:mm:ss Z" with UK locale, so the
        // zone offset is included.
        attribute.setValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK).format(date));
        flexBase.addAttribute(attribute);
    }

    /**
     * Fetches the item's value history for the event's site and template; for ENUM items the
     * stored option ids are then replaced with option text.
     */
    final class ShowHistoryProcess extends ProgressTaskDialog {
        List<OldFlexValue> values;
        FlexValue flexValue;

        public ShowHistoryProcess(String progressMessage, FlexValue flexValue) {
            super(progressMessage);
            this.flexValue = flexValue;
        }

        @Override
        protected void doInBackground() throws StatusException {
            values = flexObjectProvider.showHistoryForObject(flexValue, currentEvent.getSiteID(), currentEvent.getTemplate());
            // Only ENUM items need conversion, since their history holds variant ids rather than
            // display text.
            if (flexValue.getType() == FlexType.ENUM) {
                correctEnumOptionValues(values);
            }
        }

        private void correctEnumOptionValues(List<OldFlexValue> values) {
            FlexVariant fobj = (FlexVariant) flexValue;

            for (OldFlexValue vi : values) {
                List<FlexVariant.VariantItemValue> variants = (List<FlexVariant.VariantItemValue>) fobj.getVariants();
                String text = findStringOptionValue(variants, vi);
                vi.setValue(text.isEmpty() ? vi.getValue() : text);
            }
        }

        /**
         * Same depth-first search as findVariantId, but by string id; it returns the option text,
         * or "" so the caller keeps the raw value.
         */
        private String findStringOptionValue(List<FlexVariant.VariantItemValue> variants, OldFlexValue vi) {
            for (FlexVariant.VariantItemValue variantItem : variants) {
                if (variantItem.getId().equals(vi.getValue())) {
                    return variantItem.getValueFromString();
                }

                if (!variantItem.getSubVariants().isEmpty()) {
                    List<FlexVariant.VariantItemValue> subVariants = (List<FlexVariant.VariantItemValue>) variantItem.getSubVariants();
                    String subVariantValue = findStringOptionValue(subVariants, vi);
                    if (!subVariantValue.isEmpty()) {
                        return subVariantValue;
                    }
                }
            }
            return "";
        }

        @Override
        public void onCompleted() {
            if (values.isEmpty()) {
                toastProvider.showWarning("For this item history is empty");
            } else {
                showHistoryDialog();
            }
        }

        void showHistoryDialog() {
            FlexValueShowHistoryDialog f = new FlexValueShowHistoryDialog();
            f.setFlexObjectName(flexValue.getName());
            f.setOldValues(values);

            dialogProvider.show(f, "show_history");
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Both callbacks are called on the search thread, so implementations must move to the UI
     * thread before changing views.
     */
    public interface FindElementListener
    {
        void elementWasFound(FlexObjectRowViewWithPathDecorator.PathItem pathItem);

        void searchCompleted();
    }

    /**
     * Walks the whole template tree on its own thread, matching names (and, if enabled, values)
     * case-insensitively. The single-argument constructor searches titles only.
     */
    public class SearchFlexObjectTask extends Thread
    {
        protected FindElementListener listener;
        protected String searchString;
        protected boolean throughTitle;
        protected boolean throughValue;

        public SearchFlexObjectTask(String searchString, FindElementListener listener)
        {
            this(searchString, listener, true, false);
        }

        public SearchFlexObjectTask(String searchString, FindElementListener listener, boolean searchThroughTitle, boolean searchThroughValue)
        {
            // The search string is lowercased once here, and names and values are lowercased for
            // each item, which makes matching case-insensitive.
            this.searchString = searchString.toLowerCase();
            this.throughTitle = searchThroughTitle;
            this.throughValue = searchThroughValue;
            this.listener = listener;
        }

        @Override
        public void run()
        {
            List<FlexBase> currentGroupForShow = currentEvent.getTemplate().getContent();
            List<FlexFolder> parents = new ArrayList<>();
            searchInGroup(currentGroupForShow, parents);
            // Completion is reported only if the search was not interrupted and the panel is still
            // visible.
            if(ViewUtils.isVisible(searchPanel) && !isInterrupted()) {
                listener.searchCompleted();
            }
        }

        private void searchInGroup(List<FlexBase> currentGroupForShow, List<FlexFolder> parents) {
            for (FlexBase flexBase : currentGroupForShow) {
                if (isInterrupted()) {
                    return;
                }
                // Folder contents are searched before the folder's own title, so for folder A
                // containing x, x is reported with parents [A] before A is reported with no
                // parents. Each branch copies the parent list so sibling paths do not share it.
                if (flexBase.getType() == FlexType.SET) {
                    FlexFolder folder = (FlexFolder) flexBase;
                    List<FlexFolder> parentsList = new ArrayList<>(parents);
                    parentsList.add(folder);
                    searchInGroup(folder.getContent(), parentsList);
                }
                if (throughTitle) {
                    String lowerCaseName = flexBase.getName().toLowerCase();
                    boolean titleContainsString = lowerCaseName.contains(searchString);
                    if (titleContainsString && !isInterrupted()) {
                        listener.elementWasFound(new FlexObjectRowViewWithPathDecorator.PathItem(flexBase, parents));
                        // A match skips the value check and the pause below, so results come out
                        // without delay; only non-matching items are slowed down.
                        continue;
                    }
                }

                if (throughValue && flexBase.getType() != FlexType.SET) {
                    FlexValue flexValue = (FlexValue) flexBase;
                    if (!flexValue.isEmpty()) {
                        boolean valueContainsString = flexValue.getValue().toString().toLowerCase().contains(searchString);
                        if (valueContainsString && !isInterrupted()) {
                            listener.elementWasFound(new FlexObjectRowViewWithPathDecorator.PathItem(flexBase, parents));
                            continue;
                        }
                    }
                }

                // Pauses 300 ms after each non-matching item, so 20 non-matches take about 6
                // seconds; an interrupt during the pause ends the search.
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Shows the search panel with the search icon, and a complete update switches to the empty
     * search-result adapter.
     */
    public void openLiveSearch()
    {
        ViewUtils.setVisible(searchPanel, true);
        Drawable drawableSearch = getResources().getDrawable(R.drawable.ic_search);
        final ImageButton buttonSearch = ViewUtils.getImageButton(searchPanel, R.id.buttonSearch);
        buttonSearch.setImageDrawable(drawableSearch);
        updateScreen(true);
    }

    /**
     * Interrupts the running search, if any, and clears the reference so the search button starts
     * a new search next time.
     */
    protected void stopLiveSearch() {
        if(searchTask != null) {
            searchTask.interrupt();
        }
        searchTask = null;
    }

    /**
     * Creates and sends the report for currentEvent. Offline and template-change failures are
     * handled separately from other errors.
     */
    final class CreateReport extends ProgressTaskDialog {
        COToCoreRelation coRelation;

        public CreateReport(String message) {
            super(message);
        }

        @Override
        protected Stopwatch createStopwatch() {
            return super.createStopwatch();
        }

        @Override
        protected void doInBackground() throws StatusException {
            // The stored relation is read from the database copy before the report is created, and
            // is used when leaving the event.
            Event eventInBase = eventProvider.findEventInDB(currentEvent.id);
            if (eventInBase != null) {
                coRelation = eventInBase.coRelation;
            }
            eventProvider.createReport(currentEvent);
        }

        @Override
        public void onCompleted() {
            toastProvider.showInfo(l10n.getStringFor(R.string.event_report_created_message));
            exitEvent(coRelation);
        }

        @Override
        public void onInterrupted(StatusException e) {
            // Offline: the event is saved for later and the user leaves with an offline message.
            if (e.getStatus() == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE) {
                saveEventAsync(currentEvent);
                exitEvent(coRelation);
                toastProvider.showError(l10n.getStringFor(R.string.send_report_offline));
            } else if (e.getStatus() == ResponseStatusProvider.CODE_TEMPLATE_WAS_CHANGED) {
                currentEvent.setState(Event.State.UNKNOWN);
                saveEventAsync(currentEvent);
                new DownloadTemplateAndReopenEvent().execute();
            } else {
                int code = e.getStatus();
                String errStr = statusProvider.getMessageForCode(code, l10n.getStringFor(R.string.error_cannot_send_report));
                toastProvider.showError(errStr);
            }
        }

        /**
         * Clears the folder stack and leaves to the scheduler; with a relation,
         * EventCOCallbackTask handles the navigation using the prepared scheduler page.
         */
        protected void exitEvent(COToCoreRelation coRelation) {
            currentEvent.setIsNew(false);
            hideQueuedDialogs();
            foldersStack.clear();

            if (coRelation == null) {
                NavigationPage page = exitToScheduler();
                navigationManager.navigateBack(page.getArguments());
            } else {
                currentEvent.coRelation = coRelation;
                new EventCOCallbackTask(currentEvent, navigationManager, exitToScheduler()).execute();
            }
        }

        /**
         * Create page for navigating to Scheduler
         */
        private NavigationPage exitToScheduler() {
            // The scheduler gets a flag that its data changed and the event's start time to scroll
            // to.
            Bundle args = new Bundle(2);
            args.putBoolean("extra_data_set_updated", true);
            args.putLong("extra_scroll_to_datetime", currentEvent.getStartTime().getTime());
            NavigationPage page = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(SchedulerFragment.class);
            return page;
        }

        private void hideQueuedDialogs() {
            dialogProvider.hide("download files confirmation");
        }
    }

    /**
     * Each open folder id is followed by a dot, for example "F1.F2."; at the root the prefix is
     * empty.
     */
    protected String getPathToCurrentFlexObjects()
    {
        StringBuilder builder = new StringBuilder();
        for (EventFolder f : foldersStack) {
            builder.append(f.flexFolder.getId()).append(".");
        }
        return builder.toString();
    }

    public void getPunchList()
    {
    }

    /**
     * Shows a table of mandatory and overall fill counts, for example "3 of 5", with the localized
     * word for "of".
     */
    final class ProgressWheelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log.toInfo("Progress wheel clicked");
            TemplateDescriber model = currentEvent.getDescriber();
            String of = l10n.getStringFor(R.string.of);
            String filledMandatoryOfAll = String.format("%d %s %d", model.mandatoryFilledCount(), of, model.mandatoryAllCount());
            String filledAllOfAll = String.format("%d %s %d", model.allFilledCount(), of, model.allCount());
            TableDialogFragment dialogFragment = new TableDialogFragment.Builder()
                    .setTitle(l10n.getStringFor(R.string.event_percentage_info_title))
                    .addKeyValue(l10n.getStringFor(R.string.event_percentage_info_mandatory), filledMandatoryOfAll)
                    .addKeyValue(l10n.getStringFor(R.string.event_percentage_info_overall), filledAllOfAll)
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .build();
            dialogProvider.show(dialogFragment, TableDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Acts as a toggle. While a search runs it stops it and restores the search icon; otherwise it
     * clears the results, hides the keyboard, shows the cross icon and starts a new search.
     */
    final class SearchPanelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            log.toInfo("Search panel btn clicked");
            final Drawable drawableSearch = getResources().getDrawable(R.drawable.ic_search);
            if(searchTask != null) {
                stopLiveSearch();
                ((ImageButton)v).setImageDrawable(drawableSearch);
            } else {
                ((ArrayAdapter) adapterView.getAdapter()).clear();
                EditText editSearch = ViewUtils.getEditText(searchPanel, R.id.editSearch);
                String searchRequest = editSearch.getText().toString();
                deviceManager.hideKeyboard(editSearch);
                ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.ic_cross));
                searchTask = new SearchFlexObjectTask(searchRequest, new FindElementListener() {
                    boolean foundAtLeastOneItem = false;

                    @Override
                    public void elementWasFound(final FlexObjectRowViewWithPathDecorator.PathItem pathItem) {
                        foundAtLeastOneItem = true;
                        FlexObjectRowViewWithPathDecorator adapter = (FlexObjectRowViewWithPathDecorator) adapterView.getAdapter();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Results that arrive after the panel was closed are dropped.
                                if(!ViewUtils.isVisible(searchPanel)) {
                                    return;
                                }
                                adapter.add(pathItem);
                                ((ArrayAdapter)adapterView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void searchCompleted() {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing searchTask on the UI thread puts the button back into
                                // start mode for the next tap.
                                searchTask = null;
                                ((ImageButton)v).setImageDrawable(drawableSearch);
                                if(!foundAtLeastOneItem) {
                                    String message = l10n.getStringFor(R.string.no_search_results);
                                    toastProvider.showWarning(message);
                                }
                            }
                        });
                    }
                });
                searchTask.start();
            }
        }
    }

    /**
     * Clicking on search item
     */
    private class SearchResultsClickListener extends ItemClickListener {
        @Override
        public void onClick(View v) {
            stopLiveSearch();
            int selectionIndex = adapterView.getPositionForView(v);
            FlexBase item = (FlexBase) adapterView.getAdapter().getItem(selectionIndex);
            // Every result first rebuilds the folder stack from its path, so the change is
            // recorded under the right path prefix. A folder result also hides the search, so the
            // update below shows the folder.
            List<FlexFolder> path = ((FlexObjectRowViewWithPathDecorator) adapterView.getAdapter()).getPath(selectionIndex);
            foldersStack.clear();
            for (FlexFolder pathItem : path) {
                foldersStack.add(new EventFolder(pathItem));
            }
            if(item.getType() == FlexType.SET) {
                ViewUtils.setVisible(searchPanel, false);
            }
            // The base handler then opens a folder result by pushing it onto the rebuilt stack and
            // rebuilding the screen, or opens the value dialog for an item result.
            super.onClick(v);
        }
    }

    /**
     * Clicking on nested path in search list
     */
    final class PathClickListener extends SearchResultsClickListener
    {
        /**
         * Opens the folder that contains the result rather than the result itself; it replaces the
         * parent handler entirely and does not call it.
         */
        @Override
        public void onClick(View v)
        {
            log.toInfo("Path clicked in search results, put to adapter items");
            int selectedItem = adapterView.getPositionForView(v);
            FlexObjectRowViewWithPathDecorator adapter = (FlexObjectRowViewWithPathDecorator) adapterView.getAdapter();
            List<FlexFolder> path = adapter.getPath(selectedItem);
            foldersStack.clear();
            for (FlexFolder pathItem : path) {
                foldersStack.add(new EventFolder(pathItem));
            }

            stopLiveSearch();
            ViewUtils.setVisible(searchPanel, false);
            updateScreen(true);
        }
    }

    /**
     * Clicking on quick actions buttons
     */
    final class QuickActionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Quick actions exist only on swipe list rows, so the position is taken from
            // swipeListView and the item from the current adapter.
            int selectionIndex = swipeListView.getPositionForView(v);
            FlexBase flexObject = (FlexBase) getViewAdapter().getItem(selectionIndex);
            log.toInfo(String.format("Quick action clicked for %s", flexObject.getName()));
            switch (v.getId())
            {
                case R.id.buttonComments:
                    log.toInfo("'Comment' ctx btn clicked");
                    showAttachCommentDialog(flexObject);
                    break;
                case R.id.buttonSkip:
                    log.toInfo("'NA' ctx btn clicked");
                    ((SwipeListView)adapterView).closeAnimate(selectionIndex);
                    showAttachNADialog(flexObject);
                    break;
                case R.id.buttonBarcode:
                    log.toInfo("'Barcode' ctx btn clicked");
                    requestPermissionAndShowBarcodeScreen((FlexValue) flexObject);
                    break;
                case R.id.buttonPhoto:
                    log.toInfo("'Photo' ctx btn clicked");
                    openMediaAttributeEditor((FlexValue) flexObject, FlexMediaType.PHOTO);
                    break;
                case R.id.buttonAudio:
                    log.toInfo("'Audio' ctx btn clicked");
                    openMediaAttributeEditor((FlexValue) flexObject, FlexMediaType.AUDIO);
                    break;
                case R.id.buttonVideo:
                    log.toInfo("'Video' ctx btn clicked");
                    openMediaAttributeEditor((FlexValue) flexObject, FlexMediaType.VIDEO);
                    break;
                case R.id.buttonHistory:
                    log.toInfo("'History' ctx btn clicked");
                    showHistoryFlexObjectDialog((FlexValue) flexObject);
                    break;
            }
        }
    }

    /**
     * Long click opens the swipe actions of the row
     */
    private class ItemLongClickListener implements View.OnLongClickListener
    {
        /**
         * Opens the swipe actions of the pressed row; returning true consumes the long click.
         */
        @Override
        public boolean onLongClick(View v)
        {
            int selectedItem = adapterView.getPositionForView(v);
            ((SwipeListView)adapterView).openAnimate(selectedItem);
            return true;
        }
    }

    /**
     * Clicking on list item
     */
    private class ItemClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int selectedItem = adapterView.getPositionForView(v);
            FlexBase item = (FlexBase) adapterView.getAdapter().getItem(selectedItem);
            log.toInfo(String.format("List item clicked, id: %s name: %s", item.getId(), item.getName()));
            // A folder marked NA cannot be opened. Any other folder is pushed with the current
            // scroll position and the screen rebuilt, while a value item opens its edit dialog.
            if (item.getType() == FlexType.SET) {
                if (item.hasAttribute(FlexAttributeType.NA)) {
                    String message = l10n.getStringFor(R.string.event_folder_na_warning);
                    toastProvider.showWarning(message);
                    return;
                }

                AdapterViewPosition adapterViewPosition = getCurrentAdapterViewPosition();
                EventFolder eventFolder = new EventFolder((FlexFolder) item, adapterViewPosition);
                foldersStack.add(eventFolder);
                updateScreen(true);
            } else {
                showFlexValueDialog((FlexValue) item);
            }
        }

        /**
         * Records the first visible index and its top pixel offset below the padding, for example
         * index 5 with top 20 and padding 8 gives (5, 12). Grid mode gives (0, 0). The position is
         * restored with setSelectionFromTop when the folder is closed.
         */
        private AdapterViewPosition getCurrentAdapterViewPosition() {
            int firstVisiblePosition = 0;
            int top = 0;
            boolean listViewMode = (filterPanelDialog.getViewType() == FilterPanelDialog.ViewType.LIST);
            if (listViewMode) {
                ListView currentListView = ((ListView) adapterView);
                firstVisiblePosition = currentListView.getFirstVisiblePosition();
                View firstItem = currentListView.getChildAt(0);
                top = (firstItem != null) ? firstItem.getTop() - currentListView.getPaddingTop() : 0;
            }
            return new AdapterViewPosition(firstVisiblePosition, top);
        }
    }

    final class NavigationPanelItemClickListener implements NavigationPanel.ItemClickListener
    {
        /**
         * Pops folders from the top down to and including the clicked index; for a stack of 3 and
         * position 1, entries 2 and 1 are removed. The scroll position of the last removed folder
         * is restored, which is the list it was opened from.
         */
        @Override
        public void onItemClick(int position)
        {
            log.toInfo(String.format("Visual path item clicked, position: %d", position));
            EventFolder deletedFolder = null;
            for (int i = foldersStack.size() - 1; i >= position; i--) {
                deletedFolder = foldersStack.removeLast();
            }

            updateScreen(true, deletedFolder.adapterViewPosition);
        }
    }

    /**
     * Checks a numeric value in two stages: the ATP range, which can be overridden after a
     * warning, then the hard minimum and maximum, which need a comment to exceed.
     */
    protected class NumericCorrectValueHandler {
        FlexNumeric numeric;
        Object value;

        NumericCorrectValueHandler(FlexNumeric numeric, Object value) {
            this.numeric = numeric;
            this.value = value;
        }

        /**
         * Outside the ATP range the user must confirm before the hard range check; without an ATP
         * value, or inside it, the hard range check runs at once.
         */
        void checkAtpValue() {
            if (numeric.hasATPValue()) {
                boolean rightCorrect = isValueInsideRange(numeric.getATPMin(), numeric.getATPMax());
                if(!rightCorrect) {
                    BaseDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                            .setTitle(l10n.getStringFor(R.string.event_atp_exceed))
                            .setCancelable(true)
                            .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                            .makePositiveButton(l10n.getStringFor(R.string.ok))
                            .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                                @Override
                                public void onPositiveClick() {
                                    checkExceedRangeValue();
                                }

                                @Override
                                public void onNegativeClick() {

                                }

                                @Override
                                public void onClearClick() {

                                }
                            })
                            .build();

                    dialogProvider.show(dialogFragment, "dialog_atp_warning");
                } else {
                    checkExceedRangeValue();
                }
            } else {
                checkExceedRangeValue();
            }
        }

        void checkExceedRangeValue() {
            boolean rightCorrect = isValueInsideRange(numeric.minimum, numeric.maximum);
            if (rightCorrect) {
                numeric.setValue(value);
                // Inside the range, only a mutable comment is removed, such as one left from an
                // earlier out-of-range entry; immutable comments stay.
                if (numeric.hasAttribute(FlexAttributeType.COMMENT) &&
                        !numeric.getAttributeByType(FlexAttributeType.COMMENT).isImmutable()) {
                    numeric.deleteAttribute(FlexAttributeType.COMMENT);
                }
                onFlexBaseChanged(numeric);
            } else {
                // Out of range, the typed comment is required: entering it stores the value and
                // adds it as a mutable COMMENT through onFlexAttributeChanged, which records the
                // change.
                BaseDialogFragment fragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                        .setTitle(l10n.getStringFor(R.string.error_numeric_exceed_range))
                        .setCancelable(true)
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .makePositiveButton(l10n.getStringFor(R.string.ok))
                        .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                            @Override
                            public void onValueChanged(Object oldValue, Object newValue) {
                                numeric.setValue(value);
                                onFlexAttributeChanged(numeric, FlexAttributeType.COMMENT, false, newValue);
                            }
                        })
                        .build();

                dialogProvider.show(fragment, "dialog_fix_reason_exceed_range");
            }
        }

        // also converts the stored value to BigDecimal or BigInteger
        boolean isValueInsideRange(double minimum, double maximum) {
            // Both bounds are inclusive. Float items compare BigDecimal values; integer items cut
            // the bounds toward zero, so a minimum of 1.9 becomes 1 and a value of 1 passes. Text
            // that is not a number makes the constructors throw NumberFormatException.
            boolean isFloat = numeric.isFloatPoint;
            boolean rightCorrect = true;
            if (isFloat) {
                value = new BigDecimal(value.toString());
                rightCorrect = ((BigDecimal) value).compareTo(new BigDecimal(minimum)) >= 0;
                if ( rightCorrect ) {
                    rightCorrect = ((BigDecimal) value).compareTo(new BigDecimal(maximum)) <= 0;
                }
            } else {
                value = new BigInteger(value.toString());
                rightCorrect = ((BigInteger) value).compareTo(new BigDecimal(minimum).toBigInteger()) >= 0;
                if ( rightCorrect ) {
                    rightCorrect = ((BigInteger) value).compareTo(new BigDecimal(maximum).toBigInteger()) <= 0;
                }
            }
            return rightCorrect;
        }
    }


    /**
     * Captures the filter text at construction and keeps items whose name contains it,
     * case-sensitively, unlike the live search.
     */
    class PredicateByTextName implements Predicate<FlexBase> {
        String text;

        PredicateByTextName() {
            text = filterPanelDialog.getTextForSearch();
        }

        @Override
        public boolean evaluate(final FlexBase flexObj) {
            return flexObj.getName().contains(text);
        }

        public void evaluateCollection(Collection<? extends FlexBase> list) {
            CollectionUtils.filter(list, this);
        }
    }

    /**
     * The EnumMap is used only as a set of types, with null values. Folders are always kept so
     * they can still be opened, and an empty map keeps everything.
     */
    static class PredicateByType implements Predicate<FlexBase> {
        protected EnumMap<FlexType, Object> mapTypes;
        protected final Object dummyValue = null;

        PredicateByType(List<FlexType> lt) {
            mapTypes = new EnumMap<>(FlexType.class);
            for (FlexType flexType : lt) {
                mapTypes.put(flexType, dummyValue);
            }
        }

        public void evaluateCollection(Collection<? extends FlexBase> list) {
            CollectionUtils.filter(list, this);
        }

        @Override
        public boolean evaluate(final FlexBase flexObj) {
            return mapTypes.isEmpty() || mapTypes.containsKey(flexObj.getType()) || flexObj.getType() == FlexType.SET;
        }
    }

    /**
     * Keeps only mandatory items; together with the empty filter, both conditions must hold.
     */
    private static class PredicateByMandatory implements Predicate<FlexBase> {
        @Override
        public boolean evaluate(FlexBase flexObj) {
            return flexObj.isMandatory();
        }
    }

    private static class PredicateByEmpty implements Predicate<FlexBase> {
        @Override
        public boolean evaluate(FlexBase flexObj) {
            return flexObj.isEmpty();
        }
    }

    /**
     * Converts the event to PDF in the background. Write errors keep their own message, while lack
     * of space and document errors get localized messages.
     */
    final class PDFCreator extends ProgressTaskDialog {

        public PDFCreator() {
            super(l10n.getStringFor(R.string.progress_saving_to_pdf));
        }

        @Override
        protected void doInBackground() throws StatusException {
            PDFProvider pdfProvider = DependencyInjector.getInstance(PDFProviderImpl.class);
            try {
                pdfProvider.convertToPDF(currentEvent);
            } catch (IOException e) {
                log.toError(e);
                throw new StatusException(e.getMessage());
            } catch (StorageManager.NotEnoughFreeSpaceException e) {
                throw new StatusException(l10n.getStringFor(R.string.error_not_enough_space));
            } catch (DocumentException e) {
                log.toError(e);
                throw new StatusException(l10n.getStringFor(R.string.error_creating_pdf));
            }
        }

        @Override
        public void onCompleted() {
            toastProvider.showInfo(l10n.getStringFor(R.string.successfully_saved_to_pdf));
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    /**
     * Asks for confirmation first; only OK starts PDFCreator.
     */
    protected void saveToPDF() {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create()
                .setTitle(l10n.getStringFor(R.string.save_to_pdf))
                .setVisualValue(l10n.getStringFor(R.string.report_to_pdf_confirmation))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        new PDFCreator().execute();
                    }

                    @Override
                    public void onNegativeClick() {
                        // NOP
                    }

                    @Override
                    public void onClearClick() {
                        // NOP
                    }
                })
                .build();
        dialogProvider.show(dialogFragment, "save_to_pdf_confirmation");
    }

    /**
     * Requires a non-empty reason
     */
    private static class ReasonValidateValueListener implements SimpleDialogFragment.OnValidateValueListener {

        private L10NProvider l10n;

        ReasonValidateValueListener(L10NProvider l10n) {
            this.l10n = l10n;
        }

        @Override
        public boolean isValueCorrect(Object value) {
            // Only a zero-length reason is rejected, so a reason of only spaces passes.
            return !TextUtils.isEmpty(value.toString());
        }

        @Override
        public String getValidationError() {
            return l10n.getStringFor(R.string.event_reason_dialog_warning);
        }

        /**
         * No extra description is shown under the field.
         */
        @Override
        public String getValidationDescription() {
            return "";
        }
    }


}
