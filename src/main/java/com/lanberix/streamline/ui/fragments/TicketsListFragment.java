/*
 * Shows the ticket list and handles the actions started from it. Full or per-site syncs run as
 * progress dialog tasks that refill the ticket provider, after which the list adapter is rebuilt
 * from it. Search narrows the adapter to matching tickets until back is pressed. Tapping a ticket,
 * accepting an acknowledgement or raising a new ticket all end in GetTemplateAndOpen, which loads
 * the ticket's template, fills dynamic values into it, stores the ticket and navigates to the
 * ticket screen. A background thread fetches missing templates for the rows on screen when
 * scrolling stops and after a sync. The adapter field and the static isSynced flag are the state
 * these parts share.
 */
package com.lanberix.streamline.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.TemplateProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.TemplateBase;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.TicketActivity;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.ui.adapter.TicketsListAdapter;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TicketsListFragment extends AboveFragment {

    /**
     * Argument key read in onViewCreated; when it is true the list is rebuilt from the provider's
     * current data with no sync.
     */
    public static final String KEY_NEED_UPDATE_LIST = "update_list";

    /**
     * Static, so it is shared by every instance of this fragment. It is set after a full sync
     * completes and lets a recreated view reuse the existing adapter instead of syncing again.
     */
    public static boolean isSynced = false;

    /**
     * These fields are filled by the dependency injector; where type is given, it names the
     * concrete class to supply for the declared field type.
     */
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency
    protected TicketProvider ticketProvider;
    @Dependency
    protected NavigationManager navigationManager;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = TemplateProviderImpl.class)
    protected TemplateProvider templateProvider;

    /**
     * Built by raise() for each raise dialog and read back by TicketActivitySelectListener when
     * the user picks an activity.
     */
    protected TicketActivityVariantGroup activityVariantGroup;
    /**
     * Replaced, never cleared, by the syncs, by back after a search and by onViewCreated;
     * background tasks read it on each use so that they pick up the newest instance.
     */
    protected TicketsListAdapter adapter;
    protected ListView listView;
    /**
     * True while the adapter holds search results, so the next back press restores the full list
     * instead of leaving the screen.
     */
    protected boolean searchResultsShowing;


    public TicketsListFragment() {
        super(TicketsListFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.tickets_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.tickets_list_fragment, container, false);

        // The list is wired once per view: item clicks open or acknowledge tickets, and scroll
        // events feed the template prefetch.
        listView = ViewUtils.getListView(view, R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Prefetch runs only when scrolling stops, for the rows visible at that moment, so
                // a fling does not start a thread for every frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int lastVisiblePosition = listView.getLastVisiblePosition();
                    new CalculatePercentCompletedTask(firstVisiblePosition, lastVisiblePosition).start();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Three cases: an explicit update request builds a fresh adapter from provider data; an
        // adapter that survived view recreation after a full sync is reattached; anything else,
        // such as a first visit, runs a full sync.
        if (getArguments() != null && getArguments().getBoolean(KEY_NEED_UPDATE_LIST, false)) {
            adapter = new TicketsListAdapter(getActivity());
            listView.setAdapter(adapter);
        } else if (adapter != null && isSynced) {
            listView.setAdapter(adapter);
        } else {
            sync();
        }
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.tickets_list;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        // Menu items with any other id are ignored.
        switch (item.getItemId()) {
            case R.id.menu_tickets_list_item_map:
                showTicketsOnMap();
                break;
            case R.id.menu_tickets_list_item_raise:
                raise();
                break;
            case R.id.menu_tickets_list_item_site:
                perSite();
                break;
            case R.id.menu_tickets_list_item_search:
                search();
                break;
            case R.id.menu_tickets_list_item_sync:
                sync();
                break;
        }
    }

    protected void sync() {
        new TicketSync().execute();
    }

    public void raise() {
        // The empty case is handled here so that TicketActivityVariantGroup is only built with at
        // least one item; its getSelectedValue would fail on an empty list.
        List<TicketActivity> activities = resourceProvider.getTicketActivities();
        if (activities.isEmpty()) {
            toastProvider.showError("No one activity to raise ticket on");
        } else {
            // Kept in a field because the selection listener needs it to map the chosen variant id
            // back to an activity.
            activityVariantGroup = new TicketActivityVariantGroup(activities);
            SimpleDialogFragment dialogFragment = new VariantDialogFragment.Builder()
                    .setTitle(l10n.getStringFor(R.string.tickets_raise_dialog_title))
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setVisualValue(activityVariantGroup)
                    .setOnValueChangedListener(new TicketActivitySelectListener())
                    .build();
            dialogProvider.show(dialogFragment, "tickets_raise");
        }
    }

    protected void search() {
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                .create(SimpleDialogFragment.DialogType.TEXT)
                .setTitle(l10n.getStringFor(R.string.tickets_search_title))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.search))
                .setOnValueChangedListener(new SearchQueryListener())
                .build();
        dialogProvider.show(dialogFragment, "tickets_raise");
    }

    protected void showTicketsOnMap() {
        // Opens the map screen with no arguments.
        NavigationPage navigationPage = new NavigationPage.Builder()
                .buildForClass(MapTicketsFragment.class);
        navigationManager.navigateTo(navigationPage);
    }

    @Override
    public boolean onBackButtonPressed() {
        // While search results are shown, back rebuilds the adapter from the provider's full
        // ticket set and consumes the press here; otherwise the parent class decides.
        if (searchResultsShowing) {
            adapter = new TicketsListAdapter(getActivity());
            listView.setAdapter(adapter);
            searchResultsShowing = false;
            return false;
        } else {
            return super.onBackButtonPressed();
        }
    }

    public void perSite() {
        // Only sites offered by the autocomplete for the default host can be chosen, so the
        // listener always receives a Site and casts it directly.
        SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                .createAutocomplete(serverProvider.getDefaultHost(), Site.class)
                .allowValuesOnlyFromAutoComplete()
                .setTitle(l10n.getStringFor(R.string.enter_site_name))
                .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                .makePositiveButton(l10n.getStringFor(R.string.ok))
                .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        Site site = (Site) newValue;
                        new TicketSyncBySite(site.getId()).execute();
                    }
                })
                .build();
        dialogProvider.show(dialogFragment, "site pick for ticket sync");
    }

    /**
     * Adapts ticket activities to the variant dialog. selectedIndex starts at 0, so the first
     * activity counts as selected until the user picks another, which is why hasSelectedVariant
     * always answers true.
     */
    static class TicketActivityVariantGroup implements VariantDialogFragment.VariantGroup {
        List<TicketActivityVariantItem> items = new ArrayList<>();
        int selectedIndex;

        TicketActivityVariantGroup(List<TicketActivity> activities) {
            for (TicketActivity activity : activities) {
                items.add(new TicketActivityVariantItem(activity));
            }
        }

        @Override
        public List<? extends VariantItem> getVariants() {
            return items;
        }

        @Override
        public boolean hasSelectedVariant() {
            return true;
        }

        @Override
        public VariantItem getSelectedValue() {
            return items.get(selectedIndex);
        }

        public TicketActivity getSelectedActivity() {
            return items.get(selectedIndex).activity;
        }

        /**
         * The dialog reports the variant id, which is the hash code of the activity id, so the
         * items are scanned for the first with the same hash. If none matches, the previous
         * selection, initially index 0, stays.
         */
        public void setSelectedItemID(int id) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).activity.id.hashCode() == id) {
                    selectedIndex = i;
                    return;
                }
            }
        }

        /**
         * One selectable activity: the dialog shows its name and identifies it by the hash of its
         * id; it has no nested variants.
         */
        static class TicketActivityVariantItem implements VariantDialogFragment.VariantGroup.VariantItem {
            @Override
            public List<? extends VariantItem> getSubVariants() {
                return Collections.emptyList();
            }

            TicketActivity activity;

            TicketActivityVariantItem(TicketActivity activity) {
                this.activity = activity;
            }

            @Override
            public String getValueFromString() {
                return activity.name;
            }

            @Override
            public int getVariantId() {
                return activity.id.hashCode();
            }
        }
    }


    /**
     * Handles the pick in the raise dialog: activities that need a site ask for one first, the
     * others raise at once.
     */
    final class TicketActivitySelectListener implements SimpleDialogFragment.OnValueChangedListener {

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            // The variant dialog delivers the chosen variant id, an int produced by
            // TicketActivityVariantItem.getVariantId.
            int selectedValueId = (int) newValue;
            activityVariantGroup.setSelectedItemID(selectedValueId);
            TicketActivity ticketActivity = activityVariantGroup.getSelectedActivity();
            boolean isRequiredSite = ticketActivity.requiredSite;
            if (isRequiredSite) {
                onRequiredSiteActivitySelect(ticketActivity);
            } else {
                onActivitySelect(ticketActivity);
            }
        }

        /**
         * The activity is captured as final so the inner site listener can pass its id to the
         * raise task once a site is chosen.
         */
        private void onRequiredSiteActivitySelect(final TicketActivity ticketActivity) {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                    .createAutocomplete(serverProvider.getDefaultHost(), Site.class)
                    .allowValuesOnlyFromAutoComplete()
                    .setTitle(l10n.getStringFor(R.string.enter_site_name))
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue) {
                            Site site = (Site) newValue;
                            new TicketRaiseTask(site.getId(), ticketActivity.id).execute();
                        }
                    })
                    .build();
            dialogProvider.show(dialogFragment, "site pick for ticket raise");
        }

        private void onActivitySelect(TicketActivity ticketActivity) {
            // -1 is passed as the site id when the activity does not need a site.
            new TicketRaiseTask(-1, ticketActivity.id).execute();
        }

        /**
         * Raises a ticket on the given site from the given activity id in the background, then
         * opens it. The opened ticket gets toUpdate false, unlike tickets opened from the list.
         */
        class TicketRaiseTask extends ProgressTaskDialog {
            String templateId;
            int siteId;

            Ticket ticket;

            public TicketRaiseTask(int siteId, String templateId) {
                super(l10n.getStringFor(R.string.tickets_raising));
                this.siteId = siteId;
                this.templateId = templateId;
            }

            @Override
            protected void doInBackground() throws StatusException {
                ticket = ticketProvider.raise(siteId, templateId);
            }

            @Override
            public void onCompleted() {
                // Runs only after a successful raise, so the ticket field has been set by
                // doInBackground.
                new GetTemplateAndOpen(ticket, false).execute();
            }

            @Override
            public void onInterrupted(StatusException error) {
                log.toError(error);
                toastProvider.showError(error.getMessage());
            }
        }
    }

    /**
     * A click on a ticket still awaiting acknowledgement asks to accept or decline it first; any
     * other ticket is opened straight away for update.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Ticket ticket = (Ticket) adapter.getItem(position);
            if (ticket.aknowledge) {
                onAcknowledgeTicketClick(ticket);
            } else {
                new GetTemplateAndOpen(ticket, true).execute();
            }
        }

        private void onAcknowledgeTicketClick(Ticket ticket) {
            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                    .create()
                    .setTitle(l10n.getStringFor(R.string.tickets_acknowledge_dialog_title))
                    .makeNegativeButton(l10n.getStringFor(R.string.decline))
                    .makePositiveButton(l10n.getStringFor(R.string.accept))
                    .setOnButtonListener(new TicketAcknowledgeButtonListener(ticket))
                    .build();
            dialogProvider.show(dialogFragment, "tickets_acknowledge_click");
        }
    }

    /**
     * Holds the clicked ticket for the accept or decline buttons of the acknowledgement dialog.
     */
    final class TicketAcknowledgeButtonListener implements CustomViewDialogFragment.OnButtonListener {
        Ticket ticket;

        TicketAcknowledgeButtonListener(Ticket ticket) {
            this.ticket = ticket;
        }

        @Override
        public void onPositiveClick() {
            // After accepting, the acknowledgement flag is cleared both on the provider's stored
            // ticket and on the instance held by the list, so a later click on the same row opens
            // it directly.
            ticketProvider.acceptTicket(ticket);
            ticketProvider.getTicket(ticket).aknowledge = false;
            ticket.aknowledge = false;
            new GetTemplateAndOpen(ticket, true).execute();
        }

        @Override
        public void onNegativeClick() {

            // Declining needs a reason: the value from the text dialog is sent with the decline,
            // and then a full sync refreshes the list.
            SimpleDialogFragment.OnValueChangedListener valueChangedListener = new SimpleDialogFragment.OnValueChangedListener() {
                @Override
                public void onValueChanged(Object oldValue, Object newValue) {
                    ticketProvider.declineTicket(ticket, newValue.toString());
                    sync();
                }
            };

            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                    .setTitle(l10n.getStringFor(R.string.tickets_enter_reason))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .setOnValueChangedListener(valueChangedListener)
                    .setOnValidateValueListener(new SimpleDialogFragment.OnValidateValueListener() {
                        @Override
                        public boolean isValueCorrect(Object value) {
                            // Blocks confirming the dialog while the reason text is empty.
                            return !TextUtils.isEmpty(value.toString());
                        }

                        @Override
                        public String getValidationError() {
                            return "";
                        }

                        @Override
                        public String getValidationDescription() {
                            return "";
                        }
                    })
                    .build();
            dialogProvider.show(dialogFragment, "ticket decline reason dialog");
        }

        @Override
        public void onClearClick() {

        }
    }

    /**
     * Prepares a ticket for its screen in the background and then navigates there. toUpdate is
     * passed on to the ticket screen as ticket_to_update.
     */
    class GetTemplateAndOpen extends ProgressTaskDialog {
        Ticket ticket;
        boolean toUpdate;

        public GetTemplateAndOpen(Ticket ticket, boolean toUpdate) {
            super(l10n.getStringFor(R.string.tickets_opening));
            this.ticket = ticket;
            this.toUpdate = toUpdate;
        }

        @Override
        protected void doInBackground() throws StatusException {

            TemplateBase templateBase = ticket.templateBase;
            // The template base is tagged with the type tickets before any provider lookup; the
            // prefetch thread sets the same type.
            templateBase.setType("tickets");
            // A stored template that the provider reports as no longer current is removed first,
            // so the getTemplate call that follows does not return the outdated copy.
            if (!templateProvider.checkTemplateIsActual(templateBase)) {
                templateProvider.removeTemplateFromDB(templateBase);
            }
            ticket.template = templateProvider.getTemplate(templateBase);
            if (ticket.template == null) {
                ticket.template = templateProvider.getTemplate(templateBase);
            }

            // Dynamic values are written into the loaded template content before the ticket is
            // stored.
            if (ticket.dynamics != null) {
                applyDynamics(ticket);
            }
            // Stores the ticket with its template and filled values; the ticket screen receives
            // only the ticket id.
            ticketProvider.update(ticket);
        }

        protected void applyDynamics(Ticket ticket) {
            // Each merged dynamic parameter is applied on its own; one whose id matches no field
            // in the template changes nothing.
            for (FlexDynamic flexDynamic : ticket.getMergedDynamicParameters()) {
                applyDynamic(ticket.template.getContent(), flexDynamic);
            }
        }

        /**
         * Depth-first search through the content tree: items of type SET are searched as folders,
         * any other item is compared by id. The first match gets the converted value and true is
         * returned up the recursion, so the search stops there; a folder that yields false lets
         * the loop go on with its siblings.
         */
        protected boolean applyDynamic(List<FlexBase> content, FlexDynamic flexDynamic) {
            for (FlexBase flexBase : content) {
                if (flexBase.getType() == FlexType.SET) {
                    FlexFolder flexFolder = (FlexFolder) flexBase;
                    boolean applied = applyDynamic(flexFolder.getContent(), flexDynamic);
                    if (applied) return true;

                } else if (flexBase.getId().equals(flexDynamic.getId())) {
                    FlexValue flexValue = (FlexValue) flexBase;
                    flexValue.setValue(getValueByType(flexDynamic.getValue(), flexBase));
                    return true;
                }
            }
            return false;
        }

        /**
         * Converts the text of a dynamic value into the object stored for the field's type. Null
         * or empty text gives null, and so does a type not listed below.
         */
        private Object getValueByType(String strValue, FlexBase flexBase) {
            Object value = null;
            if (TextUtils.isEmpty(strValue)) return value;
            switch (flexBase.getType()) {
                case CHECK:
                    // Boolean.valueOf is true only for the text true in any letter case; any other
                    // text gives false.
                    value = Boolean.valueOf(strValue);
                    break;
                case TIME:
                    try {
                        String dateFormatString = "HH:mm";
                        // First tries hour and minute only, then the full date-time with zone;
                        // each failed parse is logged and leaves value as it was.
                        value = new SimpleDateFormat(dateFormatString, Locale.UK).parse(strValue);

                    } catch (ParseException e1) {
                        log.toError(e1);
                        try {
                            String dateFormatString = "yyyy-MM-dd HH:mm:ss Z";
                            value = new SimpleDateFormat(dateFormatString, Locale.UK).parse(strValue);
                        } catch (ParseException e2) {
                            log.toError(e2);
                        }
                    }
                    // TIME values also go through the date formats below
                case DATE:
                    // Three formats are tried in order, each only if the one before failed. For a
                    // TIME value such as 09:30, all three fail here, so value keeps the result of
                    // the HH:mm parse above. Locale.UK fixes the day and month names used by the
                    // last pattern.
                    try {
                        String dateFormatString = "yyyy-MM-dd HH:mm:ss Z";
                        value = new SimpleDateFormat(dateFormatString, Locale.UK).parse(strValue);
                    } catch (ParseException e) {
                        log.toError(e);
                        try {
                            String dateFormatString = "yyyy-MM-dd";
                            value = new SimpleDateFormat(dateFormatString, Locale.UK).parse(strValue);
                        } catch (ParseException e1) {
                            log.toError(e1);
                            try {
                                String dateFormatString = "EEE MMM dd HH:mm:ss z yyyy";
                                value = new SimpleDateFormat(dateFormatString, Locale.UK).parse(strValue);
                            } catch (ParseException e2) {
                                log.toError(e2);
                            }
                        }
                    }
                    break;
                case MEDIA:
                case SUBSYSTEM:
                case PRIORITY:
                case ENUM:
                case TEXT:
                    // These types keep the raw text unchanged.
                    value = strValue;
                    break;
                case NUMERIC:
                    FlexNumeric flexNumeric = (FlexNumeric) flexBase;
                    // Floating-point fields get a BigDecimal and other numeric fields a
                    // BigInteger. Text that does not fit, such as 12.5 for an integer field, makes
                    // the constructor throw NumberFormatException, which this method does not
                    // catch.
                    if (flexNumeric.isFloatPoint) {
                        value = new BigDecimal(strValue);
                    } else {
                        value = new BigInteger(strValue);
                    }
                    break;
                default:
                    break;
            }
            return value;
        }

        @Override
        public void onCompleted() {
            // The ticket screen receives the ticket id and the update flag; it has to look the
            // ticket up by that id.
            Bundle args = new Bundle(1);
            args.putInt("ticket_id", ticket.id);
            args.putBoolean("ticket_to_update", toUpdate);
            NavigationPage navigationPage = new NavigationPage.Builder()
                    .setArguments(args)
                    .buildForClass(TicketFragment.class);
            navigationManager.navigateTo(navigationPage);
        }

        @Override
        public void onInterrupted(StatusException error) {
            log.toError(error);
            toastProvider.showError(error.getMessage());
        }
    }

    /**
     * Filters the provider's tickets by the query text; empty text only shows a warning.
     */
    final class SearchQueryListener implements SimpleDialogFragment.OnValueChangedListener {

        @Override
        public void onValueChanged(Object oldValue, Object newValue) {
            // The query is lowercased, and each field is lowercased before the comparison, so
            // matching ignores case.
            String text = newValue.toString().toLowerCase();
            if ("".equals(text)) {
                toastProvider.showWarning(l10n.getStringFor(R.string.tickets_search_empty_query_warning));
            } else {
                List<Ticket> ticketsList = new ArrayList<Ticket>();
                for (Ticket ticket : ticketProvider) {
                    // Only priority, site id, site name and severity are searched. Null or empty
                    // values are replaced by -1 so that the lowercase and contains calls never see
                    // null.
                    String priority = ticket.priority, siteId = ticket.siteId, siteName = ticket.siteName, ticketSeverity = ticket.severity;
                    if (priority == null || priority.equals("")) priority = "-1";
                    if (siteId == null || siteId.equals("")) siteId = "-1";
                    if (siteName == null || siteName.equals("")) siteName = "-1";
                    if (ticketSeverity == null || ticketSeverity.equals("")) ticketSeverity = "-1";

                    if (priority.toLowerCase().contains(text) || siteId.toLowerCase().contains(text) || siteName.toLowerCase().contains(text) || ticketSeverity.toLowerCase().contains(text)) {
                        ticketsList.add(ticket);
                    }
                }
                // With no match the list stays as it was and only a warning is shown.
                if (ticketsList.size() == 0) {
                    toastProvider.showWarning(l10n.getStringFor(R.string.tickets_search_no_result_warning));
                } else {
                    Ticket array[] = new Ticket[ticketsList.size()];
                    array = ticketsList.toArray(array);
                    // The adapter shows the matches in provider iteration order; the flag lets
                    // back restore the full list.
                    adapter.setTicketsToDisplay(array);
                    adapter.notifyDataSetChanged();
                    searchResultsShowing = true;
                }
            }
        }
    }

    /**
     * Full sync of all tickets, followed by a rebuild of the list from the provider.
     */
    class TicketSync extends ProgressTaskDialog {
        public TicketSync() {
            super(l10n.getStringFor(R.string.tickets_getting));
        }

        @Override
        protected void doInBackground() throws StatusException {
            ticketProvider.sync();
        }

        @Override
        public void onCompleted() {
            // The adapter is rebuilt before isSynced is set, so any fragment that later sees the
            // flag also finds an adapter.
            updateList();
            isSynced = true;
            // The prefetch is delayed by one second, so that the list has laid out its rows and
            // the visible positions are known.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int lastVisiblePosition = listView.getLastVisiblePosition();
                    new CalculatePercentCompletedTask(firstVisiblePosition, lastVisiblePosition).start();
                }
            }, 1000);
        }

        @Override
        public void onInterrupted(StatusException error) {
            // A failed sync is only logged, with no toast, and the list is still rebuilt from
            // whatever the provider holds.
            log.toError(error);
            updateList();
        }

        private void updateList() {
            // getActivity is null once the fragment has been detached; the rebuild is then skipped
            // because the adapter needs a context.
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                adapter = new TicketsListAdapter(fragmentActivity);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Background thread that walks the visible list positions, inclusive at both ends, fetches a
     * template for each ticket that lacks one and then asks the template provider to check that
     * ticket's template base.
     */
    class CalculatePercentCompletedTask extends Thread {

        int firstVisiblePosition;
        int lastVisiblePosition;

        CalculatePercentCompletedTask(int firstVisiblePosition, int lastVisiblePosition) {
            this.firstVisiblePosition = firstVisiblePosition;
            this.lastVisiblePosition = lastVisiblePosition;
        }

        public void run() {
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                // The adapter field is read again on each step because a sync or search may
                // replace it while the thread runs. For positions 3 to 7 and an adapter of 5
                // items, positions 3 and 4 are processed and the loop stops at 5.
                TicketsListAdapter currentAdapter = adapter;
                if (currentAdapter == null) return;
                if (i >= currentAdapter.getCount()) break;
                Ticket ticket = (Ticket) currentAdapter.getItem(i);
                log.toTrace(String.format("Check ticket template %d", ticket.id));
                if (ticket.template == null) {
                    log.toTrace("Need download from server");
                    TemplateBase templateBase = ticket.templateBase;
                    templateBase.setType("tickets");
                    // A failed download is only printed; the ticket keeps a null template and the
                    // loop goes on.
                    try {
                        ticket.template = templateProvider.getTemplate(templateBase);
                    } catch (StatusException e) {
                        e.printStackTrace();
                    }
                    // Adapter changes must be announced on the UI thread; if the fragment is no
                    // longer attached, the notification is skipped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                // Runs for every visible ticket, whether or not its template had to be fetched
                // above.
                templateProvider.checkAndUpdate(ticket.templateBase);
            }
        }
    }

    /**
     * Sync limited to one site chosen in perSite; on success it rebuilds the list the same way as
     * a full sync, but it does not set isSynced or start the prefetch.
     */
    final class TicketSyncBySite extends ProgressTaskDialog {
        int siteId;

        public TicketSyncBySite(int siteId) {
            super(l10n.getStringFor(R.string.tickets_getting));
            this.siteId = siteId;
        }

        @Override
        protected void doInBackground() throws StatusException {
            ticketProvider.syncBySite(siteId);
        }

        @Override
        public void onCompleted() {
            updateList();
        }

        @Override
        public void onInterrupted(StatusException error) {
            log.toError(error);
            toastProvider.showError(error.getMessage());
        }

        private void updateList() {
            adapter = new TicketsListAdapter(getActivity());
            listView.setAdapter(adapter);
        }
    }

    /**
     * Screen notification that reports a ticket count and routes to this fragment.
     */
    public static class Notification extends AboveFragment.ScreenNotification {
        private int ticketsCount;

        public Notification(int ticketsCount) {
            this.ticketsCount = ticketsCount;
        }

        @Override
        public String getMessage() {
            // The class is static and has no injected fields, so the localisation provider is
            // fetched from the injector on each call.
            L10NProvider l10nProvider = (L10NProvider) DependencyInjector.getInstance(L10NProviderImpl.class);
            String message = l10nProvider.getStringFor(R.string.notification_line_tickets);
            // Yields the localised label, a colon and the count; a count of 4 gives the label
            // followed by ": 4".
            return String.format("%s: %s", message, ticketsCount);
        }

        @Override
        public Class<? extends AboveFragment> getResponsibleScreenClass() {
            return TicketsListFragment.class;
        }

        @Override
        public int getCount() {
            return ticketsCount;
        }
    }
}
