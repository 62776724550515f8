/*
 * Binds an expandable list of visits (groups) and their events (children) to recycled row views.
 * Group rows show the visit's site ID and name with an expand or collapse arrow. Child rows pick
 * their binding from the item's type: plain events set the title colour, the background and an
 * optional progress wheel from the event's template describer, while custom events look up their
 * custom object on the default host and show the wheel only once closed. Each row stores its view
 * holder in the view's tag, so a recycled row skips the view lookups.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.TemplateDescriber;
import com.lanberix.streamline.core.model.TimeBased;
import com.lanberix.streamline.ui.adapter.viewholder.SchedulerEventViewHolder;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SchedulerEventAdapter extends BaseSchedulerAdapter {

    protected LayoutInflater inflater;
    protected SimpleDateFormat dateFormat;
    protected COProvider coProvider;
    protected MultiServerProvider multiServerProvider;
    protected boolean reportProgressFeatureAllowed;

    public SchedulerEventAdapter(List<? extends Visitable> events, boolean reportProgressFeatureAllowed) {
        super(events);
        // 24-hour pattern used for both ends of each child's time range, for example "09:00 -
        // 10:30".
        dateFormat = new SimpleDateFormat("HH:mm");
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        // Runs after super(events), so the inflater is built from the context the base class
        // holds.
        initResources();
        this.reportProgressFeatureAllowed = reportProgressFeatureAllowed;
    }

    protected void initResources() {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Always reports the adapter as non-empty, even when there are no visits, so the list never
     * switches to an empty view.
     */
    @Override
    public boolean isEmpty() {
        return  false;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return -1;
    }

    /**
     * A holder is made only when a new row is inflated; a recycled row returns the holder stored
     * in its tag.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final VisitViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.scheduler_visit, parent, false);
            holder = new VisitViewHolder();
            initVisit(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (VisitViewHolder) convertView.getTag();
        }

        Visit visit = visits.get(groupPosition);
        // Made visible on every bind, so a recycled row is visible whatever state it was left in.
        ViewUtils.setVisible(holder.visitLayout, true);

        holder.visitTitle.setText(visit.getSiteID());
        holder.visitDescription.setText(visit.getSiteName());

        final int imageResource;
        // The arrow shows the action the next tap performs: the collapse icon while expanded, the
        // expand icon while collapsed.
        if (isExpanded) {
            imageResource = R.drawable.ic_arrow_collapse;
        } else {
            imageResource = R.drawable.ic_arrow_expand;
        }

        holder.visitArrow.setImageResource(imageResource);

        return convertView;
    }

    /**
     * Looks up the group row's views by ID in the inflated visit layout and stores them in the
     * holder.
     */
    void initVisit(VisitViewHolder holder, View convertView) {
        holder.visitLayout = ViewUtils.getRelativeLayout(convertView, R.id.root);
        holder.visitTitle = ViewUtils.getTextView(convertView, R.id.title);
        holder.visitDescription = ViewUtils.getTextView(convertView, R.id.description);
        holder.visitArrow = ViewUtils.getImageView(convertView, R.id.arrow);
    }

    /**
     * Looks up the child by group and then child position in the visit's event list. The row's
     * state is set first by type, then by the holder, and then the event-only icons are set. Every
     * child is cast to TimeBased for the time range, so a child that is not TimeBased throws
     * ClassCastException.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        Visitable event = visits.get(groupPosition).getGroupEvents().get(childPosition);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.scheduler_item, parent, false);
            SchedulerEventViewHolder holder = new SchedulerEventViewHolder();
            initEventViews(holder, convertView);
            convertView.setTag(holder);
        }

        SchedulerEventViewHolder holder = (SchedulerEventViewHolder) convertView.getTag();
        changeStateEventValues(convertView, holder, event);
        holder.updateState(event);

        if (event.getType() == Visitable.Type.EVENT) {
            Event currentEvent = (Event) event;
            // The icons are set only for plain events. The link icon is hidden only when
            // bindTicket is -1, and the problem icon shows when sendReportError is neither null
            // nor empty.
            ViewUtils.setVisible(holder.iconPartial, currentEvent.hasReportNotClosedAndCompletedPartially());
            ViewUtils.setVisible(holder.iconLinkTT, currentEvent.bindTicket != -1);
            ViewUtils.setVisible(holder.iconReportSentProblem, !TextUtils.isEmpty(currentEvent.sendReportError));
        }

        TimeBased timeBased = (TimeBased) event;
        String start = dateFormat.format(timeBased.getStartTime());
        String end = dateFormat.format(timeBased.getEndTime());
        holder.time.setText(String.format("%s - %s", start, end));

        return convertView;
    }

    /**
     * Fills the holder with the child row's text views, icon container and progress wheel, then
     * the three status icons.
     */
    private void initEventViews(SchedulerEventViewHolder holder, View convertView) {
        holder.title = ViewUtils.getTextView(convertView, R.id.title);
        holder.subTitle = ViewUtils.getTextView(convertView, R.id.subTitle);
        holder.time = ViewUtils.getTextView(convertView, R.id.time);
        holder.icons = ViewUtils.getLinearLayout(convertView, R.id.icons);
        holder.progressWheel = ViewUtils.getProgressWheel(convertView, R.id.progressWheel);
        initIcons(holder, convertView);

    }

    private void initIcons(SchedulerEventViewHolder holder, View convertView) {
        holder.iconPartial = ViewUtils.getImageView(convertView, R.id.iconPartial);
        holder.iconLinkTT = ViewUtils.getImageView(convertView, R.id.iconLinkTicket);
        holder.iconReportSentProblem = ViewUtils.getImageView(convertView, R.id.iconProblem);
    }

    /**
     * Casts the item to its concrete type and calls the matching overload. Types other than EVENT
     * and CUSTOM_EVENT leave the row as it was.
     */
    private void changeStateEventValues(final View convertView, final SchedulerEventViewHolder holder, Visitable event) {

        switch (event.getType()) {
            case EVENT:
                changeStateEventValues(convertView, holder, (Event) event);
                break;
            case CUSTOM_EVENT:
                // Custom rows get the layout's own background back, in case the row showed a plain
                // event before.
                convertView.setBackgroundResource(R.drawable.event_list_item_bg);
                changeStateEventValues(holder, (CustomEvent) event);
                break;
        }
    }

    /**
     * The title is the activity name, drawn in the new-event colour when isNew() holds and in dark
     * grey otherwise. A sent event gets the disabled background, and any other event gets the
     * pressable one. The progress wheel is hidden entirely when progress reporting is not allowed.
     */
    private void changeStateEventValues(final View convertView, final SchedulerEventViewHolder holder, Event event) {
        ActivityEvent activity = event.activity;
        String activityName = activity.getName();
        holder.title.setText(activityName);
        Resources res = context.getResources();
        int color = res.getColor(R.color.grey_dark);
        if (event.isNew()) {
            color = res.getColor(R.color.scheduler_new_event);
        }
        holder.title.setTextColor(color);

        boolean disabled = event.isSent();
        if (disabled) {
            convertView.setBackgroundResource(R.color.disabled);
        } else {
            convertView.setBackgroundResource(R.drawable.base_pressable_background);
        }

        if (!reportProgressFeatureAllowed) {
            ViewUtils.setVisible(holder.progressWheel, false);
        } else {
            updateWheelState(holder, event);
        }
    }

    /**
     * The wheel's main arc is the mandatory percentage and its second arc is the completed share
     * of it. The centre shows the completed icon once the report is sending or sent, or the event
     * is sent or closed. Otherwise it shows text, for example "40%" when percentCompleted()
     * returns 40.
     */
    private void updateWheelState(SchedulerEventViewHolder holder, Event event) {
        ViewUtils.setVisible(holder.progressWheel, true);

        TemplateDescriber describer = event.getDescriber();
        holder.progressWheel.setMainProgress(describer.mandatoryPercentage());
        holder.progressWheel.setAdditionalProgress(describer.mandatoryCompletedPercentage());

        int percentCompleted = describer.percentCompleted();

        if (event.getState() == Event.State.REPORT_SENDING
                || event.getState() == Event.State.REPORT_SENT
                || event.isSent()
                || event.isClosed()) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_completed);
            holder.progressWheel.setDrawable(drawable);
        } else {
            holder.progressWheel.setText(percentCompleted + "%");
        }
    }

    /**
     * The title comes from the custom object found by coId on the default host, so that lookup
     * must return an object. A closed custom event fills both arcs to 100 and shows the completed
     * icon; an open one hides the wheel.
     */
    private void changeStateEventValues(SchedulerEventViewHolder holder, CustomEvent event) {
        CustomObject co = coProvider.getCustomBy(event.coId, multiServerProvider.getDefaultHost());
        holder.title.setText(co.getName());
        holder.title.setTextColor(context.getResources().getColor(R.color.text));

        if (event.isClosed()) {
            holder.progressWheel.setAdditionalProgress(100);
            holder.progressWheel.setMainProgress(100);
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_completed);
            holder.progressWheel.setDrawable(drawable);
            ViewUtils.setVisible(holder.progressWheel, true);
        } else {
            ViewUtils.setVisible(holder.progressWheel, false);
        }
    }

    /**
     * Holder for the views of a group row, kept in the row's tag.
     */
    static class VisitViewHolder {
        public TextView visitTitle;
        public TextView visitDescription;
        public RelativeLayout visitLayout;
        public ImageView visitArrow;
    }
}
