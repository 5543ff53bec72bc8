/*
 * A criterion on one column path that carries a list of values. The values are given at
 * construction or replaced at run time from a named report parameter. Parameter values go through
 * the script resolver, and every value is exposed as a VARCHAR typed value.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ColumnMultiValueCriteria implements Criteria {
    private final QueryColumnPath queryColumnPath;
    /**
     * Not final, because assignParameterizedValue clears it and fills it again.
     */
    private List<Object> values = new ArrayList<Object>();
    private final String parameterName;
    private final ParameterInputType parameterInputType;

    ColumnMultiValueCriteria(QueryColumnPath queryColumnPath, Collection<? extends Object> values,
            String parameterName, ParameterInputType parameterInputType) {
        this.queryColumnPath = queryColumnPath;
        // Copies the collection's elements, so later changes to the caller's collection have no
        // effect here.
        this.values.addAll(values);
        this.parameterName = parameterName;
        this.parameterInputType = parameterInputType;
    }

    public QueryColumnPath getQueryColumnPath() {
        return queryColumnPath;
    }

    /**
     * Returns the copied list, so getValue yields a List for this criterion.
     */
    public Object getValue() {
        return getValues();
    }

    public List<Object> getValues() {
        return new ArrayList<Object>(values);
    }

    public String getParameterName() {
        return parameterName;
    }

    public ParameterInputType getParameterInputType() {
        return parameterInputType;
    }

    /**
     * Tags every value as VARCHAR whatever its Java type; for values [1, 2] it returns two VARCHAR
     * entries wrapping 1 and 2.
     */
    public List<TypedValue> getTypedValues(Query query) {
        List<TypedValue> typedValues = new ArrayList<TypedValue>();
        for(Object value : values) {
            typedValues.add(new TypedValue(Types.VARCHAR, value));
        }
        return typedValues;
    }

    /**
     * Acts only when the parameter name is not blank and a map is given; otherwise the
     * construction values stay as they are. The list is cleared before the lookup, so a missing
     * parameter both empties it and throws IllegalArgumentException. A non-List entry fails the
     * cast. Each element is turned into a string before it is resolved, so [5, 7] becomes the
     * resolved "5" and "7".
     */
    public void assignParameterizedValue(ReportParameters parameters, ScriptResolver scriptResolver) {
        if(!StringUtils.isBlank(parameterName) && parameters != null) {
            values.clear();
            List<Object> parameterValues = (List<Object>) parameters.get(parameterName);
            if(parameterValues == null) {
                throw new IllegalArgumentException("Required parameter '"
                        + parameterName + "' is missing a value.");
            }
            for(Object parameterValue : parameterValues) {
                values.add(scriptResolver.resolve(String.valueOf(parameterValue)));
            }
        }
    }
}
