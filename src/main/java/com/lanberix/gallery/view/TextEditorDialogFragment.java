/*
 * Shows an AlertDialog with one EditText, prefilled from the fragment arguments and reporting
 * every edit to a callback. getInstance puts the starting text in the arguments but keeps the
 * callback only in a field of that instance. The null checks cover an instance whose callback was
 * never set or was cleared in onDestroy. OK just closes the dialog, because the text has already
 * been delivered.
 */
package com.lanberix.gallery.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * Edits the text of a text entity. Every change is passed to the callback at once, so the entity
 * on the MotionView follows the typing.
 */
public class TextEditorDialogFragment extends DialogFragment {

    /**
     * Key for the starting text in the fragment's argument bundle.
     */
    private static final String ARG_TEXT = "editor_text_arg";

    public interface OnTextLayerCallback {
        void textChanged(@NonNull String text);
    }

    private OnTextLayerCallback callback;

    public static TextEditorDialogFragment getInstance(String textValue, OnTextLayerCallback callback) {
        TextEditorDialogFragment fragment = new TextEditorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, textValue);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // With no arguments or no stored text, the editor opens empty.
        String text = getArguments() != null ? getArguments().getString(ARG_TEXT) : null;
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the existing text so typing appends.
            editText.setSelection(text.length());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so the callback gets the full current text, not the change
                // alone.
                if (callback != null) {
                    callback.textChanged(s.toString());
                }
            }
        });

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no separate apply step and no cancel button. The last text
                        // delivered is the one that stays.
                        dialog.dismiss();
                    }
                })
                .create();
        if (dialog.getWindow() != null) {
            // Asks for the keyboard to show as soon as the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // After destruction no further edits reach the caller, and the fragment no longer
        // references it.
        callback = null;
        super.onDestroy();
    }
}
