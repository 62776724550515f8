/*
 * Carries all outgoing server traffic: small command requests are batched per host by LiveQueue
 * watcher threads and sent by UploadRequestTransmissionRunnable on their own threads, while file
 * uploads run as BinaryTransmission tasks on a fixed thread pool and are stored in the database so
 * they can be restored. updateConfiguration builds the per-host queues, HTTP clients, upload pool
 * and TransmissionManager that everything else uses; stopWork tears them down again. Requests go
 * out synchronously through execute, after a delay through executeLater and executeAsync, or at
 * once through the force methods. After each run, response statuses drive recovery: stale-session
 * requests are re-sent with the current session after a background login, and other statuses post
 * logout events or keep requests offline. The request registry, upload list, running counter and
 * forbidden flag each have their own static monitor.
 */
package com.lanberix.streamline.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.bus.interfaces.LanberixEventBus;
import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.common.injector.JobsProvider;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineProvider;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProvider;
import com.lanberix.streamline.core.controller.presenter.SyncResourcesProviderImpl;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.OfflineProviderImpl;
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.db.UserDependencyDao;
import com.lanberix.streamline.core.entity.BinaryTransmissionStoredState;
import com.lanberix.streamline.core.entity.TransmissionLogRecord;
import com.lanberix.streamline.core.exception.BreakOperationException;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.json.parameters.UploadTransmissionParameters;
import com.lanberix.streamline.core.model.DeviceLocationPointType;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.domain.usecase.RestartMediaJobCleaner;
import com.lanberix.streamline.domain.usecase.RestartMediaJobScheduler;
import com.lanberix.streamline.events.BinaryTransmissionStartedEvent;
import com.lanberix.streamline.events.NeedLogoutAndChangePasswordEvent;
import com.lanberix.streamline.events.NeedLogoutAndResetQuickLoginEvent;
import com.lanberix.streamline.events.SessionExpiredEvent;
import com.lanberix.streamline.net.entity.Connection;
import com.lanberix.streamline.net.helper.ConnectionHelper;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.json.Response;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.net.transmission.UploadBinaryTransmission;
import com.lanberix.streamline.net.transmission.UploadRequestTransmission;
import com.lanberix.streamline.utils.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

@Global
public class NetworkManagerImpl implements NetworkManager {

    /**
     * Delay used by executeLater(request): 15 seconds, stored on the holder as 15000 ms before
     * queuing.
     */
    private static final int DEFAULT_TIME_WAITING_BEFORE_SEND = 15;
    /**
     * Sorts holders by their configured wait, largest first: compare returns 1 when item1 waits
     * less, so for waits of 0 and 15000 the 15000 holder comes first. LiveQueue.makeTransmission
     * uses it to reorder whatever stays queued after a batch is taken.
     */
    static final Comparator<RequestTransmissionHolder> BY_TIME_WAITING = new Comparator<RequestTransmissionHolder>() {
        @Override public int compare(RequestTransmissionHolder item1, RequestTransmissionHolder item2) {
            if (item1.getTimeWaitingBeforeSend() < item2.getTimeWaitingBeforeSend()) {
                return 1;
            }
            if (item1.getTimeWaitingBeforeSend() > item2.getTimeWaitingBeforeSend()) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * Each monitor guards one piece of shared state: this one the binaryTransmissions list,
     * requestMonitor the requestTransmissions registry, requestForbiddenMonitor decisions taken on
     * requestsForbidden, and transmissionStateMonitor runningTransmissionsCount. Being static,
     * they are shared by all instances.
     */
    static final Object binaryTransmissionsMonitor = new Object();
    private static final Object requestMonitor = new Object();
    private static final Object requestForbiddenMonitor = new Object();
    private static final Object transmissionStateMonitor = new Object();
    private final String CO_ATTACHMENT_TYPE = "co_attachment";
    private final String LOG_REQUEST_TYPE = "log_request";
    private PositionsRepository positionsRepository;
    final Logger log;
    /**
     * Set by beforeLogout to refuse new requests; execute then lets only logout and
     * push-notification setup through, and executeLater parks useful requests offline. Cleared
     * again by stopWork and updateConfiguration.
     */
    protected volatile boolean requestsForbidden;
    /**
     * Becomes true the first time an old-session status is seen, so the expiry events are posted
     * only once; while it is true loginBackground does nothing. Only updateConfiguration resets
     * it.
     */
    protected volatile boolean sessionExpiredPending;
    protected NetworkConfig configuration;
    /**
     * Built by initializeExceptions with localized messages; ExecuteUploadRequestProcess throws
     * these same instances, so they exist only after updateConfiguration has run.
     */
    protected StatusException internetNotAvailableException, localException;
    protected TransmissionManager transmissionManager;
    protected ArrayList<BinaryTransmission> binaryTransmissions;
    /**
     * Registry of request threads that are started or about to run; addTransmissionTaskToQueue
     * adds entries and deleteTransmissionTaskFromQueue removes them after the run, so
     * lookForRunningTransmission can see in-flight holders.
     */
    protected ArrayList<ThreadTransmissionTask> requestTransmissions;
    protected ExecutorService binaryTransmissionsExecutor;
    /**
     * Number of request or upload runs currently inside TransmissionManager.execute; zero makes
     * allTransmissionsFinished report true.
     */
    private int runningTransmissionsCount;
    /**
     * One LiveQueue per host name, each with its own watcher thread.
     */
    protected volatile Map<String, LiveQueue> liveQueueMap;

    @Dependency protected Context context;
    @Dependency(type = ConnectionAnalyzerImpl.class) protected ConnectionAnalyzer connectionAnalyzer;
    @Dependency(type = GreenRobotEventBus.class) protected LanberixEventBus eventBus;
    @Dependency(type = ConfigProviderImpl.class) protected ConfigProvider configProvider;
    @Dependency(type = L10NProviderImpl.class) protected L10NProvider l10n;
    @Dependency(type = JobsProvider.class) protected JobsProvider jobsProvider;
    @Dependency(type = ResponseStatusProviderImpl.class) protected ResponseStatusProvider statusProvider;
    @Dependency(type = DeviceManagerImpl.class) protected DeviceManager deviceManager;
    @Dependency(type = UserProviderImpl.class) protected UserProvider userProvider;
    @Dependency(type = DBManagerImpl.class) protected DBManager dbManager;
    @Dependency(type = StorageManagerImpl.class) protected StorageManager storageManager;
    @Dependency(type = MultiServerProviderImpl.class) protected MultiServerProvider multiServerProvider;
    @Dependency(type = OfflineProviderImpl.class) protected OfflineProvider offlineProvider;

    /**
     * Only creates empty containers and fetches the positions repository; queues, clients, the
     * upload pool and the transmission manager come from updateConfiguration, which must run
     * before anything is sent.
     */
    public NetworkManagerImpl() {
        log = LoggerFactory.getLogger(NetworkManagerImpl.class);
        requestsForbidden = false;
        sessionExpiredPending = false;
        binaryTransmissions = new ArrayList<>(3);
        requestTransmissions = new ArrayList<>(15);
        liveQueueMap = new HashMap<>(3);
        positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
    }

    @Override
    public void updateConfiguration() {
        // Rebuilds the send path from current settings. Each available host gets a fresh
        // LiveQueue, the configuration is loaded, and only then are the queue threads started:
        // LiveQueue.run loops only while configuration is non-null, so on a first call starting
        // them earlier could let a thread leave at once. The HTTP clients and upload pool also
        // read the configuration, so they come after the load.
        List<String> hosts = multiServerProvider.getAllAvailableHosts();

        for (String host : hosts) {
            liveQueueMap.put(host, new LiveQueue(host));
        }

        initializeExceptions();

        configuration = new NetworkConfig(configProvider);
        configuration.load();

        for (LiveQueue liveQueue : liveQueueMap.values()) {
            liveQueue.init();
        }

        makeNewHttpClient();

        initExecutorBinary();

        // A new TransmissionManager, a zeroed counter and cleared flags leave the manager as after
        // a fresh start.
        transmissionManager = new TransmissionManager(configuration);
        runningTransmissionsCount = 0;
        requestsForbidden = false;
        sessionExpiredPending = false;
    }

    protected void initExecutorBinary() {
        // The thread count is maxMediaConnections when a configuration is loaded and the value is
        // positive, otherwise 3; a setting of 0 therefore still gives a pool of 3.
        int threads = configuration != null && configuration.maxMediaConnections > 0 ?
                configuration.maxMediaConnections : 3;
        binaryTransmissionsExecutor = Executors.newFixedThreadPool(threads);
    }

    protected void makeNewHttpClient() {
        // Makes one OkHttpClient per available host and registers the set as the HttpClients
        // singleton in the injector; stopWork later fetches that singleton to shut the clients
        // down and then removes it.
        HttpClients httpClients = new HttpClients();
        for (String host : multiServerProvider.getAllAvailableHosts()) {
            log.toTrace(String.format("Make new instance of HttpClient for %s", host));
            OkHttpClient client = ConnectionHelper.makeNewHttpClient(host, configuration);
            httpClients.put(host, client);
        }

        DependencyInjector.putSingleton(HttpClients.class, httpClients);
    }

    private void initializeExceptions() {
        internetNotAvailableException = new StatusException(l10n.getStringFor(R.string.error_internet_not_available), ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE);
        localException = new StatusException(l10n.getStringFor(R.string.error_unknown), ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
    }

    @Override
    public boolean isInternetAvailable() {
        // Three stages: no active network gives false; with the connection-checking setting off,
        // an active network is enough; otherwise the analyzer's last verdict decides, and anything
        // but OFFLINE, including a bad connection, counts as available.
        if (!isConnectedToInternet()) {
            return false;
        }

        if (!configProvider.getBoolBy("settingConnectionChecking")) {
            return true;
        }

        return connectionAnalyzer.getCurrentConnection() != Connection.OFFLINE;
    }

    @Override
    public boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting also counts as connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean isWiFiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Checks only the type of the active network, not whether it has finished connecting.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public <T> T execute(RequestTransmissionHolder request) throws StatusException {
        // Synchronous send. The forbidden check runs under the monitor so it sees beforeLogout's
        // change; logout and push-notification setup bypass it so they can still reach the server.
        synchronized (requestForbiddenMonitor) {
            if (requestsForbidden && !ignoreRequestsForbiddenRule(request)) {
                throw new StatusException("Requests forbidden", ResponseStatusProvider.CODE_REQUEST_FORBIDDEN);
            }
        }
        // Blocks until the thread carrying this request's batch has ended.
        T result = new ExecuteUploadRequestProcess(request).execute();

        // A null result is an error only when the caller asked for a concrete response type; the
        // builder default is Object.class, so a request built without setResponseType may return
        // null without error.
        if (result == null && request.getTypeResponse() != null && !request.getTypeResponse().equals(Object.class)) {
            throw new StatusException("Requests interrupted", ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
        }

        return result;
    }

    private boolean ignoreRequestsForbiddenRule(RequestTransmissionHolder request) {
        return request.getRequest().command == NetCommands.USER_LOGOUT
                || request.getRequest().command == NetCommands.PUSH_NOTIFICATIONS_SETUP;
    }

    @Override
    public void executeAsync(RequestTransmissionHolder request) {
        executeLater(request, 0);
    }

    @Override
    public void executeLater(RequestTransmissionHolder request) {
        executeLater(request, DEFAULT_TIME_WAITING_BEFORE_SEND);
    }

    @Override
    public void executeLater(RequestTransmissionHolder request, int secondsWait) {
        // Filters run in this order: forbidden state, missing user, merging into an in-flight
        // equal request, then queueing; each early return leaves the request out of the queue.
        log.toTrace(String.format("Execute later %s, waiting time: %s", request, secondsWait));

        synchronized (requestForbiddenMonitor) {
            // While requests are forbidden, those whose command is marked useful go to the offline
            // store instead of the queue; all others are discarded.
            if (requestsForbidden) {
                if (request.getRequest().command.isUseful()) {
                    offlineProvider.keepRequest(request.getRequest());
                }
                return;
            }
        }

        // isPacketPotentiallySent is true when no user is logged in and the command is not login,
        // change password or forgot password; such requests are dropped with a log entry.
        if (isPacketPotentiallySent(request)) {
            log.toError("Have no one active user for send any request");
            log.toDebug(String.format("Request was canceled: %s", request.toString()));
            return;
        }


        // When an equal holder is already in a running transmission, that holder takes over the
        // caller's listeners and response type, so the caller still gets the result. The host
        // queue's wait is zeroed so everything still queued goes out on the next check.
        if (lookForRunningTransmission(request)) {
            log.toTrace("Found same request, notify live queue");
            LiveQueue liveQueue = liveQueueMap.get(request.getHost());
            liveQueue.timeWaiting = 0;
            liveQueue.notifyAboutChanges();
            return;
        }

        String.format("Add request %d to queue, host: %s, delay: %d sec", request.getRequestID(), request.getHost(), secondsWait);
        // The wait is stored in milliseconds: executeAsync passes 0, plain executeLater passes 15,
        // which gives 15000.
        request.setTimeWaitingBeforeSend(TimeUnit.SECONDS.toMillis(secondsWait));
        try {
            // getQueue creates and starts a queue for an unknown host. add throws
            // BreakOperationException when a holder with the same request ID is already queued;
            // that case is only logged.
            LiveQueue liveQueue = getQueue(request.getHost());
            liveQueue.add(request);
            liveQueue.notifyAboutChanges();
        } catch (BreakOperationException e) {
            log.toError(e);
        }
    }

    /**
     * Walks every holder of every registered request thread under requestMonitor and stops at the
     * first equal one, moving the caller's listeners and response type onto it.
     */
    protected boolean lookForRunningTransmission(RequestTransmissionHolder holder) {
        log.toTrace(String.format("Look for running transmission %s", holder));
        synchronized (requestMonitor) {
            log.toTrace(String.format("Check all transmissions from %s", requestTransmissions.size()));
            for (ThreadTransmissionTask transmissionTask : requestTransmissions) {
                for (RequestTransmissionHolder executionHolder : transmissionTask.getTransmission().getHolders()) {
                    if (executionHolder.equals(holder)) {
                        log.toTrace(String.format("Found request %d, equal to %d, begin copy listener from %d",
                                executionHolder.getRequestID(), holder.getRequestID(), holder.getRequestID()));
                        executionHolder.setTypeResponse(holder.getTypeResponse());
                        executionHolder.copyListenersFrom(holder);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void forceTransmitRequests(String host) throws StatusException {
        forceTransmitRequests(host, null);
    }

    @Override
    public void forceTransmitRequests(final String host, final UploadRequestTransmission.DeserializeStartedListener listener) throws StatusException {
        // Sends the host's queued batch on the calling thread: the task thread is built but run()
        // is called directly, so this returns only after the server round trip. id stays -1 until
        // a transmission exists, which decides whether the task must be removed from the registry
        // after a runtime failure.
        int id = -1;
        try {
            // getQueue makes sure a queue exists; an empty queue means nothing to send, and the
            // method returns quietly.
            if (!getQueue(host).queue.isEmpty()) {
                final Transmission transmission = liveQueueMap.get(host).makeTransmission();
                id = transmission.getID();
                ((UploadRequestTransmission) transmission).setDesirealizeListener(listener);
                // On stale sessions a background login starts unless a newer session is already
                // known or a login is running. Once the host's session is approved, refreshed
                // copies of the stale holders are queued and the queue is flushed again
                // recursively, so they go out within this same call.
                makeTransmissionExecutionThread(transmission, new OldSessionListener() {
                    @Override
                    public void onGetOldSession(List<RequestTransmissionHolder> holders) {
                        if (!isNewSessionPresented(holders) && !userProvider.isLoggingBackground(host)) {
                            loginBackground(host);
                        }

                        if (userProvider.isSessionWithApprovedStatus(transmission.getHost())) {
                            for (RequestTransmissionHolder holder : holders) {
                                executeLater(refreshRequestHolder(holder));
                            }
                            try {
                                forceTransmitRequests(host, listener);
                            } catch (StatusException e) {
                                log.toError(e);
                            }
                        }
                    }
                }).run();
                // A transmission that did not finish successfully becomes a StatusException for
                // the caller, even when the server was reached.
                if (!transmission.isFinishedSuccess()) {
                    throw new StatusException("Can`t handle response from server, some data is wrong");
                }
            }
        } catch (BreakOperationException e) {
            log.toError(e);
        } catch (RuntimeException e) {
            // A runtime failure may leave the task registered, so it is removed before the error
            // is rethrown as a StatusException with the same message.
            if (id != -1) {
                deleteTransmissionTaskFromQueue(id);
            }
            throw new StatusException(e.getMessage());
        }
    }

    /**
     * Does nothing while the expiry events are pending. Otherwise asks the user provider to log in
     * for the host. If that reports a login in progress, a logout is running, or the session
     * awaits approval, the method stops. Only when none of these hold does it fall through to
     * beforeLogout(false), which pauses uploads and forbids requests without flushing the queues.
     */
    private void loginBackground(String host) {
        if (sessionExpiredPending) {
            return;
        }

        boolean loginInProgress = userProvider.loginBackground(host);
        if (loginInProgress || userProvider.isLogoutInProgress()) {
            return;
        }

        if (userProvider.isSessionWithNeedApproveStatus(host)) {
            return;
        }

        beforeLogout(false);
    }
	
	/**
	 * Clones the request with the host's current session and the current real time, and carries
	 * over listeners and response type, so a request rejected for an old session can be queued
	 * again and still reach its caller.
	 */
	protected RequestTransmissionHolder refreshRequestHolder(RequestTransmissionHolder source) {
        Request request = source.getRequest();
        Date timeAdded = deviceManager.getCurrentRealDate();
        Request newRequest = new Request(request, userProvider.getSession(request.host), timeAdded);

        RequestTransmissionHolder newHolder = new RequestTransmissionHolder(newRequest);
        newHolder.copyListenersFrom(source);
        newHolder.setTypeResponse(source.getTypeResponse());

        return newHolder;
    }

    @Override
    public void beforeLogout() {
        // The public form flushes every host's queue before stopping.
        beforeLogout(true);
    }

    /**
     * Cancels the restart-media job, optionally flushes every host synchronously, pauses all
     * uploads and finally forbids requests. A failing host is only logged, so the others are still
     * flushed. Flushing comes before the flag is set, so requests queued again by old-session
     * handling are still accepted.
     */
    private void beforeLogout(boolean finishRequests) {
        RestartMediaJobCleaner restartMediaJobCleaner = jobsProvider.getRestartMediaJobCleaner();
        restartMediaJobCleaner.cancel();

        if (finishRequests) {
            for (String host : multiServerProvider.getAllAvailableHosts()) {
                try {
                    forceTransmitRequests(host);
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
        }

        stopAllMedia();

        synchronized (requestForbiddenMonitor) {
            requestsForbidden = true;
            log.toTrace("Forbid execute requests");
        }
    }

    @Override
    public void stopWork() {
        // Tears down what updateConfiguration built. Queue threads stop and their queues are
        // emptied. Registered request threads are interrupted and marked STOPPED. The upload pool
        // is shut down, the transmission manager dropped and the upload list cleared.
        // updateConfiguration has to run again before anything can be sent.
        for (LiveQueue liveQueue : liveQueueMap.values()) {
            liveQueue.breakWork();
        }


        synchronized (requestMonitor) {
            Iterator<ThreadTransmissionTask> iteratorRequest = requestTransmissions.iterator();
            while (iteratorRequest.hasNext()) {
                ThreadTransmissionTask next = iteratorRequest.next();
                next.interrupt();
                next.transmission.setState(Transmission.State.STOPPED);
                iteratorRequest.remove();
            }
        }

        if (binaryTransmissionsExecutor != null) {
            binaryTransmissionsExecutor.shutdownNow();
        }

        transmissionManager = null;

        HttpClients httpClients = null;
        synchronized (binaryTransmissionsMonitor) {
            binaryTransmissions.clear();
            httpClients = null;
        }
        // The clients are looked up only when the singleton exists; a lookup failure just skips
        // shutting them down.
        try {
            if (DependencyInjector.currentSingletons().containsKey(HttpClients.class)) {
                httpClients = DependencyInjector.getInstance(HttpClients.class);
            }
        }catch (Exception e){
            httpClients=null;
        }
        if (httpClients != null) {
            // Closing the clients runs on its own thread, so the caller does not wait while calls
            // are cancelled and caches closed.
            HttpStopTask task = new HttpStopTask(httpClients);
            task.start();
        }

        runningTransmissionsCount = 0;

        try {
            DependencyInjector.currentSingletons().remove(HttpClients.class);
        } catch (Exception e) {
            log.toError(e);
        }

        // Requests are allowed again once everything is stopped, so the flag set by beforeLogout
        // does not carry over into the next session.
        synchronized (requestForbiddenMonitor) {
            log.toTrace("set forbidden false");
            requestsForbidden = false;
        }
    }

    /**
     * For each client: cancel queued and running calls, shut down the dispatcher's executor, evict
     * pooled connections and close the cache if one is set. Failures are logged per client, so the
     * remaining hosts are still closed.
     */
    static final class HttpStopTask extends Thread {

        private HttpClients httpClients;

        HttpStopTask(HttpClients httpClients) {
            this.httpClients = httpClients;
        }

        @Override
        public void run() {
            if (httpClients != null) {
                for (String host : httpClients.keySet()) {
                    OkHttpClient httpClient = httpClients.get(host);
                    try {
                        httpClient.dispatcher().cancelAll();
                        httpClient.dispatcher().executorService().shutdown();
                        httpClient.connectionPool().evictAll();
                        if (httpClient.cache() != null) {
                            httpClient.cache().close();
                        }
                    } catch (Exception e) {
                        Logger logger = LoggerFactory.getLogger(HttpStopTask.class);
                        logger.toError(e);
                    }
                }
            }
        }
    }

    /**
     * A thread that keeps a reference to the transmission it runs, so the registry can be searched
     * by transmission ID or holder and stopWork can mark it STOPPED.
     */
    static class ThreadTransmissionTask extends Thread {
        protected UploadRequestTransmission transmission;

        ThreadTransmissionTask(Runnable runnable, UploadRequestTransmission transmission) {
            super(runnable);
            this.transmission = transmission;
        }

        public UploadRequestTransmission getTransmission() {
            return transmission;
        }
    }

    @Override
    public void saveState() {
        // Useful requests in transmissions still in flight go to the offline store, since those
        // threads may not finish; then the upload list is persisted.
        synchronized (requestMonitor) {
            for (ThreadTransmissionTask next : requestTransmissions) {
                RequestTransmissionHolder[] holders = next.getTransmission().getHolders();
                for (RequestTransmissionHolder holder : holders) {
                    if (holder.getRequest().command.isUseful()) {
                        offlineProvider.keepRequest(holder.getRequest());
                    }
                }
            }
        }
        saveBinaryTransmissionsToDB();
    }

    @Override
    public void saveBinaryTransmissionsToDB() {
        // Returns early without taking the lock when there is nothing to store.
        if (binaryTransmissions.isEmpty()){
            return;
        }
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                try {
                    // Each upload becomes a stored row stamped with the current real time and
                    // written with createOrUpdate; a failure on one row is logged and the
                    // remaining rows are still saved.
                    BinaryTransmissionStoredState storedState = BinaryTransmissionStoredState.morphing(binaryTransmission);
                    storedState.lastChanged = deviceManager.getCurrentRealDate().getTime();
                    UserDependencyDao dao = getBinaryTransmissionStoredStatesDao();
                    dao.createOrUpdate(storedState);
                } catch (Exception e) {
                    log.toError(e);
                }
            }
        }
    }

    @Override
    public void restoreState() {
        log.toTrace("Network manager: restore state");
        // Restoring reads the database and opens files, so it runs as a task on the upload pool;
        // if the pool has been shut down, nothing is restored.
        if (binaryTransmissionsExecutor != null && !binaryTransmissionsExecutor.isShutdown()) {
            binaryTransmissionsExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    restoreTransmissions();
                }
            });
        } else {
            log.toError("Executor is shut down");
        }
    }

    @Override
    public boolean allTransmissionsFinished() {
        boolean finished = true;
        // Reads the counter under the same monitor the increment and decrement use.
        synchronized (transmissionStateMonitor) {
            finished = runningTransmissionsCount == 0;
        }

        return finished;
    }

    @Override
    public void deleteBinaryTransmission(int id) {
        synchronized (binaryTransmissionsMonitor) {
            // Removes the first upload with this ID from memory and from the database. Returning
            // right after the remove stops the loop from iterating a list it has just changed,
            // which would throw ConcurrentModificationException.
            for (BinaryTransmission transmission : binaryTransmissions) {
                if (transmission.getID() == id) {
                    log.toDebug(String.format("Delete binary transmission: %s", transmission.getFileName()));
                    binaryTransmissions.remove(transmission);
                    deleteBinaryTransmissionFromDB(id);
                    return;
                }
            }
        }
    }

    @Override
    public boolean binaryTransmissionExists(String fileName, Transmission.Type type) {
        // Checks the stored rows, not the in-memory list, for one with both this type and this
        // file name; an SQL error is reported as not existing.
        boolean exists = false;
        try {
            UserDependencyDao dao = getBinaryTransmissionStoredStatesDao();
            QueryBuilder queryBuilder = dao.queryBuilder();
            Where where = queryBuilder.where();
            where = where.eq("type", type).and();
            where = where.eq("file_name", fileName);
            long result = where.countOf();
            if (result > 0) {
                exists = true;
            }
        } catch (SQLException e) {
        }
        return exists;
    }

    /**
     * Called around each TransmissionManager.execute by both request and upload tasks;
     * allTransmissionsFinished reads the result.
     */
    protected void increaseRunningTransmissionCount() {
        synchronized (transmissionStateMonitor) {
            runningTransmissionsCount++;
        }
    }

    protected void decreaseRunningTransmissionCount() {
        synchronized (transmissionStateMonitor) {
            runningTransmissionsCount--;
        }
    }

    /**
     * Rebuilds uploads from stored rows. Rows whose ID is already in memory are skipped, and only
     * UPLOAD rows are rebuilt. Rows stored as RUNNING, WAIT_FOR_TURN or PAUSED are started again;
     * rows in any other state are added to the list but left idle. A missing file skips only that
     * row, and the final save writes back every upload in memory.
     */
    protected void restoreTransmissions() {
        try {
            List<BinaryTransmissionStoredState> storedStates = restoreActualTransmissions();
            log.toTrace(String.format("Network manager: restore transmissions, found %d", storedStates.size()));
            for (BinaryTransmissionStoredState storedState : storedStates) {
                try {
                    if (containsBinaryTransmission(storedState.id)) {
                        log.toTrace("Network manager: already contains " + storedState.fileName);
                        continue;
                    }

                    BinaryTransmission restoredTransmission = null;
                    switch (storedState.type) {
                        case UPLOAD:
                            restoredTransmission = restoreUploadMedia(storedState);
                            break;
                    }
                    if (restoredTransmission == null) {
                        log.toTrace("Network manager: restored null " + storedState.fileName);
                        continue;
                    }
                    Transmission.State state = restoredTransmission.getState();
                    if (state == Transmission.State.RUNNING
                            || state == Transmission.State.WAIT_FOR_TURN
                            || state == Transmission.State.PAUSED) {
                        log.toTrace(String.format(Locale.US, "execute stored transmission %d", restoredTransmission.getID()));
                        executeBinaryTransmission(restoredTransmission);
                    } else {
                        log.toTrace(String.format(Locale.US, "Do not execute stored transmission %d, state: %s", restoredTransmission.getID(), state));
                    }
                } catch (FileNotFoundException e) {
                    log.toError(e);
                }
            }
            saveBinaryTransmissionsToDB();
        } catch (SQLException e) {
            log.toError(e);
        }
    }


    /**
     * Linear scan by ID under the list monitor.
     */
    protected boolean containsBinaryTransmission(int id) {
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                if (binaryTransmission.getID() == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Selects rows changed since the start of today in local time, to the second, plus any older
     * row that is neither COMPLETED nor FAILED. A COMPLETED upload changed yesterday is left out,
     * while a PAUSED one from last week or a COMPLETED one from this morning is returned. Query
     * errors are logged and rethrown.
     */
    protected List<BinaryTransmissionStoredState> restoreActualTransmissions() throws SQLException {
        Date realDate = deviceManager.getCurrentRealDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(realDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long timeQueryFrom = cal.getTimeInMillis();
        UserDependencyDao dao = getBinaryTransmissionStoredStatesDao();
        QueryBuilder queryBuilder = dao.queryBuilder();
        Where where = queryBuilder.where();
        List<BinaryTransmissionStoredState> result;

        try {
            result = where.or(
                    where.gt("last_changed", timeQueryFrom),
                    where.notIn("state", Transmission.State.COMPLETED)
                            .and().notIn("state", Transmission.State.FAILED)
            ).query();
        } catch (Exception e) {
            log.toError(e);
            throw e;
        }
        return result;
    }

    @Override
    public void forceTransmitRequestsAsync() {
        for (LiveQueue liveQueue : liveQueueMap.values()) {
            try {
                if (!liveQueue.queue.isEmpty()) {
                    final Transmission transmission = liveQueue.makeTransmission();
                    makeTransmissionExecutionThread(transmission, new OldSessionListener() {
                        @Override
                        public void onGetOldSession(List<RequestTransmissionHolder> holders) {
                            if (!isNewSessionPresented(holders) && !userProvider.isLoggingBackground(transmission.getHost())) {
                                loginBackground(transmission.getHost());
                            }

                            if (userProvider.isSessionWithApprovedStatus(transmission.getHost())) {
                                for (RequestTransmissionHolder holder : holders) {
                                    executeLater(refreshRequestHolder(holder));
                                }
                                forceTransmitRequestsAsync();
                            }
                        }
                    }).start();
                }
            } catch (BreakOperationException e) {
                log.toError(e);
            }
        }
    }

    @Override
    public RequestBuilder getDefaultHostRequestBuilder() {
        return getRequestBuilder(multiServerProvider.getDefaultHost());
    }

    /**
     * Attaches a listener that stores each request and response as JSON in the transmission log
     * table, logging any failure. It then wraps the transmission in
     * UploadRequestTransmissionRunnable and registers the thread. The thread is returned
     * unstarted: callers either start it or call run() to block. The casts mean only
     * UploadRequestTransmission is accepted here.
     */
    protected Thread makeTransmissionExecutionThread(final Transmission transmission, OldSessionListener listener) {
        transmission.setResponseGetRequestListener(new Transmission.ResponseGetRequestListener() {
            @Override
            public void responseReceived(Request request, Response response) {
                try {
                    getDao().create(new TransmissionLogRecord(Converter.toJSON(request), Converter.toJSON(response),
                            request.command.getCommandName(), response.getStatus(), System.currentTimeMillis()));
                } catch (Exception e) {
                    log.toError(e);
                }
            }
        });
        Runnable runnable = new UploadRequestTransmissionRunnable((UploadRequestTransmission) transmission, listener);
        return addTransmissionTaskToQueue((UploadRequestTransmission) transmission, runnable);
    }

    /**
     * If any holder carries a login, code, logout, log, crash, password-change or forgot-password
     * command, the transmission goes out at once, since these commands are sent without waiting
     * for an approved session. Otherwise the loop below waits while a background login runs for
     * the host or a logged user is not yet approved.
     */
    protected void waitIfLoggingBackground(Transmission transmission) {
        if (transmission instanceof UploadRequestTransmission) {
            RequestTransmissionHolder[] holders = ((UploadRequestTransmission) transmission).getHolders();
            for (RequestTransmissionHolder holder : holders) {
                if (holder.getRequest().command.equals(NetCommands.USER_LOGIN)
                        || holder.getRequest().command.equals(NetCommands.USER_LOGIN_SEND_CODE)
                        || holder.getRequest().command.equals(NetCommands.USER_LOGIN_REQUEST_CODE)
                        || holder.getRequest().command.equals(NetCommands.USER_LOGOUT)
                        || holder.getRequest().command.equals(NetCommands.CONNECTION_CHECKER_SEND_LOG)
                        || holder.getRequest().command.equals(NetCommands.CRASH_LOG)
                        || holder.getRequest().command.equals(NetCommands.USER_CHANGE_PASSWORD)
                        || holder.getRequest().command.equals(NetCommands.USER_LOGIN_FORGOT_PASSWORD)
                        ) {
                    return;
                }
            }
        }
        
        // waits at most 30 rounds of 5 seconds for an approved session
        int loopCount=0;
        while (loopCount<30 && (userProvider.isLoggingBackground(transmission.getHost()) || (userProvider.hasLoggedUser() && !userProvider.hasApprovedLoggedUser()))) {
            try {
                log.toTrace(String.format("Wait for user with approved session, transmission: %s", transmission));
                TimeUnit.SECONDS.sleep(5);
                loopCount++;
                // After each sleep the session on the transmission is refreshed, so a login that
                // finished during the wait is reflected in the request.
                updateRequestParameters(transmission);
            } catch (InterruptedException e) {
                //ignored
            }
        }
    }

    /**
     * Removes only the first task whose transmission has this ID.
     */
    protected void deleteTransmissionTaskFromQueue(int transmissionID) {
        synchronized (requestMonitor) {
            Iterator<ThreadTransmissionTask> iterator = requestTransmissions.iterator();
            while (iterator.hasNext()) {
                ThreadTransmissionTask nextTask = iterator.next();
                if (nextTask.getTransmission().getID() == transmissionID) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Registration happens before the thread starts, so lookForRunningTransmission already sees
     * the holders while the thread is being started.
     */
    private ThreadTransmissionTask addTransmissionTaskToQueue(UploadRequestTransmission transmission, Runnable runnable) {
        synchronized (requestMonitor) {
            ThreadTransmissionTask transmissionTask = new ThreadTransmissionTask(runnable, transmission);
            requestTransmissions.add(transmissionTask);
            return transmissionTask;
        }
    }

    @Override
    public BinaryTransmission makeUploadMedia(String host, String fileName, Map<String, String> desc) throws FileNotFoundException {
        UploadTransmissionParameters parameters = new UploadTransmissionParameters();
        parameters.name = fileName;
        return makeUploadMedia(host, fileName, desc, parameters);
    }

    @Override
    public BinaryTransmission makeUploadMediaForLogRequest(File file, Map<String, String> desc, int id) throws FileNotFoundException {
        UploadTransmissionParameters parameters = new UploadTransmissionParameters();
        parameters.id = id;
        parameters.name = file.getName();
        parameters.type = LOG_REQUEST_TYPE;

        String host = multiServerProvider.getDefaultHost();
        BinaryTransmission transmission = makeUploadMedia(host, file.getName(), desc, parameters);
        UploadBinaryTransmission uploadBinaryTransmission = (UploadBinaryTransmission) transmission;
        uploadBinaryTransmission.setFileAbsolutePath(file.getAbsolutePath());
        return transmission;
    }

    @Override
    public BinaryTransmission makeUploadMediaForCO(String host, File file, Map<String, String> desc, int id, boolean autoDelete) throws FileNotFoundException {
        UploadTransmissionParameters parameters = new UploadTransmissionParameters();
        parameters.id = id;
        parameters.name = file.getName();
        parameters.type = CO_ATTACHMENT_TYPE;

        BinaryTransmission transmission = makeUploadMedia(host, file.getName(), desc, parameters);
        UploadBinaryTransmission uploadBinaryTransmission = (UploadBinaryTransmission) transmission;
        uploadBinaryTransmission.setFileAbsolutePath(file.getAbsolutePath());
        uploadBinaryTransmission.setAutoDeleteFileAfterSend(autoDelete);
        saveBinaryTransmissionsToDB();
        return transmission;
    }

    /**
     * Builds a FILE_UPLOAD request holder, which the builder stamps with session, time and
     * position, and wraps it in an upload. It resolves the file path from storage, adds the upload
     * to the list, posts the started event and persists. Nothing is started here;
     * executeBinaryTransmission does that.
     */
    BinaryTransmission makeUploadMedia(String host, String fileName, Map<String, String> desc, UploadTransmissionParameters parameters) {
        RequestTransmissionHolder holder = getRequestBuilder(host)
                .setCommand(NetCommands.FILE_UPLOAD)
                .setRequestParameters(parameters)
                .build();
        UploadBinaryTransmission transmission = new UploadBinaryTransmission(holder);
        log.toDebug(String.format("Make upload transmission, parameters: %s", parameters));
        transmission.setDescription(desc);
        transmission.setFileAbsolutePath(getAbsolutePathForUploadMedia(fileName));
        synchronized (binaryTransmissionsMonitor) {
            binaryTransmissions.add(transmission);
        }
        eventBus.post(BinaryTransmissionStartedEvent.getInstance());
        saveBinaryTransmissionsToDB();

        return transmission;
    }

    /**
     * Prefers the compressed copy, then the original. With neither present the path is null, and
     * executeBinaryTransmission then marks the upload FAILED instead of sending it.
     */
    private String getAbsolutePathForUploadMedia(String fileName) {
        if (storageManager.fileExists(fileName, StorageManager.FileType.COMPRESSED_MEDIA)) {
            return storageManager.getFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA)
                    .getAbsolutePath();
        } else if (storageManager.fileExists(fileName, StorageManager.FileType.ORIGINAL)) {
            return storageManager.getFile(fileName, StorageManager.FileType.ORIGINAL)
                    .getAbsolutePath();
        }

        return null;
    }

    /**
     * Reuses the stored parameters when present, otherwise makes new ones with the file name. The
     * holder is built fresh, so session, time and location are current, while
     * UploadBinaryTransmission takes the rest from the stored state. The stored absolute path is
     * used as is, without a new lookup. The upload is added to the list but not started.
     */
    protected BinaryTransmission restoreUploadMedia(BinaryTransmissionStoredState storedState) throws FileNotFoundException {
        String fileName = storedState.fileName;
        UploadTransmissionParameters parameters;
        if (storedState.requestParameters != null) {
            parameters = (UploadTransmissionParameters) storedState.requestParameters;
        } else {
            parameters = new UploadTransmissionParameters();
            parameters.name = fileName;
        }

        RequestTransmissionHolder holder = getRequestBuilder(storedState.host)
                .setCommand(NetCommands.FILE_UPLOAD)
                .setRequestParameters(parameters)
                .build();
        UploadBinaryTransmission transmission = new UploadBinaryTransmission(holder, storedState);
        log.toDebug(String.format("Restore upload transmission, parameters: %s", parameters));
        transmission.setFileAbsolutePath(storedState.fileAbsolutePath);
        transmission.setAutoDeleteFileAfterSend(storedState.autoDeleteFileAfterSend);
        synchronized (binaryTransmissionsMonitor) {
            binaryTransmissions.add(transmission);
        }
        return transmission;
    }

    @Override
    public void startOnlyWaitMedia() {
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                switch (binaryTransmission.getState()) {
                    case WAIT_FOR_TURN:
                    case PROBLEM:
                        executeBinaryTransmission(binaryTransmission);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void startAllMedia() {
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                switch (binaryTransmission.getState()) {
                    case STOPPED:
                    case PAUSED:
                    case PROBLEM:
                        executeBinaryTransmission(binaryTransmission);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void restartAllStartedMedia() {
        synchronized (binaryTransmissionsMonitor) {
            if (binaryTransmissionsExecutor != null && !binaryTransmissionsExecutor.isShutdown()) {
                for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                    switch (binaryTransmission.getState()) {
                        case PROBLEM:
                            if (binaryTransmission.getType() == Transmission.Type.UPLOAD) {
                                updateRequestParameters(binaryTransmission);
                            }
                            executeBinaryTransmission(binaryTransmission);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                log.toError("Try to restart transmissions, executor is shut down");
            }
        }
    }


    /**
     * Puts the host's current session on the transmission's requests. In request batches
     * SHIFT_NOTIFY also gets a new timeAdded, and the content stream is rebuilt so the serialized
     * body carries the new values.
     */
    protected void updateRequestParameters(Transmission transmission) {
        if (transmission instanceof UploadBinaryTransmission) {
            RequestTransmissionHolder holder = ((UploadBinaryTransmission) transmission).getRequestTransmissionHolder();
            holder.getRequest().session = userProvider.getSession(transmission.getHost());
        } else if (transmission instanceof UploadRequestTransmission) {
            for (RequestTransmissionHolder holder : ((UploadRequestTransmission) transmission).getHolders()) {
                Request request = holder.getRequest();
                request.session = userProvider.getSession(transmission.getHost());
                if (request.command.equals(NetCommands.SHIFT_NOTIFY)) {
                    request.timeAdded = deviceManager.getCurrentRealDate();
                }
            }
            ((UploadRequestTransmission) transmission).makeNewContentStream();
        }
    }

    @Override
    public void stopAllMedia() {
        log.toDebug("Stop all binary transmissions");
        if (binaryTransmissionsExecutor != null && !binaryTransmissionsExecutor.isShutdown()) {
            binaryTransmissionsExecutor.shutdownNow();
            pauseMediaByStatus(Transmission.State.WAIT_FOR_TURN);
            pauseMediaByStatus(Transmission.State.RUNNING);
            initExecutorBinary();
            saveBinaryTransmissionsToDB();
        } else {
            log.toError("Try to stop binary transmissions, executor is shut down");
        }

    }

    /**
     * Moves every upload in the given state to PAUSED.
     */
    private void pauseMediaByStatus(Transmission.State state) {
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission binaryTransmission : binaryTransmissions) {
                if (binaryTransmission.getState() == state) {
                    binaryTransmission.setState(Transmission.State.PAUSED);
                }
            }
        }
    }

    @Override
    public void executeBinaryTransmission(final BinaryTransmission transmission) {
        executeBinaryTransmission(transmission, false);
    }

    @Override
    public void executeBinaryTransmission(BinaryTransmission transmission, boolean forceTransmit) {
        if (transmission.getType() == Transmission.Type.UPLOAD) {
            UploadBinaryTransmission uploadBinaryTransmission = (UploadBinaryTransmission) transmission;
            String absolutePath = uploadBinaryTransmission.getFileAbsolutePath();
            if (absolutePath == null) {
                transmission.setState(Transmission.State.FAILED);
                return;
            }
            File file = new File(absolutePath);
            uploadBinaryTransmission.setCrc(storageManager.calculateCRC(file));
            if (!setInputStream(uploadBinaryTransmission, file)) {
                transmission.setState(Transmission.State.FAILED);
                return;
            }
            updateRequestParameters(transmission);
        }
        submitTransmission(transmission, forceTransmit);
    }

    /**
     * Runs on the upload pool. Inside the task the order matters: wait for an approved session,
     * count the run, execute, handle errors, persist, then delete the files of completed
     * auto-delete uploads. Nothing is queued when the pool is shut down.
     */
    protected void submitTransmission(final BinaryTransmission transmission, final boolean forceTransmit) {
        if (binaryTransmissionsExecutor != null && !binaryTransmissionsExecutor.isShutdown()) {
            binaryTransmissionsExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // A FAILED upload keeps its state unless forced; any other state becomes
                    // RUNNING.
                    if (transmission.getState() != Transmission.State.FAILED || forceTransmit) {
                        transmission.setState(Transmission.State.RUNNING);
                    }
                    waitIfLoggingBackground(transmission);
                    increaseRunningTransmissionCount();
                    transmissionManager.execute(transmission);
                    decreaseRunningTransmissionCount();
                    checkUnsuccessfulUploads();
                    saveBinaryTransmissionsToDB();
                    clearData();
                }

                // Decides by outcome. A FAILED state, a CRC error or an unknown-packet status
                // replaces the upload with a fresh one. An old-session status posts the expiry
                // events once, starts a background login, and resubmits if the session is already
                // approved. Device-not-found records a login error for the host and asks for
                // logout only on the default host.
                private void checkUnsuccessfulUploads() {
                    if (transmission.getType() == Transmission.Type.UPLOAD) {
                        UploadBinaryTransmission uploadTransmission = (UploadBinaryTransmission) transmission;
                        StatusException exception = uploadTransmission.getExecuteException();
                        if (uploadTransmission.getState() == Transmission.State.FAILED) {
                            scheduleUploadMediaAgain(uploadTransmission);
                        } else if (exception != null && exception.getStatus() == ResponseStatusProvider.CODE_OLD_SESSION) {
                            if (!sessionExpiredPending) {
                                sessionExpiredPending = true;
                                eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, null, false));
                                eventBus.post(new SessionExpiredEvent(NetworkManagerImpl.this));
                            }
                            if (!userProvider.isLoggingBackground(uploadTransmission.getHost())) {
                                loginBackground(uploadTransmission.getHost());
                            }
                            // Clearing the stored exception keeps a resubmitted run from being
                            // judged by the previous error.
                            uploadTransmission.removeExecuteException();
                            if (userProvider.isSessionWithApprovedStatus(transmission.getHost())) {
                                executeBinaryTransmission(transmission);
                            }
                        } else if (exception != null && exception.getStatus() == ResponseStatusProvider.CODE_DEVICE_NOT_FOUND) {
                            uploadTransmission.removeExecuteException();
                            multiServerProvider.putLoginError(transmission.getHost(), exception);
                            if (transmission.getHost().equals(multiServerProvider.getDefaultHost())) {
                                log.toTrace(String.format(Locale.US, "Post need logout event after imei not defined by status: %d", exception.getStatus()));
                                eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, null));
                            }
                        } else if (exception != null && (exception.getStatus() == ResponseStatusProvider.CODE_INCORRECT_CRC || exception.getStatus() == ResponseStatusProvider.CODE_UNKNOWN_PACKET)) {
                            scheduleUploadMediaAgain(uploadTransmission);
                        }
                    }
                }

                // Acts only while the file still exists; otherwise the failed upload is left as it
                // is. The old upload leaves the list and the database. A new one with the same
                // parameters and description is built from the file name and marked PROBLEM, so
                // startOnlyWaitMedia, startAllMedia or restartAllStartedMedia pick it up later.
                // Then the list is saved.
                private void scheduleUploadMediaAgain(UploadBinaryTransmission uploadTransmission) {
                    String absolutePath = uploadTransmission.getFileAbsolutePath();
                    if (new File(absolutePath).exists()) {
                        synchronized (binaryTransmissionsMonitor) {
                            binaryTransmissions.remove(uploadTransmission);
                        }
                        deleteBinaryTransmissionFromDB(uploadTransmission.getID());
                        Request request = uploadTransmission.getRequestTransmissionHolder().getRequest();

                        UploadTransmissionParameters parameters = (UploadTransmissionParameters) request.parameters;

                        String fileName = uploadTransmission.getFileName();
                        Map<String, String> desc = uploadTransmission.getDescription();
                        BinaryTransmission newTransmission = makeUploadMedia(transmission.getHost(), fileName, desc, parameters);
                        newTransmission.setState(Transmission.State.PROBLEM);

                        saveBinaryTransmissionsToDB();
                    }
                }

                // After a COMPLETED upload flagged for auto-delete, both the original and the
                // compressed copy with that file name are removed from storage.
                private void clearData() {
                    if (transmission.getType() == Transmission.Type.UPLOAD) {
                        UploadBinaryTransmission uploadTransmission = (UploadBinaryTransmission) transmission;
                        if (uploadTransmission.getState() == Transmission.State.COMPLETED) {
                            if (uploadTransmission.isAutoDeleteFileAfterSend()) {
                                String fileName = uploadTransmission.getFileName();
                                log.toTrace(String.format("Delete files after upload finished: %s", fileName));
                                storageManager.deleteFile(fileName, StorageManager.FileType.ORIGINAL);
                                storageManager.deleteFile(fileName, StorageManager.FileType.COMPRESSED_MEDIA);
                            }
                        }
                    }
                }
            });
        } else {
            log.toError("Try to submit transmission, executor is shut down");
        }
    }

    /**
     * An SQL failure is only printed; callers have already taken the upload out of memory.
     */
    protected void deleteBinaryTransmissionFromDB(int id) {
        try {
            UserDependencyDao dao = getBinaryTransmissionStoredStatesDao();
            dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file for reading and hands the stream to the upload; a missing file gives false.
     */
    protected boolean setInputStream(UploadBinaryTransmission transmission, File file) {
        try {
            InputStream stream = new FileInputStream(file);
            transmission.setFileInputStream(stream);
            return true;
        } catch (FileNotFoundException e) {
            log.toError(e);
        }

        return false;
    }

    @Override
    public List<BinaryTransmission> getBinaryTransmissions() {
        // Read-only view of the live list: it reflects later adds and removes and is read without
        // the monitor.
        return Collections.unmodifiableList(binaryTransmissions);
    }

    @Override
    public BinaryTransmission getTransmissionByFileName(String fileName) {
        return getTransmissionBy(fileName, null, false);
    }

    @Override
    public BinaryTransmission getTransmissionBy(String fileName, Transmission.Type type) {
        return getTransmissionBy(fileName, type, true);
    }

    /**
     * Returns the first upload with this file name and, when checkType is set, the matching type.
     * No match throws NoSuchElementException rather than returning null.
     */
    protected BinaryTransmission getTransmissionBy(String fileName, Transmission.Type type, boolean checkType) {
        synchronized (binaryTransmissionsMonitor) {
            for (BinaryTransmission transmission : binaryTransmissions) {
                if (transmission.getFileName().equals(fileName)) {
                    if (!checkType) {
                        return transmission;
                    }
                    if (transmission.getType() == type) {
                        return transmission;
                    }
                }
            }
        }
        throw new NoSuchElementException("Binary transmission not found " + fileName);
    }

    /**
     * Returns true, meaning the request must not be sent, only when no user is logged in and the
     * command is none of login, change password or forgot password.
     */
    protected boolean isPacketPotentiallySent(RequestTransmissionHolder holder) {
        boolean cmdLogin = holder.getRequest().command == NetCommands.USER_LOGIN;
        boolean cmdChangePassword = holder.getRequest().command == NetCommands.USER_CHANGE_PASSWORD;
        boolean cmdForgotPassword = holder.getRequest().command == NetCommands.USER_LOGIN_FORGOT_PASSWORD;
        boolean notSent = true;

        if (userProvider.hasLoggedUser() || cmdLogin || cmdChangePassword || cmdForgotPassword) {
            notSent = false;
        }
        return notSent;
    }

    @Override
    public RequestBuilder getRequestBuilder(String host) {
        return new RequestBuilderImpl(host);
    }


    protected GeneralDao getDao() {
        return dbManager.getDao(TransmissionLogRecord.class);
    }

    /**
     * Stored upload rows are reached through a user-dependent DAO; the cast relies on DBManager
     * returning that type for this entity.
     */
    protected UserDependencyDao getBinaryTransmissionStoredStatesDao() {
        return (UserDependencyDao) dbManager.getDao(BinaryTransmissionStoredState.class);
    }

    @Override
    public void startBackgroundAction() {
        RestartMediaJobScheduler restartMediaJobScheduler = jobsProvider.getRestartMediaJobScheduler();
        restartMediaJobScheduler.execute();
    }

    /**
     * Compares each holder's session with the host's current one. The first host with no session
     * at all makes the answer false; the first holder whose session is missing or different makes
     * it true. A holder sent with an older session while the provider already holds a newer one
     * gives true, so no background login is started.
     */
    protected boolean isNewSessionPresented(List<RequestTransmissionHolder> holders) {
        for (RequestTransmissionHolder holder : holders) {
            String session = userProvider.getSession(holder.getHost());
            if (session == null) {
                return false;
            }
            if (holder.getRequest().session == null || !holder.getRequest().session.equals(session)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lazily creates and starts a queue for a host that is not yet known, such as one added after
     * updateConfiguration.
     */
    protected LiveQueue getQueue(String host) {
        if (liveQueueMap.get(host) == null) {
            LiveQueue queue = new LiveQueue(host);
            queue.init();
            liveQueueMap.put(host, queue);
        }
        return liveQueueMap.get(host);
    }

    /**
     * Per-host batching queue with its own watcher thread. The watcher counts timeWaiting down in
     * 2-second steps and sends a batch once the time is up or the queue has reached
     * maxLengthRequestQueue. It then sleeps on monitor until notifyAboutChanges wakes it. mutex
     * guards changes to queue and timeWaiting, and the copy-on-write list lets readers iterate a
     * snapshot.
     */
    public final class LiveQueue implements Runnable {
        static final long SECOND_WATCHING = 2;
        Thread watcherTimeWaiting;
        final Object monitor = new Object();
        final ReentrantLock mutex = new ReentrantLock();
        /**
         * The wait counts as over once timeWaiting is zero or less.
         */
        final long timeThreshold = 0;
        final String host;
        /**
         * Milliseconds left before the next batch; Long.MAX_VALUE means nothing is due.
         */
        long timeWaiting;
        volatile boolean running, sleep;
        CopyOnWriteArrayList<RequestTransmissionHolder> queue;

        public LiveQueue(String host) {
            this.host = host;
            // sleep starts true, so the first notifyAboutChanges calls wakeUp even before the
            // thread has reached its wait.
            timeWaiting = Long.MAX_VALUE;
            running = true;
            sleep = true;
            queue = new CopyOnWriteArrayList<>();
        }

        public void init() {
            watcherTimeWaiting = new Thread(this);
            watcherTimeWaiting.start();
        }

        @Override
        public void run() {
            // Each round counts down until something is due, sends a batch if any holders remain,
            // then recomputes sleep and blocks while the queue is empty. The loop ends when
            // breakWork clears running or when configuration is null.
            while (running && configuration != null) {
                waitForExecuteTransmission();
                if (!queue.isEmpty() && running) {
                    attemptExecuteTransmission();
                }
                if (running) {
                    calculateStateSleep();
                    waitForWakeUp();
                }
            }
        }

        void waitForWakeUp() {
            // The wait sits in a loop on sleep, so an interrupt or a stray notify while sleep is
            // still true goes back to waiting; only wakeUp or breakWork, which clear sleep, end
            // it.
            while (sleep) {
                synchronized (monitor) {
                    try {
                        monitor.wait();
                    } catch (InterruptedException e) {
                        log.toTrace(String.format("Watcher for execute requests was interrupted, host: %s", host));
                    }
                }
            }
        }

        /**
         * Each pass subtracts 2000 ms first and then sleeps 2 s. With 15000 ms the values run
         * 13000, 11000, ..., 1000, -1000: seven sleeps, about 14 s, before the loop leaves. An
         * empty queue or one at maxLengthRequestQueue leaves at once. An interrupt cuts a sleep
         * short, and the next pass subtracts again, so each interrupt also shortens the wait by 2
         * s.
         */
        void waitForExecuteTransmission() {
            do {
                try {
                    timeWaiting = timeWaiting - TimeUnit.SECONDS.toMillis(SECOND_WATCHING);
                    boolean isTimeMoreThreshold = timeWaiting <= timeThreshold;
                    boolean isQueueCrowdedOrEmpty = queue.size() >= configuration.maxLengthRequestQueue || queue.isEmpty();

                    if (isTimeMoreThreshold || isQueueCrowdedOrEmpty) {
                        // Reset so the next countdown starts from "nothing due" until add or
                        // refreshWaitingTime lowers it.
                        timeWaiting = Long.MAX_VALUE;
                        break;
                    }
                    TimeUnit.SECONDS.sleep(SECOND_WATCHING);
                } catch (InterruptedException e) {
                    log.toTrace(e);
                }
            } while (running);
        }

        /**
         * Takes a batch and sends it on a started thread, so the watcher carries on at once. The
         * old-session handler queues refreshed holders once the session is approved and, unlike
         * the force paths, leaves sending them to this queue's timer. Remaining waits are
         * recalculated afterwards.
         */
        void attemptExecuteTransmission() {
            try {
                if (queue.size() > 0) {
                    final Transmission transmission = makeTransmission();
                    makeTransmissionExecutionThread(transmission, new OldSessionListener() {
                        @Override
                        public void onGetOldSession(List<RequestTransmissionHolder> holders) {
                            if (!isNewSessionPresented(holders) && !userProvider.isLoggingBackground(transmission.getHost())) {
                                loginBackground(transmission.getHost());
                            }
                            if (userProvider.isSessionWithApprovedStatus(transmission.getHost())) {
                                for (RequestTransmissionHolder holder : holders) {
                                    executeLater(refreshRequestHolder(holder));
                                }
                            }
                        }
                    }).start();
                    refreshWaitingTime();
                } else {
                    log.toTrace(String.format("Queue is empty attempt execute transmission impossible, host: %s", host));
                }
            } catch (BreakOperationException ex) {
                log.toError(String.format("Make new transmission finished with error: %s", ex));
            }
        }

        /**
         * The watcher sleeps only when the queue is empty; otherwise the wait is recomputed from
         * the remaining holders.
         */
        void calculateStateSleep() {
            sleep = queue.isEmpty();
            if (!sleep) {
                refreshWaitingTime();
            }
        }

        /**
         * Remaining time per holder is its wait minus the time since it was added, and the
         * smallest value lowers timeWaiting. Here timeWaiting is never raised, except to
         * Long.MAX_VALUE on an empty queue. A holder with 15000 ms added 6000 ms ago leaves 9000;
         * an overdue one gives a negative value, which ends the next countdown at once.
         */
        void refreshWaitingTime() {
            try {
                mutex.lock();
                if (queue.isEmpty()) {
                    timeWaiting = Long.MAX_VALUE;
                } else {
                    for (RequestTransmissionHolder item : queue) {
                        long itemTimeWaiting = item.getTimeWaitingBeforeSend() - (deviceManager.getCurrentRealDate().getTime() - item.getRequest().timeAdded.getTime());
                        if (timeWaiting > itemTimeWaiting) {
                            timeWaiting = itemTimeWaiting;
                        }
                    }
                }
            } finally {
                mutex.unlock();
            }
        }

        /**
         * Under the mutex, duplicates are handled first, then the holder is appended. timeWaiting
         * drops to the holder's wait if that is shorter: adding a 0 ms holder to a queue waiting
         * 9000 sets it to 0.
         */
        void add(RequestTransmissionHolder request) throws BreakOperationException {
            try {
                mutex.lock();

                findSameRequests(request);
                queue.add(request);

                if (timeWaiting > request.getTimeWaitingBeforeSend()) {
                    timeWaiting = request.getTimeWaitingBeforeSend();
                }

            } finally {
                mutex.unlock();
            }
        }

        /**
         * A holder with the same request ID throws, which aborts add before anything is appended.
         * Holders that are only equal are removed, so the newer copy replaces them at the end of
         * the queue. Removing while iterating works because the copy-on-write iterator walks a
         * snapshot.
         */
        protected void findSameRequests(RequestTransmissionHolder request) throws BreakOperationException {
            for (RequestTransmissionHolder requestFromQueue : queue) {
                if (requestFromQueue.getRequestID() == request.getRequestID()) {
                    throw new BreakOperationException("Transmit request already exist in queue.Attempt add to queue same request was interrupted");
                } else if (requestFromQueue.equals(request)) {
                    queue.remove(requestFromQueue);
                }
            }
        }

        /**
         * Interrupts the watcher's 2-second sleep when the wait has run out or the queue has
         * exactly reached the batch size, so the countdown is checked again at once. It also wakes
         * a watcher that is sleeping on an empty queue.
         */
        public void notifyAboutChanges() {
            if (timeWaiting <= 0 || queue.size() == configuration.maxLengthRequestQueue) {
                watcherTimeWaiting.interrupt();
            }
            if (sleep) {
                wakeUp();
            }
        }

        /**
         * sleep is cleared before notify, so the loop in waitForWakeUp sees false when it checks
         * again after waking.
         */
        void wakeUp() {
            sleep = false;
            synchronized (monitor) {
                monitor.notify();
            }
        }

        Transmission makeTransmission() throws BreakOperationException {
            return makeTransmission(null);
        }

        /**
         * Builds one batch under the mutex. A given request goes first, after any equal queued
         * holder is removed and its listeners merged, so execute sends it without waiting. Up to
         * maxLengthRequestQueue holders are taken from the front: only one if the first command
         * must go alone, and at least one even when the limit is 0. The rest is re-sorted by
         * BY_TIME_WAITING, and an emptied queue resets timeWaiting.
         */
        Transmission makeTransmission(RequestTransmissionHolder request) throws BreakOperationException {
            Transmission transmission;
            try {
                mutex.lock();

                if (queue.isEmpty() && request == null) {
                    throw new BreakOperationException("Queue is empty, transmitter can not be prepare");
                }
                if (request != null) {
                    checkAlreadyExist(request);
                    queue.add(0, request);
                }

                // With a limit of 5 and 7 holders queued, 5 are taken and 2 remain; if the first
                // holder's command isAlone, only that one is taken and 6 remain.
                int length = Math.min(queue.size(), configuration.maxLengthRequestQueue);

                if (queue.get(0) != null && queue.get(0).getRequest().command.isAlone()) {
                    length = 1;
                }

                RequestTransmissionHolder[] holders = new RequestTransmissionHolder[Math.max(length, 1)];

                for (int i = 0; i < holders.length; i++) {
                    holders[i] = queue.remove(0);
                }

                transmission = new UploadRequestTransmission(host, holders);

                if (!queue.isEmpty()) {
                    ArrayList<RequestTransmissionHolder> list = new ArrayList<>(queue.size());
                    for (RequestTransmissionHolder holder : queue) {
                        list.add(holder);
                    }
                    queue.clear();
                    Collections.sort(list, NetworkManagerImpl.BY_TIME_WAITING);
                    queue.addAll(list);
                } else {
                    timeWaiting = Long.MAX_VALUE;
                }

            } finally {
                mutex.unlock();
            }

            return transmission;
        }

        /**
         * The queued equal holder's listeners and response type move to the incoming request, and
         * the queued one is dropped, so one send serves both callers.
         */
        private void checkAlreadyExist(RequestTransmissionHolder request) {
            for (int i = 0; i < queue.size(); i++) {
                RequestTransmissionHolder holder = queue.get(i);
                if (request.equals(holder)) {
                    request.setTypeResponse(holder.getTypeResponse());
                    request.copyListenersFrom(holder);
                    queue.remove(i);
                    break;
                }
            }
        }

        /**
         * Ends the watcher by clearing running and sleep. The interrupt breaks both the countdown
         * sleep and monitor.wait, and each loop then sees the cleared flags and returns. Queued
         * requests are discarded without being kept offline.
         */
        void breakWork() {
            mutex.lock();

            running = false;
            sleep = false;
            watcherTimeWaiting.interrupt();
            queue.clear();

            mutex.unlock();
        }
    }

    /**
     * Runs one request batch and then maps each holder's status to an action. Stale-session
     * holders are collected in oldSessionHolders and handed to the listener after the run.
     */
    final class UploadRequestTransmissionRunnable implements Runnable {
        private List<RequestTransmissionHolder> oldSessionHolders;
        private UploadRequestTransmission transmission;
        private OldSessionListener listener;

        UploadRequestTransmissionRunnable(UploadRequestTransmission transmission, OldSessionListener listener) {
            this.oldSessionHolders = Collections.emptyList();
            this.transmission = transmission;
            this.listener = listener;
        }

        @Override
        public void run() {
            // If stopWork has cleared transmissionManager or the Context singleton is gone, the
            // run ends before anything is counted.
            if (transmissionManager == null || DependencyInjector.currentSingletons() == null || !DependencyInjector.currentSingletons().containsKey(Context.class)) {
                return;
            }
            preExecute();
            increaseRunningTransmissionCount();
            // The manager is checked again because stopWork may have cleared it during the login
            // wait. Only a RUNNING batch is sent; otherwise the counter is rolled back and the
            // task removed.
            if (transmissionManager != null && transmission.getState() == Transmission.State.RUNNING) {
                transmissionManager.execute(transmission);
                postExecute();
            } else {
                log.toError(String.format("Try to execute request when transmission failed, transmission: %s", transmission));
                decreaseRunningTransmissionCount();
                deleteTransmissionTaskFromQueue(transmission.getID());
            }
        }

        private void preExecute() {
            waitIfLoggingBackground(transmission);
            // If the Context singleton disappeared during the wait, useful requests go to offline
            // storage and the state is not set to RUNNING here.
            if (!DependencyInjector.currentSingletons().containsKey(Context.class)) {
                RequestTransmissionHolder[] holders = transmission.getHolders();
                for (RequestTransmissionHolder holder : holders) {
                    if (holder.getRequest().command.isUseful()) {
                        offlineProvider.keepRequest(holder.getRequest());
                    }
                }
            } else {
                transmission.setState(Transmission.State.RUNNING);
            }
        }

        /**
         * Counter and registry are cleaned up before status handling, so a listener that sends
         * again finds no entry left for this transmission.
         */
        private void postExecute() {
            decreaseRunningTransmissionCount();
            deleteTransmissionTaskFromQueue(transmission.getID());
            checkExceptions();
            if (listener != null && !oldSessionHolders.isEmpty()) {
                listener.onGetOldSession(oldSessionHolders);
            }
        }

        /**
         * Scans holders in order. Old sessions are collected and scanning continues.
         * Device-not-found and network problems act once and end the scan, so later holders are
         * not examined. Status codes 20 and 14 lead to the change-password logout event; 29, 17,
         * 18 and 19 lead to a plain logout event.
         */
        private void checkExceptions() {
            RequestTransmissionHolder[] holders = transmission.getHolders();
            for (RequestTransmissionHolder holder : holders) {
                StatusException exception = holder.getExecuteException();
                if (exception != null) {
                    int status = exception.getStatus();
                    if (status == ResponseStatusProvider.CODE_OLD_SESSION) {
                        onGetOldSession(holder);
                    } else if (status == ResponseStatusProvider.CODE_DEVICE_NOT_FOUND) {
                        log.toTrace(String.format("Post need logout event on check exceptions after imei not defined by status: %d", exception.getStatus()));
                        onDeletedDeviceOnServer(holder.getHost(), status);
                        return;
                    } else if (status == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK || status == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK_PROTOCOL) {
                        // For login and SHIFT_NOTIFY commands a protocol error ends the session:
                        // the error is stored for the host and a logout is requested. Other
                        // network failures only keep useful requests offline for later.
                        if (loginCommands(holder) && status == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK_PROTOCOL) {
                            sendNeedLogoutEvent(holder, exception);
                            return;
                        }
                        onProblemWithNetwork(holder);
                        return;
                    } else if (status == 20 || status == 14) {
                        logoutAndShowChangePasswordPage();
                    } else if (status == 29 || status == 17
                            || status == 18 || status == 19) {
                        sendNeedLogoutEvent(exception);
                    }

                }
            }
        }

        private void logoutAndShowChangePasswordPage() {
            log.toDebug("Logout and show change password page by response status");
            eventBus.post(new NeedLogoutAndChangePasswordEvent(NetworkManagerImpl.this));
        }

        private boolean loginCommands(RequestTransmissionHolder holder) {
            return holder.getRequest().command.equals(NetCommands.SHIFT_NOTIFY)
                    || holder.getRequest().command.equals(NetCommands.USER_LOGIN);
        }

        /**
         * The login error is always recorded for the transmission's host, but the logout event is
         * posted only when the failing holder belongs to the default host.
         */
        private void sendNeedLogoutEvent(RequestTransmissionHolder holder, StatusException exception) {
            String message = exception.getMessage();
            multiServerProvider.putLoginError(transmission.getHost(), exception);
            if (holder.getHost().equals(multiServerProvider.getDefaultHost())) {
                log.toTrace(String.format("Post need logout event after network error by status: %d", exception.getStatus()));
                eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, message));
            }
        }

        private void sendNeedLogoutEvent(StatusException exception) {
            String message = exception.getMessage();
            log.toTrace(String.format("Post need logout event after portal error by status: %d", exception.getStatus()));
            eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, message));
        }

        /**
         * Ignored when no user is logged in. The expiry events go out only once until
         * sessionExpiredPending is reset. The empty list from the constructor is immutable, so a
         * real list replaces it before the first add.
         */
        private void onGetOldSession(RequestTransmissionHolder holder) {
            if (userProvider.hasLoggedUser()) {
                if (!sessionExpiredPending) {
                    sessionExpiredPending = true;
                    eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, null, false));
                    eventBus.post(new SessionExpiredEvent(NetworkManagerImpl.this));
                }
                if (oldSessionHolders.isEmpty()) {
                    oldSessionHolders = new ArrayList<>(1);
                }
                oldSessionHolders.add(holder);
            }
        }

        private void onProblemWithNetwork(RequestTransmissionHolder holder) {
            if (holder.getRequest().command.isUseful()) {
                offlineProvider.keepRequest(holder.getRequest());
            }
        }

        /**
         * Only the default host leads to a logout; the message comes from the status provider,
         * with a fallback text.
         */
        private void onDeletedDeviceOnServer(String server, int status) {
            if (server.equals(multiServerProvider.getDefaultHost())) {
                String message = statusProvider.getMessageForCode(status, "Device not found");
                multiServerProvider.putLoginError(transmission.getHost(), new Exception(message));
                eventBus.post(new NeedLogoutAndResetQuickLoginEvent(NetworkManagerImpl.this, message));
            }
        }
    }

    /**
     * Called after a request batch when any holder came back with an old-session status; each send
     * path supplies its own retry strategy.
     */
    private interface OldSessionListener {
        void onGetOldSession(List<RequestTransmissionHolder> holders);
    }

    /**
     * Fluent builder over one Request. The response type defaults to Object.class, which execute
     * treats as not requiring a result. Session, time and location are stamped only in build, so
     * they reflect the moment of building, not the moment the builder was created.
     */
    class RequestBuilderImpl implements RequestBuilder {
        Request request;
        Class typeResponse;
        private DeviceLocationPointType locationPointType;

        RequestBuilderImpl(String host) {
            request = new Request(host);
            typeResponse = Object.class;
        }

        @Override
        public RequestBuilder setCommand(NetCommands command) {
            request.command = command;
            return this;
        }

        @Override
        public RequestBuilder setPriority(int priority) {
            request.priority = priority;
            return this;
        }

        @Override
        public RequestBuilder setDeviceLocationPointType(DeviceLocationPointType type) {
            locationPointType = type;
            return this;
        }

        @Override
        public RequestBuilder setRequestParameters(BaseRequestParameters params) {
            request.parameters = params;
            return this;
        }

        @Override
        public RequestBuilder setRequestParameters(List<BaseRequestParameters> params) {
            // The list is copied, so later changes to the caller's list do not reach the request.
            request.parameters = new ArrayList<>(params);
            return this;
        }

        @Override
        public RequestBuilder setResponseType(Class typeResponse) {
            this.typeResponse = typeResponse;
            return this;
        }

        protected void prepareRequest() {
            // The current position is mapped to a location point; the requested point type is
            // applied only when a point exists.
            request.locationPoint = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition());

            if (request.locationPoint != null && locationPointType != null) {
                request.locationPoint.setType(locationPointType);
            }

            request.session = userProvider.getSession(request.host);
            request.timeAdded = deviceManager.getCurrentRealDate();
        }

        @Override
        public RequestTransmissionHolder build() {
            prepareRequest();
            RequestTransmissionHolder holder = new RequestTransmissionHolder(request);
            holder.setTypeResponse(typeResponse);
            return holder;
        }
    }

    /**
     * Synchronous send behind execute. With no connection, the connection is re-analyzed, useful
     * requests are kept offline and the shared unavailable exception is thrown. A bad connection
     * only triggers re-analysis. With no logged user and no login-type command, a localized error
     * is thrown. Otherwise the request goes to the front of a batch and the calling thread joins
     * the sending thread.
     */
    final class ExecuteUploadRequestProcess {
        RequestTransmissionHolder request;

        ExecuteUploadRequestProcess(RequestTransmissionHolder request) {
            this.request = request;
        }

        public <T> T execute() throws StatusException{
            if (!isInternetAvailable()) {
                log.toDebug(String.format("Internet is not available for %s", request.getRequest()));

                connectionAnalyzer.analyzeConnection();

                if (request.getRequest().command.isUseful()) {
                    offlineProvider.keepRequest(request.getRequest());
                }

                throw internetNotAvailableException;
            }

            if (connectionAnalyzer.getCurrentConnection() == Connection.BAD_INTERNET) {
                connectionAnalyzer.analyzeConnection();
            }

            if (isPacketPotentiallySent(request)) {
                log.toError(String.format("Have not active user for send any request, try send request: %s", request.toString()));

                throw new StatusException(l10n.getStringFor(R.string.error_no_user_for_requests));
            }

            Thread thread = null;
            try {
                LiveQueue liveQueue = getQueue(request.getHost());
                final Transmission transmission = liveQueue.makeTransmission(request);

                // On an old session, sync resources are initialized and a background login is
                // started when needed. Once approved, this caller's own request is refreshed and
                // sent again right away on this thread. The request field is replaced, so
                // getResult reads the retry's result. The other holders go back into the queue.
                thread = makeTransmissionExecutionThread(transmission, new OldSessionListener() {
                    @Override
                    public void onGetOldSession(List<RequestTransmissionHolder> holders) {

                        final boolean newSessionPresented = isNewSessionPresented(holders);
                        final boolean loggingBackground = userProvider.isLoggingBackground(transmission.getHost());

                        if (!newSessionPresented && !loggingBackground) {
                            SyncResourcesProvider syncResourcesProvider = DependencyInjector.getInstance(SyncResourcesProviderImpl.class);
                            syncResourcesProvider.initialize();

                            loginBackground(transmission.getHost());
                        }

                        if (userProvider.isSessionWithApprovedStatus(transmission.getHost())) {
                            for (RequestTransmissionHolder holder : holders) {


                                if (ExecuteUploadRequestProcess.this.request.equals(holder)) {
                                    ExecuteUploadRequestProcess.this.request = refreshRequestHolder(ExecuteUploadRequestProcess.this.request);
                                    UploadRequestTransmission newTransmission = null;
                                    try {
                                        newTransmission = (UploadRequestTransmission) liveQueue.makeTransmission(ExecuteUploadRequestProcess.this.request);
                                    } catch (BreakOperationException e) {
                                        log.toError(e);
                                    }
                                    makeTransmissionExecutionThread(newTransmission, null).run();
                                } else {
                                    executeLater(refreshRequestHolder(holder));
                                }
                            }
                        }
                    }
                });
                thread.start();
                thread.join();

            } catch (InterruptedException e) {
                // An interrupted wait is passed on to the sending thread. The result read below
                // may then be null, which execute turns into an error for typed responses.
                thread.interrupt();
            } catch (Exception e) {
                log.toError(String.format("Execute request '%d' finished with error: %s", request.getRequestID(), e));
                log.toError(e);

                // Any other failure is logged and replaced with the shared unknown-error
                // exception.
                throw localException;
            }
            // The result is read from the current request field, which the old-session retry may
            // have replaced.
            return (T) request.getResult();

        }
    }
}
