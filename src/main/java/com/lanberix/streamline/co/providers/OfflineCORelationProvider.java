/*
 * Declares, per server, lookups of OfflineCORelation records: parents of a related instance, and
 * relations from a parent instance to a related CO and view, optionally narrowed by a field id. It
 * also declares hooks for updated view headers and for saving an instance on the server.
 */
package com.lanberix.streamline.co.providers;

import com.lanberix.streamline.co.providers.entities.OfflineCORelation;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;

import java.util.List;

public interface OfflineCORelationProvider {

    List<OfflineCORelation> getAllParentsFor(String server, int relatedCO, int relatedInstance);

    List<OfflineCORelation> getRelationsFor(String server, CustomInstance parentInstance, int relatedCO, int relatedView);

    List<OfflineCORelation> getRelationsFor(String server, CustomInstance parentInstance, int relatedCO, int relatedView, int relatedFieldId);

    void onViewHeadersUpdatedByInstances(String server, CustomObject customObject, List<CustomInstance> customInstances);

    void onSaveInstanceOnServer(String server, CustomInstance sent, CustomInstance received);
}
