/*
 * Holds the settings for a chart with one series: chart type, series name and column, an optional
 * category column, an optional data name and a data column. The constructor routes every value
 * through the setters, so the same checks apply at construction and on later changes. A null chart
 * type, or a blank series name, series column or data column, throws IllegalArgumentException.
 * Data name and category column accept any value, including null.
 */
package com.torrotix.ureport.output;

import org.apache.commons.lang.StringUtils;

public class SingleSeriesChartOutputConfig implements OutputConfig {
    private SeriesChartType chartType;

    // series
    private String seriesName;
    private String seriesColumn;

    // data
    private String dataName;
    private String dataColumn;

    private String seriesCategoryColumn;

    /**
     * The category column is the fourth argument and comes before dataName, which differs from the
     * field order, so callers must match this order.
     */
    public SingleSeriesChartOutputConfig(SeriesChartType chartType, String seriesName, String seriesColumn,
            String seriesCategoryColumn, String dataName, String dataColumn) {
        // Going through the setters means a bad argument fails the constructor before the object
        // exists.
        setChartType(chartType);
        setSeriesName(seriesName);
        setSeriesColumn(seriesColumn);
        setDataName(dataName);
        setDataColumn(dataColumn);
        setSeriesCategoryColumn(seriesCategoryColumn);
    }

    public SeriesChartType getChartType() {
        return chartType;
    }

    public void setChartType(SeriesChartType chartType) {
        if (chartType == null) {
            throw new IllegalArgumentException("Chart type is required");
        }

        this.chartType = chartType;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        // isBlank treats null, empty and whitespace-only text as missing, so "  " is rejected like
        // null.
        if (StringUtils.isBlank(seriesName)) {
            throw new IllegalArgumentException("Series name is required");
        }
        this.seriesName = seriesName;
    }

    public String getSeriesColumn() {
        return seriesColumn;
    }

    public void setSeriesColumn(String seriesColumn) {
        if (StringUtils.isBlank(seriesColumn)) {
            throw new IllegalArgumentException("Series column is required");
        }
        this.seriesColumn = seriesColumn;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        // Sometimes this is just left off and that's ok.
        this.dataName = dataName;
    }

    public String getDataColumn() {
        return dataColumn;
    }

    public void setDataColumn(String dataColumn) {
        if (StringUtils.isBlank(dataColumn)) {
            throw new IllegalArgumentException("Data column is required");
        }
        this.dataColumn = dataColumn;
    }

    public String getSeriesCategoryColumn() {
        return seriesCategoryColumn;
    }

    /**
     * Not validated, so null or blank is allowed.
     */
    public void setSeriesCategoryColumn(String seriesCategoryColumn) {
        this.seriesCategoryColumn = seriesCategoryColumn;
    }

}
