/*
 * Lists the series chart kinds and converts them to and from OutputConfigType by constant name, so
 * both enums must spell each constant identically.
 */
package com.torrotix.ureport.output;

import com.torrotix.ureport.server.providers.OutputConfigType;

public enum SeriesChartType {
    AREA_CHART,
    AREASPLINE_CHART,
    BAR_CHART,
    COLUMN_CHART,
    LINE_CHART,
    PIE_CHART,
    SCATTER_CHART,
    SPLINE_CHART;

    public static SeriesChartType fromOutputConfigType(OutputConfigType type) {
        if (type == null) {
            return null;
        }

        // A name missing from this enum makes valueOf throw IllegalArgumentException.
        return SeriesChartType.valueOf(type.toString());
    }

    public OutputConfigType toOutputConfigType() {
        return OutputConfigType.valueOf(this.toString());
    }
}
