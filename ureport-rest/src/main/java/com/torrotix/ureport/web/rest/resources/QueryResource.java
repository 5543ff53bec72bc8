/*
 * Runs ad hoc queries over REST. POST /query takes a QueryRun from the JSON body and returns its
 * result list. GET /query/download takes the same query as a JSON string in the query parameter,
 * runs it, and sends the result as a CSV attachment. Both paths turn the QueryRun into a runnable
 * Query before running it.
 */
package com.torrotix.ureport.web.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.torrotix.commons.web.util.ContentDispositionBuilder;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.scripting.ScriptResolverFactory;
import com.torrotix.ureport.web.rest.QueryRun;
import com.torrotix.ureport.web.rest.providers.MediaTypes;
import com.torrotix.ureport.web.rest.providers.QueryRunJSONProvider;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;

@Path(value = "/query")
public class QueryResource {

    @Context
    HttpServletResponse response;

    /**
     * Runs a query.
     *
     * @throws Exception
     */
    @POST
    @Consumes(value = APPLICATION_JSON)
    public QueryResultList query(QueryRun queryRun)
        throws Exception {
        Query query = queryRun.getRunnableQuery();
        return query.run();
    }

    @Path(value = "/download")
    @GET
    public Response queryWithParam(@QueryParam("query") String queryStr, @QueryParam("filename") String filename)
        throws Exception {


        // A missing, empty or whitespace-only filename falls back to report.csv; otherwise the
        // given name is placed in the header as is.
        if (isBlank(filename)) {
            filename = "report.csv";
        }
        QueryRunJSONProvider provider = new QueryRunJSONProvider();
        // The query parameter must hold a JSON object; malformed text makes the constructor throw,
        // which fails the request.
        JSONObject json = new JSONObject(queryStr);
        QueryRun queryRun = provider.toObject(json);
        Query query = queryRun.getRunnableQuery();
        // Unlike the POST path, the download fills criteria from parameters first, passing null
        // and the default script resolver.
        query.updateCriteriaWithParameters(null, ScriptResolverFactory.getDefaultScriptResolver());
        // The result list is returned with the CSV media type, so a writer for that type renders
        // it.
        return Response.ok(query.run(), MediaTypes.TEXT_CSV)
            .header(ContentDispositionBuilder.CONTENT_DISPOSITION_HEADER, "attachment; filename=" + filename)
            .build();

    }
}
