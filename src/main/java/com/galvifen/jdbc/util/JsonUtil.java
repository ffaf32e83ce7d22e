/*
 * Shared helpers over the one ObjectMapper: lenient reads that return null or false on bad text
 * instead of throwing, and string helpers that add or strip SQL identifier quotes.
 */
package com.galvifen.jdbc.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.jdbc.MapperHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON reading and SQL identifier helpers.
 */
public class JsonUtil {

    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    private JsonUtil() {

    }

    /**
     * Reads the text as the given type. Returns null, after logging, when it does not read as
     * that type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MapperHolder.INSTANCE.mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            log.debug("Could not read JSON as {}. Reason: {}", type.getSimpleName(), e.getMessage());
            // Callers must check for null; only JsonProcessingException is caught here.
            return null;
        }
    }

    /**
     * Quotes a table name as a SQL identifier.
     */
    public static String quoteName(String name) {
        // Uses the same quoting as quoteIdentifier; HttpStatement uses it for the table name.
        return quoteIdentifier(name);
    }

    /**
     * Double-quotes a SQL identifier, doubling any quote inside it, e.g. a"b becomes "a""b".
     */
    public static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * True when the text reads as any JSON value.
     */
    public static boolean isJson(String text) {
        // Scalars count here, so 42 is true for isJson but false for isValidJson, while [1] and {}
        // are true for both.
        return readTree(text) != null;
    }

    /**
     * True when the text reads as a JSON object or array.
     */
    public static boolean isValidJson(String text) {
        JsonNode node = readTree(text);
        return node != null && node.isContainerNode();
    }

    /**
     * Drops identifier quotes and backticks, e.g. "userId" becomes userId.
     */
    public static String normalizeKey(String key) {
        // The characters are removed anywhere, not only at the ends, so `a"b` becomes ab.
        return key.replaceAll("[\"`]", "");
    }

    /**
     * Drops identifier quotes and backticks from a table name. An alias after a space stays.
     */
    public static String normalizeTableName(String tableName) {
        // For example, "users" u becomes users u.
        return normalizeKey(tableName);
    }

    private static JsonNode readTree(String text) {
        try {
            return MapperHolder.INSTANCE.mapper.readTree(text);
        } catch (JsonProcessingException e) {
            // null stands for unreadable text, and isJson and isValidJson turn it into false.
            return null;
        }
    }
}
