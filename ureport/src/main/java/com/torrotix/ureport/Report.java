/*
 * Defines a saved report with a fixed id, a settable name, query and output configuration, and a
 * run method that takes parameter values and returns query results.
 */
package com.torrotix.ureport;

import com.torrotix.security.Secured;
import com.torrotix.ureport.output.OutputConfig;

import java.util.UUID;

/**
 * Represents a saved report.
 * 
 */
public interface Report extends Named, Described, Secured {
    public UUID getId();

    public void setName(String name);

    public Query getQuery();

    public void setQuery(Query query);

    public OutputConfig getOutputConfig();

    public void setOutputConfig(OutputConfig outputConfig);

    public QueryResultList run(ReportParameters parameters);
}
