/*
 * Runs a fixed set of connection diagnostics on demand and shows each result as a key/value row in
 * a table, also writing them into an HTML file that the user can share. Item objects are queued in
 * the items list when the view is created, and each one computes its own label and value. Pressing
 * the start button, or the restart menu entry, clears the table and launches
 * ConnectionCheckerProcess. That task calls every item's getValue on a background thread, appends
 * rows to the table through the UI thread and builds the HTML text, which it saves at the end. The
 * isStarted flag decides whether the send and restart menu entries are shown.
 */
package com.lanberix.streamline.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.entity.PingContainer;
import com.lanberix.streamline.core.entity.TraceRouteContainer;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.domain.entity.serialized.Position;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.navigation.AboveFragment;
import com.lanberix.streamline.ui.dialog.ProgressTaskDialog;
import com.lanberix.streamline.utils.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment with Connection Checker
 *
 */
public class ConnectionCheckerFragment extends AboveFragment {

    @Dependency(type = ConfigProviderImpl.class)
    protected ConfigProvider configProvider;
    @Dependency(type = DeviceManagerImpl.class)
    protected DeviceManager deviceManager;
    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;
    @Dependency(type = MultiServerProviderImpl.class)
    protected MultiServerProvider serverProvider;

    /**
     * Looked up once, when the fragment object is constructed; the location, cell and signal items
     * each ask it for the actual position at the moment their value is computed.
     */
    private PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();

    /**
     * Stays null until a run has finished and picked a log file name; sendFile checks it before it
     * touches storage.
     */
    protected String fileName;
    /**
     * Set by startConnectionChecker and cleared in onDestroyView; isMenuItemAvailable reads it so
     * the send and restart entries appear only once a check has been started.
     */
    protected boolean isStarted = false;

    /**
     * Captured once in onActivityCreated and shared by the date and timezone items, so a restart
     * reports the same moment again, while the log file name reads a fresh date each time it is
     * built.
     */
    protected Date currentDate;

    /**
     * The order of this list is the order of the table rows, the HTML rows and the progress steps.
     */
    protected ArrayList<ConnectionCheckerItem> items = new ArrayList<>();
    protected Button buttonStart;
    protected ScrollView scrollView;
    protected TableLayout table;

    public ConnectionCheckerFragment() {
        super(ConnectionCheckerFragment.class);
    }

    @Override
    public String getTitle() {
        return l10n.getStringFor(R.string.connection_checker);
    }

    @Override
    public int getActionBarMenuID() {
        return R.menu.connection_checker;
    }

    @Override
    public boolean isMenuItemAvailable(MenuItem item) {
        // The overflow, send and restart entries fall through to one shared result; any other item
        // id stays available.
        switch (item.getItemId()) {
            case R.id.menu_connection_checker_overflow:
            case R.id.menu_connection_checker_send_support:
            case R.id.menu_connection_checker_send_using:
            case R.id.menu_connection_checker_restart:
                return isStarted;
            default:
                return true;
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_connection_checker_send_support:
                log.toInfo("`Send to support` btn clicked");
                break;

            case R.id.menu_connection_checker_send_using:
                log.toInfo("`Send using` btn clicked");
                sendFile();
                break;

            case R.id.menu_connection_checker_restart:
                log.toInfo("`Restart` btn clicked");
                startConnectionChecker();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Must run before the first check, because the date and timezone items format this value
        // and cannot handle it being unset.
        currentDate = deviceManager.getCurrentRealDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.connection_checker_fragment, container, false);
        table = ViewUtils.getTableLayout(view, R.id.table);
        scrollView = ViewUtils.getScrollView(view, R.id.scrollView);
        buttonStart = ViewUtils.getButton(view, R.id.buttonStart);
        buttonStart.setOnClickListener(new ButtonStartClickListener());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the flag hides the send and restart entries again for a view created later.
        isStarted = false;
    }

    /**
     * Each call appends new anonymous items, so the call order here fixes the order of rows in
     * both the table and the file.
     */
    protected void populateItems() {
        addDateItem();
        addTimezoneItem();
        addAppVersionItem();
        addIPItem();
        addLocationItem();
        addCellItem();
        addSignalItem();
        addDeviceFirmwareItem();
        addDeviceModelItem();
        addHostItem();
        addPortItem();
        addNetworkTypeItem();
        addMSISDNItem();
        addPingItem();
        addTraceRouteItem();
        addBandwidthItem();
    }

    protected void addDateItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.date);
            }

            @Override
            public String getValue() {
                // Renders day, month and year with dashes, for example 05-03-2024 style text with
                // the day first.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                return format.format(currentDate);
            }
        });
    }

    protected void addTimezoneItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.timezone);
            }

            @Override
            public String getValue() {
                // "Z" gives the numeric offset, such as +0100, and "z" gives the short zone name
                // in parentheses after it.
                SimpleDateFormat format = new SimpleDateFormat("Z (z)");
                return format.format(currentDate);
            }
        });
    }

    protected void addAppVersionItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.client_version);
            }

            @Override
            public String getValue() {
                return deviceManager.getApplicationVersion();
            }
        });
    }

    protected void addIPItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.ip);
            }

            @Override
            public String getValue() {
                // Both catch branches mark the row as failed and show the localized not-available
                // text in place of an address, so the run continues.
                String ip;
                try {
                    ip = deviceManager.getIPAddress();
                } catch (SocketException e) {
                    withFail = true;
                    ip = l10n.getStringFor(R.string.not_available);
                    log.toError(e);
                } catch (IllegalStateException e) {
                    withFail = true;
                    ip = l10n.getStringFor(R.string.not_available);
                    log.toError(e);
                }
                return ip;
            }
        });
    }

    protected void addLocationItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.location);
            }

            @Override
            public String getValue() {
                Position currentPosition = positionsRepository.getActualPosition();
                double latitude = currentPosition.getLatitude();
                double longitude = currentPosition.getLongitude();
                // %f prints six decimal places, and because no locale is passed, the decimal
                // separator follows the device's default locale.
                return String.format("lat %f; long %f", latitude, longitude);
            }
        });
    }

    protected void addCellItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.cell_id);
            }

            @Override
            public String getValue() {
                Position actualPosition = positionsRepository.getActualPosition();
                return actualPosition.getCell();
            }
        });
    }

    protected void addSignalItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.signal_strength);
            }

            @Override
            public String getValue() {
                Position actualPosition = positionsRepository.getActualPosition();
                // Turns the stored reading into the shown number linearly, with each unit adding
                // 2: a stored 20 gives 20 * 2 - 113 = -73, and 0 gives -113.
                int rssi = actualPosition.getRssi() * 2 - 113;
                return String.valueOf(rssi);
            }
        });
    }

    protected void addDeviceFirmwareItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.connection_checker_key_device_firmware);
            }

            @Override
            public String getValue() {
                // Reports the platform release string from Build rather than asking the device
                // manager.
                return Build.VERSION.RELEASE;
            }
        });
    }

    protected void addDeviceModelItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.connection_checker_key_device_model);
            }

            @Override
            public String getValue() {
                return deviceManager.getDeviceModel();
            }
        });
    }

    protected void addHostItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.host);
            }

            @Override
            public String getValue() {
                // Reads the host after doInBackground has refreshed the server configuration, so
                // it matches the host that the ping and traceroute items use.
                return serverProvider.getDefaultHost();
            }
        });
    }

    protected void addPortItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.port);
            }

            @Override
            public String getValue() {
                return String.valueOf(serverProvider.getDefaultPort());
            }
        });
    }

    protected void addNetworkTypeItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.network_type);
            }

            @Override
            public String getValue() {
                return deviceManager.getNetworkType();
            }
        });
    }

    protected void addMSISDNItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            public String getKey() {
                return l10n.getStringFor(R.string.connection_checker_key_msisdn);
            }

            @Override
            public String getValue() {
                // Catching Throwable means any failure in the lookup, including a runtime or
                // security exception, gives a red row with the localized not-found text instead of
                // ending the run.
                String msisdn;
                try {
                    msisdn = deviceManager.getPhoneNumber();
                } catch (Throwable throwable) {
                    withFail = true;
                    msisdn = l10n.getStringFor(R.string.connection_checker_msisdn_not_found);
                    log.toError(throwable);
                }
                return msisdn;
            }
        });
    }

    protected void addPingItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            String getKey() {
                return l10n.getStringFor(R.string.ping);
            }

            @Override
            String getValue() {
                String host = serverProvider.getDefaultHost();
                int port = serverProvider.getDefaultPort();

                // Both host and port come from the server provider, so this probes the same
                // endpoint as the host and port rows.
                PingContainer pingContainer = deviceManager.makePing(host, port);
                log.toDebug(String.format("Ping finished with next data: %s", pingContainer.toString()));
                // %d%% prints the loss as a number followed by a literal percent sign, e.g. Sent =
                // 4, Received = 3, 25% loss.
                String result = "Ping statistics for %s:\r\n" +
                        "Packets: Sent = %d, Received = %d, %d%% loss)";
                result = String.format(result, host,
                        pingContainer.getCountPackets(), pingContainer.getCountReceived(), pingContainer.getPercentLost());
                // The statistics text is built first and then replaced by the fixed message when
                // the container reports failure; withFail is left unset, so this row keeps the
                // normal color.
                if (pingContainer.isFailed()) {
                    result = "Ping can`t be executed";
                }
                log.toDebug(String.format("Execute ping have a next result: %s", result));
                return result;
            }
        });
    }

    protected void addTraceRouteItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            String getKey() {
                return l10n.getStringFor(R.string.trace_route);
            }

            @Override
            String getValue() {
                String result = "";
                try {
                    List<TraceRouteContainer> containers = deviceManager.makeTraceRoute(serverProvider.getDefaultHost());
                    StringBuilder stringBuilder = new StringBuilder();
                    // Joins the hops with newlines but adds none after the last one; an empty hop
                    // list produces an empty string.
                    for (int i = 0; i < containers.size(); i++) {
                        TraceRouteContainer traceRouteContainer = containers.get(i);
                        stringBuilder.append(traceRouteContainer);
                        if (i < containers.size() - 1) {
                            stringBuilder.append("\n");
                        }
                    }
                    result = stringBuilder.toString();
                } catch (Exception e) {
                    log.toError(e);
                    result = "Traceroute can`t be execute";
                }
                return result;
            }
        });
    }

    protected void addBandwidthItem() {
        items.add(new ConnectionCheckerItem() {
            @Override
            String getKey() {
                return l10n.getStringFor(R.string.bandwidth);
            }

            @Override
            String getValue() {
                return deviceManager.getConnectionBandwidth();
            }
        });
    }

    protected void startConnectionChecker() {
        isStarted = true;
        // Clearing the rows before starting the task keeps a restart from stacking new rows under
        // the old ones.
        table.removeAllViews();
        // The items themselves are not rebuilt, so a restart computes every value again from the
        // same item objects.
        new ConnectionCheckerProcess().execute();
    }

    /**
     * Called from the background task: the row is inflated and filled on that thread, and only the
     * attach to the table is posted to the UI thread.
     */
    protected void addTableRow(String key, String value, boolean withFail) {
        final TableRow row = (TableRow) LayoutInflater.from(getActivity())
                .inflate(R.layout.table_row, null);
        TextView keyView = ViewUtils.getTextView(row, R.id.key);
        TextView valueView = ViewUtils.getTextView(row, R.id.value);
        // Only failed values are recolored; normal rows keep the color from the row layout.
        if (withFail) {
            valueView.setTextColor(getResources().getColor(R.color.red));
        }
        keyView.setText(key);
        valueView.setText(value);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                table.addView(row);
            }
        });
    }

    protected void sendFile() {
        // An empty or null name means no run has produced a file yet, so the user gets an error
        // toast and nothing is sent.
        if (TextUtils.isEmpty(fileName)) {
            toastProvider.showError(l10n.getStringFor(R.string.connection_checker_nothing_send_error));
            return;
        }

        File file = storageManager.getFile(fileName);
        // The name may be set even when writing failed, because makeLogFile assigns it before
        // creating the file; this existence check catches that case.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.setType("text/html");
            // The file goes out as a content URI built by FileHelper, and the chooser lets the
            // user pick the receiving app.
            intent.putExtra(Intent.EXTRA_STREAM, FileHelper.uriFromFile(getActivity(), file));
            String message = l10n.getStringFor(R.string.connection_checker_send_using);
            startActivity(Intent.createChooser(intent, message));
        } else {
            toastProvider.showError(l10n.getStringFor(R.string.connection_checker_send_error));
        }
    }

    /**
     * Static so it holds no fragment reference itself; the anonymous subclasses built in the add
     * methods still capture the fragment and use its fields.
     */
    protected static abstract class ConnectionCheckerItem {
        /**
         * getValue sets this flag on failure, so it must be read after getValue, as doInBackground
         * does. doInBackground resets it before each read, so every run starts unflagged.
         */
        boolean withFail = false;

        abstract String getKey();

        abstract String getValue();

        /**
         * Meaningful only after getValue has run for the current pass.
         */
        public boolean isWithFail() {
            return withFail;
        }
    }

    final class ButtonStartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Reveals the results area and hides the button, so a second run can only come from
            // the restart menu entry.
            ViewUtils.setVisible(scrollView, true);
            ViewUtils.setVisible(buttonStart, false);
            startConnectionChecker();
            // Called after startConnectionChecker has set isStarted, so the menu is rebuilt with
            // the send and restart entries visible.
            getMainView().invalidateActionbarMenu();
        }
    }

    final class ConnectionCheckerProcess extends ProgressTaskDialog {

        public ConnectionCheckerProcess() {
            super(l10n.getStringFor(R.string.progress_get_connection_info), 0L);
        }

        @Override
        protected void doInBackground() throws StatusException {
            // Refreshed before any item runs, so host, port, ping and traceroute read the current
            // server settings; a StatusException here leaves the method before any row is built.
            serverProvider.updateConfiguration();
            StringBuilder builder = new StringBuilder();
            builder.append(getLogHeader());
            // Cancellation is checked before each item and again after its value returns, because
            // ping and traceroute can be slow; a value that finishes after a cancel is dropped
            // instead of shown.
            for (int i = 0; i < items.size() && !isCancelled(); i++) {
                ConnectionCheckerItem item = items.get(i);
                item.withFail = false;
                String key = item.getKey();
                String value = item.getValue();
                if (isCancelled()) break;
                addTableRow(key, value, item.isWithFail());
                builder.append(makeLogRow(key, value));
                log.toDebug(String.format("CC: added new item %s : %s", key, value));
                // Reports the share done before this item: with 16 items, i = 0 gives 0, i = 8
                // gives 50 and i = 15 gives round(93.75) = 94, and the 100 after the loop
                // completes the bar.
                publishProgress(Math.round(i * 100f / items.size()));
            }
            // The footer and file are written even after a cancel, so a partial run still leaves a
            // file holding the rows finished so far.
            builder.append(getLogFooter());
            makeLogFile(builder.toString());
            publishProgress(100);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onInterrupted(StatusException status) {
            log.toError(status);
        }

        private String getLogHeader() {
            return "<html><body><table>";
        }

        private String getLogFooter() {
            return "</table></body></html>";
        }

        private String makeLogRow(String key, String value) {
            // Both cells are escaped, so a value can't break the table structure; a null value
            // passes through escapeHtml and String.format prints it as null.
            return String.format("<tr><td>%s</td><td>%s</td></tr>", escapeHtml(key), escapeHtml(value));
        }

        // Values may contain markup characters (e.g. host names from trace route)
        private String escapeHtml(String text) {
            // TextUtils.htmlEncode replaces <, >, &, and both quote characters with entities.
            return text == null ? null : TextUtils.htmlEncode(text);
        }

        private void makeLogFile(String data) {
            try {
                // The field is assigned before the file is created, so after an IOException or a
                // full storage it names a file that may not exist.
                fileName = makeLogFileName();
                storageManager.createFile(fileName);
                storageManager.writeToFile(fileName, data);
            } catch (IOException | StorageManager.NotEnoughFreeSpaceException e) {
                log.toError(e);
            }
        }

        private String makeLogFileName() {
            // The 4 is only the starting capacity; the builder grows as the parts are appended.
            StringBuilder fileName = new StringBuilder(4);
            fileName.append(deviceManager.getDeviceIdentifier());
            fileName.append("_check_results_");
            Date currentDate = deviceManager.getCurrentRealDate();
            // Month, day and year come before the hour and minute, so two runs within the same
            // minute on one device produce the same name.
            fileName.append(new SimpleDateFormat("MM-dd-yyyy---HH-mm").format(currentDate));
            fileName.append(".html");
            return fileName.toString();
        }
    }
}
