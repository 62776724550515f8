/*
 * Offers a choice between connecting an existing unit and adding a new one, in a dialog with no
 * title bar. Cancel only hides the dialog through dialogProvider. Connect and Add new share
 * ButtonClickListener. Each of those two hides the dialog and then passes the clicked button to
 * the one listener given at construction, so that listener tells the two apart by the view it
 * receives.
 */
package com.lanberix.streamline.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanberix.streamline.R;
import com.lanberix.streamline.utils.ViewUtils;

public class InventoryAddUnitDialog extends BaseDialogFragment {

    /**
     * May be null; the button handlers then only hide the dialog.
     */
    protected View.OnClickListener listener;

    public InventoryAddUnitDialog(View.OnClickListener listener) {
        super(InventoryAddUnitDialog.class);
        this.listener = listener;
    }

    @Override
    public boolean needToShowKeyBoard() {
        return false;
    }

    @Override
    protected void injectDependencies() {

    }

    @Override
    public View getFocusedView() {
        return getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // Window.requestFeature has to be called before content is attached to the window, so this
        // runs before the layout is inflated and returned.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.inventory_add_unit_dialog, container, false);

        ViewUtils.getButton(view, R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.toInfo("'Cancel' btn clicked");

                dialogProvider.hide(InventoryAddUnitDialog.this);
            }
        });
        ViewUtils.getButton(view, R.id.connect).setOnClickListener(new ButtonClickListener("Connect"));
        ViewUtils.getButton(view, R.id.addNew).setOnClickListener(new ButtonClickListener("Add new"));

        return view;
    }

    /**
     * The name is used only in the log line. The button behaviour comes from the shared outer
     * listener, which receives the same View v that was clicked.
     */
    final class ButtonClickListener implements View.OnClickListener {

        private String name;

        ButtonClickListener(String name) {
            this.name = name;
        }

        @Override
        public void onClick(View v) {
            log.toInfo(String.format("'%s' btn clicked", this.name));

            // The dialog is hidden before the outer listener runs, so the listener is called after
            // the dialog has already been dismissed.
            dialogProvider.hide(InventoryAddUnitDialog.this);
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
