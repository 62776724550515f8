package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.BackgroundAction;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegate;
import com.lanberix.streamline.core.controller.delegate.CompressFileDelegateImpl;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.core.json.parameters.DateParameters;
import com.lanberix.streamline.core.json.parameters.IDParameters;
import com.lanberix.streamline.core.json.parameters.TicketCommentCreateParameters;
import com.lanberix.streamline.core.json.parameters.TicketCreateParameters;
import com.lanberix.streamline.core.json.parameters.TicketDeclineParameters;
import com.lanberix.streamline.core.json.parameters.TicketListParameters;
import com.lanberix.streamline.core.json.parameters.TicketPerSiteParameters;
import com.lanberix.streamline.core.json.parameters.TicketRaiseParameters;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.TicketComment;
import com.lanberix.streamline.core.model.TicketCreated;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.core.model.flex.FlexDynamic;
import com.lanberix.streamline.core.model.flex.FlexFolder;
import com.lanberix.streamline.core.model.flex.FlexType;
import com.lanberix.streamline.core.model.flex.FlexValue;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttribute;
import com.lanberix.streamline.core.model.flex.attrib.FlexAttributeType;
import com.lanberix.streamline.core.model.flex.attrib.MediaAttributeContent;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobCleaner;
import com.lanberix.streamline.domain.usecase.TicketsAcknowledgeJobScheduler;
import com.lanberix.streamline.domain.usecase.TicketsSyncJobCleaner;
import com.lanberix.streamline.domain.usecase.TicketsSyncJobScheduler;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.activity.dialog.TicketDeclineReasonDialog;
import com.lanberix.streamline.ui.activity.dialog.TicketsAcknowledgeDialog;
import com.lanberix.streamline.ui.activity.main.MainActivity;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.TableDialogFragment;
import com.lanberix.streamline.ui.fragments.TicketsListFragment;
import com.lanberix.streamline.utils.Connectivity;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The provider is itself the ticket set. Membership, removal and the replace step in add all
 * depend on how Ticket defines equality, and iteration order follows HashSet rather than server
 * order.
 */
@Global
public class TicketProvider extends HashSet<Ticket> implements BackgroundAction {

    private static Logger log = LoggerFactory.getLogger(TicketProvider.class);

    /**
     * List of tickets for 'acknowledge' action
     */
    protected List<Ticket> acknowledgeList = Collections.emptyList();

    /**
     * Presentation context
     */
    @Dependency
    protected Context context;

    /**
     * Multi-server support
     */
    @Dependency(
            type = MultiServerProviderImpl.class
    )
    protected MultiServerProvider multiServerProvider;

    /**
     * Configuration provider
     */
    @Dependency(
            type = ConfigProviderImpl.class
    )
    protected ConfigProvider configProvider;

    /**
     * Background jobs creator
     */
    @Dependency(
            type = JobsProvider.class
    )
    protected JobsProvider jobsProvider;

    /**
     * Data base provider
     */
    @Dependency(
            type = DBManagerImpl.class
    )
    protected DBManager dbManager;

    /**
     * Streamline resources provider
     */
    @Dependency(
            type = StreamlineResourceProviderImpl.class
    )
    protected StreamlineResourceProvider resourceProvider;

    /**
     * Default network manager
     */
    @Dependency(
            type = NetworkManagerImpl.class
    )
    protected NetworkManager networkManager;

    /**
     * Default network manager
     */
    @Dependency(
            type = NetworkManagerImpl.class
    )
    protected NetworkManager transmissionManager;

    /**
     * User provider
     */
    @Dependency(
            type = UserProviderImpl.class
    )
    protected UserProvider userProvider;

    /**
     * Device controller
     */
    @Dependency(
            type = DeviceManagerImpl.class
    )
    protected DeviceManager deviceManager;

    /**
     * Files storage provider
     */
    @Dependency(
            type = StorageManagerImpl.class
    )
    protected StorageManager storageManager;

    /**
     * Localization provider
     */
    @Dependency(
            type = L10NProviderImpl.class
    )
    protected L10NProvider l10n;

    /**
     * Used in sendMediaFile to compress a media file before it is uploaded.
     */
    @Dependency(type = CompressFileDelegateImpl.class)
    protected CompressFileDelegate compressFileDelegate;

    /**
     * Search ticket by unique identifier
     *
     * @param id - ticket identifier
     * @return ticket with specified identifier or null
     */
    public Ticket getTicket(int id) {
        // A linear scan by id. Unlike getTicket(Ticket), this never restores from the database, so
        // an empty set gives null.
        for (Ticket value : this) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Search ticket in 'acknowledge' list
     *
     * @param id - ticket identifier
     * @return ticket with specified identifier or null
     */
    public Ticket getAcknowledgeTicket(int id) {
        // Before the first acknowledge sync the list is empty, so this returns null.
        for (Ticket value : acknowledgeList) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Search existing instance of ticket in provider data set.
     * Data set is restored from database if empty.
     *
     * @param ticket - ticket for search in data set
     * @return ticket instance existing in data set
     * @throws NoSuchElementException if data set doesn't contain the ticket
     */
    public Ticket getTicket(Ticket ticket) {
        // All stored tickets are restored lazily, and only when the set is empty, so a later
        // saveState writes back every stored ticket and not only today's.
        if (isEmpty()) {
            restoreAllFromBase();
        }
        if (!contains(ticket)) {
            log.toError(String.format("we don't have ticket with id %d", ticket.id));
            // All known ids are logged before throwing, to show what the set held at the time of
            // the miss.
            StringBuffer ids = new StringBuffer();
            Iterator<Ticket> iterator = super.iterator();
            while (iterator.hasNext()) {
                Ticket current = iterator.next();
                ids.append(current.id + " ");
            }
            log.toError(String.format("all we have its %s", ids.toString()));
            throw new NoSuchElementException();
        }
        Ticket result = null;
        // Returns the stored instance that equals the argument, which may be a different object
        // with different field values.
        for (Ticket item : this) {
            if (item.equals(ticket)) {
                result = item;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean add(Ticket object) {
        // HashSet.add keeps an existing equal element and ignores the new one. Removing the equal
        // element first makes the passed instance replace the stored one.
        if (super.contains(object)) {
            super.remove(object);
        }
        // Every ticket that goes through this method is marked saved. restoreFromBase and
        // restoreAllFromBase call super.add instead, so restored tickets keep their stored flag.
        object.saved = true;
        super.add(object);
        // Returns whether the ticket is present afterwards, not whether the set changed.
        return contains(object);
    }

    /**
     * Add each ticket of array
     *
     * @param ticket - Ticket[] array with tickets
     */
    public void add(Ticket[] ticket) {
        for (int i = 0; i < ticket.length; i++) {
            add(ticket[i]);
        }
    }

    /**
     * Fetch tickets list from server for current user role.
     *
     * @throws StatusException - if some error occurs
     */
    public void sync() throws StatusException {
        // prepare data for send to server
        TicketListParameters ticketListParameters = new TicketListParameters();
        // The server expects the flag as the string "true".
        ticketListParameters.toMe = String.valueOf(true);
        // pass current user role
        String host = multiServerProvider.getDefaultHost();
        // The role sent is the role of the current user on the default host.
        ticketListParameters.userRole = String.valueOf(userProvider.getCurrentUser(host).getRole().getId());
        // prepare request holder for get tickets list
        RequestTransmissionHolder ticketListRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_LIST)
                .setRequestParameters(ticketListParameters)
                .setResponseType(Ticket[].class).build();
        // parse result from server to data set
        Ticket[] ticketArray = (Ticket[]) networkManager.execute(ticketListRequest);
        if (!isEmpty()) {
            clear();
        }
        // A null or empty response still leaves the set cleared. The following saveState then
        // writes nothing, so the database keeps its previous rows.
        if (ticketArray != null && ticketArray.length > 0) {
            add(ticketArray);
        }
        saveState();
    }

    /**
     * Updates list for specified site id
     */
    public void syncBySite(int siteId) throws StatusException {
        TicketPerSiteParameters parameters = new TicketPerSiteParameters();
        parameters.siteId = siteId;
        // Like sync, this replaces the whole set, here with one site's tickets, and cancels the
        // background jobs.
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_LIST_SITE)
                .setRequestParameters(parameters)
                .setResponseType(Ticket[].class)
                .build();
        Ticket[] ticketArray = (Ticket[]) networkManager.execute(request);
        if (!isEmpty()) {
            clear();
        }
        if (ticketArray != null && ticketArray.length > 0) {
            add(ticketArray);
        }
        saveState();
    }

    @Override
    public boolean remove(Object object) {
        boolean result = super.remove(object);
        // Every removal rewrites the table through saveState.
        saveState();
        return result;
    }

    @Override
    public void clear() {
        // Clearing also cancels both background jobs, so sync, syncBySite, restoreFromBase,
        // restoreAllFromBase and update(List) stop the jobs. They do not run again until
        // startBackgroundAction is called.
        super.clear();
        TicketsSyncJobCleaner ticketsSynchronizeJobCleaner = jobsProvider.getTicketsSyncJobCleaner();
        ticketsSynchronizeJobCleaner.cancel();
        TicketsAcknowledgeJobCleaner ticketsAcknowledgeJobCleaner = jobsProvider.getTicketsAcknowledgeJobCleaner();
        ticketsAcknowledgeJobCleaner.cancel();
    }

    /**
     * Populate data set from internal database with tickets due today
     */
    public void restoreFromBase() {
        if (!isEmpty()) {
            clear();
        }
        // get all tickets which are assigned for today
        Date deviceDate = deviceManager.getCurrentRealDate();
        try {
            // BETWEEN is inclusive at both ends and uses the device's local day. A device time of
            // 14:30 gives the range 00:00:00 to 23:59:59 of that day.
            List<Ticket> ticketList = getDao().queryBuilder()
                    .where().between("due_date", startOfDay(deviceDate), endOfDay(deviceDate))
                    .query();
            for (Ticket ticket : ticketList) {
                // super.add skips the replace-and-mark logic and does not save. Restoring must not
                // rewrite the database it reads from.
                super.add(ticket);
            }
            log.toTrace(String.format("%d tickets was restored from database", super.size()));
        } catch (SQLException ex) {
            log.toError(ex);
        }
    }

    /**
     * Return "yyyy-MM-dd 00:00:00" date
     * @param date - passed date
     * @return computed date
     */
    private Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Return "yyyy-MM-dd 23:59:59" date
     * @param date - passed date
     * @return computed date
     */
    private Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Get data accessor object
     *
     * @return entity manager for operations with database
     */
    protected GeneralDao getDao() {
        return dbManager.getDao(Ticket.class);
    }

    /**
     * Populate data set with all tickets from internal database
     */
    public void restoreAllFromBase() {
        if (!isEmpty()) {
            clear();
        }
        try {
            List<Ticket> ticketList = getDao().queryForAll();
            for (Ticket ticket : ticketList) {
                super.add(ticket);
            }
        } catch (Exception ex) {
            log.toError(ex);
        }
    }

    /**
     * Persist collected tickets data to internal database
     */
    public void saveState() {
        // An empty set leaves the stored rows untouched. Only a non-empty set replaces them, so
        // clearing the set and then saving keeps the old rows.
        if (!isEmpty()) {
            Ticket[] tickets = new Ticket[size()];
            toArray(tickets);
            try {
                // All rows are deleted and then the current set is written back, so the table ends
                // up holding exactly this set. After restoreFromBase has loaded only today's
                // tickets, a save drops the rows for other days.
                getDao().deleteBuilder().delete();
                for (Ticket ticket : tickets) {
                    getDao().createOrUpdate(ticket);
                }
                log.toTrace("Tickets Successfully saved to database");
            } catch (SQLException ex) {
                log.toError(ex);
            }
        }
    }

    /**
     * Update once local cache
     *
     * @param data - list of new data for add to local cache
     */
    public void update(List<Ticket> data) {
        // addAll goes through the overridden add, so each ticket is marked saved. Nothing is
        // written to the database here, and the clear also cancels the background jobs.
        clear();
        addAll(data);
    }

    /***
     * Update once concrete ticket
     * @param t - data for update in once data set
     */
    public void update(Ticket t) {
        // remove saves the set without this ticket, but add does not save. Persisting the new
        // version needs a later saveState, and if the set became empty that save writes nothing.
        remove(t);
        add(t);
    }

    /**
     * Raise new ticket on server and add it to data set
     *
     * @param siteId     - unique identifier of site, or -1 if no site
     * @param templateId - template unique identifier
     * @return raised ticket
     * @throws StatusException if something wrong
     */
    public Ticket raise(int siteId, String templateId) throws StatusException {
        TicketRaiseParameters parameters = new TicketRaiseParameters();
        // -1 means no site, and the field is left unset.
        if (siteId != -1) {
            parameters.siteId = siteId;
        }
        parameters.templateId = templateId;
        RequestTransmissionHolder raiseTicketRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_RAISE_NEW)
                .setRequestParameters(parameters)
                .setResponseType(Ticket.class).build();
        Ticket ticket = (Ticket) networkManager.execute(raiseTicketRequest);
        // The raised ticket replaces any equal ticket and the whole set is saved.
        add(ticket);
        saveState();
        return ticket;
    }

    private static String getDate() {
        Calendar calendar = Calendar.getInstance();
        int mMonth = calendar.get(Calendar.MONTH);
        int mYear = calendar.get(Calendar.YEAR);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        return String.valueOf(mMonth) + String.valueOf(mDay) + String.valueOf(mYear);
    }

    /**
     * Send each comment existed in ticket
     *
     * @param ticket - ticket for send all comments
     * @throws StatusException if smth went wrong
     */
    public void createComments(Ticket ticket) throws StatusException {
        // Comments are sent one by one. The first failure stops the loop, and comments sent before
        // it stay on the server.
        for (TicketComment ticketComment : ticket.comments) {
            createComment(ticket, ticketComment);
        }
    }

    @Override
    public void startBackgroundAction() {
        // Each job is scheduled only when the TROUBLE_TICKETS feature is allowed for the user.
        startBackgroundSyncAction();
        startBackgroundAcknowledgeSync();
    }

    /**
     * Start background synchronization
     */
    protected void startBackgroundSyncAction() {
        if (userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS)) {
            TicketsSyncJobScheduler scheduler = jobsProvider.getTicketsSyncJobScheduler();
            scheduler.execute();
        }
    }

    /**
     * Synchronize list of tickets.
     */
    public void backgroundSync() {
        // detect current date on device 'system' control
        Date deviceRealDate = deviceManager.getCurrentRealDate();
        // prepare data for send to server
        DateParameters dateParameter = new DateParameters();
        // The server gets the device's real date, not the system clock reading.
        dateParameter.date = deviceRealDate;

        RequestTransmissionHolder ticketListRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_LIST_LITE)
                .setRequestParameters(dateParameter)
                .setResponseType(Ticket[].class).build();
        try {
            Ticket[] ticketsFromServer = (Ticket[]) networkManager.execute(ticketListRequest);
            // If we got some results
            if (!(ticketsFromServer == null || ticketsFromServer.length == 0)) {
                int ticketsCountDifferent = 0;
                // Only a count of new tickets is worked out; the set itself is not changed here.
                // For example, 3 local and 5 from the server counts 2 without comparing ids, while
                // 5 local and 3 from the server counts only the ids missing locally.
                int providerTicketsSize = size();
                // if no tickets in provider then all tickets from server are different
                if (providerTicketsSize == 0) {
                    ticketsCountDifferent = ticketsFromServer.length;
                } else if (providerTicketsSize < ticketsFromServer.length) {
                    // difference will be all absent tickets in provider from tickets list from server
                    ticketsCountDifferent = ticketsFromServer.length - providerTicketsSize;
                } else {
                    // need to find different tickets
                    for (int i = 0; i < ticketsFromServer.length; i++) {
                        int ticketIdFromList = ticketsFromServer[i].id;
                        boolean containsInProvider = false;
                        for (Ticket ticketFromProvider : this) {
                            if (ticketFromProvider.id == ticketIdFromList) {
                                containsInProvider = true;
                            }
                        }
                        if (!containsInProvider) {
                            ticketsCountDifferent++;
                        }
                    }
                }
                // if we found some '!=' objects then we should make notification
                if (ticketsCountDifferent > 0) {
                    NotificationManager notificationManager = DependencyInjector.getInstance(NotificationManager.class);
                    TicketsListFragment.Notification ticketsListNotification =
                            new TicketsListFragment.Notification(ticketsCountDifferent);
                    notificationManager.notify(ticketsListNotification);
                    // The list is flagged as not synced only when something new was counted.
                    TicketsListFragment.isSynced = false;
                }
            }
        } catch (StatusException ex) {
            log.toError(ex);
        }
    }

    /**
     * Start background acknowledge synchronization
     */
    protected void startBackgroundAcknowledgeSync() {
        if (userProvider.isFeatureAllowed(Feature.TROUBLE_TICKETS)) {
            TicketsAcknowledgeJobScheduler scheduler = jobsProvider.getTicketsAcknowledgeJobScheduler();
            scheduler.execute();
        }
    }

    /**
     * Synchronize list of acknowledge tickets.
     */
    public void backgroundAcknowledgeSync() {
        // prepare data for send to server
        TicketListParameters ticketListParameters = new TicketListParameters();
        ticketListParameters.toMe = String.valueOf(true);
        // pass current user role
        String host = multiServerProvider.getDefaultHost();
        ticketListParameters.userRole = String.valueOf(userProvider.getCurrentUser(host).getRole().getId());
        // prepare request holder for get tickets list
        RequestTransmissionHolder acknowledgeRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_LIST_ACKNOWLEDGE)
                .setRequestParameters(ticketListParameters)
                .setResponseType(Ticket[].class)
                .build();
        try {
            Ticket[] ticketArray = (Ticket[]) networkManager.execute(acknowledgeRequest);
            if (ticketArray != null && ticketArray.length > 0) {
                // The list is replaced only when the server returns tickets; an empty reply keeps
                // the previous list. Arrays.asList gives a fixed-size list backed by the response
                // array.
                acknowledgeList = Arrays.asList(ticketArray);
                for (Ticket item : ticketArray) {
                    // Only the first ticket flagged for acknowledgement gets a dialog in each run.
                    // Any others wait for later runs.
                    if (item.aknowledge) {
                        showAcknowledgeDialog(item);
                        break;
                    }
                }
            }
        } catch (StatusException ex) {
            log.toError(ex);
        }
    }

    public void showAcknowledgeDialog(final Ticket ticket) {
        // Whether a MainActivity singleton is registered decides between an in-app dialog and a
        // standalone activity.
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            // show system dialog
            TableDialogFragment.Builder builder = new TableDialogFragment.Builder();

            builder.setTitle(l10n.getStringFor(R.string.tickets_acknowledge_dialog_title));
            if (!TextUtils.isEmpty(ticket.title)) {
                builder.addKeyValue(l10n.getStringFor(R.string.title), ticket.title);
            }
            if (!TextUtils.isEmpty(ticket.siteId)) {
                builder.addKeyValue(l10n.getStringFor(R.string.site_id), ticket.siteId);
            }
            if (!TextUtils.isEmpty(ticket.siteName)) {
                builder.addKeyValue(l10n.getStringFor(R.string.site_name), ticket.siteName);
            }
            if (ticket.dueDate != null) {
                // "HH" is the 24-hour clock, so 14:05 is shown as "14:05".
                String FORMAT = "HH:mm MM/dd";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT, Locale.UK);
                builder.addKeyValue(l10n.getStringFor(R.string.due_date), simpleDateFormat.format(ticket.dueDate));
            }
            if (!TextUtils.isEmpty(ticket.severity)) {
                builder.addKeyValue(l10n.getStringFor(R.string.severity), ticket.severity);
            }
            if (!TextUtils.isEmpty(ticket.project_id)) {
                builder.addKeyValue(l10n.getStringFor(R.string.project_id_key), ticket.project_id);
            }
            builder.makePositiveButton(l10n.getStringFor(R.string.accept));
            builder.makeNegativeButton(l10n.getStringFor(R.string.decline));
            builder.setOnButtonListener(new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {
                    acceptTicket(ticket);
                }

                @Override
                public void onNegativeClick() {
                    // Declining first asks for a reason. Cancelling that dialog reopens this one
                    // (see showReasonDialog).
                    showReasonDialog(ticket);
                }

                @Override
                public void onClearClick() {

                }
            });
            TableDialogFragment tableDialogFragment = builder.build();
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.show(tableDialogFragment, TableDialogFragment.class.getSimpleName());
        } else {
            // create own and show
            Intent intent = new Intent(context, TicketsAcknowledgeDialog.class);
            // Only the ticket id is passed under "ticket_id"; the ticket object itself is not.
            intent.putExtra("ticket_id", ticket.id);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public void showReasonDialog(final Ticket ticket) {
        boolean appNotKilled = DependencyInjector.currentSingletons().containsKey(MainActivity.class);
        if (appNotKilled) {
            // show system dialog
            SimpleDialogFragment.OnValueChangedListener valueChangedListener =
                    new SimpleDialogFragment.OnValueChangedListener() {

                         @Override
                         public void onValueChanged(Object oldValue, Object newValue) {
                             // The decline is sent with the entered text.
                             // MyOnValidateValueListener rejects empty text.
                             declineTicket(ticket, newValue.toString());
                         }
                    };
            CustomViewDialogFragment.OnButtonListener btnListener = new CustomViewDialogFragment.OnButtonListener() {
                @Override
                public void onPositiveClick() {

                }

                @Override
                public void onNegativeClick() {
                    // Cancel returns the user to the acknowledge dialog instead of dropping the
                    // decision.
                    showAcknowledgeDialog(ticket);
                }

                @Override
                public void onClearClick() {

                }
            };
            SimpleDialogFragment textInputDialog = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.TEXT)
                    .setTitle(l10n.getStringFor(R.string.tickets_enter_reason))
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                    .setOnValueChangedListener(valueChangedListener)
                    .setOnValidateValueListener(new MyOnValidateValueListener())
                    .setOnButtonListener(btnListener)
                    .build();
            DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            dialogProvider.show(textInputDialog, "ticket decline reason dialog");
        } else {
            Intent intent = new Intent(context, TicketDeclineReasonDialog.class);
            intent.putExtra("ticket_id", ticket.id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Make ticket accepted
     */
    public void acceptTicket(final Ticket ticket) {
        // prepare parameters for send
        IDParameters parameters = new IDParameters();
        parameters.id = ticket.id;
        // async call
        RequestTransmissionHolder acceptRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_ACCEPT)
                .setRequestParameters(parameters)
                .build();
        // This is fire-and-forget. No result is read and the local set is not changed.
        networkManager.executeAsync(acceptRequest);
    }

    /**
     * Make ticket declined
     */
    public void declineTicket(final Ticket ticket, final String reason) {
        // prepare parameters for send
        TicketDeclineParameters parameters = new TicketDeclineParameters();
        parameters.id = ticket.id;
        parameters.reason = reason;
        // async call
        RequestTransmissionHolder acceptRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_DECLINE)
                .setRequestParameters(parameters)
                .build();
        // As with accept, no result is read and the set is left as it is.
        networkManager.executeAsync(acceptRequest);
    }

    /**
     * Send information about new created ticket
     *
     * @param ticket - current ticket
     * @param reason - tickets location reason (null if location correct)
     * @return server response with id of ticket on server side
     * @throws StatusException if can't send
     */
    public TicketCreated createTicket(Ticket ticket, String reason) throws StatusException {
        // convert ticket to parameters 'ticket'
        TicketCreateParameters parameters = convertToParameters(ticket, reason);
        RequestTransmissionHolder acceptRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_CREATE)
                .setRequestParameters(parameters)
                .setResponseType(TicketCreated.class)
                .build();
        TicketCreated ticketCreated = (TicketCreated) networkManager.execute(acceptRequest);
        // The server id replaces the local id before the save and before the media upload, so the
        // file descriptions carry the server id.
        ticket.id = ticketCreated.ticketId;
        saveState();
        // make media transfer
        findMediaFilesForSend(ticket);
        return ticketCreated;
    }

    /**
     * Send information about updated ticket
     *
     * @param ticket - current ticket
     * @param reason - tickets location reason (null if location correct)
     * @throws StatusException if can't send
     */
    public void updateTicket(Ticket ticket, String reason) throws StatusException {
        // convert ticket to parameters 'ticket'
        TicketCreateParameters parameters = convertToParameters(ticket, reason);
        RequestTransmissionHolder acceptRequest = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.TICKETS_UPDATE)
                .setRequestParameters(parameters)
                .build();
        networkManager.execute(acceptRequest);
        // make media transfer
        findMediaFilesForSend(ticket);
    }

    /**
     * Analyze ticket and find media files then make send them (with ticket data)
     *
     * @param ticket - sended ticket
     */
    protected void findMediaFilesForSend(Ticket ticket) {
        // prepare default map with ticket data
        Map<String, String> baseFileDescription = new HashMap<>();
        addTicketInfo(baseFileDescription, ticket);
        // create path to items and collect data for sending
        ArrayList<String> path = new ArrayList<>(1);
        path.add(l10n.getStringFor(R.string.root_folder));
        List<SendInfo> sendInfoList = collectSendInfo(ticket.template.getContent(), path);
        for (SendInfo sendInfo : sendInfoList) {
            // create full file info
            Map<String, String> fileDescription = makeFileInfo(baseFileDescription, sendInfo);
            sendMediaFile(sendInfo.fileName, fileDescription);
        }
    }

    /**
     * Build ticket specific parameters and add it to map
     *
     * @param desc   - map with description
     * @param ticket - sent ticket
     */
    protected void addTicketInfo(Map<String, String> desc, Ticket ticket) {
        // Keys are localized strings, so the description keys follow the app language.
        desc.put(l10n.getStringFor(R.string.event_id), String.valueOf(ticket.id));
        // site info
        String siteId = ticket.siteId;
        String siteName = ticket.siteName;
        // The site is added only when both the id and the name are present, for example "S1
        // (Depot)".
        if (!(TextUtils.isEmpty(siteId) || TextUtils.isEmpty(siteName))) {
            desc.put(l10n.getStringFor(R.string.site), String.format("%s (%s)", siteId, siteName));
        }
    }

    /**
     * Collect information about all 'media' file in flex objects. Operate recursive
     * @param data - list of flex items
     * @param path - path to object
     * @return list of pairs flex value/path to value
     */
    protected List<SendInfo> collectSendInfo(List<FlexBase> data, List<String> path) {
        List<SendInfo> ret = new ArrayList<>();
        for (FlexBase item : data) {
            // This is the path of the containing folder and does not include the item's own name.
            // For example, root "Root" with set "Photos" gives "Root/Photos".
            String pathToItem = makePathString(path);
            // 1. check for value in this item
            if (item.getType() == FlexType.MEDIA && !item.isEmpty()) {
                log.toTrace(String.format("Media object found with id: '%s' name: '%s'", item.getId(), item.getName()));
                FlexValue value = (FlexValue) item;
                // For a media value, the value's string form is used as the file name to upload.
                ret.add(new SendInfo(value, value.getValue().toString(), pathToItem));
            }
            // 2. check for SET type, then we should go deeper :)
            else if (item.getType() == FlexType.SET) {
                List<String> newPath = new ArrayList<>(path);
                newPath.add(item.getName());
                // Nested sets are walked recursively, with the set name added to a copy of the
                // path so sibling items keep their own path.
                ret.addAll(collectSendInfo(((FlexFolder)item).getContent(), newPath));
            }
            // 3. also check for media attribute
            else {
                List<FlexAttribute> attrs = item.getAttributes();
                for (FlexAttribute attr : attrs) {
                    // Each AUDIO, VIDEO or PHOTO attribute adds its own entry, so one item can
                    // produce several files.
                    if (attr.getType() == FlexAttributeType.AUDIO || attr.getType() == FlexAttributeType.VIDEO || attr.getType() == FlexAttributeType.PHOTO) {
                        log.toTrace(String.format("Media attribute found for object: '%s'", item.getName()));
                        MediaAttributeContent content = (MediaAttributeContent) attr.getValue();
                        ret.add(new SendInfo((FlexValue) item, content.fileName, pathToItem));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Make path string like "path/to/item"
     * @param path array
     * @return string representation of path with "/" separator
     */
    protected String makePathString(List<String> path) {
        // cover the 'one-element-array' situation
        if (path.size() == 1) {
            return path.get(0);
        }
        // make path like 'path/to/item'
        StringBuilder builder = new StringBuilder(path.size() - 1);
        for (int i = 0; i < path.size(); i++) {
            String item = path.get(i);
            builder.append(item);
            if (i < path.size() - 1) {
                builder.append("/");
            }
        }
        return builder.toString();
    }

    /**
     * Structure for hold pairs {flex value}-{path to this value}
     */
    final static class SendInfo {
        String fileName;
        String path;
        FlexValue flexValue;

        SendInfo(FlexValue flexValue, String fileName, String path) {
            this.flexValue = flexValue;
            this.fileName = fileName;
            this.path = path;
        }
    }

    /**
     * Compose file info 'file data description'
     * @param eventInfo - ticket info (base info about ticket)
     * @param sendInfo data to combine to 'description'
     * @return map with attributes for file (ticket info, path to object, file attrs)
     */
    protected Map<String, String> makeFileInfo(Map<String, String> eventInfo, SendInfo sendInfo) {
        // The base map is copied so that entries added for one file do not leak into the next
        // file.
        Map<String, String> fileDescription = new HashMap<>(eventInfo);
        // add path
        if (!TextUtils.isEmpty(sendInfo.path)) {
            fileDescription.put(l10n.getStringFor(R.string.path_to_item), sendInfo.path);
        }
        // add file info
        FileHelper fileHelper = new FileHelper();
        // putAll overwrites matching keys, so file attributes replace ticket or path entries that
        // use the same key.
        fileDescription.putAll(fileHelper.getFileInfo(storageManager.getFile(sendInfo.fileName)));
        return fileDescription;
    }

    /**
     * This method adds the specified file to transmission manager with some additional info
     * @param fileName - name of sending file
     * @param fileInfo - additional info which describe source of this file
     */
    private void sendMediaFile(String fileName, Map<String, String> fileInfo) {
        log.toTrace("Send media file");
        // Search media transmission
        BinaryTransmission media = null;
        try {
            media = transmissionManager.getTransmissionByFileName(fileName);
        } catch (NoSuchElementException ex) {
            log.toError(ex);
        }
        // Refuse if we already have transmission
        if (media != null) {
            log.toTrace("Already in tx, ignore");
        } else {
            log.toTrace(String.format("Add transmit file to TX Manager file name: %s", fileName));
            try {
                // Compression runs first. If a compressed copy then exists, its attributes
                // overwrite the original file's attributes in the description.
                compressFileDelegate.compressFileIfNeeded(fileName);
                StorageManager.FileType fileType = StorageManager.FileType.COMPRESSED_MEDIA;
                if (storageManager.fileExists(fileName, fileType)) {
                    FileHelper fileHelper = new FileHelper();
                    fileInfo.putAll(fileHelper.getFileInfo(storageManager.getFile(fileName, fileType)));
                }
                // get default host
                String host = multiServerProvider.getDefaultHost();
                // collect media info
                BinaryTransmission transmission = transmissionManager.makeUploadMedia(host, fileName, fileInfo);
                log.toTrace("Automatic file transfer allowed by setting");
                // If all ok we can start sending
                if (Connectivity.isCurrentConnectionAllowedForFileTransfer(context)) {
                    log.toTrace("File transfer allowed by network type");
                    transmissionManager.executeBinaryTransmission(transmission);
                } else {
                    log.toTrace("File transfer disallowed by network type");
                }
            } catch (FileNotFoundException ex) {
                log.toError(ex);
            }

        }
    }

    /***
     * Convert company specific parameters to simple parameters for sending
     *
     * @param ticket         - ticket data
     * @param locationReason - ticket location reason or null if location correct
     * @return ticket parameters for send to server
     */
    protected TicketCreateParameters convertToParameters(Ticket ticket, String locationReason) {
        TicketCreateParameters parameters = new TicketCreateParameters();
        parameters.id = ticket.id;
        // A null reason leaves the field at its default, which stands for a correct location.
        if (locationReason != null) {
            parameters.wrongLocationReason = locationReason;
        }
        // fill template info here
        parameters.templateId = ticket.template.getTemplateId();
        parameters.templateHash = ticket.template.getHash();
        // fill site info
        if (!TextUtils.isEmpty(ticket.siteId)) {
            String defaultHost = multiServerProvider.getDefaultHost();
            Site site = resourceProvider.getSiteBy(defaultHost, ticket.siteId);
            // A site id that cannot be resolved on the default host is sent as a null site.
            if (site != null) {
                parameters.site = site.getId();
            } else {
                parameters.site = null;
            }
        }
        // Convert each item in content to dynamic parameter. Recursive operation
        parameters.data = new ArrayList<>(ticket.template.getContent().size());
        for (FlexDynamic dynamic : ticket.getMergedDynamicParameters()) {
            // Set value for send
            if (dynamic.getValue() != null) {
                dynamic.setValue(dynamic.getValue());
            }
            parameters.data.add(dynamic);
        }
        return parameters;
    }

    /**
     * Format flex value as string according to its type
     */
    protected String getValue(FlexValue flexValue) {
        // DATE values are sent as "yyyy-MM-dd" and TIME values as "HH:mm" (24-hour). Other types
        // use toString().
        switch (flexValue.getType()) {
            case DATE: {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                Date date = parseDate(flexValue.getValue().toString());
                return simpleDateFormat.format(date);
            }
            case TIME: {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
                Date date = parseDate(flexValue.getValue().toString());
                return simpleDateFormat.format(date);
            }
        }
        return flexValue.getValue().toString();
    }

    private Date parseDate(String strValue) {
        Date date = null;
        // first try to parse format
        try {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
        } catch (ParseException ex) {
            log.toError(ex);
            try {
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(strValue);
            } catch (ParseException ex2) {
                log.toError(ex2);
                try {
                    // This third pattern matches the text produced by Date.toString().
                    date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.UK).parse(strValue);
                } catch (ParseException ex3) {
                    log.toError(ex3);
                }
            }
        }
        // Returns null when no pattern matches.
        return date;
    }

    /**
     * Create new comment on server side
     *
     * @param ticket        is in witch comment was created
     * @param ticketComment is new comment
     * @throws StatusException if comment was not created on server side
     */
    public void createComment(Ticket ticket, TicketComment ticketComment) throws StatusException {

        TicketCommentCreateParameters parameters = new TicketCommentCreateParameters();
        if (!TextUtils.isEmpty(ticket.siteId)) {
            parameters.site = ticket.siteId;
        }
        // The comment id is always "0"; the ticket is identified through resourceId.
        parameters.id = "0";
        parameters.resourceId = String.valueOf(ticket.id);
        parameters.body = ticketComment.text;
        
        Date date;
        // A comment date that cannot be parsed falls back to the device date. Only the day part is
        // sent.
        try {
            date = ticketComment.getDate();
        } catch (ParseException e) {
            date = deviceManager.getCurrentRealDate();
        }
        parameters.date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date);

        // Comments go through transmissionManager, not networkManager.
        NetworkManager.RequestBuilder builder = transmissionManager.getDefaultHostRequestBuilder();
        builder.setCommand(NetCommands.COMMENTS_CREATE);
        builder.setRequestParameters(parameters);
        RequestTransmissionHolder transmissionHolder = builder.build();
        transmissionManager.execute(transmissionHolder);
    }

    /**
     * Create empty comment - special case for attach file to ticket
     * @param ticket
     * @param date
     * @throws StatusException
     */
    public void createEmptyComment(Ticket ticket, Date date) throws StatusException {
        TicketCommentCreateParameters parameters = new TicketCommentCreateParameters();
        if (!TextUtils.isEmpty(ticket.siteId)) {
            parameters.site = ticket.siteId;
        }
        parameters.id = "0";
        // resourceId is the current time in milliseconds, not the ticket id. The ticket only
        // supplies the site.
        parameters.resourceId = String.valueOf(System.currentTimeMillis());
        parameters.body = "";
        // Only the day of the given date is sent.
        parameters.date = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(date);

        NetworkManager.RequestBuilder builder = transmissionManager.getDefaultHostRequestBuilder();
        builder.setCommand(NetCommands.COMMENTS_CREATE);
        builder.setRequestParameters(parameters);
        RequestTransmissionHolder transmissionHolder = builder.build();
        transmissionManager.execute(transmissionHolder);
    }

    private static class MyOnValidateValueListener implements SimpleDialogFragment.OnValidateValueListener {
        @Override
        public boolean isValueCorrect(Object value) {
            // Empty text is rejected. The error and description texts are both empty.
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
    }
}
