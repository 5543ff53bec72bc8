/*
 * Tests the /reports REST resource: creating, listing, reading, downloading, renaming, deleting
 * and running saved reports, and refusing a taken name or an incomplete chart output. create
 * builds each report from the fixed QUERY and OUTPUT, so the stored JSON can be compared back as
 * exact text. Reports created by one test are not removed, so they stay visible to the other
 * tests.
 */
package com.torrotix.ureport.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.web.rest.providers.ReportParametersJSONProvider;

import java.io.ByteArrayOutputStream;

import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportTest extends ServerTestSupport {
    /** Longer than the 255 characters of a CLOB that Hibernate would make on Derby. */
    private static final String QUERY = "{\"table\":\"sales\",\"criteria\":[{\"type\":\"equals\","
            + "\"column\":\"product.category.code\",\"value\":\"x\",\"paramName\":\"category\",\"paramType\":\"enter\"}],"
            + "\"order_by\":[{\"column\":\"region\",\"direction\":\"ASC\"}],\"columns\":[{\"name\":\"region\","
            + "\"alias\":\"where\"},{\"name\":\"qty\",\"alias\":\"total\",\"function\":\"SUM\"}]}";
    /**
     * The pie chart reads the aliases where and total that QUERY gives to its columns.
     */
    private static final String OUTPUT = "{\"type\":\"PIE_CHART\",\"seriesName\":\"Quantity\",\"seriesColumn\":\"where\","
            + "\"dataColumn\":\"total\"}";

    @BeforeClass
    public static void createModel() {
        createSalesModel();
    }

    private static JSONObject create(String name) throws Exception {
        // QUERY and OUTPUT are embedded as JSON objects rather than strings, so the response
        // echoes them back as objects.
        return new JSONObject(ok("POST", "/reports", "{'name':'" + name + "','description':'by region','query':" + QUERY
                + ",'output':" + OUTPUT + ",'teamName':'sales'}"));
    }

    /**
     * Returns the names joined by spaces, in the order the list endpoint returns them.
     */
    private static String names() throws Exception {
        JSONArray reports = new JSONArray(ok("GET", "/reports", null));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < reports.length(); i++) {
            names.append(reports.getJSONObject(i).getString("name")).append(' ');
        }
        return names.toString().trim();
    }

    private static void assertStatus(ClientResponse response, int status, String message) {
        assertEquals(status, response.getStatus());
        String body = response.getEntity(String.class);
        // The body serves as the failure message, so a mismatch shows what the server said.
        assertTrue(body, body.contains(message));
    }

    @Test
    public void createdReportsAreListedReadAndDownloaded() throws Exception {
        JSONObject created = create("Daily");
        create("annual");
        // Both ids come back as 36-character strings.
        assertEquals(36, created.getString("id").length());
        assertEquals(36, created.getString("resourceId").length());
        assertEquals(QUERY, created.getJSONObject("query").toString());
        assertEquals(OUTPUT, created.getJSONObject("output").toString());
        assertEquals("true true", created.getBoolean("canRun") + " " + created.getBoolean("canEdit"));
        // annual is listed before Daily, so the list follows neither creation order nor plain
        // character order; startsWith tolerates reports left behind by other tests.
        assertTrue(names().startsWith("annual Daily"));

        ClientResponse download = call("GET", "/reports/Daily?download=true", null);
        assertEquals("attachment; filename=\"Daily.json\"", download.getHeaders().getFirst("Content-Disposition"));
        // The download is the same JSON as the create response, sent as an attachment named after
        // the report.
        assertEquals(created.toString(), download.getEntity(String.class));
    }

    @Test
    public void aReportIsRenamedChangedAndDeleted() throws Exception {
        String id = create("weekly").getString("id");
        // The PUT keeps the id but renames the report and replaces its body; output is left out
        // and so disappears, and the old name stops resolving.
        ok("PUT", "/reports/weekly", "{'id':'" + id + "','name':'monthly','query':{'table':'stock'}}");
        JSONObject changed = new JSONObject(ok("GET", "/reports/monthly", null));
        assertEquals(id + " {\"table\":\"stock\"} false", changed.getString("id") + " "
                + changed.getJSONObject("query") + " " + changed.has("output"));
        assertEquals(404, call("GET", "/reports/weekly", null).getStatus());

        ok("DELETE", "/reports/monthly", null);
        ClientResponse deleted = call("GET", "/reports/monthly", null);
        assertEquals(404, deleted.getStatus());
        // The reason for the 404 comes in the Error-Message header.
        assertEquals("Query not found for 'monthly'", deleted.getHeaders().getFirst("Error-Message"));
        assertTrue(names(), !names().contains("monthly"));
    }

    @Test
    public void runningAReportSubstitutesItsParameters() throws Exception {
        create("run");
        // The stored criteria value x is replaced by the parameter F, so only Fruit is summed:
        // north 3 and south 5 + 2 = 7.
        JSONObject results = new JSONObject(ok("POST", "/reports/run/output", "[{'name':'category','value':'F'}]"));
        assertEquals("[[\"north\",\"3.000000\"],[\"south\",\"7.000000\"]]", results.getJSONArray("results").toString());
        ReportParameters parameters = new ReportParameters();
        parameters.put("category", "F");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The provider's own encoding of the same parameters must give an identical result.
        new ReportParametersJSONProvider().writeTo(parameters, ReportParameters.class, null, null,
                MediaType.APPLICATION_JSON_TYPE, null, written);
        assertEquals(results.toString(), ok("POST", "/reports/run/output", written.toString("UTF-8")));
        // An empty parameter list leaves category without a value, which fails with 500.
        assertStatus(call("POST", "/reports/run/output", "[]"), 500, "Required parameter 'category' is missing a value.");
    }

    @Test
    public void aTakenNameOrAnIncompleteOutputIsRefused() throws Exception {
        create("taken");
        String id = create("other").getString("id");
        // A name clash is refused with 400, both on create and on renaming another report to the
        // taken name.
        assertStatus(call("POST", "/reports", "{'name':'taken','query':{'table':'sales'}}"), 400,
                "A report already exists with name 'taken'.");
        assertStatus(call("PUT", "/reports/other", "{'id':'" + id + "','name':'taken','query':{'table':'sales'}}"), 400,
                "A report already exists with name 'taken'.");
        // A bar chart with an empty series column fails with 500, and the check that follows
        // confirms nothing named chart was stored.
        assertStatus(call("POST", "/reports", "{'name':'chart','query':{'table':'sales'},'output':{'type':'BAR_CHART',"
                + "'seriesName':'s','seriesColumn':'','dataColumn':'QTY'}}"), 500, "Series column is required");
        assertTrue(names(), !names().contains("chart"));
    }
}
