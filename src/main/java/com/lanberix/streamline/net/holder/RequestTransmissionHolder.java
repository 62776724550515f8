package com.lanberix.streamline.net.holder;

import com.google.gson.JsonElement;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.json.Response;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.utils.Converter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One request on its way: the Request, the type its reply is read as, the result or the exception
 * it ended with, its listeners and its delay in the host queue (ms). Two holders are equal when
 * their requests have the same content.
 */
public class RequestTransmissionHolder {

    protected final Request request;
    protected Class typeResponse;
    protected volatile Object result;
    protected volatile StatusException executeException;
    protected long timeWaitingBeforeSend;
    protected final List<Transmission.TransmissionStateListener> stateChangedListeners = new CopyOnWriteArrayList<>();
    protected final List<Transmission.TransmissionFinishedListener> finishedListeners = new CopyOnWriteArrayList<>();

    public RequestTransmissionHolder(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public int getRequestID() {
        return request.getRequestID();
    }

    public String getHost() {
        return request.host;
    }

    public Class getTypeResponse() {
        return typeResponse;
    }

    public void setTypeResponse(Class typeResponse) {
        this.typeResponse = typeResponse;
    }

    /** The payload read from the reply; throws the exception the request ended with instead. */
    public Object getResult() throws StatusException {
        if (executeException != null) {
            throw executeException;
        }
        return result;
    }

    public StatusException getExecuteException() {
        return executeException;
    }

    public void removeExecuteException() {
        executeException = null;
    }

    public long getTimeWaitingBeforeSend() {
        return timeWaitingBeforeSend;
    }

    public void setTimeWaitingBeforeSend(long timeWaitingBeforeSend) {
        this.timeWaitingBeforeSend = timeWaitingBeforeSend;
    }

    public void addStateChangedListener(Transmission.TransmissionStateListener listener) {
        if (listener != null && !stateChangedListeners.contains(listener)) {
            stateChangedListeners.add(listener);
        }
    }

    public void removeStateChangedListener(Transmission.TransmissionStateListener listener) {
        stateChangedListeners.remove(listener);
    }

    public void addTransmissionFinishedListener(Transmission.TransmissionFinishedListener listener) {
        if (listener != null && !finishedListeners.contains(listener)) {
            finishedListeners.add(listener);
        }
    }

    public void removeTransmissionFinishedListener(Transmission.TransmissionFinishedListener listener) {
        finishedListeners.remove(listener);
    }

    /**
     * Adds the other holder's listeners to this one, so the callers of a merged request still hear
     * its outcome.
     */
    public void copyListenersFrom(RequestTransmissionHolder other) {
        if (other == null || other == this) {
            return;
        }
        for (Transmission.TransmissionStateListener listener : other.stateChangedListeners) {
            addStateChangedListener(listener);
        }
        for (Transmission.TransmissionFinishedListener listener : other.finishedListeners) {
            addTransmissionFinishedListener(listener);
        }
    }

    public void onStateChanged(Transmission.State state) {
        for (Transmission.TransmissionStateListener listener : stateChangedListeners) {
            listener.stateChanged(state);
        }
    }

    public void onPercentChanged(int percentCompleted) {
        for (Transmission.TransmissionStateListener listener : stateChangedListeners) {
            listener.percentCompletedChanged(percentCompleted);
        }
    }

    /**
     * Reads the payload as typeResponse (the raw JsonElement when no type is set) and hands it to
     * the finished listeners. A payload that does not fit the type throws JsonSyntaxException.
     */
    @SuppressWarnings("unchecked")
    public void notifyResponseReceived(Response response) {
        JsonElement payload = response.getResponse();
        Object value;
        if (typeResponse == null || JsonElement.class.isAssignableFrom(typeResponse)) {
            value = payload;
        } else {
            value = Converter.fromJSON(typeResponse, payload);
        }
        executeException = null;
        result = value;
        for (Transmission.TransmissionFinishedListener listener : finishedListeners) {
            listener.completed(value);
        }
    }

    public void notifyResponseInterrupted(StatusException e) {
        executeException = e;
        for (Transmission.TransmissionFinishedListener listener : finishedListeners) {
            listener.interrupted(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RequestTransmissionHolder)) {
            return false;
        }
        return request.equals(((RequestTransmissionHolder) other).request);
    }

    @Override
    public int hashCode() {
        return request.hashCode();
    }

    @Override
    public String toString() {
        return String.format("Holder{%s, type: %s}", request, typeResponse != null ? typeResponse.getSimpleName() : null);
    }
}
