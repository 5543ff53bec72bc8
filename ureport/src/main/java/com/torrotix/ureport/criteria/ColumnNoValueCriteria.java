/*
 * A criterion on a column path that needs no comparison value: it reports a null value and no
 * typed values, and it ignores report parameters.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.util.ArrayList;
import java.util.List;

class ColumnNoValueCriteria implements Criteria {
    private final QueryColumnPath queryColumnPath;

    ColumnNoValueCriteria(QueryColumnPath queryColumnPath) {
        this.queryColumnPath = queryColumnPath;
    }

    public QueryColumnPath getQueryColumnPath() {
        return queryColumnPath;
    }

    public Object getValue() {
        return null;
    }

    /**
     * Returns a new empty list, so callers that collect typed values add nothing for this
     * criterion.
     */
    public List<TypedValue> getTypedValues(Query query) {
        return new ArrayList<TypedValue>();
    }

    /**
     * Nothing to resolve, so the parameters and the resolver are never touched.
     */
    public void assignParameterizedValue(ReportParameters parameters, ScriptResolver scriptResolver) {
        // NOOP
    }
}
