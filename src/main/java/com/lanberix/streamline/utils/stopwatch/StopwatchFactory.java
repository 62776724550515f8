package com.lanberix.streamline.utils.stopwatch;

/**
 * Provides hiding implementation realisation
 */
public class StopwatchFactory {
	/**
	 * Creates Stopwatch object for appropriate {@link MeasuredAction}
	 *
	 * @param action info about measuring action. Used for specification
	 * @return actual version of <code>Stopwatch</code> object
	 */
	public static Stopwatch createStopwatch(MeasuredAction action) {
		// The name is the localized action name, so stopwatches for the same action share it.
		return new Stopwatch(action.getActionName());
	}
}
