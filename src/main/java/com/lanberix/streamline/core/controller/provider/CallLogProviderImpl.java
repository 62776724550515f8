/*
 * Follows one phone call at a time for a caller that supplies a CountDownLatch. A startListen
 * method records the latch and the number taken from a tel: URI, and the outgoing variant also
 * places the call. Call state events from the shared event bus count the latch down when a call
 * ends or is missed. After that, the matching getLast…CallDetails method reads the newest call log
 * entry of that direction and returns its duration in seconds, but only when that entry's number
 * equals the recorded one.
 */
package com.lanberix.streamline.core.controller.provider;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEvent;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventSubscriber;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.CallLogProvider;
import com.lanberix.streamline.events.CallStateEvent;
import com.lanberix.streamline.events.SwitchOffDismissDelayEvent;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subscribes itself to CallStateEvent during construction, so events arrive from the moment the
 * instance exists.
 */
@Global
public class CallLogProviderImpl extends BaseProviderImpl implements CallLogProvider, LanberixEventSubscriber {
    private LanberixEventBus eventBus;
    /**
     * Set only by startListenIncomingCall and compared with the newest incoming log entry. It is
     * empty when the URI has no tel: part.
     */
    private String lastIncomingCallNum;
    private String lastOutcomingCallNum;
    /**
     * Latch from the most recent startListen call. Each new call replaces it, so an earlier
     * caller's latch is no longer counted down.
     */
    private CountDownLatch latch;

    public CallLogProviderImpl() {
        super(CallLogProviderImpl.class);

        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        eventBus.listenEvent(this, CallStateEvent.class);
    }

    @Override
    public int getLastOutcomingCallDetails(final Context context) {
        Uri callog = CallLog.Calls.CONTENT_URI;

        Cursor cursor = null;
        try {
            // Sorting by DATE ascending puts the newest outgoing call last, and moveToLast then
            // picks it. An empty log makes moveToLast return false, so the method returns 0.
            cursor = context.getContentResolver().query(callog, null, CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE, null, CallLog.Calls.DATE);

            int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
            int dateCol = cursor.getColumnIndex(CallLog.Calls.DATE);
            int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);

            if (cursor.moveToLast()) {
                Long time = Long.parseLong(cursor.getString(dateCol));
                String callNumber = cursor.getString(number);

                log.toDebug(String.format("%s out call seconds, at time: %d at date: %s number: %s", cursor.getString(duration), time, new Date(time), callNumber));

                // The match is exact string equality. For example, a tracked "123" against a
                // logged "+1123" fails, and the method returns 0.
                if (callNumber != null && callNumber.equals(lastOutcomingCallNum)) {
                    return Integer.parseInt(cursor.getString(duration));
                }
            }
        } catch (Exception e) {
            log.toError(String.format("Cannot retrieve outcoming data for: %s", lastOutcomingCallNum));
            log.toError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // 0 covers no match, an empty log and failures alike, so callers cannot tell these apart
        // from a call that lasted zero seconds.
        return 0;
    }

    @Override
    public int getLastIncomingCallDetails(final Context context) {
        Uri callog = CallLog.Calls.CONTENT_URI;

        Cursor cursor = null;
        try {
            // Same steps as the outgoing lookup, but filtered to incoming entries and compared
            // with lastIncomingCallNum.
            cursor = context.getContentResolver().query(callog, null, CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE, null, CallLog.Calls.DATE);

            int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
            int dateCol = cursor.getColumnIndex(CallLog.Calls.DATE);
            int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);

            if (cursor.moveToLast()) {
                Long time = Long.parseLong(cursor.getString(dateCol));
                String callNumber = cursor.getString(number);

                log.toDebug(String.format("%s inc call seconds, at time: %d at date: %s number: %s", cursor.getString(duration), time, new Date(time), callNumber));

                if (callNumber != null && callNumber.equals(lastIncomingCallNum)) {
                    return Integer.parseInt(cursor.getString(duration));
                }
            }
        } catch (Exception e) {
            log.toError(String.format("Cannot retrieve incoming data for: %s", lastIncomingCallNum));
            log.toError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    @Override
    public void startListenOutcomingCall(Context context, String phoneNumber, CountDownLatch latch) {
        this.latch = latch;

        // find() captures everything after the first "tel:" anywhere in the string, so "tel:123"
        // yields "123". Input without "tel:" yields an empty number that no log entry matches.
        Pattern p = Pattern.compile("tel\\:(.*)");
        Matcher m = p.matcher(phoneNumber);
        lastOutcomingCallNum = m.find() ? m.group(1) : "";
        log.toDebug(String.format("%s - lastOutcomingCallNum", lastOutcomingCallNum));

        // ACTION_CALL dials the original URI at once, and Android requires the CALL_PHONE
        // permission for it.
        Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        context.startActivity(myIntent);
    }

    @Override
    public void startListenIncomingCall(Context context, String phoneNumber, CountDownLatch latch) {
        // Only records the latch and the number. Nothing is started here, so the incoming call has
        // to come from outside.
        this.latch = latch;

        Pattern p = Pattern.compile("tel\\:(.*)");
        Matcher m = p.matcher(phoneNumber);
        lastIncomingCallNum = m.find() ? m.group(1) : "";
        log.toDebug(String.format("%s - lastIncomingCallNum", lastIncomingCallNum));
    }

    private void restartActivity() {
    }

    @Override
    public Class getSubscriberClass() {
        return CallLogProviderImpl.class;
    }

    @Override
    public void onEvent(LanberixEvent event) {
        // The cast is valid because the constructor registers this subscriber for CallStateEvent
        // alone.
        CallStateEvent callStateEvent = (CallStateEvent) event;
        switch (callStateEvent.type) {
            case INCOMING_CALL_RECEIVED:
                log.toDebug("onEvent:INCOMING_CALL_RECEIVED");

                // Posts a SwitchOffDismissDelayEvent on the same bus when an incoming call rings.
                // The outgoing-start case posts the same event.
                eventBus.post(new SwitchOffDismissDelayEvent(this));
                break;
            case INCOMING_CALL_ANSWERED:
                log.toDebug("onEvent:INCOMING_CALL_ANSWERED");
                break;
            case INCOMING_CALL_ENDED:
                log.toDebug("onEvent:INCOMING_CALL_ENDED");
                // Ending a call lets threads awaiting the latch go on to read the duration.
                // countDown on a latch already at zero does nothing, so repeated end events cause
                // no harm.
                if (latch != null)
                    latch.countDown();
                break;
            case OUTGOING_CALL_STARTED:
                log.toDebug("onEvent:OUTGOING_CALL_STARTED");

                eventBus.post(new SwitchOffDismissDelayEvent(this));
                break;
            case OUTGOING_CALL_ENDED:
                log.toDebug("onEvent:OUTGOING_CALL_ENDED");
                if (latch != null)
                    latch.countDown();
                break;
            case MISSED_CALL:
                log.toDebug("onEvent:MISSED_CALL");
                if (latch != null)
                    latch.countDown();
                break;
        }
    }
}
