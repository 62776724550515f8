/*
 * Builds map groups of custom-object records from local storage for one map viewport, scoped to a
 * fixed host, object and view. The constructor loads everything the searches need once: the
 * object, copies of its two position fields, the view with its filter refreshed from the database,
 * the view's appearance and the host's stored sites. find and recentlyAdded first pass
 * checkArguments and then fetch records. They read each record's coordinates into a GeoPoint and
 * keep the records that lie inside the box, pass the view filter and are not pending offline
 * deletion. The kept records go into an "Offline" group whose layers follow the appearance rules,
 * and find can also add a "Sites" group of stored sites inside the box.
 */
package com.lanberix.streamline.co.delegates;

import androidx.core.util.Pair;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.co.providers.COProvider;
import com.lanberix.streamline.co.providers.COProviderImpl;
import com.lanberix.streamline.co.providers.CustomAppearancesProviderImpl;
import com.lanberix.streamline.co.providers.CustomFilterProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProvider;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co.providers.CustomMapProvider;
import com.lanberix.streamline.co.providers.CustomMapProviderImpl;
import com.lanberix.streamline.co.providers.CustomResourceProvider;
import com.lanberix.streamline.co.providers.CustomViewProviderImpl;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapGroup;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapLayer;
import com.lanberix.streamline.co.ui.fragments.comap.CustomObjectMapPoint;
import com.lanberix.streamline.co.ui.fragments.comap.MapLayerResource;
import com.lanberix.streamline.co.utils.COFieldHelper;
import com.lanberix.streamline.co.utils.CustomFilterHelper;
import com.lanberix.streamline.co_core.COPredicates;
import com.lanberix.streamline.co_core.CustomFilter;
import com.lanberix.streamline.co_core.CustomInstance;
import com.lanberix.streamline.co_core.CustomObject;
import com.lanberix.streamline.co_core.CustomView;
import com.lanberix.streamline.co_core.OfflineEdit;
import com.lanberix.streamline.co_core.ext.appearance.Appearance;
import com.lanberix.streamline.co_core.ext.appearance.AppearanceRule;
import com.lanberix.streamline.co_core.field.CField;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteLocationPoint;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.entity.AliasCondition;
import com.lanberix.streamline.domain.entity.Range;
import com.lanberix.streamline.domain.entity.RecordParts;
import com.lanberix.streamline.domain.entity.ValueCondition;
import com.lanberix.streamline.utils.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class COMapRecordsOfflineRetrieverImpl implements COMapRecordsOfflineRetriever {
    static final Logger log = LoggerFactory.getLogger(COMapRecordsOfflineRetrieverImpl.class);

    /**
     * Host and identifiers are fixed at construction, and every provider call made by this
     * retriever is scoped to them.
     */
    String host;
    private int coId;
    private int viewId;
    private final COProvider coProvider;
    private final CustomResourceProvider<CustomView> viewProvider;
    private final CustomFilterProvider filterProvider;
    private final CustomInstanceProvider instanceProvider;
    private final CustomResourceProvider<Appearance> appearancesProvider;
    private final StreamlineResourceProvider resourceProvider;
    private final CustomMapProvider mapProvider;


    /**
     * Resolved once in the constructor and left null when the object cannot be found;
     * checkArguments turns that null into an empty result, as it does for missing position fields,
     * view or appearance.
     */
    CustomObject object;
    /**
     * Copies of the object's position fields; toGeoPoint loads each record's values into them, so
     * after a loop they hold the last record's coordinates.
     */
    private CField latField;
    private CField longField;
    CustomView view;
    private Appearance appearance;
    /**
     * Sites stored locally for the host, read once here; findCoreSites filters a copy on each
     * request.
     */
    private List<Site> sites;

    public COMapRecordsOfflineRetrieverImpl(final String host, final int coId, final int viewId) {
        this.host = host;
        this.coId = coId;
        this.viewId = viewId;
        this.coProvider = DependencyInjector.getInstance(COProviderImpl.class);
        this.viewProvider = DependencyInjector.getInstance(CustomViewProviderImpl.class);
        this.filterProvider = DependencyInjector.getInstance(CustomFilterProvider.class);
        this.instanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);
        this.appearancesProvider = DependencyInjector.getInstance(CustomAppearancesProviderImpl.class);
        this.resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        this.mapProvider = DependencyInjector.getInstance(CustomMapProviderImpl.class);

        // A null object leaves latField and longField null instead of throwing here.
        this.object = coProvider.getCustomBy(coId, host);
        if (object != null) {
            this.latField = object.getCopyCustomFieldBy("sys_position_lat");
            this.longField = object.getCopyCustomFieldBy("sys_position_long");
        }
        // A StatusException is only logged: view stays null if loading failed, or keeps the loaded
        // view if only the filter refresh failed.
        try {
            this.view = viewProvider.getResource(host, coId, viewId);
            if (view != null && view.filter != null) {
                // The filter is refreshed here so that okByFilter matches records against it
                // during the searches.
                filterProvider.refreshFromDB(view.filter);
            }
        } catch (StatusException e) {
            log.toError(e);
        }

        // a missing view is reported later by checkArguments
        this.appearance = view != null ? getAppearance(host, coId, view) : null;
        // Sites are read even when earlier lookups failed; only find uses them.
        this.sites = resourceProvider.getSites(host);
    }

    /**
     * Returns the map groups and the IDs of records that were fetched but rejected. With
     * onlyOfflineEdited the candidates are the host's offline-edited records; otherwise they are
     * all records whose position values fall within the box's ranges in storage. A record outside
     * the box, failing the view filter or pending deletion goes into the second list: three
     * records with one outside the box give an Offline group of two and a list holding the third
     * ID. If checkArguments fails, both halves are null.
     */
    @Override
    public Pair<List<CustomObjectMapGroup>, List<Integer>> find(final IGeoPoint northEast, final IGeoPoint southWest, String mapConditions, String mapLayers, final boolean onlyOfflineEdited) {
        if (!checkArguments(northEast, southWest)) {
            return new Pair<>(null, null);
        }
        List<CustomObjectMapGroup> groups = new ArrayList<>(2);
        List<CustomInstance> instances = null;
        List<Integer> notOk = new ArrayList<>(2);
        if (onlyOfflineEdited) {
            instances = instanceProvider.getOfflineEditedInstances(host, coId);
        } else {
            instances = getAllInstancesInArea(host, coId, latField, longField, northEast, southWest);
        }

        ArrayList<CustomInstance> ok = new ArrayList<>(instances != null ? instances.size() : 2);
        if (instances != null && !instances.isEmpty()) {
            for (CustomInstance ci : instances) {
                // The point is set before any check so that isInArea and the map points see the
                // parsed coordinates; a record with an empty coordinate gets null and so fails
                // isInArea.
                ci.setGeoPoint(toGeoPoint(latField, longField, ci));
                // In offline mode, records not edited offline are dropped silently and do not
                // appear in notOk either.
                if (onlyOfflineEdited) {
                    if (!ci.isEditedOffline()) {
                        continue;
                    }
                }
                if (isInArea(ci, northEast, southWest) && okByFilter(view, ci) && !deletedOffline(ci)) {
                    ok.add(ci);
                } else {
                    notOk.add(ci.getCiID());
                }
            }
            ok.trimToSize();
            if (!ok.isEmpty()) {
                CustomObjectMapGroup group = createOfflineMapGroup(ok);
                groups.add(group);
            }
        }
        // Sites are never added in offline mode; appearance is non-null here because
        // checkArguments rejects a null one.
        if (!onlyOfflineEdited && appearance.showSites) {
            CustomObjectMapGroup group = findCoreSites(host, northEast, southWest);
            if (group != null) {
                groups.add(group);
            }
        }
        return new Pair<>(groups, notOk);
    }

    /**
     * Returns at most one Offline group, holding records inside the box that were created after
     * the map's last sync. Unlike find, records that fail a check are simply left out, no rejected
     * IDs are reported and no Sites group is added; a failed argument check gives an empty list.
     */
    @Override
    public List<CustomObjectMapGroup> recentlyAdded(IGeoPoint northEast, IGeoPoint southWest, String mapConditions, String mapLayers) {
        if (!checkArguments(northEast, southWest)) {
            return Collections.emptyList();
        }
        List<CustomInstance> instances = getRecentlyAddedRecords(northEast, southWest, mapConditions, mapLayers);
        ArrayList<CustomInstance> ok = new ArrayList<>(instances.size());
        for (CustomInstance ci : instances) {
            ci.setGeoPoint(toGeoPoint(latField, longField, ci));
            if (isInArea(ci, northEast, southWest)) {
                if (okByFilter(view, ci) && !deletedOffline(ci)) {
                    ok.add(ci);
                }
            }
        }
        ok.trimToSize();
        List<CustomObjectMapGroup> groups = new ArrayList<>(2);
        if (!ok.isEmpty()) {
            CustomObjectMapGroup group = createOfflineMapGroup(ok);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Checks the box, object, position fields, view and appearance in that order, logging and
     * returning false at the first missing one. A missing box or appearance is only traced, and
     * getAppearance returns null right after it starts a sync of appearances that were not stored
     * yet.
     */
    private boolean checkArguments(IGeoPoint northEast, IGeoPoint southWest) {
        if (southWest == null || northEast == null) {
            log.toTrace("North-east and south-west not defined");
            return false;
        }
        if (object == null) {
            log.toError(String.format("Object not found %d", coId));
            return false;
        }
        if (latField == null || longField == null) {
            log.toError(String.format("Object without geo fields %d", coId));
            return false;
        }
        if (view == null) {
            log.toError(String.format("Custom view not found %d", viewId));
            return false;
        }
        if (appearance == null) {
            log.toTrace(String.format("Connect to user's DB", coId, viewId));
            return false;
        }
        return true;
    }

    private List<CustomInstance> getRecentlyAddedRecords(IGeoPoint northEast, IGeoPoint southWest, String mapConditions, String mapLayers) {
        List<ValueCondition> conditions = createRecentRecordsConditions(northEast, southWest, mapConditions, mapLayers);
        return instanceProvider.getAllInstancesByConditions(host, coId, conditions, RecordParts.getDYNAMICS());
    }

    /**
     * Builds three conditions: latitude between the south-west and north-east latitudes, longitude
     * between the south-west and north-east longitudes, both passed as strings, and created_at
     * greater than the map's last sync time. For example, corners (10.0, 20.0) and (11.0, 21.0)
     * give the ranges 10.0 to 11.0 and 20.0 to 21.0.
     */
    private List<ValueCondition> createRecentRecordsConditions(IGeoPoint northEast, IGeoPoint southWest, String mapConditions, String mapLayers) {
        Range latRange = new Range(latField.getId(), String.valueOf(southWest.getLatitude()), String.valueOf(northEast.getLatitude()), true);
        Range longRange = new Range(longField.getId(), String.valueOf(southWest.getLongitude()), String.valueOf(northEast.getLongitude()), true);
        // The sync time is looked up with the view and the map condition and layer strings passed
        // in by the caller.
        long mapLastSyncMillis = mapProvider.getMapSyncTime(host, coId, viewId, mapConditions, mapLayers);
        AliasCondition createTime = new AliasCondition(0, "created_at", ">", mapLastSyncMillis);
        List<ValueCondition> conditions = new ArrayList<>(3);
        conditions.add(latRange);
        conditions.add(longRange);
        conditions.add(createTime);
        return conditions;
    }

    /**
     * The Offline group gets order 0, ahead of the Sites group's order 1. With appearance rules it
     * gets one layer per rule; otherwise it gets a single layer for the whole appearance.
     */
    private CustomObjectMapGroup createOfflineMapGroup(List<CustomInstance> instances) {
        CustomObjectMapGroup group = new CustomObjectMapGroup();
        group.setOrder(0);
        group.setName("Offline");
        group.setLayers(new ArrayList<>(1));
        if (appearance.rules != null && !appearance.rules.isEmpty()) {
            group.getLayers().addAll(makeRuleLayers(host, object, appearance, instances));
        } else {
            group.getLayers().add(makeLayer(coId, appearance, instances));
        }
        return group;
    }

    /**
     * A view without a filter accepts every record; a filter error is logged and rejects only that
     * record, and the search goes on.
     */
    private boolean okByFilter(CustomView view, CustomInstance ci) {
        if (view.filter != null) {
            try {
                return CustomFilterHelper.matchesFilter(host, object, view.filter, ci);
            } catch (StatusException e) {
                log.toError(e);
                return false;
            }
        }
        return true;
    }

    /**
     * A record counts as deleted only while its offline edit is a DELETE that has not synced with
     * an error, so a delete that failed to sync keeps the record on the map. isEditedOffline is
     * tested first, so getOfflineEdit is read only for edited records.
     */
    private boolean deletedOffline(CustomInstance ci) {
        return ci.isEditedOffline() && ci.getOfflineEdit().getType() == OfflineEdit.Type.DELETE && !ci.getOfflineEdit().isSyncedWithError();
    }

    /**
     * Asks storage for records whose position fields lie within the box's latitude and longitude
     * ranges; any exception is logged and yields an empty list, so find shows no records for the
     * area.
     */
    private List<CustomInstance> getAllInstancesInArea(String server, int coID, CField latField, CField longField, IGeoPoint northEast, IGeoPoint southWest) {
        try {
            List<ValueCondition> conditions = new ArrayList<>(2);
            Range latRange = new Range(latField.getId(), String.valueOf(southWest.getLatitude()), String.valueOf(northEast.getLatitude()), true);
            Range longRange = new Range(longField.getId(), String.valueOf(southWest.getLongitude()), String.valueOf(northEast.getLongitude()), true);
            conditions.add(latRange);
            conditions.add(longRange);

            return instanceProvider.getAllInstancesByConditions(server, coID, conditions, RecordParts.getDYNAMICS());
        } catch (Exception ex) {
            log.toError(ex);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the stored appearance whose id matches the view's appearance, or null. When none are
     * stored it starts a sync and still returns null; since this runs only in the constructor,
     * this retriever never sees the synced appearances. Otherwise the provider's list is filtered
     * in place and the first match wins.
     */
    private Appearance getAppearance(String server, int coID, final CustomView view) {
        List<Appearance> appearances = appearancesProvider.getResources(server, coID);
        if (appearances == null || appearances.isEmpty()) {
            appearancesProvider.syncResource(server, coID);
        } else {
            CollectionUtils.filter(appearances, COPredicates.appearanceById(view.appearance));
        }
        return (appearances == null || appearances.isEmpty()) ? null : appearances.get(0);
    }

    /**
     * A record with no parsed point counts as outside. The box is built in osmdroid's north, east,
     * south, west order from northEast's latitude and longitude, then southWest's.
     */
    boolean isInArea(CustomInstance ci, IGeoPoint northEast, IGeoPoint southWest) {
        IGeoPoint geoPoint = ci.getGeoPoint();
        if (geoPoint == null) {
            return false;
        }
        BoundingBox area = new BoundingBox(northEast.getLatitude(), northEast.getLongitude(), southWest.getLatitude(), southWest.getLongitude());

        return area.contains(geoPoint);
    }

    /**
     * Loads the record's dynamic values into the shared field copies, then parses them. Commas
     * become dots, so a stored "52,37" parses as 52.37, and an empty latitude or longitude gives
     * null.
     */
    private GeoPoint toGeoPoint(CField latField, CField longField, CustomInstance ci) {
        COFieldHelper.findAndApplyDynamic(latField, ci);
        COFieldHelper.findAndApplyDynamic(longField, ci);
        if (latField.isEmpty() || longField.isEmpty()) {
            return null;
        }
        double lat = Double.parseDouble(latField.getValue().replace(",", "."));
        double lon = Double.parseDouble(longField.getValue().replace(",", "."));
        return new GeoPoint(lat, lon);
    }

    /**
     * Builds the single layer used when the appearance has no rules: it takes the appearance's
     * name, an alias made from the lower-cased name, the appearance's pin and colour, and one
     * point per record.
     */
    private CustomObjectMapLayer makeLayer(int coID, Appearance appearance, List<CustomInstance> instances) {
        CustomObjectMapLayer layer = new CustomObjectMapLayer();
        layer.setAlias(Converter.toValidFileName(appearance.name.toLowerCase()));
        layer.setName(appearance.name);
        layer.setResource(MapLayerResource.CUSTOM);
        layer.setCoId(coID);
        layer.setChecked(true);
        layer.setIcon(appearance.pinIcon);
        layer.setColor(appearance.color);
        layer.setPoints(new ArrayList<>(instances.size()));
        for (CustomInstance ci : instances) {
            layer.getPoints().add(new CustomObjectMapPoint(ci));
        }
        return layer;
    }

    /**
     * Builds one layer per appearance rule, in rule order, testing every record against each
     * rule's filter. A record can land in several layers or in none, and a layer with no points is
     * still added. A filter error skips only that record for that rule.
     */
    private List<CustomObjectMapLayer> makeRuleLayers(String server, CustomObject co, Appearance appearance, List<CustomInstance> instances) {
        List<CustomObjectMapLayer> result = new ArrayList<>(appearance.rules.size());
        for (AppearanceRule rule : appearance.rules) {
            CustomObjectMapLayer layer = new CustomObjectMapLayer();
            layer.setAlias(Converter.toValidFileName(rule.nameOnLegend.toLowerCase()));
            layer.setName(rule.nameOnLegend);
            layer.setResource(MapLayerResource.CUSTOM);
            layer.setCoId(co.getId());
            layer.setChecked(true);
            layer.setIcon(rule.pinIcon);
            layer.setColor(rule.color);
            layer.setPoints(new ArrayList<CustomObjectMapPoint>(instances.size()));
            CustomFilter filter = new CustomFilter(rule.filter);
            for (CustomInstance ci : instances) {
                try {
                    if (CustomFilterHelper.matchesFilter(server, co, filter, ci)) {
                        layer.getPoints().add(new CustomObjectMapPoint(ci));
                    }
                } catch (StatusException e) {
                    log.toError(e);
                }
            }
            result.add(layer);
        }
        return result;
    }

    /**
     * Returns a Sites group with one "Core sites" layer holding the stored sites inside the box.
     * It returns null when no sites are stored or none lie inside, and find then adds no group.
     */
    private CustomObjectMapGroup findCoreSites(String server, final IGeoPoint northEast, final IGeoPoint southWest) {
        CustomObjectMapGroup group = new CustomObjectMapGroup();
        group.setOrder(1);
        group.setName("Sites");
        group.setLayers(new ArrayList<>(1));

        CustomObjectMapLayer layer = new CustomObjectMapLayer();
        layer.setAlias("core_sites");
        layer.setName("Core sites");
        layer.setResource(MapLayerResource.SITE);
        layer.setChecked(true);
        if (sites == null || sites.isEmpty()) {
            log.toTrace("No core sites stored");
            return null;
        } else {
            // filter a copy so the stored sites stay available for other areas
            List<Site> sitesInArea = new ArrayList<>(sites);
            CollectionUtils.filter(sitesInArea, new Predicate<Site>() {
                @Override
                public boolean evaluate(Site site) {
                    return isInArea(site, northEast, southWest);
                }
            });

            if (sitesInArea.isEmpty()) {
                return null;
            }
            layer.setPoints(new ArrayList<>(sitesInArea.size()));
            for (Site s : sitesInArea) {
                layer.getPoints().add(new CustomObjectMapPoint(s));
            }
        }

        group.getLayers().add(layer);
        return group;
    }

    /**
     * A site without a location point counts as outside; otherwise its coordinates get the same
     * box test as records.
     */
    boolean isInArea(Site s, IGeoPoint northEast, IGeoPoint southWest) {
        SiteLocationPoint slp = s.getLocationPoint();
        if (slp == null) {
            return false;
        }
        GeoPoint geoPoint = new GeoPoint(slp.getLatitude(), slp.getLongitude());
        BoundingBox area = new BoundingBox(northEast.getLatitude(), northEast.getLongitude(), southWest.getLatitude(), southWest.getLongitude());

        return area.contains(geoPoint);
    }

    /**
     * Exposes the appearance resolved in the constructor, which may be null.
     */
    @Override
    public Appearance getAppearance() {
        return appearance;
    }
}
