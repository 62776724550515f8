/*
 * Shows one ticket as a browsable tree of template fields, lets the user edit field values, and
 * sends the ticket to the server as a new or updated ticket. The ticket is loaded by the id passed
 * in the arguments. A stack of opened folders decides which level the list and the breadcrumb path
 * show, and each edit is recorded on the ticket as a dynamic parameter and saved in the
 * background. Sending first checks that all mandatory fields are filled, then compares the saved
 * device position with the site, ticket coordinates and cell ids, which may require a reason. When
 * the server call succeeds, the fragment goes back to the tickets list.
 */
package com.lanberix.streamline.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.mapper.LocationMapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.TemplateProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.controller.provider.TemplateProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.CommentsListParameters;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.TicketAttachmentFile;
import com.lanberix.streamline.core.model.TicketComment;
import com.lanberix.streamline.core.model.TicketCreated;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexNumeric;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.FlexVariant;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.navigation.NavigationPage;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.ui.adapter.TicketAdapter;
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
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TicketFragment extends FlexObjectEditorFragment {

    public static final String KEY_TICKET_ID = "ticket_id";
    public static final String KEY_TO_UPDATE = "ticket_to_update";
    public static final String KEY_RESTORE = "restore";
    private static final String SETTING_KEY_WRONG_LOCATION_RADIUS = "radius";


    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager transmissionManager;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = TicketProvider.class)
    protected TicketProvider ticketProvider;

    @Dependency
    protected NavigationManager navigationManager;

    protected ListView listView;
    protected ArrayAdapter<FlexBase> adapter;
    /**
     * Folders the user has opened, in order from the template root; the last entry is the folder
     * on screen, and an empty stack means the template's top level.
     */
    protected LinkedList<FlexFolder> navigationStack = new LinkedList<>();

    protected Ticket ticket;
    /**
     * Read from the arguments in onViewCreated and kept across state saves; when true, send()
     * updates the ticket even if its id is -1.
     */
    private boolean toUpdate;
    private PositionsRepository positionsRepository;

    public TicketFragment() {
        super(TicketFragment.class);
        // The repository is taken from the injector here, not through a @Dependency field, so
        // isLocationWrong can read the last saved device position.
        positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
    }

    @Override
    public String getTitle() {
        return ticket.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticket_fragment, container, false);

        listView = ViewUtils.getListView(view, R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        adapter = new TicketAdapter(getActivity(), new ArrayList<FlexBase>());
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The ticket must already exist in the provider under this id; every later method
        // dereferences ticket.
        int id = getArguments().getInt(KEY_TICKET_ID);
        ticket = ticketProvider.getTicket(id);
        // Set only by saveState, so a fragment rebuilt from saved state reloads the full template
        // from its base and then copies the stored dynamic values back into it.
        if (getArguments().getBoolean(KEY_RESTORE, false)) {
            TemplateProvider templateProvider = DependencyInjector.getInstance(TemplateProviderImpl.class);
            try {
                ticket.template = templateProvider.getTemplate(ticket.templateBase);
                applyDynamics(ticket);
            } catch (StatusException e) {
                // If the template cannot be loaded, the user sees the error and is sent back to
                // the list; the return skips super.onViewCreated and updateScreen, which would
                // need ticket.template.
                toastProvider.showError(e.getMessage());
                finish(Bundle.EMPTY);
                return;
            }
        }
        toUpdate = getArguments().getBoolean(KEY_TO_UPDATE, false);

        super.onViewCreated(view, savedInstanceState);
        getMainView().invalidateActionbarMenu();
        updateScreen();
    }

    /**
     * Each merged dynamic parameter holds an id and a value as a string; applyDynamic writes it
     * into the first template field with that id.
     */
    protected void applyDynamics(Ticket ticket) {
        for (FlexDynamic dynamic : ticket.getMergedDynamicParameters()) {
            applyDynamic(ticket.template.getContent(), dynamic);
        }
    }

    /**
     * Depth-first search through the folder tree; returns true once a field with the dynamic's id
     * has been found and set, so the recursion stops at the first match. Folders themselves are
     * never matched by id, only searched into. If the id matches no field, nothing is changed and
     * false is returned.
     */
    protected boolean applyDynamic(List<FlexBase> folderContent, FlexDynamic flexDynamic) {
        for (FlexBase base : folderContent) {
            if (base.getType() == FlexType.SET) {
                FlexFolder folder = (FlexFolder) base;
                boolean founded = applyDynamic(folder.getContent(), flexDynamic);
                if (founded) return true; // break inner call
                else continue;
            }

            if (base.getId().equals(flexDynamic.getId())) {
                FlexValue value = (FlexValue) base;
                value.setValue(getValueByType(flexDynamic.getValue(), base));
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a stored string back into the object type the field expects; an empty or null string,
     * or a type with no case, gives null. For example "12.5" on a floating-point NUMERIC becomes
     * BigDecimal 12.5, and "true" on CHECK becomes Boolean.TRUE.
     */
    private Object getValueByType(String value, FlexBase base) {
        Object result = null;
        if (!TextUtils.isEmpty(value)) {
            switch (base.getType()) {
                case CHECK:
                    result = Boolean.valueOf(value);
                    break;
                case NUMERIC:
                    // Integer numerics use BigInteger, so a string with a fraction such as "1.5"
                    // would throw NumberFormatException here.
                    if (((FlexNumeric) base).isFloatPoint) {
                        result = new BigDecimal(value);
                    } else {
                        result = new BigInteger(value);
                    }
                    break;
                case TEXT:
                case ENUM:
                case SUBSYSTEM:
                case PRIORITY:
                case MEDIA:
                    result = value;
                    break;
                // TIME tries "HH:mm" and then "yyyy-MM-dd"; because there is no break, control
                // then falls into the DATE parsers, and any of them that succeeds overwrites this
                // result.
                case TIME:
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.UK);
                        result = format.parse(value);
                    } catch (ParseException e) {
                        log.toError(e);
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                            result = format.parse(value);
                        } catch (ParseException e1) {
                            log.toError(e1);
                        }
                    }
                    // time values are run through the date formats as well
                case DATE:
                    // Formats are tried from most to least specific: full timestamp with zone,
                    // date only, then the Date.toString layout; each success breaks out, and each
                    // failure is only logged, so if all fail result keeps its earlier value.
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
                        result = format.parse(value);
                        break;
                    } catch (ParseException e) {
                        log.toError(e);
                    }
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                        result = format.parse(value);
                        break;
                    } catch (ParseException e) {
                        log.toError(e);
                    }
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK);
                        result = format.parse(value);
                    } catch (ParseException e) {
                        log.toError(e);
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.ticket;
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ticket_item_send:
                send();
                break;
            case R.id.menu_ticket_item_attachments:
                openAttachments();
                break;
        }
    }

    @Override
    public boolean isMenuItemAvailable(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_ticket_item_attachments:
                // The attachments entry is shown only when a ticket is loaded and has attachments;
                // any other menu item stays available.
                result = ticket != null && ticket.hasAttachment() ? result : !result;
                break;
        }
        return result;
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back climbs one folder up the stack; only at the template root does it leave the screen
        // for the tickets list. It returns false in both cases.
        if (navigationStack.isEmpty()) {
            finish(new Bundle());
            return false;
        } else {
            navigationStack.removeLast();
        }
        updateScreen();
        return false;
    }

    @Override
    public void saveState(Bundle outState) {
        // The provider state is saved first, then the id, update flag and restore flag, so that a
        // recreated fragment takes the restore path in onViewCreated.
        ticketProvider.saveState();
        if (ticket != null) outState.putInt(KEY_TICKET_ID, ticket.id);
        outState.putBoolean(KEY_TO_UPDATE, toUpdate);
        outState.putBoolean(KEY_RESTORE, true);
        super.saveState(outState);
    }

    // ================================ Flex related ===============================================

    @Override
    protected FlexValue getObjectByID(String id) {
        // Looks only in the currently shown folder, not in nested ones, and returns null when no
        // entry there has the id; a matching entry is cast to FlexValue without a type check.
        List<FlexBase> content;
        if (navigationStack.isEmpty()) {
            content = ticket.template.getContent();
        } else {
            content = navigationStack.getLast().getContent();
        }
        for (FlexBase base : content) {
            if (base.getId().equals(id)) return (FlexValue) base;
        }
        return null;
    }

    @Override
    public void updateScreen() {
        // Order matters: the adapter is refilled from the current folder before
        // notifyDataSetChanged redraws the list.
        updateCurrentFolder();
        updateVisualPath();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ArrayAdapter<? extends FlexBase> getViewAdapter() {
        return adapter;
    }

    /**
     * Rebuilds the adapter from the top of navigationStack, or from the template root when the
     * stack is empty.
     */
    void updateCurrentFolder() {
        List<FlexBase> content;
        if (navigationStack.isEmpty()) {
            content = ticket.template.getContent();
        } else {
            content = navigationStack.getLast().getContent();
        }
        adapter.clear();
        for (FlexBase base : content) {
            adapter.add(base);
        }
    }

    void updateVisualPath() {
        // Rebuilds the breadcrumb from scratch on every screen update; with an empty stack only
        // the non-clickable root image is shown.
        final RelativeLayout visualPathView = ViewUtils.getRelativeLayout(getView(), R.id.visualPath);
        visualPathView.removeAllViews();

        final HorizontalScrollView visualPathScroll = ViewUtils.getHorizontalScrollView(getView(), R.id.visualPathScroll);

        VisualPathItemClickListener clickListener = new VisualPathItemClickListener();

        if (navigationStack.isEmpty()) {
            View v = createVisualPathView("", true);
            v.setTag(0);
            v.setClickable(false);
            visualPathView.addView(v);
        } else {
            fillNavigationPanel(visualPathView, clickListener);
        }

        // Runs later on the UI thread so the width read in run() includes the views just added;
        // scrolling to that width brings the deepest folder into view.
        visualPathScroll.postDelayed(new ScrollToPathEndRunnable(visualPathScroll, visualPathView), 200);
    }

    /**
     * Holds the scroll view and the path layout so the delayed scroll reaches the end of the
     * breadcrumb.
     */
    private static class ScrollToPathEndRunnable implements Runnable {
        private final HorizontalScrollView scrollView;
        private final RelativeLayout visualPathView;

        public ScrollToPathEndRunnable(HorizontalScrollView scrollView, RelativeLayout visualPathView) {
            this.scrollView = scrollView;
            this.visualPathView = visualPathView;
        }

        @Override
        public void run() {
            scrollView.smoothScrollTo(visualPathView.getWidth(), 0);
        }
    }

    /**
     * Children are added from the deepest folder down to the root, so child 0 is the current
     * folder and the last child is the root image. Tags record how many folders to keep when a
     * crumb is clicked; ids start at 1 so each child can be a RIGHT_OF anchor.
     */
    private void fillNavigationPanel(ViewGroup visualPathView, VisualPathItemClickListener cLickListener) {

        for (int i = navigationStack.size() - 1; i >= 0; i--) {
            FlexFolder folder = navigationStack.get(i);
            View v = createVisualPathView(folder.getTitle(), false);
            v.setTag(i + 1);
            v.setId(i + 2);
            // The current folder's crumb is highlighted and cannot be clicked, since choosing it
            // would change nothing.
            if (i == navigationStack.size() - 1) {
                v.setClickable(false);
                ViewUtils.setTextColor(ViewUtils.getTextView(v, R.id.title), R.color.nav_panel_text_active);
                v.setBackgroundResource(R.drawable.path_next_pressed);
            } else {
                v.setOnClickListener(cLickListener);
            }
            visualPathView.addView(v);
        }

        View v = createVisualPathView("", true);
        v.setTag(0);
        v.setId(1);
        v.setOnClickListener(cLickListener);
        visualPathView.addView(v);


        final int marginLeft = getResources().getDimensionPixelSize(R.dimen.nav_panel_item_offset);
        // Each child is placed to the right of the next child, so the root ends up leftmost. With
        // two folders A and B, B sits right of A and A right of the root. The negative left margin
        // makes adjacent crumbs overlap.
        for (int i = 0; i < visualPathView.getChildCount() - 1; i++) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, visualPathView.getChildAt(i + 1).getId());
            params.setMargins(-marginLeft, 0, 0, 0);
            visualPathView.getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * The tag is the number of folders to keep. With three folders on the stack, clicking tag 1
     * removes the entries at indices 2 and 1, leaving the first folder open; tag 0 empties the
     * stack back to the root.
     */
    final class VisualPathItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            log.toInfo(String.format("Visual path item clicked, index: %d", index));
            for (int i = navigationStack.size() - 1; i >= index; i--) {
                navigationStack.removeLast();
            }
            updateScreen();
        }
    }

    /**
     * The root crumb is a bare image with the path_first background; other crumbs are inflated
     * items whose title label shows the folder name.
     */
    protected View createVisualPathView(String title, boolean first) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        View v;
        if (first) {
            v = new ImageView(getActivity());
            v.setLayoutParams(params);
            v.setBackgroundResource(R.drawable.path_first);
        } else {
            v = LayoutInflater.from(getActivity()).inflate(R.layout.event_visual_path_item, null);
            v.setLayoutParams(params);

            TextView label = ViewUtils.getTextView(v, R.id.title);
            label.setText(title);
        }
        return v;
    }

    /**
     * A folder opens one level deeper unless it has the NA attribute, which only shows a warning.
     * The comments entry opens the comments screen, and any other entry is cast to FlexValue and
     * opens its edit dialog.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FlexBase base = adapter.getItem(position);
            log.toInfo(String.format("List item clicked, id: %s", base.getId()));
            if (base.getType() == FlexType.SET) {
                if (base.hasAttribute(FlexAttributeType.NA)) {
                    String selectedFolderNAMessage = l10n.getStringFor(R.string.event_folder_na_warning);
                    toastProvider.showWarning(selectedFolderNAMessage);
                } else {
                    navigationStack.add((FlexFolder) base);
                    updateScreen();
                }
            } else if (base.getType() == FlexType.COMMENTS) {
                onCommentsClick();
            } else {
                showFlexValueDialog((FlexValue) base);
            }
        }
    }

    @Override
    protected void onFlexValueChanged(FlexValue flexValue, Object value, boolean filledEmpty) {
        if (value == null) {
            setNewValue(flexValue, null);
            return;
        }

        if (flexValue.getType() == FlexType.ENUM || flexValue.getType() == FlexType.PRIORITY) {
            FlexVariant variantObject = (FlexVariant) flexValue;
            String recValue = findVariantId(variantObject.getVariants(), (Integer) value);
            setNewValue(flexValue, recValue);
        } else {
            setNewValue(flexValue, value);
        }
    }

    protected void onCommentsClick() {
        if (ticket.id == -1) { // if ticket is not created on server or not sent
            openCommentsRoom();
        } else { // getting comments from server and open comments fragment
            // The comments list is refreshed from the server before the comments screen opens, so
            // the screen shows what is stored there.
            new GetCommentsAndOpenRoom().execute();
        }
    }

    /**
     * The comments screen gets only the ticket id and is pushed on top of this one, so back
     * returns here.
     */
    protected void openCommentsRoom() {
        Bundle args = new Bundle(1);
        args.putInt(KEY_TICKET_ID, ticket.id);
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(TicketCommentsFragment.class);
        navigationManager.navigateTo(page);
    }

    /**
     * Runs the comments request in the background, then opens the comments screen on success or
     * shows the error on failure.
     */
    final class GetCommentsAndOpenRoom extends ProgressTaskDialog {

        public GetCommentsAndOpenRoom() {
            super("Getting comments");
        }

        @Override
        protected void doInBackground() throws StatusException {
            CommentsListParameters parameters = new CommentsListParameters();
            parameters.resourceId = String.valueOf(ticket.id);
            parameters.resourceType = "Ticket";
            final RequestTransmissionHolder request = transmissionManager.getDefaultHostRequestBuilder()
                    .setCommand(NetCommands.COMMENTS_LIST)
                    .setRequestParameters(parameters)
                    .setResponseType(TicketComment[].class)
                    .build();
            TicketComment[] comments = (TicketComment[]) transmissionManager.execute(request);
            // Comments held locally are discarded first; the ticket is left with an empty list
            // unless the server returned at least one comment, and the result is saved through the
            // provider.
            ticket.comments = new ArrayList<>(2);
            if (comments != null && comments.length > 0) { // if has comments from server, update ticket object
                ticket.comments = new ArrayList<>(Arrays.asList(comments));
            }
            ticketProvider.update(ticket);
        }

        @Override
        public void onCompleted() {
            openCommentsRoom();
        }

        @Override
        public void onInterrupted(StatusException exception) {
            toastProvider.showError(exception.getMessage());
        }
    }

    /**
     * Recursive search of the variant tree by numeric variant id; it returns the first matching
     * item's string id, searching sub-variants depth-first, and "" when nothing matches at any
     * depth.
     */
    protected String findVariantId(List<? extends VariantDialogFragment.VariantGroup.VariantItem> variants, int index) {
        for (VariantDialogFragment.VariantGroup.VariantItem variantItem : variants) {
            int currentIndex = variantItem.getVariantId();
            if (currentIndex == index) { // if current variant item contains me
                return ((FlexVariant.VariantItemValue) variantItem).getId();
            } else if (!variantItem.getSubVariants().isEmpty()) {
                String result = findVariantId(variantItem.getSubVariants(), index);
                if (!result.isEmpty()) return result; // if result is empty - recursive returned nothing
            }
        }
        return "";
    }

    /**
     * Stores the value in the field, with apostrophes in strings replaced by backticks, and
     * records the change on the ticket as a dynamic parameter keyed by the field id.
     */
    protected void setNewValue(FlexValue flexValue, Object value) {
        flexValue.setValue(value instanceof String ? value.toString().replaceAll("'", "`") : value);
        FlexDynamic dynamic = FlexBase.morphing(flexValue);
        dynamic.setId(flexValue.getId());
        // A change is kept if the field reports it is changing or the server already holds a
        // dynamic with this id; otherwise any pending parameter for it is cancelled.
        if (flexValue.isChanging() || ticket.containsServerDynamicWithId(flexValue.getId())) {
            ticket.addFlexDynamic(dynamic);
        } else {
            ticket.cancelParameter(dynamic);
        }
        updateScreen();
        // Mandatory-field completeness is recalculated after each edit; send() and sendCreate read
        // it through the template's describer.
        ticket.template.calculateDescriberState();
        // The ticket is saved on a separate thread so the UI thread is not blocked; the thread
        // works on the same ticket object the UI keeps editing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ticketProvider.update(ticket);
            }
        }).start();
    }

    // ================================ Creating related ============================================

    public void send() {
        // Nothing is sent until every mandatory field is filled; status and priority are cleared
        // before the request is built.
        TemplateDescriber describer = Template.getDescriber(ticket.template);
        if (describer.isComplete()) {
            ticket.status = "";
            ticket.priority = "";
            boolean assignedToMe = false;
            // A ticket with id -1 that is not flagged for update is created; any other ticket is
            // sent as an update.
            if (!toUpdate && ticket.id == -1) {
                create(assignedToMe, false);
            } else {
                create(assignedToMe, true);
            }
        } else {
            toastProvider.showError(l10n.getStringFor(R.string.tickets_fill_mandatory_error));
        }
    }


    /**
     * Decides whether the device is too far from the ticket. The radius setting is multiplied by
     * 1000 and compared with Location.distanceTo, which returns metres; a setting of 2 gives 2000
     * m.
     */
    protected boolean isLocationWrong(String siteId, double latitude, double longitude, final String[] cgiArray) {
        Site site = null;
        if (!TextUtils.isEmpty(siteId)) {
            String host = serverProvider.getDefaultHost();
            site = resourceProvider.getSiteBy(host, siteId);
        }

        Position savedPosition = positionsRepository.getActualPosition();
        Location myLocation = LocationMapper.INSTANCE.fromPosition(savedPosition);
        // With no saved position, the answer depends only on whether the saved cell id is in
        // cgiArray; a null array counts as no match, so the location is judged wrong.
        boolean emptyMyLocation = savedPosition.isEmpty();
        int radius = configProvider.getIntBy(SETTING_KEY_WRONG_LOCATION_RADIUS) * 1000;
        // Defaults to true, so without a site id or a site found for it the location is never
        // judged wrong once a position exists.
        boolean nearBySite = true;
        if (site != null) {
            Location siteLocation = site.getLocationPoint().getLocation();
            nearBySite = myLocation.distanceTo(siteLocation) <= radius;
        }

        Location ticketLocation = new Location("");
        ticketLocation.setLatitude(latitude);
        ticketLocation.setLongitude(longitude);
        boolean nearByEvent = myLocation.distanceTo(ticketLocation) <= radius;
        String positionCGI = savedPosition.getCell();
        boolean nearByCGI = false;
        if (cgiArray != null) nearByCGI = containsCGI(cgiArray, positionCGI);

        if (emptyMyLocation) return !nearByCGI;

        // With a saved position, the location is wrong only when it is outside the radius of both
        // the site and the ticket's own coordinates.
        return !nearBySite && !nearByEvent;
    }

    /**
     * Exact string match of the saved cell id against each entry; a null cell id matches nothing.
     */
    protected boolean containsCGI(String[] cgiArray, String positionCGI) {
        for (String cgi : cgiArray) {
            if (cgi.equals(positionCGI)) return true;
        }
        return false;
    }


    /**
     * Attachment metadata is copied into an ArrayList under the key "files" for the attachments
     * screen.
     */
    protected void openAttachments() {
        if (!ticket.hasAttachment()) {
            toastProvider.showWarning("No one attachment in this ticket");
            return;
        }
        Bundle args = new Bundle(1);
        ArrayList<TicketAttachmentFile> files = new ArrayList<>(Arrays.asList(ticket.attachmentFiles));
        args.putParcelableArrayList("files", files);
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(TicketAttachmentsFragment.class);
        navigationManager.navigateTo(page);
    }

    /**
     * Saves the provider state and replaces this page with the tickets list, so back does not
     * return to the ticket.
     */
    protected void finish(Bundle args) {
        ticketProvider.saveState();
        NavigationPage page = new NavigationPage.Builder()
                .setArguments(args)
                .buildForClass(TicketsListFragment.class);
        navigationManager.navigateInstead(page);
    }


    /**
     * If the location check passes, the ticket is sent with an empty reason. Otherwise the config
     * decides: either the user must type a non-empty reason in a dialog, or a fixed localized
     * reason is attached automatically.
     */
    protected void create(final boolean assignMe, final boolean update) {
        final boolean canSendOffLocation = configProvider.getBoolBy("wrong_location_available");
        if (!isLocationWrong(ticket.siteId, ticket.Lat, ticket.Long, ticket.cgi)) {
            sendCreate(assignMe, "", update);
        } else {
            if (canSendOffLocation) {
                SimpleDialogFragment.OnValueChangedListener valueChangedListener = new SimpleDialogFragment.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(Object oldValue, Object newValue) {
                        // Sending starts only when the dialog reports a value, which the validator
                        // below requires to be non-empty.
                        sendCreate(assignMe, newValue.toString(), update);
                    }
                };
                SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                        .setTitle(l10n.getStringFor(R.string.event_reporting_wrong_location_title))
                        .makePositiveButton(l10n.getStringFor(R.string.ok))
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .setOnValueChangedListener(valueChangedListener)
                        .setOnValidateValueListener(new ReasonValidateValueListener(l10n))
                        .build();
                dialogProvider.show(dialogFragment, "ticket send reason dialog");
            } else {
                sendCreate(assignMe, l10n.getStringFor(R.string.event_send_off_location_auto_reason), update);
            }
        }
    }

    void sendCreate(final boolean assignMe, final String reason, final boolean update) {

        new ProgressTaskDialog(l10n.getStringFor(R.string.tickets_creating)) {

            // Set in doInBackground and read in onCompleted, so the success toasts can tell
            // whether comments were also sent.
            boolean withComments;
            TicketCreated ticketCreated;

            @Override
            protected void doInBackground() throws StatusException {
                // An update sends the changed ticket with the reason; a create also uploads any
                // locally written comments once the ticket exists.
                if (update) {
                    ticketProvider.updateTicket(ticket, reason);
                } else {
                    ticketCreated = ticketProvider.createTicket(ticket, reason);
                    if (!ticket.comments.isEmpty()) {
                        ticketProvider.createComments(ticket);
                        withComments = true;
                    }
                }
            }

            @Override
            public void onCompleted() {
                if (update) {
                    toastProvider.showInfo(l10n.getStringFor(R.string.tickets_successfully_updated));
                } else {
                    toastProvider.showInfo(l10n.getStringFor(R.string.tickets_successfully_created));
                }
                if (withComments) toastProvider.showInfo("Comment was successfully sent");
                TemplateDescriber describer = Template.getDescriber(ticket.template);
                Bundle args = new Bundle(1);
                // Only a created ticket marked as assigned to the current user takes the server id
                // and is saved locally; send() always passes false.
                if (!update && assignMe) {
                    ticket.id = ticketCreated.ticketId;
                    ticketProvider.update(ticket);
                }
                // A ticket whose mandatory fields are all filled is removed from local storage,
                // and the list is told to refresh through the "update_list" argument.
                if (describer.isComplete()) { // if ticket is submitted
                    ticketProvider.remove(ticket);
                    args.putBoolean("update_list", true);
                }
                finish(args);
            }

            @Override
            public void onInterrupted(StatusException exception) {
                toastProvider.showError(exception.getMessage());
            }
        }.execute();
    }

    /**
     * Rejects an empty reason, and shows the localized warning so the send dialog stays open until
     * a reason is typed.
     */
    private static class ReasonValidateValueListener implements SimpleDialogFragment.OnValidateValueListener {

        private final L10NProvider l10n;

        ReasonValidateValueListener(L10NProvider l10n) {
            this.l10n = l10n;
        }

        @Override
        public boolean isValueCorrect(Object value) {
            return !TextUtils.isEmpty(value.toString());
        }

        @Override
        public String getValidationError() {
            return l10n.getStringFor(R.string.event_reason_dialog_warning);
        }

        @Override
        public String getValidationDescription() {
            return "";
        }
    }
}
