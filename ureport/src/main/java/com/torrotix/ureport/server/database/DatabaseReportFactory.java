/*
 * Looks up, lists, creates, saves and deletes Report entities through the Hibernate session
 * supplied by UReportConfiguration, and gates each step with the report security actions. Lookups
 * by id or name return a report only when the current user may run or edit it. The listing gathers
 * the resource ids the user may run or edit and loads the reports with those ids. createReport
 * checks the create permission and links the new report's security resource to the given teams,
 * but it does not persist anything; saveReport does that. Save and delete failures roll back the
 * session's current transaction and are rethrown as RuntimeException.
 */
package com.torrotix.ureport.server.database;

import static com.torrotix.ureport.UReportConfiguration.REPORT_CREATE_ACTION_NAME;
import static com.torrotix.ureport.UReportConfiguration.REPORT_EDIT_ACTION_NAME;
import static com.torrotix.ureport.UReportConfiguration.REPORT_RESOURCE_TYPE_NAME;
import static com.torrotix.ureport.UReportConfiguration.REPORT_RUN_ACTION_NAME;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.security.Action;
import com.torrotix.security.Authority;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityRuntimeException;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserLookup;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class DatabaseReportFactory extends AbstractDatabaseFactory implements ReportFactory {
    /**
     * Asks the configured SessionLookup for a session on every call instead of keeping one, so
     * each method works with whatever session the lookup returns at that moment.
     */
    private Session getSession() {
        SessionLookup sessionLookup = UReportConfiguration.getInstance().getSessionLookup();
        return sessionLookup.getSession();
    }
    
    /**
     * @see ReportFactory#getReportById(UUID)
     */
    @Override
    public Report getReportById(UUID id) {
        Session session = getSession();
        Criteria criteria = session.createCriteria(Report.class);
        criteria.add(Restrictions.eq("id", id));
        // uniqueResult gives null when no report has this id and throws when more than one row
        // matches.
        @SuppressWarnings("unchecked")
        Report report = (Report) criteria.uniqueResult();
        Action runAction = SecurityConfiguration.getActionFactory().getActionByName(REPORT_RUN_ACTION_NAME);
        Action editAction = SecurityConfiguration.getActionFactory().getActionByName(REPORT_EDIT_ACTION_NAME);
        // A report stays visible if either the run or the edit permission holds, so a user with
        // only edit rights still gets it. Failing both, the method returns null, the same result
        // as a missing report.
        if (!Authority.getInstance().hasPermission(report, runAction) 
                && !Authority.getInstance().hasPermission(report, editAction)) {
            report = null;
        }
        return report;
    }
    
    /**
     * @see ReportFactory#getReportByName(String)
     */
    @Override
    public Report getReportByName(String name) {
        Session session = getSession();
        Criteria criteria = session.createCriteria(Report.class);
        criteria.add(Restrictions.eq("name", name));
        // Same lookup and permission filter as getReportById, keyed by name instead of id.
        // uniqueResult throws if two reports share the name.
        @SuppressWarnings("unchecked")
        Report report = (Report) criteria.uniqueResult();
        Action runAction = SecurityConfiguration.getActionFactory().getActionByName(REPORT_RUN_ACTION_NAME);
        Action editAction = SecurityConfiguration.getActionFactory().getActionByName(REPORT_EDIT_ACTION_NAME);
        if (!Authority.getInstance().hasPermission(report, runAction) 
                && !Authority.getInstance().hasPermission(report, editAction)) {
            report = null;
        }
        return report;
    }
    
    /**
     * @see ReportFactory#getSavedReports()
     */
    @Override
    public List<Report> getSavedReports() {
        // Building the union in a HashSet keeps each id once when the user may both run and edit a
        // report.
        Set<String> resourceIds = new HashSet<String>();
        resourceIds.addAll(getRunnableReportResourceIdsForUser());
        resourceIds.addAll(getEditableReportResourceIdsForUser());
        
        // Skips the query when the user can reach no report and returns a new empty list.
        if (resourceIds.isEmpty()) {
            return new ArrayList<Report>();
        }

        Session session = getSession();
        Criteria criteria = session.createCriteria(Report.class);
        criteria.add(Restrictions.in("resourceId", resourceIds));
        // Sorting ignores case, so "alpha" comes before "Beta".
        criteria.addOrder(Order.asc("name").ignoreCase());
        @SuppressWarnings("unchecked")
        List<Report> reportList = criteria.list();
        return reportList;
    }

    /**
     * @see ReportFactory#createReport(String, Query, TeamSpace[])
     */
    @Override
    public Report createReport(String name, Query query, TeamSpace... initialTeams) {
        // The create permission is checked before any report or team link is built.
        assertReportCreate();
        
        // The id is a fresh random UUID. The report is not saved here, so the caller must pass it
        // to saveReport to store it.
        Report report = new DatabaseReport(UUID.randomUUID(), name, null, query);
        
        // A null array skips team assignment. An empty array also adds nothing, because the loop
        // never runs.
        if (initialTeams != null) {
            try {
                TeamFactory teamFactory = SecurityConfiguration.getTeamFactory();
                for (TeamSpace initialTeam : initialTeams) {
                    // Gives each listed team a role on the new report's security resource, in
                    // array order.
                    teamFactory.addResourceRoleForResourceToTeam(
                            null, report.getSecurityResource(), initialTeam);
                }
            }
            catch (com.torrotix.security.SecurityException e) {
                // Wraps the checked SecurityException so that callers of this method see an
                // unchecked exception, while keeping the original message and cause.
                throw new SecurityRuntimeException(e.getMessage(), e);
            }
        }
        
        return report;
    }

    /**
     * @see ReportFactory#saveReport(Report)
     */
    @Override
    public void saveReport(Report report) {
        Session session = getSession();
        try {
            // Flushing right after save makes the insert run now, so database errors are raised
            // inside this try block and trigger the rollback below.
            session.save(report);
            session.flush();
        }
        catch (Exception e) {
            // Rolls back the session's current transaction before rethrowing, so a failed save
            // leaves nothing pending in it. The original exception is kept as the cause.
            session.getTransaction().rollback();
            throw new RuntimeException("Error saving report", e);
        }
    }

    /**
     * @see ReportFactory#deleteReport(Report)
     */
    @Override
    public void deleteReport(Report report) {
        // The edit permission on this specific report is checked before anything is deleted.
        assertReportEdit(report);

        Session session = getSession();
        try {
            SecurityResource resource = report.getSecurityResource();
            // The report's security resource is removed first, and only if it exists. The report
            // entity is removed after it, and both steps share one try block, so a failure in
            // either one rolls back the transaction.
            if (resource != null) {
                SecurityConfiguration.getResourceFactory().deleteResource(resource);
            }
            session.delete(report);
        }
        catch (Exception e) {
            session.getTransaction().rollback();
            throw new RuntimeException("Error deleting report", e);
        }
    }
    
    /**
     * Returns the ids of report-type security resources that the current user may run. It differs
     * from getEditableReportResourceIdsForUser only in the action name it looks up.
     */
    private Set<String> getRunnableReportResourceIdsForUser() {
        try {
            SecurityHelper helper = new SecurityHelper();
            UserLookup userLookup = UReportConfiguration.getInstance().getUserLookup();
            SecurityUser user = userLookup.getCurrentUser();
            SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(REPORT_RESOURCE_TYPE_NAME);
            Action action = SecurityConfiguration.getActionFactory().getActionByName(REPORT_RUN_ACTION_NAME);
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new SecurityRuntimeException("Error getting Report objects the user has access to", e);
        }
    }
        
    /**
     * Returns the ids of report-type security resources that the current user may edit.
     */
    private Set<String> getEditableReportResourceIdsForUser() {
        try {
            SecurityHelper helper = new SecurityHelper();
            UserLookup userLookup = UReportConfiguration.getInstance().getUserLookup();
            SecurityUser user = userLookup.getCurrentUser();
            SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(REPORT_RESOURCE_TYPE_NAME);
            Action action = SecurityConfiguration.getActionFactory().getActionByName(REPORT_EDIT_ACTION_NAME);
            return helper.getResourceIdsAccessibleForUser(resourceType, action, user);
        }
        catch (com.torrotix.security.SecurityException e) {
            throw new SecurityRuntimeException("Error getting Report objects the user has access to", e);
        }
    }
    
    /**
     * Checks the create action with no resource attached, because the report does not exist yet.
     */
    private void assertReportCreate() {
        ActionFactory actionFactory = SecurityConfiguration.getActionFactory();
        Action action = actionFactory.getActionByName(REPORT_CREATE_ACTION_NAME);
        Authority.getInstance().assertPermission(action);
    }

    /**
     * Checks the edit action against the given report's own permissions.
     */
    private void assertReportEdit(Report report) {
        ActionFactory actionFactory = SecurityConfiguration.getActionFactory();
        Action action = actionFactory.getActionByName(REPORT_EDIT_ACTION_NAME);
        Authority.getInstance().assertPermission(report, action);
    }
}
