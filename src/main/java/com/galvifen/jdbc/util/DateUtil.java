/*
 * Static checks that answer by attempting a parse and catching its failure; the class has no
 * instances.
 */
package com.galvifen.jdbc.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/**
 * Recognises ISO dates and date-times in JSON text values.
 */
public class DateUtil {

    private DateUtil() {

    }

    /**
     * True for an ISO date, e.g. 2024-05-01.
     */
    public static boolean isDate(String text) {
        try {
            // ISO parsing here is strict, so 2024-02-30 gives false.
            LocalDate.parse(text);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * True for an ISO local date-time with 'T' or a space, e.g. 2024-05-01T10:15:30.
     */
    public static boolean isDateTime(String text) {
        try {
            // Only the first space becomes T, so 2024-05-01 10:15:30 passes; an offset such as a
            // trailing Z fails the parse and gives false.
            LocalDateTime.parse(text.replaceFirst(" ", "T"));
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
