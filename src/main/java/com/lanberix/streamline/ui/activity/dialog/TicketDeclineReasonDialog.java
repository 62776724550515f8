/*
 * Lock-screen dialog activity that collects a free-text reason for declining the ticket named by
 * the ticket_id extra. The ticket is looked up through TicketProvider, and if none is found the
 * activity closes before any listener is attached. The positive button declines the ticket with
 * the typed reason. The negative button returns to the acknowledge dialog.
 */
package com.lanberix.streamline.ui.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.domain.Logger;

public class TicketDeclineReasonDialog extends Activity {
    public static final String KEY_TICKET_ID = "ticket_id";

    protected Logger log = LoggerFactory.getLogger(TicketDeclineReasonDialog.class);

    protected Ticket ticket;

    protected EditText reason;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency
    TicketProvider ticketProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection must come first because ticketProvider is used later in onCreate to look up
        // the ticket.
        DependencyInjector.injectDependency(this);

        super.onCreate(savedInstanceState);

        // Allow app to appear over the lock screen
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tickets_decline_reason_dialog);

        // A missing extra gives -1. Whatever getAcknowledgeTicket returns for that id, a null
        // result is handled just below.
        int ticketId = getIntent().getIntExtra(KEY_TICKET_ID, -1);
        ticket = ticketProvider.getAcknowledgeTicket(ticketId);
        if (ticket == null) {
            // finish does not end onCreate, so the return is needed to stop wiring views for a
            // null ticket.
            finish();
            return;
        }

        // The layout's message view is the editable field that holds the reason.
        reason = findViewById(R.id.message);

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        findViewById(R.id.buttonPositive).setOnClickListener(buttonClickListener);
        findViewById(R.id.buttonNegative).setOnClickListener(buttonClickListener);
    }

    final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonPositive: {
                    log.toInfo("Ticket decline reason dialog `YES` button clicked");

                    // An empty reason leaves the dialog open and does nothing, so a decline is
                    // sent only with some text. Whitespace alone still counts as text, because
                    // isEmpty does not trim.
                    if(!reason.getText().toString().isEmpty()) {
                        ticketProvider.declineTicket(ticket, reason.getText().toString());
                        finish();
                    }
                }
                break;

                case R.id.buttonNegative: {
                    log.toInfo("Ticket decline reason dialog `NO` button clicked");

                    // The acknowledge dialog is shown again before this one finishes, so backing
                    // out returns the user to the accept-or-decline choice.
                    ticketProvider.showAcknowledgeDialog(ticket);

                    TicketDeclineReasonDialog.this.finish();
                }
                break;
            }
        }
    }
}
