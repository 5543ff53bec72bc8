package com.torrotix.ureport.scripting.bindings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

/**
 * Reads dates for scripts, bound as {@code DateTime}: e.g. {@code ${DateTime.parse('2026-01-31', 'yyyy-MM-dd').plusMonths(1)}}.
 */
public class DateTimeParser {
    
    /**
     * @param text the date, or date and time, to read.
     * @param pattern the {@link DateTimeFormatter} pattern of the text; a pattern without a time
     *            reads the start of the day.
     * @return the date and time read.
     */
    public DateTime parse(String text, String pattern) {
        TemporalAccessor parsed = DateTimeFormatter.ofPattern(pattern).parse(text);
        // A date-only pattern such as yyyy-MM-dd yields no hour, so '2026-01-31' reads as
        // 2026-01-31T00:00. A pattern with a time but no date fails in LocalDateTime.from.
        LocalDateTime dateTime = parsed.isSupported(ChronoField.HOUR_OF_DAY)
                ? LocalDateTime.from(parsed)
                : LocalDate.from(parsed).atStartOfDay();
        return new DateTime(dateTime);
    }
}
