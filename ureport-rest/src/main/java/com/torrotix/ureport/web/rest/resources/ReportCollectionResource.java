/*
 * Exposes the /reports REST collection of saved reports. A GET lists every saved report as a JSON
 * array using the injected ReportJSONProvider, and a POST saves a report read from the body and
 * echoes it back. The /{name} locator finds a report by name, answers 404 if it is absent, and
 * otherwise stores it in the injected ReportResource, whose handlers then serve the request.
 */
package com.torrotix.ureport.web.rest.resources;

import static com.torrotix.ureport.web.rest.RestConstants.HEADER_ERROR_MESSAGE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.inject.Inject;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.web.rest.providers.ReportJSONProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path(value = "/reports")
public class ReportCollectionResource {

    private final ReportJSONProvider reportProvider;

    private final ReportFactory reportFactory;

    private final ReportResource reportResource;

    @Inject
    public ReportCollectionResource(ReportFactory reportFactory,
                                    ReportJSONProvider reportProvider,
                                    ReportResource reportResource) {
        this.reportFactory = reportFactory;
        this.reportProvider = reportProvider;
        this.reportResource = reportResource;

    }

    /**
     * Gets a collection of reports.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Response getReports()
        throws Exception {

        JSONArray jsonArray = new JSONArray();
        // Unlike the table collections, conversion uses the injected provider rather than a new
        // one; no saved reports gives [].
        for (Report report : reportFactory.getSavedReports()) {
            jsonArray.put(reportProvider.toJSON(report));
        }

        return Response.ok().entity(jsonArray).build();
    }

    /**
     * Saves a new query.
     *
     * @throws Exception
     */
    @POST
    @Consumes(value = APPLICATION_JSON)
    @Produces(value = APPLICATION_JSON)
    public Report createReport(Report report)
        throws Exception {
        // The same instance read from the body is returned after saving, so the response shows the
        // object as saveReport left it.
        reportFactory.saveReport(report);
        return report;
    }

    /**
     * Returns the next level in the REST hierarchy for the given query.
     *
     * @param reportName
     *            the name of the query
     * @return the next level in the REST hierarchy
     */
    @Path(value = "/{name}")
    public ReportResource getReport(@PathParam(value = "name") String reportName) {
        Report report = reportFactory.getReportByName(reportName);

        // A null lookup ends in a 404 with the message as body and error header: for example, q1
        // gives "Query not found for 'q1'". Throwing stops the locator so no ReportResource
        // handler runs.
        if (report == null) {
            String message = "Query not found for '" + reportName + "'";
            Response response = Response.status(NOT_FOUND).entity(message).header(HEADER_ERROR_MESSAGE, message).build();
            throw new WebApplicationException(response);
        }

        // The report must be stored before returning, because ReportResource's GET, DELETE and
        // /output handlers read this field.
        reportResource.setReport(report);
        return reportResource;
    }
}
