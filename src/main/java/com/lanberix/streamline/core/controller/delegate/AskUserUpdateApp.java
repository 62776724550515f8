/*
 * Shows a non-cancelable "new version available" dialog on the activity's UI thread. The message
 * comes from the injected update manager unless a non-empty custom message was set. Callers set
 * the credentials and message first, then call start. The posted task copies both values at that
 * moment, so later setter calls don't change a dialog already posted. The positive button starts
 * an update task with the copied credentials.
 */
package com.lanberix.streamline.core.controller.delegate;

import android.app.Activity;
import android.text.TextUtils;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.DialogProvider;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.LastLoggedUserCredentials;
import com.lanberix.streamline.core.controller.provider.DialogProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.task.UpdateAppManager;
import com.lanberix.streamline.ui.dialog.CustomViewDialogFragment;
import com.lanberix.streamline.ui.dialog.DialogFragmentBuilderFactory;
import com.lanberix.streamline.ui.dialog.SimpleDialogFragment;

public class AskUserUpdateApp{

    private String customMessage;
    private LastLoggedUserCredentials credentials;

    /**
     * A null activity does nothing. Any exception thrown while posting is swallowed, so the dialog
     * can fail to appear without any report.
     */
    public void start(final Activity activity){
        if(activity != null){
            try{
                activity.runOnUiThread(new ShowDialogTask(credentials, customMessage));
            }
            catch(Exception ignored){
            }
        }
    }

    public void setCredentials(LastLoggedUserCredentials lastLoggedUserCredentials){
        credentials = lastLoggedUserCredentials;
    }

    public void setCustomMessage(String customMessage){
        this.customMessage = customMessage;
    }

    /**
     * Static nested class, so it holds no reference to the outer instance and works only from the
     * values passed to its constructor.
     */
    private static class ShowDialogTask implements Runnable{

        private String customMessage;
        private LastLoggedUserCredentials credentials;

        ShowDialogTask(LastLoggedUserCredentials credentials, String customMessage){
            this.customMessage = customMessage;
            this.credentials = credentials;
        }

        @Override
        public void run(){

            L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);

            UpdateAppManager updateAppManager = DependencyInjector.getInstance(UpdateAppManager.class);
            String message;

            // A null or empty custom message falls back to the update manager's text; for example,
            // "" shows the manager message.
            if(TextUtils.isEmpty(customMessage)){
                message = updateAppManager.getUpdateDialogMessage();
            } else{
                message = customMessage;
            }

            SimpleDialogFragment dialogFragment = DialogFragmentBuilderFactory
                    .create()
                    .setTitle(l10n.getStringFor(R.string.new_version_available))
                    .setVisualValue(message)
                    .setCancelable(false)
                    .makePositiveButton(l10n.getStringFor(R.string.ok))
                    .makeNegativeButton(l10n.getStringFor(R.string.no))
                    .setOnButtonListener(new CustomViewDialogFragment.SimpleButtonListener(){
                        // Only the positive click is overridden; the negative button keeps the
                        // base listener's behavior.
                        @Override
                        public void onPositiveClick(){
                            new UpdateAppTask().runWithCredentials(credentials, null);
                        }
                    }).build();

            final DialogProvider dialogProvider = DependencyInjector.getInstance(DialogProviderImpl.class);
            // The dialog is shown through the injected dialog provider under the tag
            // "update_version_dialog".
            dialogProvider.show(dialogFragment, "update_version_dialog");
        }
    }
}
