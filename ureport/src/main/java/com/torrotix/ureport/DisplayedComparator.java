/*
 * Orders displayed objects by display name and places null entries after all non-null ones.
 */
package com.torrotix.ureport;

import java.util.Comparator;

public class DisplayedComparator
implements Comparator<Displayed> {
    
    public int compare(Displayed displayed1, Displayed displayed2) {
        if (displayed1 == null && displayed2 == null) {
            return 0;
        }
        if (displayed1 == null && displayed2 != null) {
            return 1;
        }
        if (displayed1 != null && displayed2 == null) {
            return -1;
        }
        
        // Uses case-sensitive natural String order, and a null display name on either side throws
        // NullPointerException.
        return displayed1.getDisplayName().compareTo(displayed2.getDisplayName());
    }
}
