/*
 * Holds a parsed query with its report parameters and a script resolver until the query is run;
 * getRunnableQuery is the only method that uses them.
 */
package com.torrotix.ureport.web.rest;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.scripting.ScriptResolver;

public class QueryRun {

    private final Query query;
    private final ReportParameters params;
    private final ScriptResolver resolver;
    
    
    /**
     * Create a runner instance
     * 
     * @param query
     * @param params
     * @param resolver
     */
    public QueryRun(Query query, ReportParameters params, ScriptResolver resolver) {
        this.query = query;
        this.params = params;
        this.resolver = resolver;
    }
    
    public Query getRunnableQuery() {
        // Binding under "params" first lets scripts run during the criteria update read the
        // parameters; the query is changed in place and the same instance is returned.
        this.resolver.bind("params", this.params);
        
        this.query.updateCriteriaWithParameters(this.params, this.resolver);
        
        return this.query;
    }
}
