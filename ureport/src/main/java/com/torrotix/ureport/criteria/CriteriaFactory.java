/*
 * Builds criteria from a query and a dotted column path. Each column-based method first resolves
 * the path through a shared QueryColumnPathFactory, then wraps it in the matching criterion type.
 * Criteria built here have no parameter name or input type, so they keep their given value at run
 * time. For single-value kinds, that value is still passed through the script resolver. The or
 * method combines two existing criteria and resolves no path.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.QueryColumnPathFactory;

import java.util.Collection;

public class CriteriaFactory {
    /**
     * A single static instance shared by every call; it turns a query and a path string into a
     * QueryColumnPath.
     */
    private static final QueryColumnPathFactory queryColumnPathFactory = new QueryColumnPathFactory();

    public static Criteria equals(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        // A null parameter name and input type mark a criterion whose value is fixed here.
        return new EqualsCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria lessThan(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new LessThanCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria lessThanOrEquals(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new LessThanOrEqualsCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria greaterThan(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new GreaterThanCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria greaterThanOrEquals(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new GreaterThanOrEqualsCriteria(queryColumnPath, value, null, null);
    }

    /**
     * Takes a String value, unlike the comparison methods, to match the LikeCriteria and
     * NotLikeCriteria constructors.
     */
    public static Criteria like(Query query, String columnPath, String value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new LikeCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria notLike(Query query, String columnPath, String value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new NotLikeCriteria(queryColumnPath, value, null, null);
    }

    public static Criteria not(Query query, String columnPath, Object value) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new NotCriteria(queryColumnPath, value, null, null);
    }
    
    /**
     * Stores both criteria as given; it needs no query and resolves no path.
     */
    public static Criteria or(Criteria criteria1, Criteria criteria2) {
        return new OrCriteria(criteria1, criteria2);
    }

    /**
     * The collection's elements are copied when the criterion is built, so later changes to the
     * caller's collection do not affect it.
     */
    public static Criteria in(Query query, String columnPath, Collection<? extends Object> values) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new InCriteria(queryColumnPath, values, null, null);
    }

    /**
     * No value is involved; NullCriteria and NotNullCriteria differ from each other only by type.
     */
    public static Criteria isNull(Query query, String columnPath) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new NullCriteria(queryColumnPath);
    }

    public static Criteria notNull(Query query, String columnPath) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);

        return new NotNullCriteria(queryColumnPath);
    }
}
