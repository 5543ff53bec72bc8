/*
 * Orders named objects by case-sensitive name, places nulls after non-null entries and treats two
 * nulls as equal.
 */
package com.torrotix.ureport;

import java.util.Comparator;

public class NamedComparator
implements Comparator<Named> {
    
    public int compare(Named named1, Named named2) {
        if (named1 == null && named2 == null) {
            return 0;
        }
        if (named1 == null && named2 != null) {
            return 1;
        }
        if (named1 != null && named2 == null) {
            return -1;
        }
        
        return named1.getName().compareTo(named2.getName());
    }
}
