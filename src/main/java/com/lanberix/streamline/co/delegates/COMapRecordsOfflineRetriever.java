package com.lanberix.streamline.co.delegates;

import androidx.core.util.Pair;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

public interface COMapRecordsOfflineRetriever {

	Appearance getAppearance();

	/**
	 * Both lookups take two bounding points plus search and status filters; find also returns a
	 * list of integers.
	 */
	List<CustomObjectMapGroup> recentlyAdded(IGeoPoint max, IGeoPoint min,
											 String searchString, String status);

	Pair<List<CustomObjectMapGroup>, List<Integer>> find(IGeoPoint max, IGeoPoint min,
														 String searchString, String status,
														 boolean outOfBounds);
}
