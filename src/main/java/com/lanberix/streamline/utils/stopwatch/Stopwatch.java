package com.lanberix.streamline.utils.stopwatch;

/**
 * Time-duration measuring class.
 *
 */
public class Stopwatch {
	private final String stopwatchName;
	private long startTime;
	private boolean isRunning;
	private long elapsed;

	/**
	 * Package-private so that instances come from StopwatchFactory.
	 */
	Stopwatch(String stopwatchName) {
		this.stopwatchName = stopwatchName;
		isRunning = false;
		elapsed = 0;
	}

	/**
	 * Used for identification stopwatch hidden behind {@link StopwatchFactory#createStopwatch(MeasuredAction)}
	 *
	 * @return name of action, which time we measuring
	 */
	public String getStopwatchName() {
		return stopwatchName;
	}


	/**
	 * Starts new measuring of time. There is no difference, if we calling method for first time, or continuing, after {@link #stop method}.
	 */
	public void start() {
		// Calling start again while running keeps the first start time, and elapsed is kept, so
		// this resumes.
		if (isRunning)
			return;

		startTime = System.currentTimeMillis();
		isRunning = true;
	}

	/**
	 * Stops running stopwatch. If stopwatch is in stop state, this operation does not affect any other value of stopwatch (value remembers the last state of running)
	 */
	public void stop() {
		if (!isRunning)
			return;

		// Adds the time of the segment that just ended. Running 200 ms, stopping, then running 50
		// ms more gives 250.
		elapsed += (System.currentTimeMillis() - startTime);
		isRunning = false;
	}

	/**
	 * Shows, if stopwatch running
	 *
	 * @return <code>true</code> if running, otherwise <code>false</code>
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Reset elapsed time to zero. Starting value of {@link #isRunning()} is <code>false</code>. Uses for repeated measurement of one action.
	 */
	public void reset() {
		isRunning = false;
		elapsed = 0;
	}

	/**
	 * Reset elapsed time to zero and starts measuring. Starting value is <code>true</code>
	 */
	public void restart() {
		// Unlike reset, this starts a new segment right away.
		elapsed = 0;
		startTime = System.currentTimeMillis();
		isRunning = true;
	}


	/**
	 * Provides elapsed(measured) time.
	 *
	 * @return value of elapsed time measuring by stopwatch since last reset in milliseconds
	 */
	public long getElapsedMilliseconds() {
		// Includes the segment still running. Wall-clock time, so changing the system clock skews
		// it.
		return elapsed + (isRunning ? (System.currentTimeMillis() - startTime) : 0);
	}
}
