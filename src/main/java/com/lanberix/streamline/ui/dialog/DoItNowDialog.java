/*
 * Confirmation dialog that shows the details of either a plain event or a custom event and lets
 * the user confirm or close it. The constructor used fixes the mode. onCreateView then uses the
 * mode to choose the layout sections, the subtitle source and the cast of the stored item. Both
 * paths then fill in the site, dates and times from the shared TimeBased interface. The negative
 * button only hides the dialog through the provider, while the positive one hides it and then
 * calls the listener's onSaveClick.
 */
package com.lanberix.streamline.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co_core.CustomEvent;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.TimeBased;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;

public class DoItNowDialog extends BaseDialogFragment {

    protected ButtonClickListener listener;
    protected COProvider coProvider;
    protected MultiServerProvider serverProvider;

    protected TimeBased timeBased;
    /**
     * Dates show month and day without leading zeros and a four-digit year; times use 24-hour
     * hours and minutes. Both formats use the default locale and time zone.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Tells which subtype timeBased holds. The casts in onCreateView and initTicketParams depend
     * on it matching.
     */
    protected Mode mode;

    public DoItNowDialog(CustomEvent customEvent, ButtonClickListener listener) {
        super(DoItNowDialog.class);
        timeBased = customEvent;
        this.listener = listener;
        mode = Mode.CUSTOM_EVENT;
    }

    public DoItNowDialog(Event event, ButtonClickListener listener) {
        super(DoItNowDialog.class);
        timeBased = event;
        this.listener = listener;
        mode = Mode.EVENT;
    }

    @Override
    protected void injectDependencies() {
        // Called from the base constructor, so both providers are ready before onCreateView uses
        // them for the custom object lookup.
        coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed on a dialog that has no content yet.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.do_it_now_dialog, container, false);

        // The severity and status block shows only for custom events, and the comments pair only
        // for plain events.
        ViewUtils.setVisible(ViewUtils.getSimpleView(v, R.id.ticketParams), mode == Mode.CUSTOM_EVENT);

        TextView comments = ViewUtils.getTextView(v, R.id.comments);
        TextView commentsTitle = ViewUtils.getTextView(v, R.id.commentsTitle);
        ViewUtils.setVisible(comments, mode == Mode.EVENT);
        ViewUtils.setVisible(commentsTitle, mode == Mode.EVENT);
        Site site = null;
        switch (mode) {
            case EVENT:
                Event event = (Event)timeBased;
                ViewUtils.getTextView(v, R.id.subTitleLabel).setText(l10n.getStringFor(R.string.activity));
                ViewUtils.getTextView(v, R.id.subTitle).setText(event.activity.getName());
                site = event.site;
                // An empty description leaves the comments view with whatever text the layout
                // gives it.
                String comment = event.description;
                if (!TextUtils.isEmpty(comment)) {
                    comments.setText(comment);
                }
                break;
            case CUSTOM_EVENT:
                CustomEvent customEvent = (CustomEvent)timeBased;
                initTicketParams(v);
                ViewUtils.getTextView(v, R.id.subTitleLabel).setText(l10n.getStringFor(R.string.name));
                String host = serverProvider.getDefaultHost();
                // The custom object is looked up by its id on the default host, and its name
                // becomes the subtitle.
                CustomObject co = coProvider.getCustomBy(customEvent.coId, host);
                ViewUtils.getTextView(v, R.id.subTitle).setText(co.getName());
                site = customEvent.site;
                break;
        }

        String siteName;
        // An id of -1 counts as no site. Example: a site with siteID "A1" and name "Main" shows
        // "A1 - Main", while a null site shows the localized no_site text.
        if (site != null && site.getId() != -1) {
            siteName = String.format("%s - %s", site.getSiteID(), site.getName());
        } else {
            siteName = l10n.getStringFor(R.string.no_site);
        }
        ViewUtils.getTextView(v, R.id.site).setText(siteName);

        ViewUtils.getTextView(v, R.id.startTime).setText(dateFormat.format(timeBased.getStartTime()));
        ViewUtils.getTextView(v, R.id.timeStart).setText(timeFormat.format(timeBased.getStartTime()));
        ViewUtils.getTextView(v, R.id.endTime).setText(dateFormat.format(timeBased.getEndTime()));
        ViewUtils.getTextView(v, R.id.timeEnd).setText(timeFormat.format(timeBased.getEndTime()));
        ViewUtils.getTextView(v, R.id.dueDate).setText(dateFormat.format(timeBased.getDueDate()));
        ViewUtils.getTextView(v, R.id.startFromDate).setText(dateFormat.format(timeBased.getStartFromDate()));

        ViewUtils.getSimpleView(v, R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogProvider.hide(DoItNowDialog.this);
            }
        });
        ViewUtils.getSimpleView(v, R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the dialog before notifying. With a null listener the dialog is just
                // closed.
                dialogProvider.hide(DoItNowDialog.this);

                if (listener != null) {
                    listener.onSaveClick();
                }
            }
        });

        return v;
    }

    protected void initTicketParams(View v) {
        // Casts without a check, so this must only be called in CUSTOM_EVENT mode, as onCreateView
        // does.
        CustomEvent customEvent = (CustomEvent)timeBased;
        ViewUtils.getTextView(v, R.id.severity).setText(customEvent.severity);
        ViewUtils.getTextView(v, R.id.status).setText(customEvent.status);
    }

    protected enum Mode {
        EVENT, CUSTOM_EVENT
    }

    public interface ButtonClickListener {
        void onSaveClick();
    }
}
