/*
 * Serves one saved report as a sub-resource set up by the /reports/{name} locator, which stores
 * the report via setReport. A GET returns it as JSON, optionally as a download, and DELETE removes
 * it through the ReportFactory. POST /output runs it with parameters from the body. PUT saves the
 * report sent in the body.
 */
package com.torrotix.ureport.web.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.google.inject.Inject;
import com.torrotix.commons.web.util.ContentDispositionBuilder;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.ReportParameters;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class ReportResource {

    private final ReportFactory reportFactory;

    private Report report;

    @Context HttpServletResponse response;

    @Inject
    public ReportResource(ReportFactory reportFactory) {
        this.reportFactory = reportFactory;
    }

    /**
     * Saves a query.
     *
     * @throws Exception
     */
    @PUT
    @Produces(value = APPLICATION_JSON)
    public void saveReport(Report report)
        throws Exception {
        // Saves the report from the request body, not the one stored by the locator.
        reportFactory.saveReport(report);
    }

    @DELETE
    @Produces(value = APPLICATION_JSON)
    public void deleteReport() throws Exception {
        // Deletes the report that the locator stored for this path.
        reportFactory.deleteReport(report);
    }

    /**
     * Gets the query, optionally as a file download.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Response getReport(@QueryParam("download") boolean download)
        throws Exception {
        // With ?download=true the same JSON is sent with a Content-Disposition header that forces
        // a download named after the report: for example, report sales gives sales.json. A missing
        // parameter binds to false.
        if (download) {
            ContentDispositionBuilder cdb = new ContentDispositionBuilder();
            cdb.setFileName(report.getName() + ".json");
            cdb.setForceDownload(true);

            String contentDisposition = cdb.build();

            return Response.ok()
                .entity(report)
                .header(ContentDispositionBuilder.CONTENT_DISPOSITION_HEADER, contentDisposition)
                .build();
        }
        return Response.ok().entity(report).build();
    }

    /**
     * Runs the query.
     *
     * @throws Exception
     */
    @Path(value = "/output")
    @POST
    @Consumes(value = APPLICATION_JSON)
    public QueryResultList runReport(ReportParameters parameters)
        throws Exception {
        // Parameters are read from the JSON body, and the stored report's result list is returned.
        return report.run(parameters);
    }

    void setReport(Report report) {
        this.report = report;
    }
}
