/*
 * Declares two entry points: handle map groups newly received for a view, and sync one queued
 * portion of records per token.
 */
package com.lanberix.streamline.co.delegates;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapView;

import java.util.List;

public interface COMapRecordsDownloader {
	void onNewDataReceived(String authToken,
						   List<CustomObjectMapGroup> groups,
						   CustomObjectMapView mapView);

	void downloadRecordsPortion(String authToken);
}
