package com.torrotix.ureport;

import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.UUID;

/**
 * Constructs reports and provides limited persistence capabilities for reports where storing them is
 * supported.
 * 
 */
public interface ReportFactory {

    public Report getReportById(UUID id);

    public Report getReportByName(String name);

    public List<Report> getSavedReports();

    /**
     * Team spaces are varargs, so a report can be created with none.
     */
    public abstract Report createReport(String name, Query query, TeamSpace... teamSpaces);

    public void saveReport(Report report);

    public void deleteReport(Report report);
}
