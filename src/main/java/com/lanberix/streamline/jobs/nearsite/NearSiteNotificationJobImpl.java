/*
 * Finds the sites near the device, syncs their jobs and counts how many job items are new against
 * the list held before the sync. execute calls syncNearJobs and, on a non-empty result, passes it
 * to the findOnlyNew overloads, which compare at three levels: site, custom object (coID) and
 * view. With a location fix, candidate sites come from latitude and longitude band queries, are
 * cached in the static nearSites, and are pruned by true distance. Without a fix, sites are looked
 * up by cell id instead. The count posts a panel notification, and an empty result removes it.
 */
package com.lanberix.streamline.jobs.nearsite;

import android.location.Location;

import androidx.collection.SparseArrayCompat;

import com.lanberix.common.bus.implementations.GreenRobotEventBus;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.RepositoryProvider;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.streamline.co.providers.CustomInstanceProviderImpl;
import com.lanberix.streamline.co_core.CustomViewHeader;
import com.lanberix.streamline.co_core.mapper.DeviceLocationPointMapper;
import com.lanberix.streamline.co_core.near.NearCustomJobHeader;
import com.lanberix.streamline.co_core.near.NearCustomObjectHeader;
import com.lanberix.streamline.core.controller.ConfigProvider;
import com.lanberix.streamline.core.controller.MultiServerProvider;
import com.lanberix.streamline.core.controller.StreamlineResourceProvider;
import com.lanberix.streamline.core.controller.provider.ConfigProviderImpl;
import com.lanberix.streamline.core.controller.provider.MultiServerProviderImpl;
import com.lanberix.streamline.core.controller.provider.StreamlineResourceProviderImpl;
import com.lanberix.streamline.core.entity.DegreesRect;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.DeviceLocationPoint;
import com.lanberix.streamline.core.model.Site;
import com.lanberix.streamline.core.model.SiteCgi;
import com.lanberix.streamline.core.model.SiteOrderedLocationPoint;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.repository.position.PositionsRepository;
import com.lanberix.streamline.events.ScreenNotificationEvent;
import com.lanberix.streamline.notification.NotificationManager;
import com.lanberix.streamline.ui.fragments.NotificationPanelFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job for notification about new jobs at near sites
 */
public class NearSiteNotificationJobImpl implements NearSiteNotificationJob {
    private static final Logger log = LoggerFactory.getLogger(NearSiteNotificationJobImpl.class);
    /**
     * Shared by all instances: null on the first run, passed with the current point into
     * DegreesRect, and replaced after each location-based lookup.
     */
    private static DeviceLocationPoint lastLocation;
    /**
     * Static cache keyed by site id that persists across runs; candidates are added each run and
     * dropped only once they lie beyond the radius.
     */
    private static SparseArrayCompat<SiteOrderedLocationPoint> nearSites;
    /**
     * Baseline for the findOnlyNew comparisons; it is assigned only when sites were found, and
     * findOnlyNew runs only after that assignment.
     */
    private List<NearCustomJobHeader> currentJobs;

    /**
     * A non-empty result with zero new items leaves any existing notification as it is. Only a
     * null or empty result removes it and refreshes the panel screen.
     */
    @Override
    public void execute() {
        List<NearCustomJobHeader> siteHeaders = syncNearJobs();

        if (siteHeaders!= null && !siteHeaders.isEmpty()) {
            int count = findOnlyNew(siteHeaders);
            if (count > 0) {
                NotificationPanelFragment.Notification notification = new NotificationPanelFragment.Notification(count);

                NotificationManager manager = DependencyInjector.getInstance(NotificationManager.class);
                manager.notify(notification);
            }
        } else {
            NotificationManager manager = DependencyInjector.getInstance(NotificationManager.class);
            // The zero-count Notification is built only to get the id to remove.
            NotificationPanelFragment.Notification notification = new NotificationPanelFragment.Notification(0);
            manager.remove(notification.getId());

            // The screen event is posted only when an event bus singleton is registered.
            if (DependencyInjector.containsSingleton(GreenRobotEventBus.class)) {
                DependencyInjector.getInstance(GreenRobotEventBus.class)
                        .post(new ScreenNotificationEvent(NotificationPanelFragment.class));
            }
        }
    }

    /**
     * Creates the cache lazily and keeps the first entry for an id, so a site returned by both
     * band queries is stored once.
     */
    private void addToNearSitesByDistance(SiteOrderedLocationPoint siteOrderedLocationPoint) {
        if (nearSites == null) {
            nearSites = new SparseArrayCompat<>();
        }

        if (nearSites.indexOfKey(siteOrderedLocationPoint.getId()) < 0) {
            nearSites.put(siteOrderedLocationPoint.getId(), siteOrderedLocationPoint);
        }
    }

    /**
     * Returns the synced near-job headers, or an empty list when no site is found or the sync
     * throws StatusException.
     */
    protected List<NearCustomJobHeader> syncNearJobs() {
        PositionsRepository positionsRepository = DependencyInjector.getInstance(RepositoryProvider.class).getPositionsRepository();
        StreamlineResourceProvider resourceProvider = DependencyInjector.getInstance(StreamlineResourceProviderImpl.class);
        DeviceLocationPoint myLocationPoint = DeviceLocationPointMapper.fromPosition(positionsRepository.getActualPosition());
        ConfigProvider configProvider = DependencyInjector.getInstance(ConfigProviderImpl.class);
        MultiServerProvider serverProvider = DependencyInjector.getInstance(MultiServerProviderImpl.class);

        // Radius is in metres, matching Location.distanceTo in the filter below.
        int radius = configProvider.getIntBy("radius");
        log.toDebug(String.format("Site check: Start check near sites, radius %d m", radius));

        // site data
        List<Site> sites;

        // check my location valid or not
        if (!myLocationPoint.isLocationEmpty()) {
            log.toDebug(String.format("Site check: current location is ok%s", lastLocation == null ? " last is null" : " last is ok"));
            // On the first run lastLocation is null, which the log above reports; the rect bounds
            // feed both band queries.
            DegreesRect rect = new DegreesRect(lastLocation, myLocationPoint, radius);
            log.toDebug(String.format("Site check: Got rect:%s", rect));

            // sites have near latitude
            for (SiteOrderedLocationPoint siteLoc : resourceProvider.getSitesByLatitude(serverProvider.getDefaultHost(), rect.fromLat, rect.toLat)) {
                addToNearSitesByDistance(siteLoc);
            }

            // sites have near longitude
            for (SiteOrderedLocationPoint siteLoc : resourceProvider.getSitesByLongitude(serverProvider.getDefaultHost(), rect.fromLong, rect.toLong)) {
                addToNearSitesByDistance(siteLoc);
            }

            // The point is saved before filtering, so the next run's rect spans from here to its
            // new position.
            lastLocation = myLocationPoint;
            // detect near by distance
            Location myLocation = myLocationPoint.getLocation();

            // Both band queries may have returned nothing, leaving the cache uncreated.
            if (nearSites == null) {
                nearSites = new SparseArrayCompat<>();
            }
            // Values are copied out first because removing entries while indexing the sparse array
            // would shift the indices being read.
            SiteOrderedLocationPoint[] possibleNearSites = new SiteOrderedLocationPoint[nearSites.size()];
            for (int i = 0; i < nearSites.size(); i++) {
                possibleNearSites[i] = nearSites.valueAt(i);
            }

            log.toDebug(String.format("Site check: Got %d possible near sites. Begin filter.", possibleNearSites.length));
            for (SiteOrderedLocationPoint site : possibleNearSites) {
                // Only sites strictly farther than the radius are dropped, so a site at exactly
                // 500 m with radius 500 stays.
                if (myLocation.distanceTo(site.getLocation()) > radius) {
                    nearSites.remove(site.getId());
                }
            }

            Integer[] ids = new Integer[nearSites.size()];
            for (int i = 0; i < nearSites.size(); i++) {
                ids[i] =  nearSites.keyAt(i);
            }
            sites = resourceProvider.getSites(serverProvider.getDefaultHost(), ids);

        } else {
            // The cell path neither reads nor updates nearSites or lastLocation.
            log.toDebug("Site check: current location is empty, will check cellIds");
            List<SiteCgi> siteCellIds = resourceProvider.getSiteCgiList(serverProvider.getDefaultHost(), myLocationPoint.getCell());
            Integer[] ids = new Integer[siteCellIds.size()];
            int i = 0;
            for (SiteCgi cgi : siteCellIds) {
                ids[i++] = cgi.getSiteId();
            }

            sites = resourceProvider.getSites(serverProvider.getDefaultHost(), ids);
        }

        log.toDebug(String.format("Site check: Found %d near sites", sites.size()));
        // With no sites, currentJobs keeps its previous value and an empty list is returned.
        if (!sites.isEmpty()) {
            CustomInstanceProviderImpl customInstanceProvider;
            try {
                customInstanceProvider = DependencyInjector.getInstance(CustomInstanceProviderImpl.class);

                // The baseline is read before the sync call; the ArrayList copies the list but not
                // the headers it holds.
                currentJobs = new ArrayList<>(customInstanceProvider.getNearCustomJobs());
                // sync jobs
                return customInstanceProvider.syncNearInstanceBySites(serverProvider.getDefaultHost(), sites);
            } catch (StatusException e) {
                // After a failure the baseline may already be replaced, yet an empty list is
                // returned.
                log.toError(e);
            }
        }

        return Collections.emptyList();
    }

    /***
     * Get counter of new jobs in near sites
     */
    private int findOnlyNew(List<NearCustomJobHeader> list) {
        int count = 0;

        for (NearCustomJobHeader newJob : list) {
            if (!hasJobsForSite(newJob.getSiteID())) {
                count += newJob.getJobCount();
            } else {
                count += findOnlyNew(newJob);
            }
        }

        return count;
    }

    /**
     * Linear scan of the baseline by site id.
     */
    private boolean hasJobsForSite(int siteID) {
        for (NearCustomJobHeader currentJob : currentJobs) {
            if (currentJob.getSiteID() == siteID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each custom object absent from the baseline site adds the sum of its view counts; a matched
     * object is compared view by view.
     */
    private int findOnlyNew(NearCustomJobHeader newJob) {
        int count = 0;

        // This is non-null because the caller already confirmed that the site id is present in the
        // baseline.
        NearCustomJobHeader currentJob = findCurrentJobWithSite(newJob.getSiteID());
        List<NearCustomObjectHeader> nearJobs = newJob.getNearJobs();
        for (NearCustomObjectHeader nearJob : nearJobs) {
            NearCustomObjectHeader foundJob = findJobWithCO(currentJob, nearJob.getCoID());
            if (foundJob == null) {
                // new
                for (CustomViewHeader header  : nearJob.getViewHeaders()) {
                    count += header.count;
                }
            } else {
                count += findOnlyNew(nearJob, foundJob);
            }
        }

        return count;
    }

    /**
     * Returns the first baseline header with this site id, or null.
     */
    private NearCustomJobHeader findCurrentJobWithSite(int siteID) {
        for (NearCustomJobHeader currentJob : currentJobs) {
            if (currentJob.getSiteID() == siteID) {
                return currentJob;
            }
        }

        return null;
    }

    /**
     * Matches by coID within one baseline site and returns null when none matches.
     */
    private NearCustomObjectHeader findJobWithCO(NearCustomJobHeader currentJob, int coID) {
        List<NearCustomObjectHeader> nearJobs = currentJob.getNearJobs();

        for (NearCustomObjectHeader nearJob : nearJobs) {
            if (nearJob.getCoID() == coID) {
                return nearJob;
            }
        }

        return null;
    }

    /**
     * A view id absent from the baseline adds its full count; a matched view adds only its
     * increase.
     */
    private int findOnlyNew(NearCustomObjectHeader newHeader, NearCustomObjectHeader currentHeader) {
        int count = 0;

        List<CustomViewHeader> newList = newHeader.getViewHeaders();
        for (CustomViewHeader viewHeader : newList) {
            CustomViewHeader currentView = findView(currentHeader.getViewHeaders(), viewHeader.getId());
            if (currentView == null) {
                count += viewHeader.count;
            } else {
                count += findOnlyNew(viewHeader, currentView);
            }
        }

        return count;
    }

    /**
     * Finds a view by id, first match wins, and returns null when none matches.
     */
    private CustomViewHeader findView(List<CustomViewHeader> views, int id) {
        for (CustomViewHeader view : views) {
            if (view.getId() == id) {
                return view;
            }
        }

        return null;
    }

    /**
     * Counts only growth. For example, new 7 against current 4 gives 3, while new 2 against
     * current 5 gives 0 rather than a negative number.
     */
    private int findOnlyNew(CustomViewHeader newView, CustomViewHeader currentHeader) {
        int count = 0;
        if (newView.count < currentHeader.count) {
            return count;
        }
        count += newView.count - currentHeader.count;

        return count;
    }
}
