package com.torrotix.ureport.server;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.net.ServerSocket;
import java.nio.file.Files;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;

/**
 * Starts the server in-process, on free ports with Derby in a temporary folder, once per test JVM.
 */
public abstract class ServerTestSupport {
    private static final Client client = Client.create();
    private static String baseUrl;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        // baseUrl doubles as the started flag. Every subclass runs this @BeforeClass, but the
        // server starts once per JVM, and synchronized keeps two classes from starting it at the
        // same time.
        if (baseUrl == null) {
            int derbyPort = freePort();
            int httpPort = freePort();
            System.setProperty("install.server.db.derby.port", String.valueOf(derbyPort));
            System.setProperty("install.server.db.url", "jdbc:derby://localhost:" + derbyPort + "/ureport;create=true");
            // A fresh temporary Derby home per JVM means each run begins with no tables.
            // create=true in the URL lets Derby create the ureport database there.
            System.setProperty("install.server.db.derby.home", Files.createTempDirectory("ureport").toString());
            System.setProperty("install.server.http.port", String.valueOf(httpPort));
            UReportServer.start();
            // baseUrl is set only after start() returns, so if start() throws, the next test class
            // tries again.
            baseUrl = "http://localhost:" + httpPort + "/rest";
        }
    }

    /**
     * Creates the dimensions category and product (mutable, referencing category), the fact tables
     * sales and stock (both referencing product), and loads four sales rows.
     */
    protected static void createSalesModel() {
        // Created in reference order: category before product, and product before the fact tables
        // that name it as their dimension.
        ok("POST", "/dimensions", "{'name':'category','mutable':false,'columns':["
                + "{'name':'code','primaryKey':true},{'name':'label'}]}");
        ok("POST", "/dimensions", "{'name':'product','mutable':true,'columns':[{'name':'sku','primaryKey':true},"
                + "{'name':'name','nullable':true},{'name':'category','dimension':'category'}]}");
        ok("POST", "/tables", "{'name':'sales','display_name':'Sales','columns':["
                + "{'name':'product','dimension':'product'},{'name':'qty'},{'name':'region','nullable':true}]}");
        ok("POST", "/tables", "{'name':'stock','columns':[{'name':'item','dimension':'product'},{'name':'level'}]}");
        // A1 is sold twice (3 and 2, so 5 in total). C1 has no region, so that key is left out of
        // its row.
        ok("PUT", "/tables/sales", "[" + sale("A1", "Apple", "F", "Fruit", "3", "north") + ","
                + sale("B1", "Banana", "F", "Fruit", "5", "south") + ","
                + sale("C1", "Carrot", "V", "Vegetable", "7", null) + ","
                + sale("A1", "Apple", "F", "Fruit", "2", "south") + "]");
    }

    /**
     * @return one sales row as JSON, without a region when it is null.
     */
    protected static String sale(String sku, String name, String code, String label, String qty, String region) {
        // Arguments are spliced into the JSON unescaped, so they must not contain a single quote.
        return "{'product.sku':'" + sku + "','product.name':'" + name + "','product.category.code':'" + code
                + "','product.category.label':'" + label + "','qty':'" + qty + "'"
                + (region == null ? "" : ",'region':'" + region + "'") + "}";
    }

    /**
     * Port 0 lets the operating system pick an unused port. The socket is closed again so the
     * server can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Calls the REST API with a JSON body (or none) and JSON accepted.
     */
    protected static ClientResponse call(String method, String path, String json) {
        return client.resource(baseUrl + path).type(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).method(method, ClientResponse.class, json);
    }

    /**
     * Calls the REST API and returns the body of a successful response.
     */
    protected static String ok(String method, String path, String json) {
        ClientResponse response = call(method, path, json);
        // A 204 response has no body, so reading it is skipped and "" stands in.
        String body = response.getStatus() == 204 ? "" : response.getEntity(String.class);
        // Any status of 300 or above fails the test, with the body in the message.
        if (response.getStatus() >= 300) {
            throw new AssertionError(method + " " + path + " gave " + response.getStatus() + ": " + body);
        }
        // Trimmed so tests can compare exact strings such as "[]".
        return body.trim();
    }
}
