package com.torrotix.ureport.criteria;

import com.torrotix.ureport.QueryColumnPath;

// TODO: should merge this with NotNullCriteria
// since null can be represented by a ValueCriteria that is null.
// or could use notNull boolean with ValueCriteria.
/**
 * NullCriteria is a criteria that is looking for null values, not specifying a particular
 * value. For example 'lastName IS NULL' instead of 'lastName IS "MacFly"'
 * 
 * 
 */
public class NullCriteria extends ColumnNoValueCriteria {
    /**
     * Carries only the column path, because an IS NULL test has no value to bind.
     */
    NullCriteria(QueryColumnPath queryColumnPath) {
        super(queryColumnPath);
    }
}
