/*
 * Builds report criteria that are each tied to a report parameter name and input type. Every
 * method except or first turns the textual column path into a QueryColumnPath against the given
 * query. It does this through one static QueryColumnPathFactory shared by all calls. It then hands
 * that path, the value, the parameter name and the input type unchanged to the matching criteria
 * constructor. The or method resolves nothing and only pairs two criteria that are already built.
 */
package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.QueryColumnPath;
import com.torrotix.ureport.QueryColumnPathFactory;

import java.util.Collection;

public class ParameterizedCriteriaFactory {
    /**
     * Shared by every factory method; the factory itself holds no other state.
     */
    private static final QueryColumnPathFactory queryColumnPathFactory = new QueryColumnPathFactory();

    /**
     * Column path resolution happens before the criteria object exists, so any failure in
     * createQueryColumnPath surfaces here rather than when the criteria is later evaluated.
     */
    public static Criteria equals(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new EqualsCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    public static Criteria lessThan(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new LessThanCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    public static Criteria lessThanOrEquals(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new LessThanOrEqualsCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    public static Criteria greaterThan(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new GreaterThanCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    public static Criteria greaterThanOrEquals(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new GreaterThanOrEqualsCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    /**
     * Unlike the comparison methods, like and notLike accept only a String value, since the value
     * is a text pattern.
     */
    public static Criteria like(Query query, String columnPath, String value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new LikeCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    public static Criteria notLike(Query query, String columnPath, String value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new NotLikeCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    /**
     * This builds a single-column negated criteria from a path and value; it does not negate
     * another Criteria object.
     */
    public static Criteria not(Query query, String columnPath, Object value, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new NotCriteria(queryColumnPath, value, parameterName, parameterInputType);
    }

    /**
     * OrCriteria lists the typed values of criteria1 before those of criteria2, and assigns
     * parameters to them in that same order. Nesting therefore keeps left-to-right order: or(or(a,
     * b), c) yields the values of a, then b, then c.
     */
    public static Criteria or(Criteria criteria1, Criteria criteria2) {
        return new OrCriteria(criteria1, criteria2);
    }

    /**
     * Takes a collection of values for one column instead of a single value; the collection is
     * passed straight to InCriteria.
     */
    public static Criteria in(Query query, String columnPath, Collection<? extends Object> values, String parameterName,
            ParameterInputType parameterInputType) {
        QueryColumnPath queryColumnPath = queryColumnPathFactory.createQueryColumnPath(query, columnPath);
        return new InCriteria(queryColumnPath, values, parameterName, parameterInputType);
    }

}
