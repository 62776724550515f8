/*
 * Dialog listing the comments attached to one field of a custom instance, sorted by creation date,
 * with an input row for sending a new one. The content view is built in onCreateDialog, so
 * commentEnabled and mTitle must be set before the dialog is created. Sending runs in an AsyncTask
 * that disables the input and sends through CommentsSender. On return it either appends the new
 * comment and scrolls to it or shows the error as a toast. Comments are drawn indented to
 * alternating sides, switching when the author changes.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.delegates.CommentsSender;
import com.lanberix.streamline.co.ui.fragments.form.FormListFieldItem;
import com.lanberix.streamline.co.utils.COComparators;
import com.lanberix.streamline.co.utils.CODateTimeHelper;
import com.lanberix.streamline.co_core.CustomAttachment;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ToastProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.ToastProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CommentsDialogFragment extends BaseDialogFragment {

    String server;
    CustomInstance instance;
    FormListFieldItem fieldItem;
    /**
     * Decides whether the message input row is visible; read once when the content view is built.
     */
    private boolean commentEnabled;

    protected View view;
    protected ListView listView;
    CommentsAdapter adapter;
    EditText message;
    View buttonSend;

    public CommentsDialogFragment(String server, CustomInstance instance, FormListFieldItem fieldItem) {
        super(JournalDialogFragment.class);
        this.server = server;
        this.instance = instance;
        this.fieldItem = fieldItem;
    }

    protected CustomViewDialogFragment.OnButtonListener onButtonListener;

    public void setOnButtonListener(CustomViewDialogFragment.OnButtonListener onButtonListener) {
        this.onButtonListener = onButtonListener;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return true;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public View getFocusedView() {
        // The message field receives focus, and with needToShowKeyBoard returning true, the
        // keyboard.
        return message;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(getContentView());
        return dialog.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this runs before
        // the superclass creates the view; the transparent background removes the default window
        // background around the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_comments, null);

        View positive = ViewUtils.getSimpleView(view, R.id.buttonPositive);
        // Only the negative button is shown; the dialog has no positive action.
        ViewUtils.setVisible(positive, false);

        View buttonNeg = ViewUtils.getSimpleView(view, R.id.buttonNegative);
        ViewUtils.setVisible(buttonNeg, true);
        // Notifies the optional listener first, then hides the dialog through the dialog provider.
        buttonNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonListener != null) {
                    onButtonListener.onNegativeClick();
                }
                dialogProvider.hide(CommentsDialogFragment.this);
            }
        });

        message = (EditText) view.findViewById(R.id.textMessage);

        listView = (ListView) view.findViewById(R.id.listView);
        // The list is sorted in place and then handed to the adapter, which uses it as its backing
        // list.
        final List<CustomAttachment> list = instance.getCommentsForField(fieldItem.field.getId());
        Collections.sort(list, COComparators.attachmentsByCreatedDate());

        adapter = new CommentsAdapter(list);
        listView.setAdapter(adapter);
        scrollToLastMessage();

        TextView title = ViewUtils.getTextView(view, R.id.title);
        title.setMovementMethod(new ScrollingMovementMethod());
        title.setText(mTitle);

        View sendButton = view.findViewById(R.id.buttonSend);
        this.buttonSend = sendButton;
        sendButton.setOnClickListener(new SendClickListener());

        // GONE removes the input row entirely when commenting is disabled, so nothing can be sent.
        int visibility = commentEnabled ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.messageContainer).setVisibility(visibility);
        return view;
    }

    /**
     * Posted so the scroll runs after the list has laid out its rows, including a row just added.
     */
    void scrollToLastMessage() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(adapter.getCount() - 1);
            }
        });
    }

    public void setCommentEnabled(boolean commentEnabled) {
        this.commentEnabled = commentEnabled;
    }

    final class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Empty input is ignored and no task is started.
            if (message.getText().length() > 0) {
                new SendCommentTask(message.getText().toString()).execute();
            }
        }

    }

    /**
     * Sends off the main thread; the input and send button stay disabled for the whole round trip,
     * so the same text cannot be sent again while waiting.
     */
    final class SendCommentTask extends AsyncTask<Void, Void, Void> {

        private String comment;
        String error;
        CustomAttachment commentAttachment;

        SendCommentTask(String comment) {
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            message.setEnabled(false);
            buttonSend.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                CommentsSender commentsSender = new CommentsSender();
                commentAttachment = commentsSender.createAndSend(server, instance, fieldItem, comment);
            } catch (StatusException e) {
                error = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The dialog may have been dismissed while the send was running; then the result is
            // dropped and no views are touched.
            if (isAdded()) {
                if (error == null) {
                    message.setText("");
                    message.setEnabled(true);
                    buttonSend.setEnabled(true);
                    // Appended at the end of the list, past the range of messageAlignLeft, so it
                    // is drawn without side padding.
                    adapter.add(commentAttachment);
                    scrollToLastMessage();
                } else {
                    message.setEnabled(true);
                    buttonSend.setEnabled(true);
                    ToastProvider toastProvider = DependencyInjector.getInstance(ToastProviderImpl.class);
                    toastProvider.showError(error);
                }
            }
        }
    }

    /**
     * Draws each comment with its author, text, formatted date and a sync icon, indenting it to
     * one side by a side map computed once from the initial list.
     */
    class CommentsAdapter extends ArrayAdapter<CustomAttachment> {

        final class ViewHolder {
            TextView user;
            TextView msg;
            TextView date;
            ImageView status;
        }

        /**
         * One entry per comment present at construction, where true means left-aligned; comments
         * added later fall outside it.
         */
        private final boolean[] messageAlignLeft;
        SimpleDateFormat dateFormat;
        int messageOffset;

        CommentsAdapter(List<CustomAttachment> list) {
            super(getActivity(), 0, list);
            messageAlignLeft = new boolean[list.size()];
            String user;
            String prevUser = "";
            boolean currentAlignLeft = false;
            // Messages switch sides whenever the author changes or is unknown.
            for (int i = 0; i < messageAlignLeft.length; i++) {
                // Example with authors A, A, B, "", B: prevUser starts empty, so A flips to left,
                // and the second A stays left. B flips to right, the empty author flips to left
                // and resets prevUser to empty, and the last B therefore flips again to right.
                user = list.get(i).createdBy;
                if (user.equals("") || prevUser.equals("") || !user.equals(prevUser)) {
                    currentAlignLeft = !currentAlignLeft;
                    prevUser = user;
                }
                messageAlignLeft[i] = currentAlignLeft;
            }

            ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
            // The pattern comes from the app config; Locale.UK fixes month and day names
            // regardless of device language.
            dateFormat = new SimpleDateFormat(CODateTimeHelper.getCODateFormat(configProvider), Locale.UK);
            // Side indent in pixels, taken from the dp24 dimension.
            messageOffset = getResources().getDimensionPixelSize(R.dimen.dp24);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are inflated once and their child views cached in a ViewHolder tag for
            // reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.journal_message, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                viewHolder.msg = (TextView) convertView.findViewById(R.id.message);
                viewHolder.user = (TextView) convertView.findViewById(R.id.name);
                viewHolder.status = (ImageView) convertView.findViewById(R.id.iconJournalStatus);
                convertView.setTag(viewHolder);
            }

            CustomAttachment comment = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.msg.setText(comment.text);
            holder.date.setText(dateFormat.format(comment.createdAt));
            holder.user.setText(comment.createdBy);
            // The icon shows whether the comment has reached the server yet.
            holder.status.setImageResource(comment.isSyncedWithServer() ? R.drawable.ic_submit : R.drawable.ic_offline_submit);

            // A left-aligned message gets its indent on the right and a right-aligned one on the
            // left. Rows beyond the precomputed map, such as comments sent from this dialog, get
            // no indent. Padding is set on every call because recycled rows keep their previous
            // padding.
            if (position < messageAlignLeft.length) {
                if (messageAlignLeft[position]) {
                    convertView.setPadding(0, 0, messageOffset, 0);
                } else {
                    convertView.setPadding(messageOffset, 0, 0, 0);
                }
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            return convertView;
        }
    }
}
