/*
 * Holds process-wide settings for the reporting library in one instance created when the class
 * loads. The settings are the dimension, fact table and report factories, the data source and
 * database type, the system security team id, and the user and session lookups. Each field starts
 * null and is filled only through its setter, so callers must configure the instance before other
 * code reads from it. The class also registers the persisted report entity with a Hibernate
 * configuration. It defines string constants that name a report resource type and its run, edit
 * and create actions.
 */
package com.torrotix.ureport;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.security.UserLookup;
import com.torrotix.ureport.server.database.DatabaseReport;
import com.torrotix.ureport.server.database.DatabaseType;

import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;

public final class UReportConfiguration {

    /**
     * The private constructor stops any other instance from being made, so getInstance returns
     * this same object every time.
     */
    private final static UReportConfiguration singleton = new UReportConfiguration();

    public static UReportConfiguration getInstance() {
        return singleton;
    }

    /**
     * Hibernate registers mapped classes before it builds a session factory, so this must run on
     * the Configuration before that point.
     */
    public static void configurePersistentClasses(Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(DatabaseReport.class);
    }

    public static final String REPORT_RESOURCE_TYPE_NAME = "Report";
    public static final String REPORT_RUN_ACTION_NAME = "Report Run";
    public static final String REPORT_EDIT_ACTION_NAME = "Report Edit";
    public static final String REPORT_CREATE_ACTION_NAME = "Report Create";

    /**
     * Shared by every caller of getInstance; each field stays null until its setter is called.
     */
    private DimensionFactory dimensionFactory;
    private FactTableFactory factTableFactory;
    private ReportFactory reportFactory;
    private DataSource dataSource;
    private DatabaseType databaseType;
    private String systemSecurityTeamId;
    private UserLookup userLookup;
    private SessionLookup sessionLookup;
    /**
     * Stored separately from systemSecurityTeamId; setting one never changes the other.
     */
    @Deprecated
    private String systemSecurityTeamName;

    private UReportConfiguration() {
    }

    public DimensionFactory getDimensionFactory() {
        return dimensionFactory;
    }

    public void setDimensionFactory(DimensionFactory dimensionFactory) {
        this.dimensionFactory = dimensionFactory;
    }

    public FactTableFactory getFactTableFactory() {
        return factTableFactory;
    }

    public void setFactTableFactory(FactTableFactory factTableFactory) {
        this.factTableFactory = factTableFactory;
    }

    public ReportFactory getReportFactory() {
        return reportFactory;
    }

    public void setReportFactory(ReportFactory reportFactory) {
        this.reportFactory = reportFactory;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Use getSystemSecurityTeamId instead
     */
    @Deprecated
    public String getSystemSecurityTeamName() {
        return systemSecurityTeamName;
    }

    /**
     * Use setSystemSecurityTeamId instead
     */
    @Deprecated
    public void setSystemSecurityTeamName(String systemSecurityTeamName) {
        this.systemSecurityTeamName = systemSecurityTeamName;
    }

    public String getSystemSecurityTeamId() {
        return systemSecurityTeamId;
    }

    public void setSystemSecurityTeamId(String systemSecurityTeamId) {
        this.systemSecurityTeamId = systemSecurityTeamId;
    }

    public UserLookup getUserLookup() {
        return userLookup;
    }

    public void setUserLookup(UserLookup userLookup) {
        this.userLookup = userLookup;
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }
}
