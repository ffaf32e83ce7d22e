/*
 * Turns one comma-separated setting into a new mutable list that callers may extend.
 */
package com.galvifen.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns setting values into the lists that the drivers' settings hold.
 */
public class ConversionUtils {

    private ConversionUtils() {

    }

    /**
     * Comma-separated values, trimmed, e.g. "a, b" gives [a, b]. A blank value gives an empty
     * list.
     */
    public static List<String> toList(String values) {
        if (StringUtils.isBlank(values)) {
            return new ArrayList<>();
        }
        // split drops trailing empty entries, so "a," gives [a], while "a,,b" keeps an empty
        // middle entry.
        return new ArrayList<>(Arrays.asList(StringUtils.stripAll(values.split(","))));
    }
}
