/*
 * Tracks one upload whose payload is the holder's request as JSON, then a separator byte, then
 * file contents, all read through a RequestBinaryStream. Progress lives in a DetailsState. A fresh
 * upload starts at zero bytes, while a restored one takes its id, creation time, state,
 * description and byte count from a stored state, and skips that many bytes when its stream is
 * built. Percent updates refresh the DetailsState from the stream before the holder is told.
 * Completion parses the server's JSON reply and either forwards it or reports a StatusException.
 * State changes, listeners and error lookup go through the holder.
 */
package com.lanberix.streamline.net.transmission;

import com.lanberix.streamline.core.entity.BinaryTransmissionStoredState;
import com.lanberix.streamline.core.exception.NonSupportedException;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.json.parameters.NameParameters;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;
import com.lanberix.streamline.net.json.DetailsState;
import com.lanberix.streamline.net.json.Response;
import com.lanberix.streamline.net.stream.RequestBinaryStream;
import com.lanberix.streamline.utils.Converter;

import java.io.IOException;
import java.io.InputStream;

public class UploadBinaryTransmission extends BinaryTransmissionImpl implements UploadTransmission, BinaryTransmission {
	protected RequestTransmissionHolder holder;

	protected InputStream       transmissionStream;
	protected DetailsState      lastSuccessState;
	/**
	 * Raw server reply, set through setExecutionResult and parsed by notifyCompleted.
	 */
	protected byte[]            resultExecution;
	/**
	 * Total bytes of the request part plus the file, or -1 when measuring the stream failed.
	 */
	protected int length;
	protected String            fileAbsolutePath;
	protected boolean           autoDeleteFileAfterSend;
	protected long crc;
	protected int percentCompleted;
	private   final long createdAt;

	public UploadBinaryTransmission(RequestTransmissionHolder holder) {
		super(holder.getHost());

		this.createdAt = System.currentTimeMillis();
		this.holder = holder;
		this.percentCompleted = 0;

		this.lastSuccessState = new DetailsState();

		this.lastSuccessState.setAlreadyTransferred(0);
	}

	public UploadBinaryTransmission(RequestTransmissionHolder holder, BinaryTransmissionStoredState storedState) {
		super(storedState.id, holder.getHost());

		this.createdAt = storedState.createdAt;
		// holder is assigned before setState because the state-change hook forwards to it.
		this.holder = holder;
		this.percentCompleted = 0;
		this.lastSuccessState = new DetailsState();
		// State is still null with this constructor, so a stored non-null state always takes
		// effect here.
		this.setState(storedState.state);

		this.setDescription(storedState.description);
		this.lastSuccessState.setAlreadyTransferred(storedState.bytesCompleted);
	}

	protected InputStream makeNewContentStream(InputStream binaryStream) {
		RequestBinaryStream requestBinary = new RequestBinaryStream(holder.getRequest(), binaryStream);
		try {
			// Length covers the request bytes, the separator and the file's available bytes.
			// Example: 99 request bytes, the separator and 900 file bytes give 1000. Resuming at
			// 400 then skips the 100 buffered bytes and 300 file bytes.
			length = requestBinary.available();
			requestBinary.skip(lastSuccessState.getBytesTransferred());
			lastSuccessState.setLength(length);
		} catch (IOException e) {
			log.toError(e);
			length = -1;
		}

		return requestBinary;
	}

	public String getFileAbsolutePath() {
		return fileAbsolutePath;
	}

	public void setFileAbsolutePath(String fileAbsolutePath) {
		this.fileAbsolutePath = fileAbsolutePath;
	}

	public boolean isAutoDeleteFileAfterSend() {
		return autoDeleteFileAfterSend;
	}

	public void setAutoDeleteFileAfterSend(boolean autoDeleteFileAfterSend) {
		this.autoDeleteFileAfterSend = autoDeleteFileAfterSend;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	@Override
	public boolean hasMixedContent() {
		return true;
	}

	public RequestTransmissionHolder getRequestTransmissionHolder() {
		return holder;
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
	public void setExecutionResult(byte[] bufferResponse) {
		this.resultExecution = bufferResponse;
	}

	public byte[] getResultExecution() {
		return resultExecution;
	}

	@Override
	public DetailsState getDetailsState() {
		return lastSuccessState;
	}

	public void setLastSuccessState(DetailsState lastSuccessState) {
		this.lastSuccessState = lastSuccessState;
	}

	@Override
	public InputStream getTransmissionStream() {
		return transmissionStream;
	}

	@Override
	public void setFileInputStream(InputStream fileInputStream) {
		// Replaces any previous stream, recomputing length and skipping to the bytes already
		// transferred.
		this.transmissionStream = makeNewContentStream(fileInputStream);
	}

	@Override
	public void makeNewContentStream() {
		throw new NonSupportedException("Non supported yet");
	}

	protected int available() {
		try {
			return transmissionStream.available();
		} catch (IOException e) {
			log.toError(e);
		}

		// -1 signals that available failed.
		return -1;
	}

	@Override
	protected void onStateChanged() {
		holder.onStateChanged(getState());
	}

	@Override
	public Type getType() {
		return Type.UPLOAD;
	}

	@Override
	public void notifyStateChanged(int percentCompleted) {
		// The snapshot is taken first, so getBytesCompleted already reflects the new position by
		// the time the holder is told.
		this.lastSuccessState = collectDetailsState();
		this.percentCompleted = percentCompleted;
		holder.onPercentChanged(percentCompleted);
	}

	protected DetailsState collectDetailsState() {
		if (transmissionStream == null) {
			return this.lastSuccessState;
		}

		try {
			DetailsState collectedState = new DetailsState();
			collectedState.setLength(length());
			// Transferred bytes are the ones the stream no longer has: with length 1000 and 250
			// still available, 750 are transferred. When nothing is left available, the chunk is
			// marked as last.
			collectedState.setAlreadyTransferred(length() - available());

			if (available() < 1) {
				collectedState.setIsLast(true);
			}

			return collectedState;
		} catch (Exception e) {
			// Any failure while measuring keeps the previous snapshot instead of losing progress.
			return this.lastSuccessState;
		}
	}

	@Override
	public void notifyCompleted() {
		// The reply bytes are decoded with the platform default charset before JSON parsing.
		Response response = Converter.fromJSON(Response.class, new String(resultExecution));
		try {
			handleResponse(response, holder);
		} catch (StatusException e) {
			log.toError(e);
			this.exception = e;
			holder.notifyResponseInterrupted(exception);
		}
	}

	protected void handleResponse(Response response, RequestTransmissionHolder holder) throws StatusException {
		// The raw listener sees every response, successful or not, before it is judged.
		if (responseReceivedListener != null)
			responseReceivedListener.responseReceived(holder.getRequest(), response);

		if (response.isSuccess()) {
			if (response.hasResponse()) {
				holder.notifyResponseReceived(response);
			}

			return;
		} else {
			// A failure's message is taken from the response only when the response is undefined.
			// Otherwise the exception carries an empty message along with the response status.
			String message = "";

			if (response.isUndefined()) {
				message = response.getMessage();
			}

			throw new StatusException(message, response.getStatus());
		}
	}

	@Override
	public void notifyProblem(StatusException e) {
		// setState is skipped once COMPLETED, but the exception is still stored and the holder
		// still notified.
		setState(State.PROBLEM);
		this.exception = e;
		this.holder.notifyResponseInterrupted(e);
	}

	@Override
	public void notifyFailed(StatusException e) {
		setState(State.FAILED);
		this.exception = e;
		this.holder.notifyResponseInterrupted(e);
	}

	@Override
	public boolean isFinishedSuccess() {
		return getState() == State.COMPLETED;
	}

	@Override
	public boolean isExecutionResultCorrect() {
		return true;
	}

	@Override
	public long getCreatedAt() {
		return createdAt;
	}

	@Override
	public int getPercentCompleted() {
		return percentCompleted;
	}

	@Override
	public int getBytesCompleted() {
		return lastSuccessState.getBytesTransferred();
	}

	@Override
	public String getFileName() {
		// The request's parameters must be NameParameters; any other type fails with
		// ClassCastException.
		NameParameters parameters = (NameParameters) holder.getRequest().parameters;

		return parameters.name;
	}

	@Override
	public void setStateListener(TransmissionStateListener listener) {
		holder.addStateChangedListener(listener);
	}

	@Override
	public void removeStateListener(TransmissionStateListener listener) {
		holder.removeStateChangedListener(listener);
	}

	@Override
	public void setFinishListener(TransmissionFinishedListener listener) {
		holder.addTransmissionFinishedListener(listener);
	}

	@Override
	public void removeFinishListener(TransmissionFinishedListener listener) {
		holder.removeTransmissionFinishedListener(listener);
	}


	@Override
	public StatusException getExecuteException() {
		// Reads the holder's error, not the exception field set by notifyProblem and notifyFailed.
		return holder.getExecuteException();
	}

	public void removeExecuteException() {
		holder.removeExecuteException();
	}

	@Override
	public int getSpeed() {
		throw new IllegalStateException("not implemented yet");
	}

	/*============ Override: Object =================*/

	@Override
	public String toString() {
		return "id: " + getID() + ", state: " + lastSuccessState;
	}
}
