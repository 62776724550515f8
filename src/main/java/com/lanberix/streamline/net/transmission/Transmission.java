/*
 * Defines what every transmission exposes: identity, type, state, length, execution result and
 * notification hooks. It also declares the listener types used to report responses, state and
 * percent changes, and completion or interruption.
 */
package com.lanberix.streamline.net.transmission;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.net.json.Request;
import com.lanberix.streamline.net.json.Response;

public interface Transmission {
	enum Type { UPLOAD }
	/**
	 * BinaryTransmission.BY_STATUS ranks these values in a fixed order, from RUNNING highest to
	 * COMPLETED lowest.
	 */
	enum State {
			WAIT_FOR_TURN, RUNNING, PAUSED, STOPPED,
			COMPLETED, FAILED, PROBLEM }

	interface ResponseGetRequestListener {
		void responseReceived(Request request, Response response);
	}

	interface TransmissionStateListener {
		void stateChanged(State state);

		void percentCompletedChanged(int percentCompleted);
	}

	interface TransmissionFinishedListener {
		void completed(Object result);

		void interrupted(StatusException e);
	}

	/**
	 * Adapter over TransmissionStateListener that ignores percent updates and calls onCompleted
	 * only when the state becomes COMPLETED, so subclasses implement a single method.
	 */
	abstract class TransmissionFinishListener implements TransmissionStateListener {
		@Override
		public void stateChanged(State state) {
			if (state == State.COMPLETED) {
				onCompleted();
			}
		}

		@Override
		public void percentCompletedChanged(int percent) {}

		protected abstract void onCompleted();
	}

	int           getID();

	Type          getType();

	String        getHost();

	State         getState();

	int           length();

	void          setState(State stateType);

	void          setExecutionResult(byte[] bufferResponse);

	void          notifyStateChanged(int percentCompleted);

	void          notifyCompleted();

	void          notifyProblem(StatusException exception);

	void          notifyFailed(StatusException exception);

	boolean        isFinishedSuccess();

	boolean        isExecutionResultCorrect();

	void 		  setResponseGetRequestListener(ResponseGetRequestListener responseReceivedListener);

}
