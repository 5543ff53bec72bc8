package com.torrotix.ureport.criteria;

import com.torrotix.ureport.QueryColumnPath;

// TODO: should merge this with NullCriteria
// since null can be represented by a ValueCriteria that is null.
// or could use notNull boolean with ValueCriteria.
/**
 * NotNullCriteria is a criteria that is looking for non-null values, not specifying a particular
 * value. For example 'lastName IS NOT NULL' instead of 'lastName IS "MacFly"'
 * 
 * 
 */
public class NotNullCriteria extends ColumnNoValueCriteria {
    /**
     * Package-private, so it is built through CriteriaFactory.notNull, which resolves the path
     * against the query. No value is bound.
     */
    NotNullCriteria(QueryColumnPath queryColumnPath) {
        super(queryColumnPath);
    }
}
