/*
 * A ColumnMultiValueCriteria subtype that adds no behavior; it inherits list copying, parameter
 * replacement and VARCHAR typing of every value.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.QueryColumnPath;

import java.util.Collection;

public class InCriteria extends ColumnMultiValueCriteria {
     InCriteria(QueryColumnPath queryColumnPath, Collection<? extends Object> values,
            String parameterName, ParameterInputType parameterInputType) {
        super(queryColumnPath, values, parameterName, parameterInputType);
    }
}
