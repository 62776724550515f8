/*
 * Creates a team event or edits an existing one, adding a user choice to the fields
 * EventCreateFragment provides. onCreateView looks up the event to edit before the views are
 * built, so the overridden init methods can prefill activity, site, start date and user from it.
 * The Bucket and Done menu items both validate the input and then run CreateEventProcess,
 * differing only in the bucket flag. That task gathers the panel values into an EventTemplate and
 * either creates or updates it depending on viewState.eventForUpdateId, where -1 means create. The
 * chosen user lives in userVariantGroups and viewState.userId, which the selection dialog keeps in
 * step.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.entity.Feature;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.EventTemplate;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup;
import com.lanberix.streamline.ui.dialog.VariantDialogFragment.VariantGroup.VariantItem;
import com.lanberix.streamline.ui.widget.HeaderPanel;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MngSchedulerCreateEditFragment extends EventCreateFragment {

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = EventProviderImpl.class)
    MngEventProvider eventProvider;

    /**
     * Built in initUserView from the default host's users; its selected user is what
     * CreateEventProcess sends as the event's user.
     */
    protected UserVariantGroups userVariantGroups;
    /**
     * Non-null only when editing; set in onCreateView and read by the title and by each init
     * override.
     */
    protected EventTemplate eventForUpdate;

    static class UserVariantGroups implements VariantGroup {

        /**
         * Starts at 0, so until a match is set the first user counts as selected; with an empty
         * user list there is no valid index and the getters below throw from List.get.
         */
        int selectedIndex;

        List<UserVariantItem> items = new ArrayList<UserVariantItem>();

        UserVariantGroups(List<User> users) {
            for (User user : users)
                items.add(new UserVariantItem(user));
        }

        @Override
        public boolean hasSelectedVariant() {
            // Always true because selectedIndex always points at a position, the first one by
            // default.
            return true;
        }

        @Override
        public List<? extends VariantItem> getVariants() {
            return items;
        }

        @Override
        public VariantItem getSelectedValue() {
            return items.get(selectedIndex);
        }

        public User getSelectedUser(){
            return items.get(selectedIndex).user;
        }

        /**
         * Picks the first item whose user id matches and leaves the index unchanged when none
         * does; with user ids 7, 12 and 30, an id of 12 selects index 1 and a later id of 99 keeps
         * index 1.
         */
        public void setSelectedItemID(int id) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).user.getId() == id) {
                    selectedIndex = i;
                    break;
                }
        }

        static class UserVariantItem implements VariantItem {

            User user;

            UserVariantItem(User u) {
                user = u;
            }

            @Override
            public int getVariantId() {
                // The variant id is the user id, the same value setSelectedItemID matches on.
                return user.getId();
            }

            @Override
            public String getValueFromString() {
                return user.getFullName();
            }

            @Override
            public List<? extends VariantItem> getSubVariants() {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Creates or updates a team event in the background
     */
    final class CreateEventProcess extends ProgressTaskDialog {

        private String description;
        private boolean putToBucket;

        public CreateEventProcess(boolean isBucket) {
            // -1 in viewState.eventForUpdateId marks a new event; any other value is the id of the
            // event being edited, and the same test picks the progress text.
            super(viewState.eventForUpdateId == -1 ?
                    l10n.getStringFor(R.string.progress_creating_event) :
                    l10n.getStringFor(R.string.progress_updating_event));
            putToBucket = isBucket;
            // The description is copied from the comments view when the task is constructed,
            // before execute is called.
            TextView comments = ViewUtils.getTextView(getView(), R.id.comments);
            description = comments.getText().toString();
        }

        @Override
        protected void doInBackground() throws StatusException {
            EventTemplate event = new EventTemplate();
            int eventId = viewState.eventForUpdateId;
            // Only an edit carries an event id; a new event leaves it unset.
            if (eventId != -1)
                event.setEventID(eventId);
            event.setActivityID(activityVariantGroups.getSelectedActivity().getID());
            // The site is optional, so no site id is set when none is selected.
            if (panels.site.getSelectedSite() != null)
                event.setSiteID(panels.site.getSelectedSite().getId());
            event.setUserID(userVariantGroups.getSelectedUser().getId());
            event.setStartTime(merge(panels.dateStart, panels.timeStart));
            event.setEndTime(merge(panels.dateEnd, panels.timeEnd));
            event.setDueDate(parseDate(panels.dateDue));
            event.setStartFromDate(parseDate(panels.dateStartFrom));
            // The bucket flag is the only value that differs between the Bucket and Done paths.
            event.setBucket(putToBucket);
            event.setDescription(description);

            if (eventId != -1) {
                eventProvider.updateEventForTeam(event);
            } else {
                eventProvider.createEventForTeam(event);
            }
        }

        @Override
        public void onCompleted() {
            String message;
            if (viewState.eventForUpdateId == -1)
                message = l10n.getStringFor(R.string.create_event_successfully_created);
            else
                message = l10n.getStringFor(R.string.create_event_successfully_updated);
            toastProvider.showInfo(message);
            // On success the screen is left through the activity's back handling.
            getActivity().onBackPressed();
        }

        @Override
        public void onInterrupted(StatusException e) {
            toastProvider.showError(e.getMessage());
        }
    }

    @Override
    public String getTitle() {
        String title;
        if (eventForUpdate != null) {
            title = l10n.getStringFor(R.string.update_event);
        } else {
            title = l10n.getStringFor(R.string.create_new_event);
        }
        return title;
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.event_create;
    }

    @Override
    public boolean isMenuItemAvailable(MenuItem item) {
        // Done is available only with the MNG_SCHEDULER_UPDATE feature; every other item, Bucket
        // included, is always available.
        switch (item.getItemId()) {
            case R.id.menu_mng_scheduler_item_done:
                return userProvider.isFeatureAllowed(Feature.MNG_SCHEDULER_UPDATE);
            default:
                return true;
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mng_scheduler_item_bucket:
                log.toInfo("`Bucket` menu btn clicked");
                // Both menu paths run the same validation, and a failed check leaves the event
                // unsent.
                if (checkInputValues()) {
                    putEventToBucket();
                }
                break;
            case R.id.menu_mng_scheduler_item_done:
                log.toInfo("`Done` menu btn clicked");
                if (checkInputValues()) {
                    createEvent();
                }
                break;
        }
    }

    @Override
    protected boolean checkInputValues() {
        // The base checks run first; the user panel is checked only when they pass.
        if (!super.checkInputValues())
            return false;
        // The user counts as chosen by the panel's text, not by userVariantGroups, whose index
        // always points somewhere.
        if (TextUtils.isEmpty(ViewUtils.getHeaderPanel(getView(), R.id.user).getText())) {
            toastProvider.showError(l10n.getStringFor(R.string.please_select_user));
            return false;
        }
        return true;
    }

    @Override
    protected void createEvent() {
        new CreateEventProcess(false).execute();
    }

    protected void putEventToBucket() {
        new CreateEventProcess(true).execute();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The argument is read first and the saved-state key is the fallback; -1 from both means a
        // new event is being created.
        int id = getArguments().getInt("event_id", -1);
        if (id == -1)
            id = getArguments().getInt(makeSavedStateKey("event_id"), -1);
        if (id != -1)
            eventForUpdate = eventProvider.getTeemEventBy(id);
        // Built once the edited event is known, so initViews fills its activity, site and date.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (eventForUpdate != null) {
            // Copied into viewState after the base has built the views, so CreateEventProcess
            // treats the screen as an edit.
            viewState.eventForUpdateId = eventForUpdate.getID();
        }
        return rootView;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        initUserView(view);
    }

    @Override
    protected void initActivityView(View view) {
        super.initActivityView(view);
        if (eventForUpdate != null) {
            int id = eventForUpdate.getActivityID();
            // The activity is fetched only to show its name; the selection and viewState keep the
            // id itself.
            String activityName = resourceProvider.getActivityBy(id).getName();
            ViewUtils.getHeaderPanel(view, R.id.activity).setText(activityName);
            activityVariantGroups.setSelectedItemID(eventForUpdate.getActivityID());
            viewState.activityId = eventForUpdate.getActivityID();
        }
    }

    @Override
    protected void initPanels(View rootView) {
        super.initPanels(rootView);
        if (eventForUpdate != null) {
            int siteId = eventForUpdate.getSiteID();
            // The site is looked up on the default host; if none is found the panel text is left
            // as the base set it, yet viewState.siteId still takes the event's site id.
            Site site = resourceProvider.getSiteBy(serverProvider.getDefaultHost(), siteId);
            panels.site.setSelectedSite(site);
            if (panels.site.getSelectedSite() != null)
                panels.site.setText(panels.site.getSelectedSite().getSiteID());
            viewState.siteId = eventForUpdate.getSiteID();
            Date date = eventForUpdate.getStartTime();
            // Only the start date is prefilled, in month/day/four-digit-year form; the times and
            // the other date panels are left as the base set them.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            panels.dateStart.setText(dateFormat.format(date));
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Records the edited id in viewState before the base class writes the state out.
        if (eventForUpdate != null)
            viewState.eventForUpdateId = eventForUpdate.getID();
        super.saveState(outState);
    }

    protected void initUserView(View view) {
        List<User> users = resourceProvider.getUsers(serverProvider.getDefaultHost());
        userVariantGroups = new UserVariantGroups(users);
        final HeaderPanel userPanel = ViewUtils.getHeaderPanel(view, R.id.user);
        ViewUtils.setVisible(userPanel, true);
        ViewUtils.setVisible(ViewUtils.getTextView(view, R.id.titleUser), true);
        // A user id already kept in viewState, as after a restore, is shown again before the click
        // handler is attached.
        if (viewState.userId != -1) {
            updateUserPanel(userPanel, viewState.userId);
        }
        userPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDialogFragment fragment = DialogFragmentBuilderFactory.create(SimpleDialogFragment.DialogType.ENUM)
                        .setTitle(l10n.getStringFor(R.string.select_user))
                        .makeNegativeButton(l10n.getStringFor(R.string.cancel))
                        .makePositiveButton(l10n.getStringFor(R.string.ok))
                        .setVisualValue(userVariantGroups)
                        .setOnValueChangedListener(new SimpleDialogFragment.OnValueChangedListener() {
                            @Override
                            public void onValueChanged(Object sender, Object selectedValue) {
                                final int selectedValueId = (Integer) selectedValue;
                                // Storing the id in viewState lets a rebuilt view reselect it
                                // through the check near the top of initUserView.
                                viewState.userId = selectedValueId;
                                updateUserPanel(userPanel, selectedValueId);
                            }
                        }).build();
                dialogProvider.show(fragment, "select user");
            }
        });
        // When editing, the event's user is applied last, so it replaces any user restored from
        // viewState.
        if (eventForUpdate != null) {

            User user = resourceProvider.getUserBy(serverProvider.getDefaultHost(), eventForUpdate.getUserID());
            userVariantGroups.setSelectedItemID(eventForUpdate.getUserID());
            viewState.userId = eventForUpdate.getUserID();
            userPanel.setText(user.getFullName());
        }
    }

    protected void updateUserPanel(HeaderPanel userPanel, int userID) {
        // An id not in the list keeps the previous selection, so the panel shows that user's name
        // instead.
        userVariantGroups.setSelectedItemID(userID);
        VariantItem valueHolder = userVariantGroups.getSelectedValue();
        userPanel.setText(valueHolder.getValueFromString());
    }
}
