/*
 * Tests the /query REST endpoint and the query API against the sales model, plus a stock table and
 * a transfer table that reaches the store dimension twice. createModel loads these once per class.
 * query posts a query and parses the reply, and results keeps only the result rows with double
 * quotes swapped for single ones. Tests write their queries as single-quoted JSON and check
 * columns, rows and paging against values traced from the four sales rows (qty 3, 5, 7 and 2).
 */
package com.torrotix.ureport.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jersey.api.client.ClientResponse;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.server.providers.QueryJSONProvider;

import java.net.URLEncoder;

import javax.persistence.criteria.JoinType;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest extends ServerTestSupport {

    @BeforeClass
    public static void createModel() {
        // The sales model must exist first, since stock reuses the product dimension and its rows
        // A1 and B1.
        createSalesModel();
        // Only A1 (level 9) and B1 (level 4) get stock, so the Carrot sale of C1 has no match,
        // which is what separates the inner joins from the left joins below.
        ok("PUT", "/tables/stock", "[{'item.sku':'A1','item.name':'Apple','item.category.code':'F','item.category.label':'Fruit',"
                + "'level':'9'},{'item.sku':'B1','item.name':'Banana','item.category.code':'F',"
                + "'item.category.label':'Fruit','level':'4'}]");
        ok("POST", "/dimensions", "{'name':'store','mutable':false,'columns':[{'name':'code','primaryKey':true},{'name':'city'}]}");
        // Both source and target point to the store dimension, so this table reaches one dimension
        // through two columns.
        ok("POST", "/tables", "{'name':'transfer','columns':[{'name':'source','dimension':'store'},"
                + "{'name':'target','dimension':'store'},{'name':'amount'}]}");
        ok("PUT", "/tables/transfer", "[{'source.code':'S1','source.city':'Oslo','target.code':'S2','target.city':'Bergen',"
                + "'amount':'5'}]");
    }

    private static JSONObject query(String query) throws Exception {
        // ok fails the test with an AssertionError on any status of 300 or more, so callers only
        // ever see successful bodies.
        return new JSONObject(ok("POST", "/query", query));
    }

    private static String results(String query) throws Exception {
        // Double quotes become single ones so that expectations can be written inside Java strings
        // without escaping.
        return query(query).getJSONArray("results").toString().replace('"', '\'');
    }

    @Test
    public void allColumnsExpandDimensionsAndChosenColumnsTakePathsAliasesAndConcatenations() throws Exception {
        JSONObject all = query("{'table':'sales','order_by':[{'column':'qty'}]}");
        // With no columns chosen, each dimension column is expanded down to its leaf columns and
        // headed by its upper-cased path joined with underscores, such as product.category.code to
        // PRODUCT_CATEGORY_CODE.
        assertEquals("['PRODUCT_SKU','PRODUCT_NAME','PRODUCT_CATEGORY_CODE','PRODUCT_CATEGORY_LABEL','QTY','REGION']",
                all.getJSONArray("columns").toString().replace('"', '\''));
        assertEquals("['A1','Apple','F','Fruit','2','south']", all.getJSONArray("results").getString(0).replace('"', '\''));
        JSONObject chosen = query("{'table':'sales','columns':[{'name':'product.category.label','alias':'category'},"
                + "{'name':\"product.name + ' / ' + region\",'alias':'where'}],"
                + "'order_by':[{'column':\"product.name + ' / ' + region\"}]}");
        assertEquals("['category','where']", chosen.getJSONArray("columns").toString().replace('"', '\''));
        // Concatenating with the Carrot row's null region yields null, which the expected order
        // puts last; the extra replace undoes the escaping of slashes in the JSON text.
        assertEquals("[['Fruit','Apple / north'],['Fruit','Apple / south'],['Fruit','Banana / south'],['Vegetable',null]]",
                chosen.getJSONArray("results").toString().replace('"', '\'').replace("\\/", "/"));
    }

    @Test
    public void aggregatesAreGroupedByTheOtherColumns() throws Exception {
        // Traced from the three Fruit sales (3, 5, 2) and the one Vegetable sale (7): AVG is 10 /
        // 3 = 3.333333 and SUM is 10, while DISTINCT returns one row per distinct pair of label
        // and qty rather than one row per label.
        String[][] expected = {{"AVG", "[['Fruit','3.333333'],['Vegetable','7.000000']]"},
            {"COUNT", "[['Fruit','3'],['Vegetable','1']]"}, {"COUNT_DISTINCT", "[['Fruit','3'],['Vegetable','1']]"},
            {"DISTINCT", "[['Fruit','2'],['Fruit','3'],['Fruit','5'],['Vegetable','7']]"},
            {"MAX", "[['Fruit','5'],['Vegetable','7']]"}, {"MIN", "[['Fruit','2'],['Vegetable','7']]"},
            {"SUM", "[['Fruit','10.000000'],['Vegetable','7.000000']]"}};
        for (String[] function : expected) {
            // The function name is the assertion message, so a failure names the aggregate that
            // broke.
            assertEquals(function[0], function[1], results("{'table':'sales','columns':[{'name':'product.category.label'},"
                    + "{'name':'qty','function':'" + function[0] + "'}],'order_by':[{'column':'product.category.label'},"
                    + "{'column':'qty'}]}"));
        }
    }

    @Test
    public void eachCriteriaTypeSelectsItsRows() throws Exception {
        // Each entry pairs a criteria with the qty values it should keep; for example equals south
        // keeps Banana 5 and Apple 2, while not south keeps only 3 because the Carrot row with its
        // null region is left out as well.
        String[][] expected = {{"{'type':'equals','column':'region','value':'south'}", "2 5"},
            {"{'type':'in','column':'product.sku','values':['A1','C1']}", "2 3 7"},
            {"{'type':'is_null','column':'region'}", "7"}, {"{'type':'not_null','column':'region'}", "2 3 5"},
            {"{'type':'like','column':'product.name','value':'B%'}", "5"},
            {"{'type':'not_like','column':'product.name','value':'A%'}", "5 7"},
            {"{'type':'not','column':'region','value':'south'}", "3"}, {"{'type':'>','column':'qty','value':'3'}", "5 7"},
            {"{'type':'>=','column':'qty','value':'3'}", "3 5 7"}, {"{'type':'<','column':'qty','value':'3'}", "2"},
            {"{'type':'<=','column':'qty','value':'3'}", "2 3"},
            {"{'type':'or','criteria1':{'type':'equals','column':'product.category.label','value':'Vegetable'},"
                + "'criteria2':{'type':'equals','column':'region','value':'north'}}", "3 7"}};
        for (String[] criteria : expected) {
            String rows = results("{'table':'sales','columns':[{'name':'qty'}],'criteria':[" + criteria[0] + "],"
                    + "'order_by':[{'column':'qty'}]}");
            // Every run of non-digits becomes a space, turning [['2'],['5']] into 2 5.
            assertEquals(criteria[0], criteria[1], rows.replaceAll("[^0-9]+", " ").trim());
        }
    }

    @Test
    public void allColumnsOfADimensionReachedTwiceAreSelectedAndJoinedEachTime() throws Exception {
        // Source and target each expand to the store's code and city, prefixed by their own column
        // names.
        JSONObject transfer = query("{'table':'transfer'}");
        assertEquals("['SOURCE_CODE','SOURCE_CITY','TARGET_CODE','TARGET_CITY','AMOUNT']",
                transfer.getJSONArray("columns").toString().replace('"', '\''));
        assertEquals("[['S1','Oslo','S2','Bergen','5']]", transfer.getJSONArray("results").toString().replace('"', '\''));
        // The stock query is joined on sales.product = stock.item under the alias st, and its
        // columns come back prefixed ST_.
        JSONObject joined = query("{'table':'sales','order_by':[{'column':'qty'}],'joins':[{'alias':'st','column':'product',"
                + "'join_query_column':'item','query':{'table':'stock'}}]}");
        assertEquals("['PRODUCT_SKU','PRODUCT_NAME','PRODUCT_CATEGORY_CODE','PRODUCT_CATEGORY_LABEL','QTY','REGION',"
                + "'ST_ITEM_SKU','ST_ITEM_NAME','ST_ITEM_CATEGORY_CODE','ST_ITEM_CATEGORY_LABEL','ST_LEVEL']",
                joined.getJSONArray("columns").toString().replace('"', '\''));
        // Row index 2 by qty (2, 3, 5) is the Banana sale of 5, joined to its stock level 4.
        assertEquals("['B1','Banana','F','Fruit','5','south','B1','Banana','F','Fruit','4']",
                joined.getJSONArray("results").getString(2).replace('"', '\''));
    }

    @Test
    public void factTablesJoinByAliasInnerAndLeft() throws Exception {
        String join = "{'table':'sales','columns':[{'name':'product.sku'},{'name':'qty'}],'order_by':[{'column':'qty'}],"
                + "'joins':[{'alias':'st','column':'product','join_query_column':'item',"
                + "'query':{'table':'stock','columns':[{'name':'level'}]}";
        // Without a type the join behaves as inner: the Carrot sale has no stock and is dropped.
        JSONObject inner = query(join + "}]}");
        assertEquals("[\"PRODUCT_SKU\",\"QTY\",\"ST_LEVEL\"]", inner.getJSONArray("columns").toString());
        assertEquals("[['A1','2','9'],['A1','3','9'],['B1','5','4']]", inner.getJSONArray("results").toString()
                .replace('"', '\''));
        // With type LEFT the Carrot sale of 7 stays, with a null level.
        assertEquals("[['A1','2','9'],['A1','3','9'],['B1','5','4'],['C1','7',null]]",
                results(join + ",'type':'LEFT'}]}"));
    }

    @Test
    public void groupedQueriesGroupTheColumnsOfTheirJoinsOnTheJoinedTable() throws Exception {
        String join = "'joins':[{'alias':'st','column':'product','join_query_column':'item','query':{'table':'stock',"
                + "'columns':[{'name':'level'}],'order_by':[{'column':'level'}]}}]";
        // Grouped by the joined level, A1's sales (3 + 2) sum to 5 at level 9 and B1's single sale
        // of 5 sits at level 4, ordered by the join's own order_by.
        assertEquals("[['5.000000','4'],['5.000000','9']]", results("{'table':'sales','columns':[{'name':'qty',"
                + "'function':'SUM'}]," + join + "}"));
        // The groups A1 and B1 sort by level as B1 then A1, so page 2 of size 1 is A1, and
        // total_size counts the two groups.
        JSONObject page = query("{'table':'sales','columns':[{'name':'product.sku'},{'name':'qty','function':'SUM'}],"
                + "'page_size':1,'page_number':2," + join + "}");
        assertEquals(2, page.getJSONObject("paging").getInt("total_size"));
        assertEquals("[['A1','5.000000','9']]", page.getJSONArray("results").toString().replace('"', '\''));
    }

    @Test
    public void twoJoinsEachWithCriteriaGroupingOrOrderingWriteEachClauseOnce() throws Exception {
        String st = "{'alias':'st','column':'product','join_query_column':'item','query':{'table':'stock',"
                + "'columns':[{'name':'level'}]";
        String s2 = "{'alias':'s2','column':'product','join_query_column':'item','query':{'table':'stock',"
                + "'columns':[{'name':'item.name'}]";
        // Sorting by level puts B1 (4) before A1 (9), so the second page of size 1 holds A1 with
        // its name Apple; total_size is again the two groups.
        JSONObject page = query("{'table':'sales','columns':[{'name':'qty','function':'SUM'}],'page_size':1,'page_number':2,"
                + "'joins':[" + st + ",'order_by':[{'column':'level'}]}}," + s2 + ",'order_by':[{'column':'item.name'}]}}]}");
        assertEquals(2, page.getJSONObject("paging").getInt("total_size"));
        assertEquals("[['5.000000','9','Apple']]", page.getJSONArray("results").toString().replace('"', '\''));
        // The criteria of both joins apply: not_null on level keeps A1 and B1, and like A% on the
        // name leaves only the Apple sales of 2 and 3.
        assertEquals("[['2','9','Apple'],['3','9','Apple']]", results("{'table':'sales','columns':[{'name':'qty'}],"
                + "'order_by':[{'column':'qty'}],'joins':[" + st + ",'criteria':[{'type':'not_null','column':'level'}]}},"
                + s2 + ",'criteria':[{'type':'like','column':'item.name','value':'A%'}]}}]}"));
    }

    @Test
    public void aJoinOnTwoColumnPairsKeepsOnlyRowsMatchingBoth() throws Exception {
        // The server's injector gives the same fact table the REST calls use, so the query API can
        // be driven directly.
        FactTable sales = UReportServer.getInstance().getInjector().getInstance(FactTableFactory.class)
                .getFactTable("sales");
        Query query = sales.createQuery();
        query.addQueryColumn("qty");
        Query joined = sales.createQuery();
        joined.addQueryColumn("qty");
        // Joining sales to itself on product and also on region pairs each row only with rows of
        // the same product and the same region.
        query.join("s", sales.getColumnByName("product"), joined, sales.getColumnByName("product"), JoinType.INNER)
                .on(sales.getColumnByName("region"), sales.getColumnByName("region"));
        query.orderBy("qty", OrderDirection.ASC);
        QueryResultList rows = query.run();
        StringBuilder values = new StringBuilder();
        for (QueryResult row : rows) {
            for (QueryResultColumn column : rows.getColumns()) {
                values.append(row.getValue(column)).append(' ');
            }
        }
        // A1 north 3, A1 south 2 and B1 south 5 each match only themselves and print their qty
        // twice; the Carrot row with its null region is absent.
        assertEquals("2 2 3 3 5 5", values.toString().trim());
    }

    @Test
    public void orderingAndPaging() throws Exception {
        JSONObject page = query("{'table':'sales','columns':[{'name':'qty'}],'order_by':[{'column':'qty',"
                + "'direction':'DESC'}],'page_size':3,'page_number':2}");
        // Four rows in pages of 3 make 2 pages; qty descending is 7, 5, 3, 2, so page 2 holds only
        // 2.
        assertEquals("{\"page_size\":3,\"page\":2,\"pages\":2,\"total_size\":4}", page.getJSONObject("paging").toString());
        assertEquals("[[\"2\"]]", page.getJSONArray("results").toString());
        assertEquals("[['7'],['5'],['3']]", results("{'table':'sales','columns':[{'name':'qty'}],"
                + "'order_by':[{'column':'qty','direction':'DESC'}],'page_size':3,'page_number':1}"));
    }

    @Test
    public void groupedAndDistinctPagesCountTheRowsTheyReturn() throws Exception {
        // total_size counts result rows, not sales rows: three SKU groups give 2 pages of 2, and
        // the DISTINCT category codes F and V give 2 pages of 1.
        assertEquals("{\"page_size\":2,\"page\":1,\"pages\":2,\"total_size\":3}", query("{'table':'sales','columns':["
                + "{'name':'product.sku'},{'name':'qty','function':'SUM'}],'page_size':2,'page_number':1}")
                .getJSONObject("paging").toString());
        assertEquals("{\"page_size\":1,\"page\":1,\"pages\":2,\"total_size\":2}", query("{'table':'sales','columns':["
                + "{'name':'product.category.code','function':'DISTINCT'}],'page_size':1,'page_number':1}")
                .getJSONObject("paging").toString());
    }

    @Test
    public void parametersTakeTheirValuesFromScripts() throws Exception {
        // The first script evaluates to south, keeping the sales of 5 and 2; the expected single
        // row 5 shows that the second criterion excluded A1.
        assertEquals("[['5']]", results("{'table':'sales','columns':[{'name':'qty'}],'criteria':["
                + "{'type':'equals','column':'region','value':\"${'sou' + 'th'}\",'paramName':'region','paramType':'enter'},"
                + "{'type':'not','column':'product.sku','value':\"${params.region.length > 5 ? 'A1' : 'B1'}\"}]}"));
        // A parameter declared with no value makes the query fail with status 500 and a message
        // naming the parameter.
        ClientResponse missing = call("POST", "/query", "{'table':'sales','criteria':[{'type':'equals','column':'region',"
                + "'paramName':'region','paramType':'enter'}]}");
        assertEquals(500, missing.getStatus());
        assertTrue(missing.getEntity(String.class).contains("Required parameter 'region' is missing a value."));
    }

    @Test
    public void aQueryReadThenWrittenGivesItBack() throws Exception {
        // Written with double quotes and keys in the order the provider writes them, since the
        // round trip is compared as exact text.
        String json = "{\"table\":\"sales\",\"joins\":[{\"alias\":\"st\",\"column\":\"product\",\"query\":{\"table\":\"stock\","
                + "\"columns\":[{\"name\":\"level\"}]},\"join_query_column\":\"item\",\"type\":\"LEFT\"}],"
                + "\"criteria\":[{\"type\":\"in\",\"column\":\"product.sku\",\"values\":[\"A1\",\"B1\"],\"paramName\":\"skus\","
                + "\"paramType\":\"select\"},{\"type\":\"or\",\"criteria1\":{\"type\":\"is_null\",\"column\":\"region\"},"
                + "\"criteria2\":{\"type\":\">\",\"column\":\"qty\",\"value\":\"2\"}}],\"order_by\":[{\"column\":\"qty\","
                + "\"direction\":\"DESC\"}],\"columns\":[{\"name\":\"product.category.label\",\"alias\":\"category\"},"
                + "{\"name\":\"qty\",\"function\":\"SUM\"}],\"page_size\":2,\"page_number\":1}";
        QueryJSONProvider provider = new QueryJSONProvider();
        assertEquals(json, provider.toJSON(provider.toObject(new JSONObject(json))).toString());
    }

    @Test
    public void csvDownloadEscapesValuesAndKeepsTheValuesOfParameters() throws Exception {
        // The alias and the concatenated values contain commas, so the CSV must quote them, while
        // the unaliased qty column is headed QTY.
        String query = "{'table':'sales','columns':[{'name':\"product.name + ', ' + region\",'alias':'product, region'},"
                + "{'name':'qty'}],'criteria':[{'type':'in','column':'product.sku','values':['A1','C1'],'paramName':'skus',"
                + "'paramType':'select'}],'order_by':[{'column':'qty'}],'page_size':2,'page_number':1}";
        ClientResponse response = call("GET", "/query/download?filename=out.csv&query=" + URLEncoder.encode(query, "UTF-8"),
                null);
        assertEquals("text/csv", response.getType().toString());
        assertEquals("attachment; filename=out.csv", response.getHeaders().getFirst("Content-Disposition"));
        // Page 1 of size 2 over the A1 and C1 sales ordered by qty keeps Apple south 2 and Apple
        // north 3 and drops Carrot 7.
        assertEquals("\"product, region\",QTY\n\"Apple, south\",2\n\"Apple, north\",3\n",
                response.getEntity(String.class));
    }
}
