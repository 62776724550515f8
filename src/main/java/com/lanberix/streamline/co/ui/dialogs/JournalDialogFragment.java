/*
 * A dialog that lists journal messages as a thread, with an optional text input and two buttons.
 * The message list is saved in onSaveInstanceState and restored in onCreateDialog before the
 * content view and its adapter are built. The adapter works out once, at construction, which side
 * each message sits on, switching sides when the author changes, and getView turns that into
 * padding. Both buttons report to an optional OnButtonListener and then hide the dialog.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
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

import com.lanberix.streamline.R;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JournalDialogFragment extends BaseDialogFragment {

    protected View view;
    protected ListView listView;
    protected String textMessage;
    protected String positiveButtonText = "";
    protected String negativeButtonText = "";
    /**
     * When true, the text input is hidden and only the message list is shown.
     */
    protected boolean readOnly;
    protected List<JournalListItem> messages;
    protected CustomViewDialogFragment.OnButtonListener onButtonListener;

    public JournalDialogFragment() {
        // Starts with an empty list; when the fragment is recreated with saved state,
        // onCreateDialog replaces it with the restored one.
        this(new ArrayList<JournalListItem>());
    }

    public JournalDialogFragment(List<JournalListItem> messages) {
        super(JournalDialogFragment.class);
        this.messages = messages;
        this.positiveButtonText = l10n.getStringFor(R.string.ok);
        this.negativeButtonText = l10n.getStringFor(R.string.no);
    }

    public void setTextMessage(String message) {
        this.textMessage = message;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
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
        // view is assigned in getContentView, so calling this earlier throws NullPointerException.
        return view.findViewById(R.id.textMessage);
    }

    public String getEnteredMessage() {
        // The textMessage view is cast to EditText here, so the layout must declare it as one.
        EditText textView = (EditText) view.findViewById(R.id.textMessage);
        return textView.getText().toString();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The restore has to happen before getContentView, because the adapter is built from
        // messages there.
        if (savedInstanceState != null && savedInstanceState.containsKey("journalMessages")) {
            messages = (List<JournalListItem>) savedInstanceState.getSerializable("journalMessages");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getContentView());
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copying into an ArrayList stores a Serializable list whatever list type was passed to
        // the constructor.
        outState.putSerializable("journalMessages", new ArrayList<JournalListItem>(messages));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, bundle);
    }

    public View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.journal_dialog, null);
        View buttonNegative = ViewUtils.getSimpleView(view, R.id.buttonNegative);
        View buttonPositive = ViewUtils.getSimpleView(view, R.id.buttonPositive);
        ViewUtils.setVisible(buttonNegative, true);
        ViewUtils.setVisible(buttonPositive, true);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeButtonClick();
            }
        });
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                positiveButtonClick();
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.textMessage);
        textView.setText(textMessage);
        ViewUtils.setVisible(textView, !readOnly);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new JournalMessageAdapter(messages));
        // Posted so the selection is applied once the list is laid out, scrolling to the newest
        // message; with an empty list the position is -1.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(messages.size() - 1);

            }
        });
        TextView title = ViewUtils.getTextView(view, R.id.title);
        title.setMovementMethod(new ScrollingMovementMethod());
        // mTitle comes from BaseDialogFragment.
        title.setText(mTitle);

        return view;
    }

    protected void positiveButtonClick() {
        // The listener is notified before the dialog is hidden; without one, the button only hides
        // it.
        if (onButtonListener != null) {
            onButtonListener.onPositiveClick();
        }
        dialogProvider.hide(this);
    }

    protected void negativeButtonClick() {
        if (onButtonListener != null) {
            onButtonListener.onNegativeClick();
        }
        dialogProvider.hide(this);
    }

    public void setOnButtonListener(CustomViewDialogFragment.OnButtonListener listener) {
        onButtonListener = listener;
    }

    public static class JournalListItem implements Serializable {

        public String userName;
        public String journalMessage;
        public String createDate;
        public boolean isSync;

        public JournalListItem(String journalMessage, String createDate, String userName, boolean isSync) {
            this.journalMessage = journalMessage;
            this.createDate = createDate;
            this.userName = userName;
            this.isSync = isSync;
        }
    }

    class JournalMessageAdapter extends ArrayAdapter<JournalListItem> {

        /**
         * One flag per item, fixed at construction; getView gives rows beyond this array no
         * padding.
         */
        private final boolean[] messageAlignLeft;

        public JournalMessageAdapter(List<JournalListItem> items) {
            super(getActivity(), 0, items);
            messageAlignLeft = new boolean[items.size()];
            boolean lastAlignLeft = false;
            String lastUser = "";
            // Alignment switches sides whenever the author changes or is unknown
            for (int i = 0; i < messageAlignLeft.length; i++) {
                String currUser = items.get(i).userName;
                // A null userName throws NullPointerException here. Example with authors A, A, B,
                // "", "": A flips false to true, the second A keeps true, B flips to false, and
                // each empty author flips again, giving true, true, false, true, false.
                if (currUser.equals("") || lastUser.equals("") || !currUser.equals(lastUser)) {
                    lastAlignLeft = !lastAlignLeft;
                    lastUser = currUser;
                }
                messageAlignLeft[i] = lastAlignLeft;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder caches the child views on a newly inflated row, so recycled rows skip the
            // lookups.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.journal_message, null);
                ViewHolder holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.msg = (TextView) convertView.findViewById(R.id.message);
                holder.user = (TextView) convertView.findViewById(R.id.name);
                holder.status = (ImageView) convertView.findViewById(R.id.iconJournalStatus);
                convertView.setTag(holder);

            }
            final JournalListItem message = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.msg.setText(message.journalMessage);
            holder.date.setText(message.createDate);
            holder.user.setText(message.userName);
            // Synced messages get the submit icon; unsynced ones get the offline variant.
            holder.status.setImageResource(message.isSync ? R.drawable.ic_submit : R.drawable.ic_offline_submit);
            if (position < messageAlignLeft.length) {
                // Left-aligned messages get dp24 of right padding and the others dp24 of left
                // padding, so consecutive authors sit on opposite sides.
                if (messageAlignLeft[position]) {
                    convertView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.dp24), 0);
                } else {
                    convertView.setPadding(getResources().getDimensionPixelSize(R.dimen.dp24), 0, 0, 0);
                }
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            return convertView;
        }

        final class ViewHolder {
            TextView msg;
            TextView user;
            TextView date;
            ImageView status;
        }
    }
}
