package com.torrotix.ureport.scripting.bindings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A date and time for scripts, bound as {@code now}: e.g. {@code ${now.plusDays(-7).format('yyyy-MM-dd')}}.
 */
public class DateTime {
    /**
     * Immutable: each plus method returns a new instance, so chained calls in a script never
     * change the bound now.
     */
    private final LocalDateTime dateTime;
    
    /**
     * The current date and time.
     */
    public DateTime() {
        this(LocalDateTime.now());
    }
    
    DateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }
    
    /**
     * @return this date and time shifted by the number of days (negative for earlier).
     */
    public DateTime plusDays(int days) {
        return new DateTime(dateTime.plusDays(days));
    }
    
    /**
     * @return this date and time shifted by the number of months (negative for earlier).
     */
    public DateTime plusMonths(int months) {
        // Past the end of a shorter month the day is clamped to its last day, so 2026-01-31 plus
        // one month is 2026-02-28.
        return new DateTime(dateTime.plusMonths(months));
    }
    
    /**
     * @return this date and time shifted by the number of years (negative for earlier).
     */
    public DateTime plusYears(int years) {
        return new DateTime(dateTime.plusYears(years));
    }
    
    /**
     * @param pattern a {@link DateTimeFormatter} pattern, such as {@code yyyy-MM-dd}.
     * @return this date and time formatted with the pattern.
     */
    public String format(String pattern) {
        // A pattern asking for a zone or offset fails here, since a LocalDateTime has neither.
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }
    
    @Override
    public String toString() {
        return dateTime.toString();
    }
}
