/*
 * A table that builds facts from value rows and lists its related fact tables.
 */
package com.torrotix.ureport;

import java.util.List;

public interface FactTable extends Table {    
    public Fact createFact(Values values);
    public List<Fact> createFacts(ValuesList values);
    public List<RelatedFactTable> getRelated();
}
