/*
 * An ArrayList of Values that adds a constructor copying another ValuesList.
 */
package com.torrotix.ureport;

import java.util.ArrayList;

/**
 * A list of {@link Values}.
 */
public class ValuesList extends ArrayList<Values> {
    private static final long serialVersionUID = 1L;

    public ValuesList() {
        super();
    }

    /**
     * Copies element references, so the Values objects are shared with the source list.
     */
    public ValuesList(ValuesList values) {
        super(values);
    }
}
