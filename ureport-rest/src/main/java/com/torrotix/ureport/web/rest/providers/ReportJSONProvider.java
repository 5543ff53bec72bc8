/*
 * Converts reports to and from JSON for a JAX-RS service: readFrom parses the request body and
 * hands it to toObject, and writeTo serializes what toJSON builds. Reading either updates the
 * report found by the JSON "id" or, if none is found, creates one through the configured
 * ReportFactory in the teams the JSON names. In both cases a name already held by a different
 * report is rejected with a 400 response. Writing nests the query and any output settings through
 * their own providers and adds canRun and canEdit flags from Authority permission checks.
 */
package com.torrotix.ureport.web.rest.providers;

import static com.torrotix.ureport.UReportConfiguration.REPORT_EDIT_ACTION_NAME;
import static com.torrotix.ureport.UReportConfiguration.REPORT_RUN_ACTION_NAME;

import com.torrotix.commons.util.IO;
import com.torrotix.security.Action;
import com.torrotix.security.Authority;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.output.OutputConfig;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;
import com.torrotix.ureport.server.providers.OutputConfigJSONProvider;
import com.torrotix.ureport.server.providers.QueryJSONProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ReportJSONProvider extends AbstractJSONProvider<Report> {

    /**
     * Only the type and subtype are compared, so media type parameters are ignored:
     * "application/json; charset=UTF-8" matches, but "text/json" does not.
     */
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return Report.class.isAssignableFrom(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }

    public Report readFrom(Class<Report> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream) throws IOException,
            WebApplicationException {

        try {
            // The whole body is read as UTF-8 text before parsing, so a malformed body fails
            // before any report lookup or change.
            final JSONObject json = new JSONObject(IO.readText(entityStream, "UTF-8"));
            return toObject(json);
        }
        catch (JSONException e) {
            // JSON errors are rethrown as IOException with the parser's text in the message; a
            // WebApplicationException from toObject passes through unchanged.
            throw new IOException("Error reading report from input: " + e.toString());
        }
    }

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }

    public void writeTo(Report report, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream) throws IOException,
            WebApplicationException {

        try {
            final JSONObject json = toJSON(report);
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException e) {
            throw new IOException("Error writing report to output: " + e.toString());
        }
    }

    /**
     * The query is always written, while "output" is added only when the report has an output
     * config.
     */
    public JSONObject toJSON(Report report) throws JSONException {
        final JSONObject jsonReport = new JSONObject();

        put(jsonReport, "id", report.getId().toString());
        put(jsonReport, "resourceId", report.getSecurityResourceId());
        put(jsonReport, "name", report.getName());
        put(jsonReport, "description", report.getDescription());

        QueryJSONProvider queryProvider = new QueryJSONProvider();
        JSONObject jsonQuery = queryProvider.toJSON(report.getQuery());
        put(jsonReport, "query", jsonQuery);

        // Both actions are looked up by their configured names on each call, then used below to
        // compute the permission flags.
        Action runAction =
                SecurityConfiguration.getActionFactory().getActionByName(REPORT_RUN_ACTION_NAME);
        Action editAction =
                SecurityConfiguration.getActionFactory().getActionByName(REPORT_EDIT_ACTION_NAME);

        OutputConfig outputConfig = report.getOutputConfig();
        if (outputConfig != null) {
            OutputConfigJSONProvider outputConfigProvider = new OutputConfigJSONProvider();
            JSONObject jsonOutputConfig = outputConfigProvider.toJSON(outputConfig);
            put(jsonReport, "output", jsonOutputConfig);
        }

        // The flags are computed per report at write time, so the same report can serialize with
        // different canRun and canEdit values.
        boolean canRun = Authority.getInstance().hasPermission(report, runAction);
        boolean canEdit = Authority.getInstance().hasPermission(report, editAction);

        put(jsonReport, "canRun", canRun);
        put(jsonReport, "canEdit", canEdit);

        return jsonReport;
    }

    /**
     * Requires a "query" object; "id", "output" and the team fields are optional. The query and
     * output are parsed before any lookup, so bad JSON there changes nothing.
     */
    public Report toObject(JSONObject json) throws JSONException {
        Report report = null;
        final ReportFactory reportFactory = UReportConfiguration.getInstance().getReportFactory();

        final String id = getString(json, "id");
        final String name = getString(json, "name");
        final String description = getString(json, "description");
        final Query query = new QueryJSONProvider().toObject(json.getJSONObject("query"));

        OutputConfig outputConfig = null;
        if (json.has("output")) {
            JSONObject jsonOutputConfig = json.getJSONObject("output");
            outputConfig = new OutputConfigJSONProvider().toObject(jsonOutputConfig);
        }

        // A blank or absent id skips the lookup and always creates a new report; an id that
        // matches no report also leads to creation.
        if (StringUtils.isNotBlank(id)) {
            // try to find report by ID
            report = reportFactory.getReportById(UUID.fromString(id));
        }

        if (report == null) {
            List<TeamSpace> teams = new ArrayList<TeamSpace>();
            // no report exists (by id), create a new one
            String teamId = getString(json, "teamId");
            String teamName = getString(json, "teamName");

            // Only the first team source present is used, in the order teamId, teamName, teamIds;
            // with none of them the array passed to createReport is empty.
            if (StringUtils.isNotBlank(teamId)) {
                // create report in one team
                teams.add(SecurityConfiguration.getTeamFactory().getTeamById(teamId));
            } else if (StringUtils.isNotBlank(teamName)) {
                // create report in one team
                teams.add(SecurityConfiguration.getTeamFactory().getTeamByName(teamName));
            } else if (json.has("teamIds")) {
                // create report in multiple teams
                JSONArray teamIds = json.getJSONArray("teamIds");
                for (int i = 0; i < teamIds.length(); i++) {
                    teams.add(SecurityConfiguration.getTeamFactory().getTeamById(teamIds.getString(i)));
                }
            }
            // The report is still null here, so any existing report with this name counts as a
            // conflict.
            checkNameConflict(report, name);

            report = reportFactory.createReport(name, query, teams.toArray(new TeamSpace[]{}));
        }
        else {
            // The name is checked only on rename; keeping the same name never conflicts with the
            // report itself.
            if (!name.equals(report.getName())) {
                checkNameConflict(report, name);
            }

            // report exists, update it
            report.setName(name);
            report.setQuery(query);
        }

        report.setDescription(description);
        // Applied on both paths, so updating an existing report without an "output" field clears
        // its output config.
        report.setOutputConfig(outputConfig);

        return report;
    }

    /**
     * Throws a WebApplicationException carrying a plain-text 400 response when another report
     * already uses the name. Because readFrom catches only JSONException, this response reaches
     * the client as is.
     */
    private void checkNameConflict(Report report, String name) {
        final ReportFactory reportFactory = UReportConfiguration.getInstance().getReportFactory();

        Report conflict = reportFactory.getReportByName(name);
        // A report found under its own name is not a conflict, which lets an update keep its name.
        if (conflict != null && !conflict.equals(report)) {
            Response response = Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN)
                    .entity("A report already exists with name '" + name + "'.")
                    .build();
            throw new WebApplicationException(response);
        }
    }
}
