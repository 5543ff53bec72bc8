/*
 * Runs HTTP calls through the ServerTestSupport helpers, plus one direct call, against a sales
 * model created once for the class. The tests check that dimensions and fact tables are listed,
 * expanded and related; that loaded facts reference dimension rows; that only the product
 * dimension's values change; and that invalid schemas and rows are refused with the expected
 * status and messages. All tests share the same model and rows, so data one test writes, such as
 * the stock row, stays visible to the tests that run after it.
 */
package com.torrotix.ureport.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DimensionAndFactTableTest extends ServerTestSupport {

    @BeforeClass
    public static void createModel() {
        // Runs once before any test of the class, since the method is a static @BeforeClass.
        createSalesModel();
    }

    /**
     * Collects one field of each object in array order; for example [{name:a},{name:b}] with key
     * name gives [a, b].
     */
    private static List<String> names(JSONArray array, String key) throws Exception {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString(key));
        }
        return names;
    }

    /**
     * Returns the results array serialised again, so assertions compare exact JSON text, including
     * null for an absent value.
     */
    private static String rows(String query) throws Exception {
        return new JSONObject(ok("POST", "/query", query)).getJSONArray("results").toString();
    }

    @Test
    public void dimensionsAreListedAndExpanded() throws Exception {
        assertEquals("[category, product]", names(new JSONArray(ok("GET", "/dimensions", null)), "name").toString());
        JSONObject product = new JSONObject(ok("GET", "/dimensions/product", null));
        assertEquals("/rest/dimensions/product", product.getString("location"));
        // The third column of product refers to the category dimension; the expanded form below
        // replaces it with category's columns, prefixed with "category.".
        assertEquals("category", product.getJSONArray("columns").getJSONObject(2).getString("dimension"));
        JSONArray expanded = new JSONObject(ok("GET", "/dimensions/product/expanded", null)).getJSONArray("columns");
        assertEquals("[sku, name, category.code, category.label]", names(expanded, "name").toString());
    }

    @Test
    public void factTablesAreListedExpandedRelatedAndSortedWithDimensions() throws Exception {
        assertEquals("[sales, stock]", names(new JSONArray(ok("GET", "/tables", null)), "name").toString());
        JSONArray expanded = new JSONObject(ok("GET", "/tables/sales/expanded", null)).getJSONArray("columns");
        // Expansion goes two levels deep, through product and then category, and the facts' own
        // columns qty and region follow.
        assertEquals("[product.sku, product.name, product.category.code, product.category.label, qty, region]",
                names(expanded, "name").toString());
        JSONObject related = new JSONArray(ok("GET", "/tables/sales/related", null)).getJSONObject(0);
        // Relates sales.product to stock.item, the two columns that use the product dimension.
        assertEquals("product stock item", related.getString("column") + " " + related.getString("related_table")
                + " " + related.getString("related_column"));
        JSONArray all = new JSONArray(ok("GET", "/tablesAndDimensions", null));
        // The expected order matches ordinal string order, where the uppercase S of Sales comes
        // before any lowercase letter.
        assertEquals("[Sales, category, product, stock]", names(all, "display_name").toString());
        assertEquals("/rest/tables/sales", all.getJSONObject(0).getString("location"));
    }

    @Test
    public void loadedFactsReferenceDimensionRowsAndOnlyMutableDimensionsAreUpdated() throws Exception {
        // Ordered by qty ascending, 2, 3, 5, 7. With single digits, text and numeric order agree.
        // Carrot's sale has no region, so that field is null.
        assertEquals("[[\"A1\",\"Apple\",\"F\",\"Fruit\",\"2\",\"south\"],[\"A1\",\"Apple\",\"F\",\"Fruit\",\"3\",\"north\"],"
                + "[\"B1\",\"Banana\",\"F\",\"Fruit\",\"5\",\"south\"],"
                + "[\"C1\",\"Carrot\",\"V\",\"Vegetable\",\"7\",null]]",
                rows("{'table':'sales','order_by':[{'column':'qty'}]}"));
        // Loads stock with a new product name and a new category label for existing keys.
        ok("PUT", "/tables/stock", "[{'item.sku':'A1','item.name':'Red Apple','item.category.code':'F',"
                + "'item.category.label':'Fresh fruit','level':'9'}]");
        // The product name becomes Red Apple while the category label stays Fruit, as the next
        // query on the category dimension confirms.
        assertEquals("[[\"A1\",\"Red Apple\",\"F\",\"Fruit\",\"9\"]]", rows("{'table':'stock'}"));
        assertEquals("[[\"F\",\"Fruit\"],[\"V\",\"Vegetable\"]]", rows("{'dimension':'category'}"));
    }

    @Test
    public void populateDimensionsInsertsRowsAndTheirNestedDimensions() throws Exception {
        ValuesList valuesList = new ValuesList();
        Values values = new Values();
        values.put("sku", "D1");
        values.put("category.code", "N");
        values.put("category.label", "Nuts");
        valuesList.add(values);
        // Calls the dimension through the configuration singleton rather than over HTTP, which
        // works because the server runs in this JVM. The product name is not given, so it comes
        // back as null.
        UReportConfiguration.getInstance().getDimensionFactory().getDimension("product").populateDimensions(valuesList);
        assertEquals("[[\"D1\",null,\"N\",\"Nuts\"]]",
                rows("{'dimension':'product','criteria':[{'type':'equals','column':'sku','value':'D1'}]}"));
    }

    @Test
    public void unknownNamesGiveNotFoundWithTheErrorMessageHeader() {
        for (String path : new String[] {"/tables/nothing", "/dimensions/nothing/expanded"}) {
            ClientResponse response = call("GET", path, null);
            assertEquals(404, response.getStatus());
            // Both paths expect the same message text, the dimension path included.
            assertEquals("Table not found for 'nothing'", response.getHeaders().getFirst("Error-Message"));
        }
        // A path that no resource matches still answers 404; its header is not checked.
        assertEquals(404, call("GET", "/nothing", null).getStatus());
    }

    private static void assertFails(String method, String path, String json, String message) {
        ClientResponse response = call(method, path, json);
        assertEquals(500, response.getStatus());
        String body = response.getEntity(String.class);
        // The body is passed as the assertion message, so a failing check shows the whole server
        // response.
        assertTrue(body, body.contains(message));
    }

    @Test
    public void invalidSchemasAreRefused() {
        // The dimension name order and the column name id are both expected to be refused as
        // reserved.
        assertFails("POST", "/dimensions", "{'name':'order','mutable':false,'columns':[{'name':'a','primaryKey':true}]}",
                "Dimension name 'order' is not allowed because it is reserved.");
        assertFails("POST", "/tables", "{'name':'t','columns':[{'name':'id'}]}",
                "Column name 'id' is not allowed because it is reserved.");
        assertFails("POST", "/dimensions", "{'name':'d','mutable':false,'columns':[{'name':'a'}]}",
                "Dimension requires a primary key column");
        assertFails("POST", "/dimensions", "{'name':'d','mutable':false,'columns':[{'name':'a','primaryKey':true},"
                + "{'name':'b','primaryKey':true}]}", "Dimension can only have 1 primary key column");
        assertFails("POST", "/dimensions", "{'name':'category','mutable':false,'columns':[{'name':'a','primaryKey':true}]}",
                "Dimension with name 'category' already exists");
        assertFails("POST", "/tables", "{'name':'sales','columns':[{'name':'a'}]}", "Table with name 'sales' already exists");
    }

    @Test
    public void aRowMissingARequiredValueLeavesNothingWritten() throws Exception {
        // The first row is valid and the second lacks qty. The whole request must fail, and the
        // query at the end checks that not even the first row's category E was written.
        assertFails("PUT", "/tables/sales", "[" + sale("E1", "Egg", "E", "Eggs", "1", null)
                + ",{'product.sku':'E2','product.category.code':'E','product.category.label':'Eggs'}]",
                "Value for column qty is required.");
        // Leaving out product.sku, the product dimension's key, fails with its own message before
        // anything is written.
        assertFails("PUT", "/tables/sales", "[{'product.name':'Egg','product.category.code':'E',"
                + "'product.category.label':'Eggs','qty':'1'}]",
                "Dimension column named 'product.sku' value is required");
        assertEquals("[]", rows("{'dimension':'category','criteria':[{'type':'equals','column':'code','value':'E'}]}"));
    }
}
