/*
 * Shows the comments of one ticket as a list and lets the user add new ones. The ticket comes from
 * the ticket provider by an id taken from the fragment arguments, and its comments are sorted and
 * copied into the list adapter. The send button passes the typed text to sendMessage. A ticket
 * whose id is -1 keeps new comments only locally, in its comment list and in the adapter. Any
 * other ticket has each comment posted to the provider on a worker thread, and the list is updated
 * on the UI thread once that call returns. On back press, a local-only ticket that has comments
 * triggers createEmptyComment in the background.
 */
package com.lanberix.streamline.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.core.model.TicketComment;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class TicketCommentsFragment extends AboveFragment {

    /**
     * Argument key for the ticket id; saveState also builds its saved-state key from it.
     */
    public static final String KEY_TICKET_ID = "ticket_id";

    @Dependency(type = TicketProvider.class)
    protected TicketProvider ticketProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    protected TicketCommentsAdapter adapter;
    protected ListView listView;
    protected EditText newMessage;
    protected Button buttonSend;
    protected Ticket ticket;

    public TicketCommentsFragment() {
        super(TicketCommentsFragment.class);
    }

    @Override
    public String getTitle() {
        return "Comments";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.ticket_comments_fragment, null);
        initViews(fragmentView);
        return fragmentView;
    }

    protected void initViews(View fragmentView) {
        listView = ViewUtils.getListView(fragmentView, R.id.listView);
        // Created during onCreateView so that onViewCreated, which runs afterwards, can fill it;
        // the adapter takes the current activity as its context when it is constructed.
        adapter = new TicketCommentsAdapter();
        listView.setAdapter(adapter);

        newMessage = ViewUtils.getEditText(fragmentView, R.id.newMessage);

        buttonSend = ViewUtils.getButton(fragmentView, R.id.buttonSend);
        buttonSend.setOnClickListener(new OnSendListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // -1 marks a missing id. If the plain key is absent, the id that saveState stored under
        // the saved-state key is tried, so a restored fragment finds its ticket again; if both are
        // absent, -1 is passed to getTicket.
        int ticketId = getArguments().getInt(KEY_TICKET_ID, -1);
        if (ticketId == -1)
            ticketId = getArguments().getInt(makeSavedStateKey(KEY_TICKET_ID), -1);

        ticket = ticketProvider.getTicket(ticketId);
        if (ticket.comments != null && !ticket.comments.isEmpty()) {
            // Sorts the ticket's own list in place by TicketComment's natural order, so the ticket
            // and the adapter hold the comments in the same order.
            Collections.sort(ticket.comments);
            for (TicketComment comment : ticket.comments)
                adapter.add(comment);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // Only a ticket with id -1 that shows at least one comment sends the empty-comment
        // request; the method returns true in every case.
        if (ticket.id == -1 && !adapter.isEmpty()) {
            sendEmptyCommentCreate();
        }
        return true;
    }

    @Override
    public void saveState(Bundle saveTo) {
        super.saveState(saveTo);
        // onViewCreated reads this value back when the arguments carry no plain ticket id.
        saveTo.putInt(makeSavedStateKey(KEY_TICKET_ID), ticket.id);
    }

    protected void sendEmptyCommentCreate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Date ticketDate;
                    try {
                        // Takes the date of the first list entry. getDate parses the stored date
                        // and may throw ParseException, in which case the device's current real
                        // date is used.
                        ticketDate = adapter.getItem(0).getDate();
                    } catch (ParseException e) {
                        ticketDate = deviceManager.getCurrentRealDate();
                    }

                    // A StatusException from this call is only logged, because this runs after the
                    // back press has been handled.
                    ticketProvider.createEmptyComment(ticket, ticketDate);
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
        }).start();
    }

    protected void sendMessage(final String message) {
        final TicketComment ticketComment = new TicketComment();
        ticketComment.resourceId = ticket.id;
        ticketComment.text = message;
        ticketComment.user = userProvider.getCurrentDefaultHostUser().getFullName();
        // The new comment is stamped with the device manager's current real date at the moment of
        // sending.
        ticketComment.setDate(deviceManager.getCurrentRealDate());

        if (ticket.id != -1) {
            // Disabled so the same text cannot be sent twice while the request runs; both the
            // success path and the failure path re-enable it on the UI thread.
            buttonSend.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ticketProvider.createComment(ticket, ticketComment);
                        // The fragment may have been detached while the request ran. With no
                        // activity the result is dropped and no view is touched, so the button
                        // stays disabled.
                        Activity activity = getActivity();
                        if (activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.add(ticketComment);
                                adapter.notifyDataSetChanged();
                                listView.smoothScrollToPosition(adapter.getPosition(ticketComment));
                                // The field is cleared only after a successful send, so a failed
                                // send keeps the typed text for another try.
                                newMessage.setText("");
                                buttonSend.setEnabled(true);
                            }
                        });
                    } catch (final StatusException e) {
                        log.toError(e);
                        Activity activity = getActivity();
                        if (activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toastProvider.showError(e.getMessage());
                                buttonSend.setEnabled(true);
                            }
                        });
                    }

                }
            }).start();
        } else {
            // A null or empty list is replaced with a fresh ArrayList before the comment is added.
            if (ticket.comments == null || ticket.comments.isEmpty())
                ticket.comments = new ArrayList<TicketComment>();
            // The comment goes into the ticket's list as well as the adapter, so local-only
            // comments stay on the ticket object itself.
            ticket.comments.add(ticketComment);
            adapter.add(ticketComment);
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(adapter.getPosition(ticketComment));
            newMessage.setText("");
            buttonSend.setEnabled(true);
        }
    }

    /**
     * Draws each comment as a row of user, text and date. The resource id 0 given to the
     * superclass is never used, because getView inflates the row layout itself.
     */
    final class TicketCommentsAdapter extends ArrayAdapter<TicketComment> {

        /**
         * Day/month/four-digit year, followed by 24-hour hours and minutes.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        public TicketCommentsAdapter() {
            super(TicketCommentsFragment.this.getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TicketComment item = getItem(position);
            // Rows are recycled. A new row is inflated, and its text views are cached in a
            // ViewHolder tag, only when convertView is null; reused rows read the holder back from
            // the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ticket_comment_row, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.user = ViewUtils.getTextView(convertView, R.id.user);
                viewHolder.message = ViewUtils.getTextView(convertView, R.id.message);
                viewHolder.date = ViewUtils.getTextView(convertView, R.id.date);

                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.user.setText(item.user);
            viewHolder.message.setText(item.text);
            try {
                viewHolder.date.setText(dateFormat.format(item.getDate()));
            } catch (ParseException e) {
                viewHolder.date.setText(dateFormat.format(deviceManager.getCurrentRealDate()));
            }

            return convertView;
        }

        private class ViewHolder {
            TextView user, message, date;
        }
    }

    final class OnSendListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final String message = newMessage.getText().toString();
            // Empty text is ignored, but text made only of spaces is not empty and is sent.
            if (!TextUtils.isEmpty(message)) {
                deviceManager.hideKeyboard(newMessage);
                sendMessage(message);
            }
        }
    }
}
