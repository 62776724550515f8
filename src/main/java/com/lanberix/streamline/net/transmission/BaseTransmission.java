/*
 * Common base for transmissions, holding an id, host, state, last error and a response listener.
 * Every state change goes through setState. It ignores a repeat of the current state and freezes
 * once COMPLETED is reached; otherwise it calls the subclass's onStateChanged hook.
 */
package com.lanberix.streamline.net.transmission;

import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.domain.Logger;

public abstract class BaseTransmission implements Transmission {

	protected Logger log = LoggerFactory.getLogger(BaseTransmission.class);
	protected final int ID;
	protected String host;

	protected StatusException exception;
	protected ResponseGetRequestListener responseReceivedListener;

	private Transmission.State state;

	/**
	 * Leaves state null, so the first setState call with a non-null state always takes effect.
	 */
	protected BaseTransmission(int id, String host) {
		this.ID = id;
		this.host = host;
	}

	public BaseTransmission(String host) {
		this.host = host;
		// The id is the current time in milliseconds, truncated to int.
		this.ID = (int) System.currentTimeMillis();
		this.state = State.WAIT_FOR_TURN;
	}

	@Override
	public int getID() {
		return this.ID;
	}

	@Override
	public String getHost() {
		return this.host;
	}

	@Override
	public State getState() {
		return this.state;
	}

	@Override
	public void setState(Transmission.State stateType) {
		if (this.state != stateType && this.state != State.COMPLETED) {
			this.state = stateType;

			onStateChanged();
		}
	}

	public void stop() {
		setState(State.STOPPED);
	}

	public void pause() {
		setState(State.PAUSED);
	}

	@Override
	public void setResponseGetRequestListener(ResponseGetRequestListener listener) {
		this.responseReceivedListener = listener;
	}

	protected abstract void onStateChanged();
}
