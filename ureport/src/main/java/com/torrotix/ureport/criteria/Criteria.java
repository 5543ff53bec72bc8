/*
 * Contract for a query filter: expose its value, list the typed values it adds for a query, and
 * take its value from report parameters through a script resolver.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.util.List;

public interface Criteria {
    public Object getValue();

    public List<TypedValue> getTypedValues(Query query);

    public void assignParameterizedValue(ReportParameters parameters, ScriptResolver scriptResolver);
}
