package com.torrotix.ureport.criteria;

import com.torrotix.ureport.Query;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.TypedValue;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to combine other criteria using an OR boolean operator.
 */
public class OrCriteria implements Criteria {
    private final Criteria criteria1;
    private final Criteria criteria2;

    OrCriteria(Criteria criteria1, Criteria criteria2) {
        this.criteria1 = criteria1;
        this.criteria2 = criteria2;
    }

    /**
     * Get the first criteria object in the OR operation.
     */
    public Criteria getCriteria1() {
        return criteria1;
    }

    /**
     * Get the second criteria object in the OR operation.
     */
    public Criteria getCriteria2() {
        return criteria2;
    }

    /**
     * An OR has no single value of its own; the values belong to the two operands.
     */
    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public List<TypedValue> getTypedValues(Query query) {
        // The first operand's values always come before the second's, so nested ORs flatten
        // depth-first in that order.
        List<TypedValue> typedValues = new ArrayList<>();

        typedValues.addAll(criteria1.getTypedValues(query));
        typedValues.addAll(criteria2.getTypedValues(query));

        return typedValues;

    }

    @Override
    public void assignParameterizedValue(ReportParameters parameters, ScriptResolver scriptResolver) {
        // Both operands receive the same parameters and resolver, first operand first.
        criteria1.assignParameterizedValue(parameters, scriptResolver);
        criteria2.assignParameterizedValue(parameters, scriptResolver);
    }
}
