/*
 * A map of named values that a report run receives as input.
 */
package com.torrotix.ureport;

import java.util.HashMap;

public class ReportParameters extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
