/*
 * Lists the sync status of resources from SyncResourcesProvider in a ListView and redraws the list
 * when a ResourcesSyncStatusUpdatedEvent arrives. The adapter is created in onCreateView and
 * filled once in onViewCreated. onViewCreated then subscribes to the event bus and asks
 * mainMenuPresenter to refresh the statuses, and onDetach unsubscribes. An event only calls
 * notifyDataSetChanged, so the adapter keeps the ResourceStatus objects it was filled with and
 * redraws them.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.presenter.ResourceStatus;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProviderImpl;
import com.lanberix.streamline.events.ResourcesSyncStatusUpdatedEvent;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.ViewUtils;

public class SyncResourcesStatusFragment extends AboveFragment implements LanberixEventSubscriber {
    protected Adapter adapter;
    /**
     * Both collaborators are fetched from DependencyInjector when the fragment is constructed, not
     * when it is attached.
     */
    protected SyncResourcesProvider syncResourcesProvider = DependencyInjector.getInstance(SyncResourcesProviderImpl.class);
    protected LanberixEventBus eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);

    public SyncResourcesStatusFragment() { super(SyncResourcesStatusFragment.class); }

    @Override public String getTitle() { return l10n.getStringFor(R.string.server_sync); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ListView listView = (ListView) inflater.inflate(R.layout.sync_resources_status_fragment, null);
        // The adapter is kept in a field because onViewCreated fills it and onEvent redraws it, so
        // it must exist before either of them runs.
        listView.setAdapter(adapter = new Adapter());

        return listView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is read only here. Any status that SyncResourcesProvider adds later does
        // not join the list until the view is created again.
        for (ResourceStatus s : syncResourcesProvider.getResourcesForShow()) {
            adapter.add(s);
        }
        // The subscription follows the initial fill, so the first event redraws a populated list.
        eventBus.listenEvent(this, ResourcesSyncStatusUpdatedEvent.class);
        // Asks for fresh statuses. Their arrival is signalled by the event that onEvent handles.
        mainMenuPresenter.refreshSyncResourcesStatus();
    }

    @Override public void onDetach() {
        super.onDetach();
        // Pairs with listenEvent in onViewCreated so the bus stops delivering to a detached
        // fragment.
        eventBus.unregister(this);
    }

    @Override public Class getSubscriberClass() {
        return SyncResourcesStatusFragment.class;
    }

    @Override public void onEvent(LanberixEvent lanberixEvent) {
        // An event can arrive after the view is destroyed but before onDetach unregisters. The
        // redraw is skipped then because the adapter's list is no longer on screen.
        if (isAdded() && (getView() != null)) {
            adapter.notifyDataSetChanged();
        }
    }

    final class Adapter extends ArrayAdapter<ResourceStatus> {
        Adapter() {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the ArrayAdapter default.
            super(getActivity(), 0);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ResourceStatus item = getItem(position);

            // A new row is inflated only when no recycled view is offered. Its child views are
            // cached in a ViewHolder tag so that reused rows skip the lookups.
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sync_resources_status_item, null);
                holder = new ViewHolder();
                holder.spinner = ViewUtils.getProgressBar(convertView, R.id.spinner);
                holder.icon = ViewUtils.getImageView(convertView, androidx.work.R.id.icon);
                holder.title = ViewUtils.getTextView(convertView, R.id.title);
                holder.sectionTitle = ViewUtils.getTextView(convertView, R.id.sectionTitle);
                holder.sectionTitleDivider = ViewUtils.getSimpleView(convertView, R.id.sectionTitleDivider);
                holder.date = ViewUtils.getTextView(convertView, R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // An icon value equal to spinner_small marks a resource still in progress, so the
            // animated ProgressBar is shown in place of a static image.
            if (item.getIcon() == R.anim.spinner_small) {
                ViewUtils.setVisible(holder.spinner, true);
                ViewUtils.setVisible(holder.icon, false);
            } else {
                ViewUtils.setVisible(holder.spinner, false);
                ViewUtils.setVisible(holder.icon, true);
                holder.icon.setImageResource(item.getIcon());
            }

            holder.title.setText(item.getTitle());

            holder.date.setText(item.getDate());

            String sectionTitle = item.sectionTitle;
            boolean hasSectionTitle = !TextUtils.isEmpty(sectionTitle);
            // Visibility is set in both directions because a recycled row may still show the
            // section header of the item it held before.
            ViewUtils.setVisible(holder.sectionTitle, hasSectionTitle);
            ViewUtils.setVisible(holder.sectionTitleDivider, hasSectionTitle);
            if (hasSectionTitle) {
                // Section headers are upper-cased with the default locale before display.
                holder.sectionTitle.setText(item.sectionTitle.toUpperCase());
            }

            return convertView;
        }

        class ViewHolder {
            ProgressBar spinner;
            ImageView icon;
            TextView title;
            TextView date;
            TextView sectionTitle;
            View sectionTitleDivider;
        }
    }
}
