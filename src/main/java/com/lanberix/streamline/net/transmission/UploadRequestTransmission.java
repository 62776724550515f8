/*
 * Packs the requests of one or more holders into a single upload stream, reports transfer progress
 * from that stream, and turns the server reply into Response objects handed back to the matching
 * holders. The constructor builds the stream. setExecutionResult must supply the reply bytes
 * before notifyCompleted runs. notifyCompleted then reads them as one Response for a single
 * holder, or as an array matched by request id for several. State changes, percent updates and
 * failures go out to every holder, and the content stream is wiped when the reply is parsed or the
 * transmission breaks.
 */
package com.lanberix.streamline.net.transmission;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ResponseStatusProvider;
import com.lanberix.streamline.core.controller.UserProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.controller.provider.ResponseStatusProviderImpl;
import com.lanberix.streamline.core.controller.provider.UserProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.DetailsState;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.json.Response;
import com.lanberix.streamline.net.stream.RequestStream;
import com.lanberix.streamline.utils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UploadRequestTransmission extends BaseTransmission implements UploadTransmission {

    /**
     * Current request stream, replaced by makeNewContentStream and exposed through
     * getTransmissionStream.
     */
    protected InputStream transmissionStream;
    /**
     * Byte count measured right after the stream is built, or -1 when available() failed; it is
     * the baseline for progress.
     */
    protected int length;
    protected RequestTransmissionHolder[] holders;
    /**
     * Raw reply bytes from setExecutionResult, decoded with the platform default charset in
     * notifyCompleted; isExecutionResultCorrect treats null or empty as incorrect.
     */
    protected byte[] resultExecution;
    protected L10NProvider l10n = DependencyInjector.getInstance(L10NProviderImpl.class);
    protected UserProvider userProvider = DependencyInjector.getInstance(UserProviderImpl.class);
    protected ResponseStatusProvider statusProvider =
            DependencyInjector.getInstance(ResponseStatusProviderImpl.class);
    protected DeserializeStartedListener beginDeserializeListener;

    public UploadRequestTransmission(String host, RequestTransmissionHolder... holders) {
        super(host);

        // An empty holder list would give an empty stream and nothing to match replies to, so it
        // is rejected; this also guarantees that holders[0] exists later.
        if (holders.length == 0) {
            throw new IllegalStateException("Transmission won`t be initialized because request for stream is empty");
        }

        this.holders = holders;

        makeNewContentStream();
    }

    @Override
    public void makeNewContentStream() {
        // The previous stream is wiped before it is replaced; on the first call from the
        // constructor it is still null, and the instanceof check skips it.
        wipeContentStream();

        Request[] requestForStream = new Request[holders.length];
        for (int index = 0; index < holders.length; index++) {
            requestForStream[index] = holders[index].getRequest();
        }
        RequestStream requestStream = new RequestStream(requestForStream);

        try {
            // Length is taken once, before anything is read, so it equals the full payload size.
            length = requestStream.available();
        } catch (IOException e) {
            log.toError(e);
            length = -1;
        }

        transmissionStream = requestStream;
    }

    @Override
    public boolean hasMixedContent() {
        return false;
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public void setFileInputStream(InputStream fileInputStream) {
    }

    @Override
    public void setExecutionResult(byte[] bufferResponse) {
        this.resultExecution = bufferResponse;
    }

    @Override
    public DetailsState getDetailsState() {
        DetailsState detailsState = new DetailsState();
        detailsState.setLength(length());
        // Transferred bytes are the starting length minus what remains: length 100 with 40
        // available gives 60 transferred. An available() of 0, or -1 on error, marks the state as
        // last.
        detailsState.setAlreadyTransferred(length() - available());
        if (available() < 1) {
            detailsState.setIsLast(true);
        }
        return detailsState;
    }

    protected int available() {
        try {
            return transmissionStream.available();
        } catch (IOException e) {
            log.toError(e);
            return -1;
        }
    }

    public RequestTransmissionHolder[] getHolders() {
        return holders;
    }

    @Override
    public InputStream getTransmissionStream() {
        return transmissionStream;
    }

    @Override
    protected void onStateChanged() {
        for (RequestTransmissionHolder holder : holders) {
            holder.onStateChanged(getState());
        }
    }

    @Override
    public Type getType() {
        return Type.UPLOAD;
    }

    @Override
    public void notifyStateChanged(int percentCompleted) {
        for (RequestTransmissionHolder holder : holders) {
            holder.onPercentChanged(percentCompleted);
        }
    }

    @Override
    public void notifyCompleted() {
        // The upload stream is not needed once the reply is in, so it is wiped before parsing.
        wipeContentStream();
        try {
            if (beginDeserializeListener != null) {
                beginDeserializeListener.onDeserializeStarted();
            }
            String responseString = new String(resultExecution);
            // A single holder expects a bare Response object and several expect a JSON array;
            // malformed JSON that surfaces as JsonSyntaxException is reported below as an
            // unexpected-response error.
            if (holders.length == 1) {
                Response response = Converter.fromJSON(Response.class, responseString);
                parseResponse(response, holders[0]);
            } else {
                parseGroupResponse(responseString);
            }
        } catch (StatusException e) {
            notifyHasBroken(e);
        } catch (JsonSyntaxException e) {
            notifyHasBroken(new StatusException(l10n.getStringFor(R.string.error_unexpected_response)));
        }
    }

    public void setDesirealizeListener(DeserializeStartedListener listener) {
        beginDeserializeListener = listener;
    }

    /**
     * Each response goes to the first holder with the same request id, and responses with no
     * matching holder are skipped. A failure in one response is logged and does not stop the
     * others. After the loop, any failure is collapsed into one StatusException with the local
     * unknown-error code.
     */
    protected void parseGroupResponse(String stringResponse) throws StatusException {
        boolean parsingErrors = false;
        Response[] responses = Converter.arrayFromJSON(Response[].class, stringResponse);
        for (Response response : responses) {
            try {
                // match each response to its holder by request id
                for (RequestTransmissionHolder requestTransmissionHolder : holders) {
                    if (response.getId() == requestTransmissionHolder.getRequestID()) {
                        parseResponse(response, requestTransmissionHolder);
                        break;
                    }
                }
            } catch (Exception e) {
                log.toError(e);
                parsingErrors = true;
            }
        }
        if (parsingErrors) {
            throw new StatusException(ResponseStatusProvider.CODE_LOCAL_UNKNOWN_ERROR);
        }
    }

    /**
     * The received-response listener sees every reply before its status is checked, including
     * processing and failed ones.
     */
    protected void parseResponse(Response response, RequestTransmissionHolder holder)
            throws StatusException {
        if (responseReceivedListener != null) {
            responseReceivedListener.responseReceived(holder.getRequest(), response);
        }

        // A reply still marked processing is raised as an exception instead of being delivered to
        // the holder.
        if (response.isProcessing()) {
            throw new NetworkManager.PacketHasBeenProcessingYetException();
        }

        if (response.isSuccess()) {
            // A successful reply without a payload is accepted silently, and no holder callback
            // fires.
            if (response.hasResponse()) {
                holder.notifyResponseReceived(response);
            }
        } else {
            String message;
            // The server text is used first; only a null or empty message falls back to the
            // localized text for the status code.
            if (!TextUtils.isEmpty(response.getMessage())) {
                message = response.getMessage();
            } else {
                message = statusProvider.getMessageForCode(response.getStatus());
            }

            StatusException problem = new StatusException(message, response.getStatus());
            // With one holder, the failure breaks the whole transmission through notifyProblem; in
            // a group, only the affected holder is interrupted here.
            if (holders.length == 1) {
                notifyProblem(problem);
            } else {
                holder.notifyResponseInterrupted(problem);
            }
        }
    }

    @Override
    public void notifyProblem(StatusException e) {
        // notifyProblem and notifyFailed differ only in the state they set before the shared break
        // handling.
        setState(Transmission.State.PROBLEM);
        notifyHasBroken(e);
    }

    @Override
    public void notifyFailed(StatusException e) {
        setState(Transmission.State.FAILED);
        notifyHasBroken(e);
    }

    @Override
    public boolean isFinishedSuccess() {
        // Success means no holder recorded an exception; the constructor guarantees that at least
        // one holder is checked.
        for (RequestTransmissionHolder holder : holders) {
            if (holder.getExecuteException() != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isExecutionResultCorrect() {
        return resultExecution != null && resultExecution.length > 0;
    }

    /**
     * Stores the exception and interrupts every holder, including group holders that already
     * received a successful response before a later one failed.
     */
    protected void notifyHasBroken(StatusException e) {
        wipeContentStream();
        exception = e;
        for (RequestTransmissionHolder holder : holders) {
            holder.notifyResponseInterrupted(e);
        }
    }

    public void wipeContentStream() {
        // Only a RequestStream is wiped; a null or other stream is left as it is.
        if (transmissionStream instanceof RequestStream) {
            ((RequestStream) transmissionStream).wipe();
        }
    }

    @Override
    public String toString() {
        return String.format("ID: %s, host: %s, holders: %s", ID, host, Arrays.toString(holders));
    }

    public interface DeserializeStartedListener {
        void onDeserializeStarted();
    }

}
