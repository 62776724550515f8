package com.lanberix.streamline.co.delegates;

import androidx.core.util.Pair;

import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;

import java.util.List;

import org.osmdroid.api.IGeoPoint;

public interface COMapRecordsOfflineRetriever {

	Appearance getAppearance();

	/**
	 * Both lookups take two bounding points plus map conditions and map layers; find also returns a
	 * list of integers.
	 */
	List<CustomObjectMapGroup> recentlyAdded(IGeoPoint northEast, IGeoPoint southWest,
											 String mapConditions, String mapLayers);

	Pair<List<CustomObjectMapGroup>, List<Integer>> find(IGeoPoint northEast, IGeoPoint southWest,
														 String mapConditions, String mapLayers,
														 boolean onlyOfflineEdited);
}
