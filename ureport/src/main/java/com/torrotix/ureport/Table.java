/*
 * A named, typed column container that can create queries over itself.
 */
package com.torrotix.ureport;

public interface Table
        extends Named, Described, Displayed, Columned, Typed {

    public Column getIdColumn();

    public Query createQuery();

    public ExpandedTable getExpanded();
}
