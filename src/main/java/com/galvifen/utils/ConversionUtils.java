package com.galvifen.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Turns setting values into the lists and maps that the drivers' settings hold.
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
        return new ArrayList<>(Arrays.asList(StringUtils.stripAll(values.split(","))));
    }

    /**
     * The object's entries as a Map; nested objects and arrays become maps and lists.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        return jsonObject.toMap();
    }
}
