/*
 * Classifies network quality by pinging a configured server on a background thread, and publishes
 * an event when the classification changes. initialize reads loss thresholds and ping settings
 * from configuration and builds the ping command, so it must run before analyzeConnection.
 * analyzeConnection hands at most one AnalyzeTask at a time to a single-thread executor. The task
 * pings through the device manager, maps the packet loss to a Connection value, stores it and
 * posts a NetworkConnectionChangedEvent. Callers of getCurrentConnection read the stored value
 * under its own lock.
 */
package com.lanberix.streamline.net;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.entity.PingCommand;
import com.lanberix.streamline.core.entity.PingContainer;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.events.NetworkConnectionChangedEvent;
import com.lanberix.streamline.net.entity.Connection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Global
public class ConnectionAnalyzerImpl implements ConnectionAnalyzer {
    /**
     * Guards only the connection field; the inProgress flag is guarded by the instance monitor
     * instead, so reading the connection never waits on analysis bookkeeping.
     */
    private final Object lock = new Object();
    /**
     * Logs under the interface type rather than this class.
     */
    static final Logger log = LoggerFactory.getLogger(ConnectionAnalyzer.class);
    protected DeviceManager deviceManager;
    protected ConfigProvider configProvider;
    protected MultiServerProvider multiServerProvider;
    protected LanberixEventBus eventBus;
    protected ExecutorService tasksExecutor;

    protected boolean inProgress = false;
    /**
     * Starts as ONLINE, so the first analysis posts an event only if its result differs from
     * ONLINE.
     */
    protected Connection connection = Connection.ONLINE;
    /**
     * Null until initialize builds it; AnalyzeTask passes it straight to makePing.
     */
    protected PingCommand pingCommand;

    /**
     * Packet-loss percentages set in initialize; until then both are 0, which makes getConnection
     * report OFFLINE for any non-failed ping with a loss of 0 or more.
     */
    protected int badConnectionDataLoss;
    protected int offlineDataLoss;

    public ConnectionAnalyzerImpl() {
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
        configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        eventBus = DependencyInjector.getInstance(GreenRobotEventBus.class);
        // One worker thread, so analyses run one after another and never overlap.
        tasksExecutor = Executors.newFixedThreadPool(1);
    }

    @Override
    public Connection getCurrentConnection() {
        synchronized (lock) {
            return connection;
        }
    }

    protected void setConnection(Connection connection) {
        synchronized (lock) {
            this.connection = connection;
        }
    }

    @Override
    public void analyzeConnection() {
        // Test and set happen under one monitor, so of several concurrent callers only one submits
        // a task; the rest return at once and their request is dropped, not queued.
        synchronized (this) {
            if (inProgress) return;
            inProgress = true;
        }
        log.toDebug("Start analyze connection");
        tasksExecutor.submit(new AnalyzeTask());
    }

    protected synchronized boolean isInProgress() {
        return inProgress;
    }

    protected synchronized void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * A failed ping counts as offline whatever its loss. Otherwise the offline threshold is
     * checked first and then the bad threshold, both inclusive: with the defaults 50 and 75, a
     * loss of 80 gives OFFLINE, 50 gives BAD_INTERNET and 49 gives ONLINE.
     */
    protected Connection getConnection(PingContainer container) {
        if(container.isFailed()) {
            return Connection.OFFLINE;
        }

        int lostPackets = container.getPercentLost();
        log.toTrace(String.format("get connection by lost packets %d", lostPackets));

        if (lostPackets >= offlineDataLoss) {
            return Connection.OFFLINE;
        } else if (lostPackets >= badConnectionDataLoss) {
            return Connection.BAD_INTERNET;
        } else {
            return Connection.ONLINE;
        }
    }

    /**
     * Inner class, so it reads the outer pingCommand, thresholds and connection directly.
     */
    final class AnalyzeTask implements Runnable {

        @Override
        public void run() {
            try {

            PingContainer pingContainer = deviceManager.makePing(pingCommand);
            log.toTrace(String.format("Ping result: %s", pingContainer));

            Connection currentConnection = getConnection(pingContainer);
            log.toTrace(String.format("Current connection is: %s", currentConnection));

            // Only a change of classification is stored and announced; repeated equal results post
            // nothing. The event names the outer analyzer as its source.
            if (connection != currentConnection) {
                setConnection(currentConnection);
                eventBus.post(new NetworkConnectionChangedEvent(ConnectionAnalyzerImpl.this, currentConnection));
            }

            } finally {
                // Cleared even if makePing or the event post throws, so later analyses can run.
                setInProgress(false);
            }
        }
    }

    /**
     * Configuration keys read by initialize.
     */
    private static final String KEY_BAD_CONNECTION_DATA_LOSS = "settingBadConnectionDataLoss";
    private static final String KEY_OFFLINE_DATA_LOSS = "settingOfflineDataLoss";
    private static final String KEY_PING_SIZE = "settingPingSize";
    private static final String KEY_TTL = "settingTimeToLive";
    private static final String KEY_RESPONSE_TIMEOUT = "settingResponseTimeout";
    private static final String KEY_REQUEST_COUNT = "settingRequestCount";

    @Override
    public void initialize() {
        // Only the two thresholds have fallback values; the ping parameters below are read without
        // one.
        badConnectionDataLoss = configProvider.getIntBy(KEY_BAD_CONNECTION_DATA_LOSS, 50);
        offlineDataLoss = configProvider.getIntBy(KEY_OFFLINE_DATA_LOSS, 75);

        // The ping targets the server provider's default host and port.
        String host = multiServerProvider.getDefaultHost();
        int tcpPingPort = multiServerProvider.getDefaultPort();
        int ttl = configProvider.getIntBy(KEY_TTL);
        int responseTimeout = configProvider.getIntBy(KEY_RESPONSE_TIMEOUT);
        int pingSize = configProvider.getIntBy(KEY_PING_SIZE);
        int requestCount = configProvider.getIntBy(KEY_REQUEST_COUNT);

        // Rebuilt on each call to initialize, so calling it again applies changed settings to
        // later analyses.
        pingCommand = new PingCommand.Builder()
                .setHost(host)
                .setTcpPingPort(tcpPingPort)
                .setTimeToLive(ttl)
                .setResponseTimeOut(responseTimeout)
                .setPacketSize(pingSize)
                .setRequestCount(requestCount)
                .build();
    }
}
