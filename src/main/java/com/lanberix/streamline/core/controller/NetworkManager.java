/*
 * Declares the network layer. Holders built through RequestBuilder are run with execute, queued
 * with executeLater, or run with executeAsync. File uploads are wrapped as BinaryTransmission
 * objects that are created, executed, looked up, deleted and saved through the binary-transmission
 * methods. It extends BackgroundAction and declares the setting keys an implementation reads.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.BaseRequestParameters;
import com.lanberix.streamline.core.model.DeviceLocationPointType;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.net.transmission.UploadRequestTransmission;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public interface NetworkManager extends BackgroundAction {

    /**
     * These are implicit public static final String constants, and they are inlined into callers
     * at compile time, so changing one means recompiling the code that uses it.
     */
    String KEY_SOCKET_TIMEOUT_WAITING = "settingSocketTimeoutWaiting";
    String KEY_MAX_WRONG_ATTEMPTS = "settingMaxWrongAttempts";
    String KEY_CONNECTION_CHECKING = "settingConnectionChecking";
    String KEY_DEFAULT_TIME_WAITING_BEFORE_SEND = "settingHolderWaiting";
    String KEY_LIMIT_FOR_REQUEST_LINE = "settingLimitSendQueue";
    String KEY_DEFAULT_MAX_MEDIA_CONNECTIONS = "settingMaxMediaConnections";

    void beforeLogout();

    <T> T execute(RequestTransmissionHolder holder) throws StatusException;
    void executeLater(RequestTransmissionHolder holder);
    void executeLater(RequestTransmissionHolder holder, int attemptsCount);
    void executeAsync(RequestTransmissionHolder holder);


    /**
     * The upload factories declare FileNotFoundException, so a missing file is reported when the
     * transmission is made, before it is executed.
     */
    BinaryTransmission makeUploadMediaForCO(String url, File file, Map<String, String> params, int taskId, boolean isOverwriteType) throws FileNotFoundException;
    BinaryTransmission makeUploadMediaForLogRequest(File file, Map<String, String> params, int taskId) throws FileNotFoundException;
    void stopWork();

    void startAllMedia();
    boolean isConnectedToInternet() ;
    void stopAllMedia();
    void forceTransmitRequestsAsync();
    void forceTransmitRequests(String type) throws StatusException;
    void forceTransmitRequests(String type, UploadRequestTransmission.DeserializeStartedListener listener) throws StatusException;
    RequestBuilder getRequestBuilder(String requestType);
    RequestBuilder getDefaultHostRequestBuilder();

    BinaryTransmission makeUploadMedia(String requestType, String prefix, Map<String, String> params) throws FileNotFoundException;
    void executeBinaryTransmission(final BinaryTransmission transmission);
    void executeBinaryTransmission(final BinaryTransmission transmission, boolean silent);
    void startOnlyWaitMedia();
    /**
     * Binary transmissions can be found by absolute file name or by a request type plus
     * Transmission.Type pair. binaryTransmissionExists takes that same pair and answers with a
     * boolean.
     */
    BinaryTransmission getTransmissionByFileName(String absoluteFileName);
    BinaryTransmission getTransmissionBy(String requestType, Transmission.Type type);
    boolean binaryTransmissionExists(String requestType, Transmission.Type type);
    /**
     * Deletion is keyed by an int id, not by the name or type pair used for lookup.
     */
    void deleteBinaryTransmission(final int id);
    void saveBinaryTransmissionsToDB();
    boolean isInternetAvailable();
    void saveState();
    void restoreState();
    void restartAllStartedMedia();
    boolean isWiFiConnected();
    void updateConfiguration();
    boolean allTransmissionsFinished();

    List<BinaryTransmission> getBinaryTransmissions();

    //CLASSES
    public class PacketHasBeenProcessingYetException extends RuntimeException {
    }

    /**
     * A fluent builder: every setter returns RequestBuilder so calls chain, and build ends the
     * chain with a RequestTransmissionHolder for the execute methods. Instances come from
     * getRequestBuilder with a request type, or from getDefaultHostRequestBuilder.
     */
    public interface RequestBuilder {

        RequestBuilder setRequestParameters(BaseRequestParameters requestParameters);

        RequestBuilder setRequestParameters(List<BaseRequestParameters> requestParameters);

        RequestBuilder setCommand(NetCommands command);

        RequestBuilder setDeviceLocationPointType(DeviceLocationPointType type);

        /**
         * Takes a raw Class, so the compiler does not check it against the T later returned by
         * execute.
         */
        RequestBuilder setResponseType(Class aClass);

        RequestBuilder setPriority(int priority);

        RequestTransmissionHolder build();
    }
}
