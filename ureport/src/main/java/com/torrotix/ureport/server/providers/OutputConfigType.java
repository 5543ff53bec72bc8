/*
 * Names the chart kinds used as the JSON "type" value.
 */
package com.torrotix.ureport.server.providers;

public enum OutputConfigType {
    AREA_CHART,
    AREASPLINE_CHART,
    BAR_CHART,
    COLUMN_CHART,
    LINE_CHART,
    PIE_CHART,
    SCATTER_CHART,
    SPLINE_CHART
}
