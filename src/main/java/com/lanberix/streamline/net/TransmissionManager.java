/*
 * Runs a transmission on the calling thread by driving a Transmitter (built per transmission type,
 * and only uploads are supported) packet by packet until the transmission leaves the RUNNING
 * state, then maps each failure to a StatusException on the transmission. A per-host map of
 * last-break times and a retry counter shared by all transmissions throttle reconnection: network
 * errors retry after a one-second pause up to a configured limit, after which the host is blocked
 * for three seconds. A "response not built yet" signal triggers growing waits and a rebuilt
 * transmitter. Binary uploads also check the server's JSON reply and roll back to the last good
 * state when the upload is not confirmed.
 */
package com.lanberix.streamline.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.controller.ConnectionAnalyzer;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.ConfigHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.net.json.DetailsState;
import com.lanberix.streamline.net.json.Response;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.net.transmission.UploadBinaryTransmission;
import com.lanberix.streamline.net.transmission.UploadTransmission;
import com.lanberix.streamline.net.transmitter.GZIPUploaderDecorator;
import com.lanberix.streamline.net.transmitter.HttpUploaderDecorator;
import com.lanberix.streamline.net.transmitter.Transmitter;
import com.lanberix.streamline.net.transmitter.Uploadable;
import com.lanberix.streamline.net.transmitter.Uploader;
import com.lanberix.streamline.utils.Converter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

public class TransmissionManager {
    protected final Logger log = LoggerFactory.getLogger(TransmissionManager.class);

    /**
     * Shared static instances reused by every transmission; both carry the network-problem code.
     */
    private static final StatusException TOO_MUCH_TIME_WAIT_EXCEPTION = new StatusException("Too much time waiting response", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK);
    private static final StatusException PROBLEM_WITH_NETWORK_EXCEPTION = new StatusException("Problem with network", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK);

    protected MultiServerProvider multiServerProvider;
    protected NetworkConfig configuration;
    /**
     * Maps each host to the time in milliseconds of its last break, as read by
     * canExecuteTransmission.
     */
    protected Map<String, Long> lastBrokenMap;
    protected final int TIME_WAITING_AFTER_BROKE;
    /**
     * Counts consecutive network failures across every transmission run by this manager; it is
     * reset after a successful transmit and when the limit is reached.
     */
    protected AtomicInteger countRetry;

    @SuppressWarnings("WeakerAccess")
    public TransmissionManager(NetworkConfig config) {
        this.configuration = config;
        lastBrokenMap = new HashMap<>(3);
        TIME_WAITING_AFTER_BROKE = (int) TimeUnit.SECONDS.toMillis(3);
        countRetry = new AtomicInteger(0);

        multiServerProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);
        for (String host : multiServerProvider.getAllAvailableHosts()) {
            // Seeds each known host with a quarter of the current time, far in the past, so the
            // first three-second check passes.
            lastBrokenMap.put(host, System.currentTimeMillis() >> 2);
        }
    }

    /**
     * Executes {@code transmission} in current thread
     */
    @SuppressWarnings("WeakerAccess")
    public void execute(Transmission transmission) {
        // Returns before any transmitter is built, leaving the transmission's state untouched and
        // sending no notification.
        if (!DependencyInjector.currentSingletons().containsKey(HttpClients.class)) {
            log.toError("Wrong application state, no HTTPClients in DI singletons");
            return;
        }

        Transmitter transmitter = getTransmitter(transmission);
        int waitAttempt = 0;
        try {
            while (transmission.getState() == Transmission.State.RUNNING) {
                try {
                    // ConnectTimeoutException extends InterruptedIOException in Apache HttpClient,
                    // so a blocked host is handled by the retry catch below and counts as another
                    // wrong attempt.
                    canExecuteTransmission(transmission.getHost());
                    checkIsInterrupted();
                    transmitter.transmit(getLengthFor(transmission));
                    // Any packet that goes through clears the shared failure count.
                    countRetry.set(0);
                    if (isUpload(transmission)) {
                        processUploadBinaryTransmission((UploadBinaryTransmission) transmission, transmitter);
                    } else {
                        transmission.notifyStateChanged(transmitter.getPercentCompleted());
                        if (transmitter.isCompleted()) {
                            if (transmission.isExecutionResultCorrect()) {
                                transmission.setState(Transmission.State.COMPLETED);
                            } else {
                                // Not caught inside the loop; it reaches the outer IOException
                                // catch and fails the transmission with this message.
                                throw new IOException("Empty server response was read");
                            }
                        }
                    }
                } catch (NetworkManager.PacketHasBeenProcessingYetException ex) {
                    // The counter is not reset after a successful packet, so it covers the whole
                    // execute call. Waits run 5, 7, 10, 20 and 40 seconds, up to 82 seconds in
                    // all, and the sixth signal gives up.
                    waitAttempt++;
                    if (waitAttempt > 5) {
                        transmitter.rollback();
                        transmission.notifyProblem(TOO_MUCH_TIME_WAIT_EXCEPTION);
                    } else {
                        long waitTime = getWaitTime(waitAttempt);
                        log.toDebug(String.format(
                                "Response has not built yet, transmission '%d', wait '%d' seconds before next attempt",
                                transmission.getID(),
                                TimeUnit.MILLISECONDS.toSeconds(waitTime)
                        ));

                        SystemClock.sleep(waitTime);
                        // The old transmitter is released first because a fresh content stream and
                        // a new transmitter replace it for the next attempt.
                        transmitter.releaseResource();
                        ((UploadTransmission) transmission).makeNewContentStream();
                        transmitter = getTransmitter(transmission);
                    }
                } catch (SocketException | InterruptedIOException | UnknownHostException ex) {
                    log.toError(ex);
                    // Rolling back makes the failed packet be sent again on the next pass of the
                    // loop.
                    transmitter.rollback();
                    if (!canConnectAfterWrongAttempt(transmission)) {
                        transmission.notifyProblem(PROBLEM_WITH_NETWORK_EXCEPTION);
                    }
                }
            }
        } catch (InterruptedException ignore) {
            log.toError(String.format("Transmission %d was interrupted", transmission.getID()));
            // Returning here skips the final state switch, though the finally block still releases
            // the transmitter.
            return;
        } catch (SSLHandshakeException ex) {
            log.toError(ex);
            transmission.notifyFailed(new StatusException("Certificate validation error. Please contact support"));
        } catch (SSLException ex) {
            log.toError(ex);
            transmission.notifyFailed(new StatusException("Problem with network protocol", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK_PROTOCOL));
        } catch (IOException ex) {
            log.toError(ex);
            if (TextUtils.isEmpty(ex.getMessage())) {
                transmission.notifyFailed(new StatusException("During transmission unknown error has occurred", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK));
            } else if (ex.getMessage().startsWith("Cleartext traffic not permitted")) {
                // Problem with network protocol
                transmission.notifyFailed(new StatusException("Problem with network protocol", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK_PROTOCOL));
            } else {
                // Strips the exception-class prefix, so "java.io.IOException: timeout" becomes
                // "timeout".
                transmission.notifyFailed(new StatusException(ex.getMessage().replace("java.io.IOException: ", ""), ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK));
            }
        } catch (Exception ex) {
            log.toError(ex);
            transmission.notifyFailed(new StatusException("During transmission unknown error has occurred", ResponseStatusProvider.CODE_PROBLEM_WITH_NETWORK));
        } finally {
            // Runs on every exit path, including the early return on interruption.
            transmitter.releaseResource();
        }

        // Only COMPLETED produces a callback; every other state is just traced.
        switch (transmission.getState()) {
            case COMPLETED:
                transmission.notifyCompleted();
                break;
            case PROBLEM:
            case FAILED:
            case PAUSED:
            case STOPPED:
                log.toTrace(String.format("Transmission %d was stopped", transmission.getID()));
                break;
        }
    }

    /**
     * Returns fixed length to process all size transmission
     * For CO1 or Upload returns fixed packet size defined in config
     */
    private int getLengthFor(Transmission transmission) {
        // A non-CO1, non-binary transmission is sent whole in one call, with its full length;
        // otherwise each call sends one configured packet.
        return !ConfigHelper.isCo1() && !isUpload(transmission) ?
                transmission.length() : configuration.packetSizeInBytes;
    }

    private boolean isUpload(Transmission transmission) {
        // Both checks are needed because execute casts to UploadBinaryTransmission whenever this
        // returns true.
        return transmission.getType() == Transmission.Type.UPLOAD
                && transmission instanceof UploadBinaryTransmission;
    }

    protected void processUploadBinaryTransmission(
            UploadBinaryTransmission transmission, Transmitter transmitter
    ) throws IOException {
        // Captured before notifyStateChanged so that a rejection can restore the state as it was
        // before this packet.
        DetailsState lastSuccessState = transmission.getDetailsState();
        transmission.notifyStateChanged(transmitter.getPercentCompleted());
        if (transmitter.isCompleted()) {
            // Request has been fully transmitted, check response on validness
            String json = new String(transmission.getResultExecution());
            Response response = Converter.fromJSON(Response.class, json);
            // A null parse result is handled like success; only an explicit failure status reaches
            // the rollback branch.
            if (response == null || response.isSuccess()) {
                if (transmission.isExecutionResultCorrect()) {
                    JsonObject responseObj = null;
                    if (response != null && response.hasResponse() && response.getResponse().isJsonObject()) {
                        responseObj = response.getResponse().getAsJsonObject();
                    }

                    // A reply with isValidSize false, or a FILE_UPLOAD reply without attachmentId,
                    // is treated as unconfirmed even though the status was success.
                    if (isRejectedBySize(responseObj)
                        || isAttachmentIdMissing(transmission, responseObj)
                    ) {
                        transmitter.rollback();
                        transmission.notifyProblem(new StatusException("File was not uploaded, the server did not confirm the upload", ResponseStatusProvider.CODE_UPLOAD_NOT_CONFIRMED));
                        transmission.setLastSuccessState(lastSuccessState);
                    } else {
                        transmission.setState(Transmission.State.COMPLETED);
                    }
                } else {
                    throw new IOException("Empty server response was read");
                }
            } else {
                // Server could not accept the packet, we need to process previous state
                transmitter.rollback();
                // The server's own status is passed on, and the pre-packet details state is
                // restored so a later run resumes from the last accepted point.
                transmission.notifyProblem(new StatusException(response.getStatus()));
                transmission.setLastSuccessState(lastSuccessState);
            }
        }
    }

    private boolean isRejectedBySize(JsonObject responseObj) {
        return responseObj != null && responseObj.has("isValidSize") && !responseObj.get("isValidSize").getAsBoolean();
    }

    private boolean isAttachmentIdMissing(UploadBinaryTransmission transmission, JsonObject responseObj) {
        // Only FILE_UPLOAD requires attachmentId; a reply with no JSON object counts as missing
        // it.
        return transmission.getRequestTransmissionHolder().getRequest().command == NetCommands.FILE_UPLOAD
                && (responseObj == null || !responseObj.has("attachmentId"));
    }

    @SuppressWarnings("WeakerAccess")
    protected long getWaitTime(int countWaiting) {
        // Five seconds covers attempt 1 and any value outside 2 to 5.
        int seconds = 5;
        switch (countWaiting) {
            case 2:
                seconds = 7;
                break;
            case 3:
                seconds = 10;
                break;
            case 4:
                seconds = 20;
                break;
            case 5:
                seconds = 40;
                break;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    @SuppressWarnings("WeakerAccess")
    protected Transmitter getTransmitter(Transmission transmission) {
        switch (transmission.getType()) {
            case UPLOAD:
                Uploader uploader;
                UploadTransmission uploadTransmission = (UploadTransmission) transmission;
                Uploadable uploadable = new HttpUploaderDecorator(uploadTransmission.hasMixedContent());
                boolean packageCompressionOn = multiServerProvider.isPackageCompressionOn(transmission.getHost());
                // The HTTP decorator is always the innermost layer; GZIP wraps it only when the
                // host enables compression and the content is not mixed.
                if (packageCompressionOn && !uploadTransmission.hasMixedContent())
                    uploadable = new GZIPUploaderDecorator(uploadable, uploadTransmission.hasMixedContent());
                uploader = new Uploader(uploadTransmission, uploadable, configuration.packetSizeInBytes);
                // The uploader gets its dependencies injected before use, and a new one is built
                // on each call.
                DependencyInjector.injectDependency(uploader);
                return uploader;
            default:
                // Thrown from the first call in execute, it leaves execute; from the rebuild
                // inside the loop, it is caught by the generic Exception handler.
                throw new IllegalArgumentException("Unknown transmission type");
        }
    }

    private void canExecuteTransmission(String host) throws ConnectTimeoutException {
        // For example, a break recorded at time T blocks the host until T plus 3000 ms, with that
        // bound included.
        long timeDiff = System.currentTimeMillis() - lastBrokenMap.get(host);
        if (timeDiff <= TIME_WAITING_AFTER_BROKE) {
            throw new ConnectTimeoutException("Too many connection attempts");
        }
    }

    private void checkIsInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Transmission was interrupted");
        }
    }

    private boolean canConnectAfterWrongAttempt(Transmission transmission) {
        // Connection broken during transmission, try again after timeout
        int currentRetry = countRetry.incrementAndGet();
        log.toDebug(String.format(
                "Transmission failed: %s, increase retry count to: %d",
                transmission.toString(),
                currentRetry
        ));
        // Connection analysis runs only on the first failure of a streak, and only when the config
        // enables it.
        if (currentRetry == 1 && configuration.connectionChecking) {
            ConnectionAnalyzer connectionAnalyzer = DependencyInjector.getInstance(ConnectionAnalyzerImpl.class);
            connectionAnalyzer.analyzeConnection();
        }
        // With maxWrongAttempts of 3, failures 1 and 2 each pause one second and retry; failure 3
        // marks the host broken, resets the counter and reports a problem.
        if (currentRetry >= configuration.maxWrongAttempts) {
            lastBrokenMap.put(transmission.getHost(), System.currentTimeMillis());
            countRetry.set(0);
            return false;
        } else {
            // This pause blocks the calling thread before the loop tries again.
            SystemClock.sleep(1000);
        }
        return true;
    }
}
