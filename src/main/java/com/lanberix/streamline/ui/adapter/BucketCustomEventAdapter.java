/*
 * Renders CustomEvent rows in a flat list. The title is built from the event's site, the subtitle
 * is the name of the object that COProvider resolves from the event's coId on the default host,
 * and the date and time come from the start time. Row views are reused through a ViewHolder kept
 * in the view's tag. Items come in through the standard ArrayAdapter add methods.
 */
package com.lanberix.streamline.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;

public class BucketCustomEventAdapter extends ArrayAdapter<CustomEvent> {

    /**
     * Month and day carry no zero padding, and times use the 24-hour clock; both formats follow
     * the device's default locale.
     */
    protected SimpleDateFormat    dateFormat       = new SimpleDateFormat("M/d/yyyy");
    protected SimpleDateFormat    timeFormat       = new SimpleDateFormat("HH:mm");
    protected StreamlineResourceProvider resourceProvider =  DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
    protected L10NProvider        l10n             =  DependencyInjector.getInstance(L10NProviderImpl.class);
    protected COProvider          coProvider       = DependencyInjector.getInstance(COProviderImpl.class);
    protected MultiServerProvider serverProvider   = DependencyInjector.getInstance(MultiServerProviderImpl.class);

    public BucketCustomEventAdapter(Context context) {
        // Resource ID 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default view.
        super(context, 0);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CustomEvent event = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated only when the list offers no recycled view. Its holder is stored
        // as the tag so later binds skip the view lookups.
        if (view == null) {
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            view = inflater.inflate(R.layout.bucket_custom_event_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title        = ViewUtils.getTextView(view, R.id.title);
            viewHolder.subTitle     = ViewUtils.getTextView(view, R.id.subTitle);
            viewHolder.number       = ViewUtils.getTextView(view, R.id.number);
            viewHolder.date         = ViewUtils.getTextView(view, R.id.date);
            viewHolder.time         = ViewUtils.getTextView(view, R.id.time);

            view.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String titleValue;
        Site site = event.site;
        // A missing site or one with ID -1 shows the localized no_site text; otherwise the title
        // reads as the site's ID string, " - ", then its name.
        if (site == null ||  site.getId() == -1)
            titleValue = l10n.getStringFor(R.string.no_site);
        else
            titleValue = String.format("%s - %s", site.getSiteID(), site.getName());
        viewHolder.title.setText(titleValue);

        // The lookup result is dereferenced directly, so every coId shown needs an object on the
        // default host.
        String coValue = coProvider.getCustomBy(event.coId, serverProvider.getDefaultHost()).getName();
        viewHolder.subTitle.setText(coValue);

        // Both fields format the same startTime, which must be non-null.
        viewHolder.date.setText(dateFormat.format(event.startTime));
        viewHolder.time.setText(timeFormat.format(event.startTime));

        // A null number clears the TextView.
        if (event.number != null) {
            viewHolder.number.setText(event.number);
        } else {
            viewHolder.number.setText("");
        }

        return view;
    }

    static final class ViewHolder {
        TextView        title;
        TextView        subTitle;
        TextView        number;
        TextView        date;
        TextView        time;
    }
}
