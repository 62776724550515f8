/*
 * Queues network requests in the database while they cannot be sent, and replays them one at a
 * time once a logged-in user is available. keepRequest filters out duplicates and stores the
 * request without its session. sendKeptRequests submits a SendOfflineRequestTask to a
 * single-thread executor. Each task takes the first stored row, deletes it, stores it again under
 * a fresh ID (except for two commands), sends it with a renewed session and, on success or on a
 * status outside the keep list, deletes that copy and calls sendKeptRequests again. The queue so
 * drains one request per task until it is empty or a kept status stops it, and completion
 * listeners are held per command in an EnumMap and looked up at send time.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.core.controller.DBManager;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.OfflineProvider;
import com.lanberix.streamline.core.controller.OfflineRequestWatcher;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.manager.DBManagerImpl;
import com.lanberix.streamline.core.db.UserDependencyDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Event;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.utils.Converter;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Class OfflineProviderImpl.
 */
@Global
public class OfflineProviderImpl extends BaseProviderImpl implements OfflineProvider, OfflineRequestWatcher
{

    /**
     * The main data source manager.
     */
    @Dependency(type = DBManagerImpl.class)
    protected DBManager dbManager;
    /**
     * The dependency NetManager
     */
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    /**
     * The user provider.
     */
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;
    /**
     * Map of command and completion listener.
     */
    protected EnumMap<NetCommands, OfflineRequestCompletedListener> listeners = new EnumMap<>(NetCommands.class);
    /**
     * One active executor for requests.
     */
    protected ExecutorService oneActiveTaskExecutor = Executors.newFixedThreadPool(1);

    /**
     * Instantiates a new offline provider impl.
     */
    public OfflineProviderImpl()
    {
        super(OfflineProviderImpl.class);
    }

    /**
     * @see com.lanberix.streamline.core.controller.OfflineRequestWatcher#listen(com.lanberix.streamline.net.NetCommands, com.lanberix.streamline.core.controller.OfflineRequestWatcher.OfflineRequestCompletedListener)
     */
    @Override
    public void listen(NetCommands command, OfflineRequestCompletedListener listener)
    {
        // One listener per command: a second call for the same command replaces the first, and
        // stopWork removes all of them.
        listeners.put(command, listener);
    }

    /**
     * @see com.lanberix.streamline.core.controller.OfflineProvider#keepRequest(com.lanberix.streamline.net.json.Request)
     */
    @Override
    public void keepRequest(final Request request)
    {
        // Returning here leaves the copy already stored untouched, so keeping the same request
        // twice still leaves a single row.
        if (alreadyContainsRequest(request))
        {
            return;
        }

        // The session is not persisted; SendOfflineRequestTask fetches a current one from
        // userProvider by host just before sending.
        request.session = null;// Clear session

        log.toDebug(String.format("Keep next offline request: %s", request));
        // A failure to serialize for the trace log is only logged; the request is still stored
        // afterwards.
        try
        {
            log.toTrace(String.format("Content of request: %s", Converter.toJSON(request)));
        }
        catch (Exception e)
        {
            log.toError(e);
        }

        store(request);
    }

    /**
     * @param request the request. Already contain ID
     * @return true if already contain request like kept.
     */
    protected boolean alreadyContainsRequest(Request request)
    {
        try
        {
            // First check is a row with the same request ID; only if none exists is every stored
            // row scanned for a matching request of the same command.
            if (getDao().idExists(request.getRequestID()))
            {
                log.toInfo(String.format("Request already kept: %s", request));
                return true;
            }
            List<Request> storedRequests = getDao().queryForAll();
            for (Request storedRequest : storedRequests)
            {
                if (request.command == storedRequest.command)
                {
                    // For these two commands equal content or equal time is not treated as a
                    // duplicate, so several such requests may be stored side by side.
                    if (storedRequest.command == NetCommands.POSITIONS_CREATE || //
                        storedRequest.command == NetCommands.SHIFT_NOTIFY)// NOT CHECK VALUES FOR SOME REQUESTS
                    {
                        continue;
                    }

                    // Either an equal hashCode or an equal timeAdded is enough to count as a
                    // duplicate.
                    if (storedRequest.hashCode() == request.hashCode() ||//
                        storedRequest.timeAdded.equals(request.timeAdded))
                    {
                        log.toInfo(String.format("Request already kept: %s", request));
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Exception e)
        {
            // Any failure during the check, including a database error, reports no duplicate, so
            // keepRequest goes on and stores the request.
            return false;
        }
    }

    /**
     * Save request to the storage
     * 
     * @param request the request
     */
    protected void store(Request request)
    {
        try
        {
            log.toDebug(String.format("Store offline request: %s", request));
            // Storage failures are only logged; the caller is not told that the request was not
            // kept.
            getDao().createOrUpdate(request);
        }
        catch (Exception e)
        {
            log.toError(e);
        }
    }

    /**
     * @see com.lanberix.streamline.core.controller.OfflineProvider#sendKeptRequests()
     */
    @Override
    public synchronized void sendKeptRequests()
    {
        // Synchronized, so concurrent callers check and submit one at a time; it is also reached
        // from the task thread through onSuccess to continue the queue.
        if (!hasStoredRequests())
        {
            log.toDebug("No offline requests to send");
            return;
        }

        // Requests stay stored unless a UserProviderImpl singleton is already registered and
        // reports an approved logged user; a later call retries.
        if (DependencyInjector.currentSingletons().containsKey(UserProviderImpl.class) && //
            DependencyInjector.getInstance(UserProviderImpl.class).hasApprovedLoggedUser())
        {
            // The pool has one thread, so tasks run strictly one after another; a task submitted
            // from onSuccess starts only after the current run returns.
            oneActiveTaskExecutor.submit(new SendOfflineRequestTask());
            return;
        }

        log.toDebug("No one logged user to send requests");
    }

    /**
     * @return true if has stored not send requests
     */
    protected boolean hasStoredRequests()
    {
        long count = 0;
        try
        {
            count = getDao().countOf();
            return count > 0;
        }
        catch (Exception e)
        {
            log.toError(e);
            return false;
        }
    }

    /**
     * @return next request or null
     */
    protected Request getFirstStoredRequest()
    {
        try
        {
            return (Request) getDao().queryBuilder().queryForFirst();
        }
        catch (SQLException e)
        {
            log.toError(e);
        }
        // Reached only after a SQLException; inside the task this ends run, and since the task was
        // submitted the exception is held in the Future that is never read.
        throw new IllegalStateException("Cannot find first stored request");
    }

    /**
     * Clears the registered completion listeners.
     */
    @Override
    public void stopWork()
    {
        listeners.clear();
    }

    /**
     * @return the DAO of stored requests
     */
    protected UserDependencyDao getDao()
    {
        // Stored requests live in the Request table, whose DAO is cast to UserDependencyDao for
        // idExists and the other queries.
        return (UserDependencyDao) dbManager.getDao(Request.class);
    }

    /**
     * Task to send requests
     */
    final class SendOfflineRequestTask implements Runnable
    {
        /**
         * The stored request.
         */
        private Request request;
        /**
         * The request completed listener
         */
        private OfflineRequestCompletedListener requestCompletedListener;

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            // The request field is shared with completed, onSuccess and deleteStoredRequest, which
            // all act on this same instance.
            request = getFirstStoredRequest();
            if (request == null)
            {
                log.toError("First stored request is null, return");
                return;
            }

            // The row is removed under its old ID before a new ID is set, so the next task cannot
            // pick that old row again.
            deleteStoredRequest();

            request.generateNewID(); // Set new ID for request.
            log.toDebug(String.format("Send stored offline request: %s", request));
            // Example: a request stored as ID A is deleted, gets ID B and is stored again as B; on
            // success onSuccess deletes B, and on a kept status B stays for a later run.
            // SHIFT_NOTIFY and POSITIONS_CREATE are not written back, so after the delete above no
            // copy of them stays stored.
            if (request.command == NetCommands.SHIFT_NOTIFY || //
                request.command == NetCommands.POSITIONS_CREATE)
            {/**
             * Not save ones
             */
            }
            else
            {
                store(request);
            }

            request.session = userProvider.getSession(request.host);// Refresh session for request.

            // RequestTransmissionHolder for request
            RequestTransmissionHolder holder = new RequestTransmissionHolder(request);
            // Null when no listener was registered for the command; results are then not reported
            // to anyone.
            requestCompletedListener = listeners.get(request.command);
            // For REPORTS_CREATE the response is read as an Event; other commands use the holder
            // as built.
            if (request.command == NetCommands.REPORTS_CREATE)
            {
                holder.setTypeResponse(Event.class);
            }
            try
            {
                // Only StatusException is handled here; completed runs only when execute returns
                // normally.
                Object result = networkManager.execute(holder);
                completed(result);
            }
            catch (StatusException e)
            {
                log.toError(e);

                if (requestCompletedListener != null)
                {
                    requestCompletedListener.onInterrupted(request, e);
                }

                // Keep the request stored for these statuses
                int status = e.getStatus();
                // For these four statuses the task returns without deleting, leaving the re-stored
                // copy for a later sendKeptRequests call; no next task is submitted.
                if (status == ResponseStatusProvider.CODE_INTERNET_NOT_AVAILABLE || //
                    status == ResponseStatusProvider.CODE_OLD_SESSION || //
                    status == ResponseStatusProvider.CODE_REQUEST_FORBIDDEN || //
                    status == ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK)
                {
                    return;
                }
                // Any other status is treated as final: after the listener got onInterrupted, the
                // stored copy is deleted and the queue moves on.
                onSuccess();
            }
        }

        /**
         * Result.
         * 
         * @param result the result
         */
        public void completed(Object result)
        {
            if (requestCompletedListener != null)
            {
                requestCompletedListener.requestCompleted(request, result);
            }

            // Runs after the listener, so the next request is submitted only once this result has
            // been handled.
            onSuccess();
        }

        /**
         * Sets the success.
         */
        private void onSuccess()
        {
            deleteStoredRequest();
            // Re-entering sendKeptRequests submits the next task, or stops when the table is empty
            // or no approved user is logged in.
            sendKeptRequests();
        }

        /**
         * Delete stored request
         */
        private void deleteStoredRequest()
        {
            try
            {
                log.toTrace(String.format("Delete stored request: %s", request));
                getDao().deleteById(request.getRequestID());
            }
            catch (SQLException e)
            {
                log.toError(e);
            }
        }
    }

}
