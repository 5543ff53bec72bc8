/*
 * A ColumnValueCriteria subtype whose constructor accepts only a String value; it otherwise adds
 * no behavior.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.QueryColumnPath;

public class NotLikeCriteria extends ColumnValueCriteria {
    NotLikeCriteria(QueryColumnPath queryColumnPath, String value,
            String parameterName, ParameterInputType parameterInputType) {
        super(queryColumnPath, value, parameterName, parameterInputType);
    }
}
