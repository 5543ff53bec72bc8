/*
 * Checks that the started server answers the tables-and-dimensions listing with an empty JSON
 * array.
 */
package com.torrotix.ureport.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UReportServerTest extends ServerTestSupport {

    @Test
    public void startedServerListsNoTablesAndDimensions() {
        assertEquals("[]", ok("GET", "/tablesAndDimensions", null));
    }
}
