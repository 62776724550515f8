/*
 * Fills the widget layout for every placed instance of this provider. Each instance shows a
 * connectivity icon and the last-update time. For a logged user it also shows the site name and
 * today's event count, and it shows or hides the chat and tickets sections by configuration flags.
 * Collaborators are injected into the annotated fields when the system constructs the provider, so
 * they are ready before onUpdate reads them.
 */
package com.lanberix.streamline.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ChatProvider;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.EventProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ChatProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.EventProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.net.NetworkManagerImpl;

import java.text.SimpleDateFormat;

/**
 * Provides the Streamline widget.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Each field is filled by DependencyInjector.injectDependency with the implementation class
     * named in its annotation.
     */
    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    @Dependency(type = SiteProviderImpl.class)
    protected SiteProvider siteProvider;
    @Dependency(type = EventProviderImpl.class)
    protected EventProvider eventProvider;
    @Dependency(type = ChatProviderImpl.class)
    protected ChatProvider chatProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;

    public WidgetProvider() {
        super();

        // Runs at construction, before any callback, because every update method below
        // dereferences these fields.
        DependencyInjector.injectDependency(this);
    }

    /**
     * Updates all the installed widgets periodically.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Queries all ids of this provider instead of using the appWidgetIds argument, so every
        // placed widget is refreshed, including ones not named in the broadcast.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            // A fresh RemoteViews per widget, each receiving the full set of view changes before
            // it is pushed.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            updateViews(remoteViews);

            // Update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Update all the widget views.
     */
    private void updateViews(RemoteViews remoteViews) {

        // Connectivity and time are shown whether or not a user is logged in.
        updateConnectivityView(remoteViews);
        updateDateView(remoteViews);

        boolean userLogged = userProvider.hasLoggedUser();

        // info and userNotLogged are always given opposite visibility, so exactly one of them
        // shows.
        remoteViews.setViewVisibility(R.id.info, userLogged? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.userNotLogged, userLogged? View.GONE : View.VISIBLE);

        // Site, event, chat and tickets providers are queried only for a logged user.
        if (userLogged) {
            updateSiteView(remoteViews);
            updateEventsView(remoteViews);
            updateChatView(remoteViews);
            updateTicketsView(remoteViews);
        }
    }

    /**
     * Update the connectivity view.
     */
    private void updateConnectivityView(RemoteViews remoteViews) {

        boolean connectivity = networkManager.isInternetAvailable();

        if (connectivity) {
            remoteViews.setImageViewResource(R.id.connectivity, R.drawable.connectivity_enabled);
        } else {
            remoteViews.setImageViewResource(R.id.connectivity, R.drawable.connectivity_disabled);
        }
    }

    /**
     * Update the last update date view.
     */
    private void updateDateView(RemoteViews remoteViews) {

        String format = l10n.getStringFor(R.string.widget_format_last_updated);
        // 24-hour hours and minutes, in the default locale; for example 14:05 is inserted into the
        // localized format string.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        // The time comes from deviceManager.getCurrentRealDate, not directly from the system
        // clock.
        String dateTimeString = dateFormat.format(deviceManager.getCurrentRealDate());

        String dateString = String.format(format, dateTimeString);

        remoteViews.setTextViewText(R.id.date, dateString);
    }

    /**
     * Update the logged site view.
     */
    private void updateSiteView(RemoteViews remoteViews) {

        String format = l10n.getStringFor(R.string.widget_format_logged_site);
        // Starts as the not-logged-in text and is replaced by the formatted site name only when a
        // site is logged.
        String site = l10n.getStringFor(R.string.widget_site_not_logged);

        if (siteProvider.isLoggedToSite()) {
            String siteName = siteProvider.getLoggedSite().getName();
            site = String.format(format, siteName);
        }

        remoteViews.setTextViewText(R.id.site, site);
    }

    /**
     * Update the events page view.
     */
    private void updateEventsView(RemoteViews remoteViews) {

        // Each optional section is toggled by its own boolean config key; a hidden section skips
        // filling its text.
        boolean eventsEnabled = configProvider.getBoolBy("widget_settings_events");

        remoteViews.setViewVisibility(R.id.events, eventsEnabled? View.VISIBLE : View.GONE);

        if (!eventsEnabled) { return; }

        String format = l10n.getStringFor(R.string.widget_format_events);
        // The count is the size of today's event list; for example, three events pass 3 into the
        // format.
        int eventsCount = eventProvider.getEventsToday().size();

        String events = String.format(format, eventsCount);

        remoteViews.setTextViewText(R.id.events, events);
    }

    /**
     * Update the chat page view.
     */
    private void updateChatView(RemoteViews remoteViews) {

        boolean chatEnabled = configProvider.getBoolBy("widget_settings_chat");

        // The chat section only changes visibility; its text is not set here.
        remoteViews.setViewVisibility(R.id.chat, chatEnabled? View.VISIBLE : View.GONE);

        if (!chatEnabled) { return; }
    }

    /**
     * Update the tickets page view.
     */
    private void updateTicketsView(RemoteViews remoteViews) {

        boolean ticketsEnabled = configProvider.getBoolBy("widget_settings_tickets");

        // Like chat, the tickets section only has its visibility set from the
        // widget_settings_tickets flag.
        remoteViews.setViewVisibility(R.id.tickets, ticketsEnabled? View.VISIBLE : View.GONE);

        if (!ticketsEnabled) { return; }
    }
}
