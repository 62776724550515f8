/*
 * Contract for a transmission that carries binary data, adding listener registration, progress
 * figures and stop/pause. It also supplies two ready-made orderings: BY_STATUS ranks transmissions
 * by how active they are, and BY_ID ranks them by id. Both are descending, so higher values sort
 * first.
 */
package com.lanberix.streamline.net.transmission;

import com.lanberix.streamline.core.exception.StatusException;

import java.util.Comparator;
import java.util.Map;

public interface BinaryTransmission extends Transmission {
	String KEY_FILE_NAME                               = "file_name";
	/**
	 * Higher points sort earlier. For a RUNNING (7) and a FAILED (2) transmission, compare returns
	 * -1, so the running one comes first in a sort.
	 */
	Comparator<BinaryTransmission> BY_STATUS = new Comparator<BinaryTransmission>() {
		@Override
		public int compare(BinaryTransmission binary1, BinaryTransmission binary2) {
			int count1 = calculatePintsFor(binary1);
			int count2 = calculatePintsFor(binary2);

			if (count1 > count2) {
				return -1;
			} else if (count1 < count2) {
				return 1;
			}

			return 0;
		}

		int calculatePintsFor(BinaryTransmission transmission) {
			int points;

			if (transmission.getState() == State.RUNNING) {
				points = 7;
			} else if (transmission.getState() == State.WAIT_FOR_TURN) {
				points = 6;
			} else if (transmission.getState() == State.PAUSED) {
				points = 5;
			} else if (transmission.getState() == State.STOPPED) {
				points = 4;
			} else if (transmission.getState() == State.PROBLEM) {
				points = 3;
			} else if (transmission.getState() == State.FAILED) {
				points = 2;
			} else {
				points = 1;
			}

			return points;
		}
	};
	Comparator<BinaryTransmission> BY_ID     = new Comparator<BinaryTransmission>() {
		@Override
		public int compare(BinaryTransmission binary1, BinaryTransmission binary2) {
			// Ids are widened to long and compared rather than subtracted, so the sign of the
			// result holds for any two int ids.
			long id1 = binary1.getID();
			long id2 = binary2.getID();

			if (id1 > id2) {
				return -1;
			} else if (id1 < id2) {
				return 1;
			}

			return 0;
		}
	};

	void                  setStateListener(TransmissionStateListener listener);

	void                  removeStateListener(TransmissionStateListener listener);

	void                  setFinishListener(TransmissionFinishedListener listener);

	void                  removeFinishListener(TransmissionFinishedListener listener);

	long                  getCreatedAt();

	Map<String, String>   getDescription();

	int                   getPercentCompleted();

	int getBytesCompleted();

	String getFileName();

	StatusException getExecuteException();

	int getSpeed();

	void stop();

	void pause();
}
