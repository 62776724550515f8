/*
 * Loads reports from the default host through networkManager and keeps two caches. getOldReportsBy
 * sends REPORTS_LIST with an optional site or activity filter, refills oldReportsCache and drops
 * reports whose id is -1. getReportByReportId serves a report from reportsCache, or else sends
 * REPORTS_SHOW, builds the template named by the report's compilation head, applies the server's
 * dynamic parameters and caches the result. getReportByEventId needs an earlier getOldReportsBy
 * call, because it finds the report in oldReportsCache, and its result is never cached.
 */
package com.lanberix.streamline.core.controller.provider;

import android.util.SparseArray;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.Global;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.core.controller.CompilationProvider;
import com.lanberix.streamline.core.controller.NetworkManager;
import com.lanberix.streamline.core.controller.ReportProvider;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.TemplateHelper;
import com.lanberix.streamline.core.json.parameters.OldReportsParameters;
import com.lanberix.streamline.core.json.parameters.ReportsShowParameters;
import com.lanberix.streamline.core.model.Report;
import com.lanberix.streamline.core.model.Template;
import com.lanberix.streamline.net.NetCommands;
import com.lanberix.streamline.net.NetworkManagerImpl;
import com.lanberix.streamline.net.holder.RequestTransmissionHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

@Global
public class ReportProviderImpl extends BaseProviderImpl implements ReportProvider {
    @Dependency(type = NetworkManagerImpl.class)
    protected NetworkManager networkManager;
    @Dependency(type = CompilationProviderImpl.class)
    protected CompilationProvider compilationProvider;

    /**
     * Accepts a report only when isReportBroken returns false, so filtering with it keeps the
     * usable reports.
     */
    protected final Predicate<Report> PREDICATE_CORRECT_REPORTS = new Predicate<Report>() {
        @Override
        public boolean evaluate(Report report) {
            return !isReportBroken(report);
        }
    };

    /**
     * Starts as the immutable empty list. getOldReportsBy replaces it with an ArrayList before
     * adding anything.
     */
    protected List<Report> oldReportsCache = Collections.emptyList();
    protected SparseArray<Report> reportsCache = new SparseArray<>();

    public ReportProviderImpl() {
        super(ReportProviderImpl.class);
    }

    @Override
    public List<Report> getOldReportsBySite(int siteID) throws StatusException {
        // Passing null for the activity leaves that filter unset in the request.
        return getOldReportsBy(siteID, null);
    }

    @Override
    public List<Report> getOldReportsByActivity(int activityID) throws StatusException {
        return getOldReportsBy(null, activityID);
    }

    @Override
    public List<Report> getOldReportsBy(Integer siteID, Integer activityID) throws StatusException {
        OldReportsParameters parameters = new OldReportsParameters();
        parameters.siteId = siteID;
        parameters.activityId = activityID;

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.REPORTS_LIST)
                .setRequestParameters(parameters)
                .setResponseType(Report[].class)
                .build();

        Report[] oldReports = (Report[]) networkManager.execute(request);

        // An empty cache may still be the immutable initial list, on which addAll would throw. It
        // is therefore swapped for a new ArrayList sized to the response.
        if(oldReportsCache.isEmpty()) {
            oldReportsCache = new ArrayList<>(oldReports.length);
        } else {
            oldReportsCache.clear();
        }

        oldReportsCache.addAll(Arrays.asList(oldReports));
        CollectionUtils.filter(oldReportsCache, PREDICATE_CORRECT_REPORTS);

        // The cache list itself is returned, so a later list call or clear() changes what earlier
        // callers hold.
        return oldReportsCache;
    }

    protected boolean isReportBroken(Report report) {
        boolean isBroken = false;

        // Only a missing id, marked as -1, counts as broken.
        if(report.getId() == -1) {
            log.toTrace("Report is broken, missed id");
            isBroken = true;
        }

        return isBroken;
    }

    @Override
    public Report getReportByReportId(int reportId) throws StatusException {
        // A cached report is returned as is, with no new request and no template build.
        Report report = reportsCache.get(reportId);
        if(report != null) {
            return report;
        }

        ReportsShowParameters parameters = new ReportsShowParameters();
        parameters.id = reportId;

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.REPORTS_SHOW)
                .setRequestParameters(parameters)
                .setResponseType(Report.class)
                .build();

        report = (Report) networkManager.execute(request);
        // The requested id is written over whatever id the response carries, so the cache key and
        // the report's id match.
        report.setId(reportId);

        log.toTrace("Build template for report");
        Template template = compilationProvider.build(report.getCompilationHead().getId());
        TemplateHelper helper = new TemplateHelper(template);

        log.toTrace("Apply dynamics from server");

        // Dynamic values from the server are applied to the freshly built template before the
        // template is attached to the report.
        helper.applyDynamicParameters(report.getDynamicParametersFromServer(), true);

        report.setTemplate(template);
        reportsCache.put(reportId, report);

        return report;
    }

    @Override
    public Report getReportByEventId(int eventId) throws StatusException {
        // Throws NoSuchElementException when no report from the last list call has this event id.
        Report report = getReportByEventID(eventId);

        ReportsShowParameters parameters = new ReportsShowParameters();
        parameters.id = report.getId();
        // Both the cached id and the event id go into the request, and the returned report gets
        // the cached id set on it.
        parameters.eventId = report.getEventID();

        RequestTransmissionHolder request = networkManager.getDefaultHostRequestBuilder()
                .setCommand(NetCommands.REPORTS_SHOW)
                .setRequestParameters(parameters)
                .setResponseType(Report.class)
                .build();

        report = (Report) networkManager.execute(request);
        report.setId(parameters.id);

        log.toTrace("Build template for report");
        Template template = compilationProvider.build(report.getCompilationHead().getId());
        TemplateHelper helper = new TemplateHelper(template);

        log.toTrace("Apply dynamics from server");
        helper.applyDynamicParameters(report.getDynamicParametersFromServer(), true);

        report.setTemplate(template);

        // Unlike getReportByReportId, this method does not store its result in reportsCache.
        return report;
    }

    @Override
    public void clear() {
        oldReportsCache.clear();
        reportsCache.clear();
    }

    protected Report getReportByEventID(int eventId) {
        // The first report with a matching event id wins.
        for (Report report : oldReportsCache) {
            if(report.getEventID() == eventId) {
                return report;
            }
        }

        throw new NoSuchElementException("Report not found by event id: " + eventId);
    }
}
