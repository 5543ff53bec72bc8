/*
 * A criterion that compares one column path with a single value. The value can be replaced at run
 * time by a named report parameter, and it is passed through the script resolver whenever
 * parameters are assigned. The value is exposed as one VARCHAR typed value.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ColumnValueCriteria implements Criteria {
    private final QueryColumnPath queryColumnPath;
    /**
     * Not final, because assignParameterizedValue replaces it with its resolved form.
     */
    private Object value;
    private final String parameterName;
    private final ParameterInputType parameterInputType;

    ColumnValueCriteria(QueryColumnPath queryColumnPath,
            Object value, String parameterName, ParameterInputType parameterInputType) {
        this.queryColumnPath = queryColumnPath;
        this.value = value;
        this.parameterName = parameterName;
        this.parameterInputType = parameterInputType;
    }

    public QueryColumnPath getQueryColumnPath() {
        return queryColumnPath;
    }

    public Object getValue() {
        return value;
    }

    public String getParameterName() {
        return parameterName;
    }

    public ParameterInputType getParameterInputType() {
        return parameterInputType;
    }

    /**
     * Always one entry tagged VARCHAR, even for null or numeric values; a value of 42 gives one
     * VARCHAR entry wrapping 42.
     */
    public List<TypedValue> getTypedValues(Query query) {
        List<TypedValue> typedValues = new ArrayList<TypedValue>();
        typedValues.add(new TypedValue(Types.VARCHAR, value));
        return typedValues;
    }

    /**
     * With a non-blank parameter name and a map, the parameter must be present or
     * IllegalArgumentException is thrown, and its string form is resolved and stored. Otherwise
     * the current value is turned into a string and resolved: 10 becomes "10", and null becomes
     * "null". Each call resolves the value that is already stored.
     */
    public void assignParameterizedValue(ReportParameters parameters, ScriptResolver scriptResolver) {
        if(!StringUtils.isBlank(parameterName) && parameters != null) {
            Object parameterValue = parameters.get(parameterName);
            if(parameterValue == null) {
                throw new IllegalArgumentException("Required parameter '"
                        + parameterName + "' is missing a value.");
            }
            value = scriptResolver.resolve(String.valueOf(parameterValue));
        }
        else {
            value = scriptResolver.resolve(String.valueOf(value));
        }
    }
}
