/*
 * Looks up Report objects by activity id, by site id, by both, or singly by id. Each lookup
 * declares StatusException.
 */
package com.lanberix.streamline.core.controller;

import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.model.Report;

import java.util.List;

public interface ReportProvider {

    List<Report> getOldReportsByActivity(int activityId) throws StatusException;

    List<Report> getOldReportsBySite(int siteId) throws StatusException;

    /**
     * Takes boxed Integer values, so either id may be passed as null, which the int overloads
     * cannot accept.
     */
    List<Report> getOldReportsBy(Integer siteId, Integer activityId) throws StatusException;

    Report getReportByEventId(int reportId) throws StatusException;

    Report getReportByReportId(int reportId) throws StatusException;

    void clear();
}
