/*
 * Renders Event rows in a flat list. It shows a site title, the event's activity name, the start
 * date and time, and an icon that appears only for partial events. Views are reused through a
 * ViewHolder tag. The localization and resource providers arrive through annotated injection in
 * the constructor instead of field initializers.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.model.ActivityEvent;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;

public class BucketEventAdapter extends ArrayAdapter<Event> {

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider                                      l10n;
    @Dependency(type = StreamlineResourceProviderImpl.class)
    protected StreamlineResourceProvider   resourceProvider;
    protected SimpleDateFormat       dateFormat       = new SimpleDateFormat("M/d/yyyy");
    protected SimpleDateFormat       timeFormat       = new SimpleDateFormat("HH:mm");

    public BucketEventAdapter(Context context) {
        super(context, 0);
        // This fills the @Dependency fields. getView reads l10n, so it must run before any row is
        // bound.
        DependencyInjector.injectDependency(this);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Event event = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (view == null) {
            view = inflater.inflate(R.layout.bucket_event_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title        = ViewUtils.getTextView(view, R.id.title);
            viewHolder.subTitle     = ViewUtils.getTextView(view, R.id.subTitle);
            viewHolder.iconPartial  = ViewUtils.getImageView(view, R.id.iconPartial);
            viewHolder.date         = ViewUtils.getTextView(view, R.id.date);
            viewHolder.time         = ViewUtils.getTextView(view, R.id.time);

            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String titleValue;
        Site site = event.site;
        ActivityEvent activity = event.activity;
        // Same rule as the custom-event rows: a null site or ID -1 gives the no_site text,
        // otherwise the title is the site ID, " - ", then the name.
        if (site == null || site.getId() == -1)
            titleValue = l10n.getStringFor(R.string.no_site);
        else
            titleValue = String.format("%s - %s", site.getSiteID(), site.getName());

        viewHolder.title.setText(titleValue);

        // activity is dereferenced without a check, so every event given to this adapter needs
        // one.
        viewHolder.subTitle.setText(activity.getName());

        // Visibility is set on every bind, both ways, so a recycled row never keeps the icon from
        // a previous partial event.
        ViewUtils.setVisible(viewHolder.iconPartial, event.isPartial());

        viewHolder.date.setText(dateFormat.format(event.startTime));
        viewHolder.time.setText(timeFormat.format(event.startTime));

        return view;
    }

    static final class ViewHolder {
        TextView        title;
        TextView        subTitle;
        TextView        date;
        TextView        time;
        ImageView       iconPartial;
    }
}
