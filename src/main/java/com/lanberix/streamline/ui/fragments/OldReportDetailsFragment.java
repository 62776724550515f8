/*
 * Shows one past report: it loads the report in the background by report id or event id, fills a
 * collapsible summary panel (activity, user, submit time), and lists the report template's content
 * in a swipe list managed by the parent checklist viewer. onViewCreated starts ReportGetter, whose
 * onCompleted calls updateInfo and then updateScreen. updateScreen and the navigation panel share
 * templateNavigationStack: tapping a panel entry trims the stack and redraws. The toolbar expand
 * item and updateScreen share titlesExpanded with the list adapter and the visible row holders.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.ReportProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Report;
import com.lanberix.streamline.core.model.User;
import com.lanberix.streamline.core.model.flex.FlexBase;
import com.lanberix.streamline.navigation.NavigationManager;
import com.lanberix.streamline.ui.adapter.decorator.FlexObjectRowViewDecorator;
import com.lanberix.streamline.ui.adapter.viewholder.CheckListItemViewHolder;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.ui.widget.CustomFontTextView;
import com.lanberix.streamline.ui.widget.ExpandableView;
import com.lanberix.streamline.ui.widget.FlexObjectSwipeListView;
import com.lanberix.streamline.ui.widget.NavigationPanel;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.NoSuchElementException;

public class OldReportDetailsFragment extends CheckListViewerFragment
{
    public static final String KEY_REPORT_ID = "report_id";

    public static final String KEY_TITLE = "title";

    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider resourceProvider;

    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    @Dependency(type = ReportProviderImpl.class)
    protected ReportProvider reportProvider;

    @Dependency
    protected NavigationManager navigationManager;

    protected NavigationPanel navigationPanel;

    protected Report report;

    protected boolean titlesExpanded;

    /**
     * Passes its own class to the parent constructor.
     */
    public OldReportDetailsFragment() {
        super(OldReportDetailsFragment.class);
    }

    @Override
    public String getTitle() {
        // The title comes from the KEY_TITLE argument, then from the saved-state copy written by
        // saveState, then from the localized default; TextUtils.isEmpty treats null and "" alike
        // at each step.
        String defTitle = l10n.getStringFor(R.string.old_reports_details_title);
        String title = getArguments().getString(KEY_TITLE);

        if (TextUtils.isEmpty(title)) {
            title = getArguments().getString(makeSavedStateKey(KEY_TITLE));
        }

        return TextUtils.isEmpty(title) ? defTitle : title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.old_report_detail_fragment, container, false);
        // The swipe list is built in code rather than inflated, so it is put into
        // listViewContainer and stored in the inherited listView that updateScreen and
        // onMenuItemSelected read.
        FlexObjectSwipeListView swipeListView = new FlexObjectSwipeListView(getActivity(), R.id.back, R.id.front);
        swipeListView.setSelector(R.color.transparent);
        // Scrolling the list closes any row left swiped open.
        swipeListView.setSwipeCloseAllItemsWhenMoveList(true);
        swipeListView.setSwipeMode(3);
        // Swipe offsets come from dimension resources, so they scale with screen density.
        swipeListView.setOffsetLeft(getActivity().getResources().getDimensionPixelSize(R.dimen.dp48));
        swipeListView.setOffsetRight(getActivity().getResources().getDimensionPixelSize(R.dimen.dp12));
        swipeListView.setSwipeOpenOnLongPress(true);

        // Add list view
        ((FrameLayout) view.findViewById(R.id.listViewContainer)).addView(swipeListView);

        // Add reference to List
        listView = swipeListView;

        navigationPanel = (NavigationPanel) view.findViewById(R.id.navigationPanel);
        // Panel taps go to NavigationPanelItemClickListener, which trims the template stack.
        navigationPanel.setItemClickListener(new NavigationPanelItemClickListener());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is removed right after it is read, so it acts only once. If it is set, the
        // screen closes instead of loading a report.
        boolean restoredAfterKill = getArguments() != null && getArguments().getBoolean("extra_restored_after_kill", false);

        if (getArguments() != null) {
            getArguments().remove("extra_restored_after_kill");
        }

        if (restoredAfterKill) {
            closeFragment();
        } else {
            new ReportGetter().execute();
        }
    }

    @Override
    protected List<FlexBase> getCurrentGroupToShow() {
        // Only valid once ReportGetter has set report; the template content is the root group
        // shown in the list.
        return report.getTemplate().getContent();
    }

    @Override
    protected void updateScreen() {
        // Each redraw starts with titles collapsed: the adapter flag is reset before
        // super.updateScreen builds rows, and the menu icon is set to match.
        titlesExpanded = false;
        setUpExpandIcon();
        if (listView.getAdapter() instanceof FlexObjectRowViewDecorator) {
            ((FlexObjectRowViewDecorator) listView.getAdapter()).setExpandedTitles(titlesExpanded);
        }

        super.updateScreen();

        // The panel is refreshed after the parent redraw, so it shows the stack as it stands after
        // that redraw.
        navigationPanel.setItems(templateNavigationStack);
    }

    @Override
    public void saveState(Bundle outState) {
        if (getArguments() != null && getArguments().containsKey(KEY_REPORT_ID)) {
            // The id is copied under the saved-state key that ReportGetter falls back to. The
            // title and event id are saved too, so a restored screen can reload the same report.
            outState.putInt(makeSavedStateKey(KEY_REPORT_ID), getArguments().getInt(KEY_REPORT_ID));
        }

        outState.putString(makeSavedStateKey(KEY_TITLE), getTitle());

        if (report != null) {
            outState.putInt(makeSavedStateKey("event_id"), report.getEventID());
        }

        super.saveState(outState);
    }

    void updateInfo(Report report) {
        View v = getView();

        if (v == null) {
            // Returns when there is no view yet, for example when the task finishes before the
            // view exists.
            return;
        }

        ViewGroup infoContainer = ViewUtils.getViewGroup(v, R.id.info);

        LinearLayout contentLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(params);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(getResources().getColor(R.color.beige));

        ActivityEvent activity = null;
        User user = null;

        try {
            // Lookup failures are logged and leave activity or user null, so a missing record
            // never blocks the panel.
            activity = resourceProvider.getActivityBy(report.getActivityID());
        } catch (NoSuchElementException e) {
            log.toError(e);
        }

        try {
            user = resourceProvider.getUserBy(serverProvider.getDefaultHost(),report.getUserID());
        } catch (NoSuchElementException e) {
            log.toError(e);
        }

        // tied in contentLayout
        String activityName = activity != null ? activity.getName() : l10n.getStringFor(R.string.unknown_activity);
        // Rows are stacked in a fixed order: activity (or the unknown-activity text), user only
        // when found, then submit time as month, two-digit day, four-digit year and 24-hour time.
        View rowView = makeRowView(l10n.getStringFor(R.string.activity), activityName);
        contentLayout.addView(rowView);

        if (user != null) {
            rowView = makeRowView(l10n.getStringFor(R.string.user), user.getFullName());
            contentLayout.addView(rowView);
        }

        SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy HH:mm");
        rowView = makeRowView(l10n.getStringFor(R.string.submitted_at), format.format(report.getReportedAt()));
        contentLayout.addView(rowView);

        // tied here in expand View
        View title = LayoutInflater.from(getActivity()).inflate(R.layout.expandable_title, null);
        // The inflated title is the always-visible header and contentLayout is the part that
        // collapses. The arrow view rotates as the panel opens and closes.
        ExpandableView expandableView = new ExpandableView(getActivity(), title, contentLayout, ExpandableView.Type.RECTANGLE);
        expandableView.setRotatingViewId(R.id.arrow);
        // A new panel is added on each call, so this should run once per loaded report.
        infoContainer.addView(expandableView);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.old_report;
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_old_report_item_expand:
                log.toInfo("Expand btn clicked");
                // The toggle applies only when the list is backed by FlexObjectRowViewDecorator.
                // The adapter flag covers rows bound later; rows already on screen are updated
                // through their holders in the loop below.
                if (listView.getAdapter() instanceof FlexObjectRowViewDecorator) {
                    titlesExpanded = !titlesExpanded;

                    FlexObjectRowViewDecorator f = (FlexObjectRowViewDecorator) listView.getAdapter();
                    f.setExpandedTitles(titlesExpanded);

                    int childCount = listView.getChildCount();

                    for (int i = 0; i < childCount; i++) {
                        View v = listView.getChildAt(i);

                        // Each visible child's tag is cast to CheckListItemViewHolder; children
                        // without a tag are skipped.
                        CheckListItemViewHolder holder = (CheckListItemViewHolder) v.getTag();
                        if (holder != null) {
                            holder.expandTitle(titlesExpanded);
                        }
                    }

                    setUpExpandIcon();
                }
        }
    }

    protected void setUpExpandIcon() {
        MenuItem item = getMainView().getMenu().findItem(R.id.menu_old_report_item_expand);

        // Returns silently when the menu has no expand item.
        if (item == null) {
            return;
        }

        item.setVisible(true);

        // The icon shows the action the next tap will take: compress while expanded, expand while
        // collapsed.
        if (titlesExpanded) {
            item.setIcon(R.drawable.ic_arrow_compress_white_24dp);
        } else {
            item.setIcon(R.drawable.ic_arrow_expand_white_24dp);
        }
    }

    protected View makeRowView(String keyString, Object value) {
        View rowView = getActivity().getLayoutInflater().inflate(R.layout.info_table_row, null, false);
        CustomFontTextView key = (CustomFontTextView) rowView.findViewById(R.id.key);
        // A colon is appended to the label. The value is shown with toString, so it must not be
        // null.
        key.setText(keyString + ":");
        TextView tv = (TextView) rowView.findViewById(R.id.value);
        tv.setText(value.toString());
        ViewUtils.setTextColor(tv, R.color.grey_dark);

        return rowView;
    }

    protected void closeFragment() {
        // Closing means going back one step in the navigation manager.
        navigationManager.navigateBack();
    }

    private class ReportGetter extends ProgressTaskDialog {
        /**
         * -1 marks an id that was not supplied.
         */
        int reportID;
        int eventID;

        public ReportGetter() {
            super(l10n.getStringFor(R.string.progress_getting_old_reports));
            // The report id is read from the arguments, then from the saved-state copy. The event
            // id is read from the "event_id" key set by the reports list, then from its
            // saved-state copy.
            reportID = getArguments().getInt(KEY_REPORT_ID, -1);

            if (reportID == -1) {
                reportID = getArguments().getInt(makeSavedStateKey(KEY_REPORT_ID), -1);
            }

            eventID = getArguments().getInt("event_id", -1);

            if (eventID == -1) {
                eventID = getArguments().getInt(makeSavedStateKey("event_id"));
            }
        }

        @Override
        protected void doInBackground() throws StatusException {
            // A report id takes priority; the event id is used only when no report id was found.
            if (reportID != -1) {
                report = reportProvider.getReportByReportId(reportID);
            } else {
                report = reportProvider.getReportByEventId(eventID);
            }
        }

        @Override
        public void onCompleted() {
            // isAdded guards against the fragment having been removed while the task ran, since
            // updateInfo and updateScreen need its views and activity.
            if (isAdded()) {  // In fragment only
                updateInfo(report);
                updateScreen();
            }
        }

        @Override
        public void onInterrupted(StatusException e) {
            if (isAdded()) {
                // A load failure shows the error and leaves the screen, so it never shows a
                // half-filled report.
                toastProvider.showError(e.getMessage());
                closeFragment();
            }
        }
    }

    final class NavigationPanelItemClickListener implements NavigationPanel.ItemClickListener {
        @Override
        public void onItemClick(int position) {
            log.toInfo(String.format("Visual path item clicked, position: %d", position));

            // Removes entries from the end until the stack holds position entries. For size 5 and
            // position 2, i takes 4, 3 and 2, giving three removals and two entries left.
            for (int i = templateNavigationStack.size() - 1; i >= position; i--) {
                templateNavigationStack.removeLast();
            }

            updateScreen();
        }
    }
}
