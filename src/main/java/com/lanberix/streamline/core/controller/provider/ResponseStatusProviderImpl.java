/*
 * Turns server status codes into user-facing messages. A lookup checks groupErrors first, which
 * holds code and message pairs synced from the server. It then checks a fixed table of localized
 * strings, and finally uses the caller's default or the localized unknown-error text.
 * updateStateFromServer sends ERROR_SYNC with SyncErrorStatusListener attached; the listener
 * merges received errors by code and calls saveState, which rewrites the StatusError table, and
 * restoreState reads that table back. getRequestSyncHash supplies the ERROR_HASH request to the
 * HashStateProviderImpl base.
 */
package com.lanberix.streamline.core.controller.provider;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.db.GeneralDao;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.HashResponse;
import com.lanberix.streamline.core.model.StatusError;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.Transmission;

import java.sql.SQLException;
import java.util.ArrayList;

@Global
public class ResponseStatusProviderImpl extends HashStateProviderImpl implements ResponseStatusProvider {
    @Dependency(type = L10NProviderImpl.class)
    protected L10NProvider l10n;
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = UserProviderImpl.class)
    protected UserProvider userProvider;

    /**
     * Replaced wholesale by restoreState and merged into by SyncErrorStatusListener.
     */
    protected ArrayList<StatusError> groupErrors = new ArrayList<>(30);

    protected static final String UNIQUE_NAME = "status_errors";

    public ResponseStatusProviderImpl() {
        super(ResponseStatusProviderImpl.class);
    }

    @Override
    public String getMessageForCode(int statusCode) {
        // A server message wins over the built-in table. A code that has both an entry in
        // groupErrors and a case in the switch returns the server text.
        String message = findMessageFromStore(statusCode);
        if(message == null) {
            // The unknown-error string is fetched as an argument before the switch runs, even when
            // a case ends up matching.
            message = findMessageFromSavedErrors(statusCode, l10n.getStringFor(R.string.error_unknown));
        }

        return message;
    }

    @Override
    public String getMessageForCode(int statusCode, String defaultMessage) {
        String message = findMessageFromStore(statusCode);
        if(message == null) {
            message = findMessageFromSavedErrors(statusCode, defaultMessage);
        }

        return message;
    }

    @Override
    public String getSavedMessageForCode(int statusCode) {
        // Skips groupErrors entirely and uses only the built-in table, falling back to the
        // unknown-error text.
        return findMessageFromSavedErrors(statusCode, l10n.getStringFor(R.string.error_unknown));
    }

    @Override
    public void clear() {
        groupErrors.clear();
    }

    protected String findMessageFromStore(int statusCode) {
        String message = null;

        // Returns the message of the first matching entry. A result of null means no match; a
        // matching entry whose message is null also falls through to the built-in table.
        for (StatusError statusError : groupErrors) {
            if(statusError.getCode() == statusCode){
                message = statusError.getMessage();
                break;
            }
        }

        return message;
    }

    public String findMessageFromSavedErrors(int statusCode, String defaultMessage) {
        String message;

        // Each case maps a known code constant to a fixed localized string. Any other code returns
        // defaultMessage, which is null if the caller passed null.
        switch (statusCode){
            case CODE_UNKNOWN_PACKET:
                message = l10n.getStringFor(R.string.error_unknown_packet);
                break;
            case CODE_IMEI_NOT_DEFINED:
                message = l10n.getStringFor(R.string.error_imei_not_defined);
                break;
            case CODE_MULTI_LOGIN_NOT_ALLOWED:
                message = l10n.getStringFor(R.string.error_multi_login);
                break;
            case CODE_UNSUPPORTED_VERSION:
                message = l10n.getStringFor(R.string.error_status_11);
                break;
            case CODE_STATUS_SUSPENDED:
                message = l10n.getStringFor(R.string.error_status_12);
                break;
            case CODE_ACCOUNT_SUSPENDED:
                message = l10n.getStringFor(R.string.error_status_13);
                break;
            case CODE_ACCOUNT_EXPIRED:
                message = l10n.getStringFor(R.string.error_status_14);
                break;
            case CODE_ACCOUNT_BANNED:
                message = l10n.getStringFor(R.string.error_status_17);
                break;
            case CODE_ACCOUNT_DISABLED:
                message = l10n.getStringFor(R.string.error_status_18);
                break;
            case CODE_ACCOUNT_INACTIVE:
                message = l10n.getStringFor(R.string.error_status_19);
                break;
            case CODE_OLD_VERSION:
                message = l10n.getStringFor(R.string.error_status_23);
                break;
            case CODE_UNSUPPORTED_VERSION_FORCE_UPDATE:
                message = l10n.getStringFor(R.string.error_status_24);
                break;
            case CODE_SYSTEM_HAS_EXPIRED:
                message = l10n.getStringFor(R.string.error_status_29);
                break;
            case CODE_INCORRECT_LOGIN:
                message = l10n.getStringFor(R.string.error_invalid_credentials);
                break;
            case CODE_DEVICE_NOT_FOUND:
                message = l10n.getStringFor(R.string.error_device_not_found);
                break;
            case CODE_WRONG_OTP_CODE:
                message = l10n.getStringFor(R.string.error_wrong_otp_code);
                break;
            case CODE_INSTANCE_NOT_FOUND:
                message = l10n.getStringFor(R.string.error_record_was_deleted);
                break;
            case CODE_CANNOT_LOGIN_TO_MOBILE_SITE:
                message = l10n.getStringFor(R.string.error_status_502);
                break;
            default:
                message = defaultMessage;
                break;
        }
        return message;
    }

    @Override
    public void saveState() {
        super.saveState();

        /**
         *  always override table
         */

        GeneralDao genDao = dbManager.getDao(StatusError.class);
        try {
            log.toTrace("Try to clear DB table");
            // The table is cleared first so that it ends up holding exactly groupErrors. If
            // saveBulk then fails, the SQLException is only logged and the table stays empty until
            // the next save.
            genDao.clearTable();

            genDao.saveBulk(groupErrors);
        } catch (SQLException e) {
            log.toError(e);
        }
    }

    @Override
    public void restoreState() {
        super.restoreState();

        GeneralDao genDao = dbManager.getDao(StatusError.class);
        try {
            // A fresh ArrayList is built from the query result. On SQLException the previous
            // groupErrors is kept.
            groupErrors = new ArrayList<>(genDao.queryForAll());

            log.toTrace(String.format("Restored from DB status errors: %d",groupErrors.size()));
        } catch (SQLException e) {
            log.toError(e);
        }

        // Runs on both paths to release spare capacity, whether left from the initial 30 or from
        // merges.
        groupErrors.trimToSize();
    }

    @Override
    protected void updateStateFromServer() throws StatusException {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.ERROR_SYNC)
                .setResponseType(StatusError[].class)
                .build();

        // The listener is attached before execution so the response can be merged when the request
        // finishes.
        request.addTransmissionFinishedListener(new SyncErrorStatusListener());

        sendRequest(request);
    }

    protected void sendRequest(RequestTransmissionHolder request) throws StatusException {
        try {
            // A StatusException is logged and dropped, except during a first login on the default
            // host. In that case it is rethrown so the caller sees the failure.
            networkManager.execute(request);
        } catch (StatusException e) {
            log.toError(e);

            if(isLoggingFirstTime()){
                throw e;
            }
        }
    }

    protected boolean isLoggingFirstTime() {
        // The server provider is fetched from DependencyInjector at call time rather than
        // injected.
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        String server = serverProvider.getDefaultHost();

        // True only when a user is logged in and isLoggedFirstTime holds for that user's login on
        // the default host. When nobody is logged in, the result is false.
        if (userProvider.hasLoggedUser()
                && userProvider.isLoggedFirstTime(server, userProvider.getCurrentDefaultHostUser().getLogin())) {
            return true;
        }
        return false;
    }

    @Override
    RequestTransmissionHolder getRequestSyncHash() {
        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.ERROR_HASH)
                .setResponseType(HashResponse.class)
                .build();

        return request;
    }

    /**
     * Merges the received errors, then persists the whole list. A received error replaces any
     * entry already present with the same code.
     */
    class SyncErrorStatusListener implements Transmission.TransmissionFinishedListener {
        @Override
        public void completed(Object result) {
            StatusError[] receivedErrors = (StatusError[]) result;

            for (StatusError error : receivedErrors) {
                // Scanning backward lets entries be removed without skipping the one that slides
                // into the freed index. Example: groupErrors [5 "a", 7 "b"] merged with received
                // [5 "c"] gives [7 "b", 5 "c"]. If the received array repeats a code, the later
                // entry replaces the earlier one.
                for (int i = groupErrors.size() - 1; i >= 0; i--) {
                    if (groupErrors.get(i).getCode() == error.getCode()) {
                        groupErrors.remove(i);
                    }
                }
                groupErrors.add(error);
            }

            groupErrors.trimToSize();

            // Persists the merged list, which rewrites the whole StatusError table.
            saveState();
        }

        @Override
        public void interrupted(StatusException exception) {
            // A failed sync is only logged, and groupErrors and the table keep their previous
            // contents.
            log.toError(exception);
        }
    }
}
