/*
 * Lists users' shift presence for a manager. When the view is created, and on any menu selection,
 * a background task syncs shift statuses from the event provider. It sorts them and binds a fresh
 * adapter, whose rows show the user's full name and an on-shift or off-shift icon. Users and sites
 * are looked up on the default host. Tapping a row opens a table dialog with the last reported
 * time and the name of the last site. An empty result shows a warning toast and leaves any earlier
 * list bound, and a sync failure is ignored.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MngEventProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.UserShiftStatus;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.dialog.TableDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class MngPresenceListFragment extends AboveFragment {
    @Dependency(type = EventProviderImpl.class)
    MngEventProvider eventProvider;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    StreamlineResourceProvider resourceProvider;
    @Dependency(type = MultiServerProviderImpl.class)
    MultiServerProvider serverProvider;

    public MngPresenceListFragment() {
        super(MngPresenceListFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.presence_list);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.refresh;
    }

    /**
     * Any selected menu item triggers a refresh; the item is not checked.
     */
    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        new PresenceListGetter().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mng_presence_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new PresenceListGetter().execute();
    }

    private class PresenceListGetter extends ProgressTaskDialog {
        /**
         * Starts as the immutable empty list. onCompleted tests isEmpty before sorting, so this
         * list is never sorted.
         */
        List<UserShiftStatus> presenceList = Collections.emptyList();

        public PresenceListGetter() {
            super(l10n.getStringFor(R.string.progress_updating_presence_list));
        }

        @Override
        protected void doInBackground() throws StatusException {
            presenceList = eventProvider.syncUsersShiftStatus();
        }

        @Override
        public void onInterrupted(StatusException e) {
        }

        @Override
        public void onCompleted() {
            if (presenceList.isEmpty()) {
                String title = l10n.getStringFor(R.string.presence_list);
                String message = l10n.getStringFor(R.string.no_users);
                toastProvider.showWarning(title, message);
            } else {
                // Sorts in place by UserShiftStatus's natural ordering, so the list returned by
                // the sync must be modifiable.
                Collections.sort(presenceList);

                // Each refresh creates a new adapter, which replaces the previous one on the
                // ListView.
                PresenceListAdapter adapter = new PresenceListAdapter();
                for (UserShiftStatus userShiftStatus : presenceList) {
                    adapter.add(userShiftStatus);
                }

                ListView listView = ViewUtils.getListView(getView(), R.id.listView);
                listView.setAdapter(adapter);
                listView.setEmptyView(ViewUtils.getTextView(getView(), R.id.empty));
                listView.setOnItemClickListener(new ItemClickListener());
            }
        }
    }

    private class PresenceListAdapter extends ArrayAdapter<UserShiftStatus> {
        public PresenceListAdapter() {
            // The layout id 0 is never used, because getView inflates its own row layout.
            super(getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserShiftStatus userShiftStatus = getItem(position);
            // The user is looked up again on every getView call, including when a recycled row is
            // rebound.
            User user = resourceProvider.getUserBy(serverProvider.getDefaultHost(), userShiftStatus
                    .getUserID());

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            ViewHolder holder;
            // Rows are recycled: a new row caches its views in a ViewHolder stored as the tag, and
            // a reused row just reads that tag back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mng_presence_list_item, null);

                holder = new ViewHolder();
                holder.name = ViewUtils.getTextView(convertView, R.id.user);
                holder.status = ViewUtils.getImageView(convertView, R.id.status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(user.getFullName());
            boolean shiftStatus = userShiftStatus.isShiftStatus();
            holder.status.setImageResource(shiftStatus ? R.drawable.ic_user_on_shift
                    : R.drawable.ic_user_off_shift);

            return convertView;
        }

        private class ViewHolder {
            TextView name;
            ImageView status;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserShiftStatus userShiftStatus = (UserShiftStatus) parent.getItemAtPosition(position);

            String title = l10n.getStringFor(R.string.last_time_and_location);

            String lastTimeKey = l10n.getStringFor(R.string.last_time);
            // The reported time is shown through its toString, with no formatting applied here.
            String lastTimeValue = userShiftStatus.getReportedOn().toString();

            String lastLocationKey = l10n.getStringFor(R.string.last_location);
            // The site id is resolved to a name on the default host, the same host used for the
            // user names in the list.
            String lastLocationValue = resourceProvider.getSiteBy(serverProvider.getDefaultHost(),
                    userShiftStatus.getSiteID()).getName();

            TableDialogFragment dialog = new TableDialogFragment.Builder()
                    .setTitle(title)
                    .addKeyValue(lastTimeKey, lastTimeValue)
                    .addKeyValue(lastLocationKey, lastLocationValue)
                    .build();
            dialogProvider.show(dialog, "user info");
        }
    }

}
