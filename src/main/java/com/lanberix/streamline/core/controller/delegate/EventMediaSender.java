/*
 * Contract for uploading an event's media: queue, restore, clear, query activity.
 */
package com.lanberix.streamline.core.controller.delegate;

import com.lanberix.streamline.core.model.Event;

public interface EventMediaSender{

    void onReportCreated(Event report);

    void restore();

    void clear();

    boolean mediaIsSending();
}
