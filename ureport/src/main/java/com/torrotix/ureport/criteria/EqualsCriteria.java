/*
 * A ColumnValueCriteria subtype that adds no behavior; only its type sets it apart from the other
 * single-value criteria.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.QueryColumnPath;

public class EqualsCriteria extends ColumnValueCriteria {
    EqualsCriteria(QueryColumnPath queryColumnPath, Object value,
            String parameterName, ParameterInputType parameterInputType) {
        super(queryColumnPath, value, parameterName, parameterInputType);
    }
}
