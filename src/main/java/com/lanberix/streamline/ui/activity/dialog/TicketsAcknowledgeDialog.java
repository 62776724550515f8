/*
 * Lock-screen dialog activity that shows the ticket named by the ticket_id extra as a key/value
 * table and lets the user accept it or go on to give a decline reason. onCreate wires both
 * buttons, looks up the ticket through TicketProvider, and closes at once if the ticket is gone.
 * Otherwise addRow appends one row for each filled-in field. Accepting hands the ticket to
 * TicketProvider on a separate thread. Declining asks TicketProvider to show the reason dialog.
 */
package com.lanberix.streamline.ui.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.TicketProvider;
import com.lanberix.streamline.core.model.Ticket;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.utils.ViewUtils;

import java.text.SimpleDateFormat;

public class TicketsAcknowledgeDialog extends Activity {
    public static final String KEY_TICKET_ID = "ticket_id";

    protected Logger log = LoggerFactory.getLogger(TicketsAcknowledgeDialog.class);

    /**
     * Container that addRow fills; it is set in onCreate before any row is added.
     */
    protected TableLayout tableLayout;

    protected Ticket ticket;

    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;

    @Dependency
    TicketProvider ticketProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        setContentView(R.layout.tickets_acknowledge_dialog);

        tableLayout = findViewById(R.id.table);

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        // Listeners are attached before the ticket check, so unlike in the decline dialog they are
        // set even when the activity then finishes.
        findViewById(R.id.buttonPositive).setOnClickListener(buttonClickListener);
        findViewById(R.id.buttonNegative).setOnClickListener(buttonClickListener);

        int ticketId = getIntent().getIntExtra(KEY_TICKET_ID, -1);

        ticket = ticketProvider.getAcknowledgeTicket(ticketId);

        if(ticket == null) {
            log.toDebug("Ticket was lost after app was killed");
            finish();
            // finish alone does not end onCreate, so the return keeps the code below from reading
            // fields of a null ticket.
            return;
        }

        // TextUtils.isEmpty is true for both null and "", so each optional field adds a row only
        // when it has text. Rows appear in this order: title, site id, site name, due date,
        // severity, project id.
        if(!TextUtils.isEmpty(ticket.title))
            addRow(l10n.getStringFor(R.string.title), ticket.title);

        if(!TextUtils.isEmpty(ticket.siteId))
            addRow(l10n.getStringFor(R.string.site_id), ticket.siteId);

        if(!TextUtils.isEmpty(ticket.siteName))
            addRow(l10n.getStringFor(R.string.site_name), ticket.siteName);

        if(ticket.dueDate != null) {
            // This is a 24-hour clock with no year, in the device's default locale
            // and time zone. For example, 14:05 on March 7 shows as "14:05 03/07".
            String p = "HH:mm MM/dd";
            SimpleDateFormat sdf = new SimpleDateFormat(p);

            addRow(l10n.getStringFor(R.string.due_date), sdf.format(ticket.dueDate));
        }

        if(!TextUtils.isEmpty(ticket.severity))
            addRow(l10n.getStringFor(R.string.severity), ticket.severity);

        if (!TextUtils.isEmpty(ticket.project_id))
            addRow(l10n.getStringFor(R.string.project_id_key), ticket.project_id);
    }

    /**
     * Inflates one table_row layout with no parent, fills its key and value TextViews, and appends
     * the row to the end of tableLayout, so rows appear in the order they are added.
     */
    protected void addRow(String key, String value) {
        TableRow tableRow = (TableRow) LayoutInflater.from(this).
                inflate(R.layout.table_row, null);
        TextView textViewKey = ViewUtils.getTextView(tableRow, R.id.key);
        TextView textViewValue = ViewUtils.getTextView(tableRow, R.id.value);

        textViewKey.setText(key);
        textViewValue.setText(value);

        tableLayout.addView(tableRow);
    }

    final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonPositive: {
                    log.toInfo("Ticket acknowledge dialog `YES` button clicked");

                    // acceptTicket runs on a new thread and finish is called without waiting for
                    // it. The dialog closes at once, and the outcome of the call is not reported
                    // here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ticketProvider.acceptTicket(ticket);
                        }
                    }).start();
                    finish();
                }
                break;

                case R.id.buttonNegative: {
                    log.toInfo("Ticket acknowledge dialog `NO` button clicked");

                    // Shows the reason dialog before finishing. That dialog's negative button in
                    // turn shows this acknowledge dialog again.
                    ticketProvider.showReasonDialog(ticket);

                    TicketsAcknowledgeDialog.this.finish();
                }
                break;
            }
        }
    }
}
