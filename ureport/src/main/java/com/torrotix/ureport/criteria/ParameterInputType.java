package com.torrotix.ureport.criteria;

/**
 * How the user supplies the value for a parameterized criteria.
 */
public enum ParameterInputType {
    /**
     * User typed value
     */
    ENTER,
    /**
     * User selected value from a query.
     */
    SELECT
}
