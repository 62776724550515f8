/*
 * A dialog that shows an editable text prefilled with a description and passes the edited text to
 * a listener when the send button is pressed. onCreateDialog wraps the view built by
 * getContentView in an AlertDialog, and onCreateView strips the window's title and background. The
 * cancel button only hides the dialog; the send button hides it and reports the text only when
 * something new was entered.
 */
package com.lanberix.streamline.co.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.lanberix.streamline.R;
import com.lanberix.streamline.ui.dialog.BaseDialogFragment;
import com.lanberix.streamline.utils.ViewUtils;

public class DescriptionDialogFragment extends BaseDialogFragment {

    protected View view;

    EditText message;

    private String desc;
    View buttonSend;

    private SendNewDescriptionListener listener;


    /**
     * desc is both the initial text of the input and the baseline the send handler compares
     * against, so sending back unchanged text produces no callback.
     */
    public DescriptionDialogFragment(String desc) {
        super(DescriptionDialogFragment.class);
        this.desc = desc;
    }

    public void setSendNewDescriptionListener(SendNewDescriptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public View getFocusedView() {
        // message is assigned in getContentView, so this returns null until the dialog has been
        // created.
        return message;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Window features have to be requested before the window's content is set, so this runs
        // ahead of super.onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // ColorDrawable(0) is fully transparent, so only the inflated layout's own background is
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return super.onCreateView(inflater, container, bundle);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getContentView());
        return builder.create();
    }

    public View getContentView() {
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_description, null);
        // The positive button is hidden because buttonSend takes its place; the negative button
        // acts as cancel.
        ViewUtils.setVisible(ViewUtils.getSimpleView(view, R.id.buttonPositive), false);
        View buttonNegative = ViewUtils.getSimpleView(view, R.id.buttonNegative);
        ViewUtils.setVisible(buttonNegative, true);

        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel hides the dialog without notifying the listener.
                dialogProvider.hide(DescriptionDialogFragment.this);
            }
        });

        message = (EditText) view.findViewById(R.id.textMessage);
        message.setText(desc);
        buttonSend = view.findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new SendClickListener());
        view.findViewById(R.id.messageContainer).setVisibility(View.VISIBLE);
        return view;
    }

    public interface SendNewDescriptionListener {
        void onNewDescriptionSend(String desc);
    }

    public class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is hidden on every send click, but the listener fires only for non-empty
            // text that differs from desc: with desc "abc", entering "abc" or "" sends nothing,
            // while "abd" sends "abd".
            dialogProvider.hide(DescriptionDialogFragment.this);
            if (listener != null && message.getText().length() > 0 && !message.getText().toString().equals(desc))
                listener.onNewDescriptionSend(message.getText().toString());
        }
    }

}
