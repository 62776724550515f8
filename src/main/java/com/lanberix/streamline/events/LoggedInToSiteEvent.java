/*
 * Announces that the user logged in to a Site, with the sender, and names EventThread.BG rather
 * than the UI thread; logging is off.
 */
package com.lanberix.streamline.events;

import com.lanberix.common.bus.interfaces.EventThread;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.streamline.core.model.Site;

public class LoggedInToSiteEvent implements LanberixEvent {

    public Site site;

    public Object sender;

    public LoggedInToSiteEvent(Object sender, Site site) {

        this.sender = sender;
        this.site = site;
    }

    @Override
    public EventThread getThread() {

        return EventThread.BG;
    }

    @Override
    public Object getSender() {

        return this.sender;
    }

    @Override
    public String getDescription() {

        // String concatenation calls the site's toString, or appends "null" when no site was
        // given.
        return "User is logged in to site: " + site;
    }

    @Override
    public boolean printToLog() {

        return false;
    }

}
