/*
 * Turns inferred column types into DuckDB table DDL and JSON rows into a batched insert.
 * createTableSql writes CREATE TABLE IF NOT EXISTS from a column-to-type map, widening INTEGER and
 * REAL. prepareBatchInsert infers the schema again from the data, deletes the table's existing
 * rows and builds an INSERT with one placeholder per column. It binds each JSON object's values by
 * schema type, one batch entry per object. toStringMap, toParameterIndex and parseNumber supply
 * the string values, parameter positions and integers for that binding, and the caller executes
 * and closes the returned statement.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableWriter {

    private static final Logger logger = LoggerFactory.getLogger(TableWriter.class);

    /** DuckDB's INTEGER and REAL are 32-bit, so these columns are created 64-bit. */
    private static final Map<String, String> COLUMN_TYPES = Map.of("INTEGER", "BIGINT", "REAL", "DOUBLE");

    public static String createTableSql(String tableName, Map<String, String> schema) {
        // Any digit anywhere fails, for example a name of orders2; the check runs on the name
        // exactly as passed.
        if (tableName.matches(".*\\d.*")) {
            throw new DriverException("Table name should not contain numerics.");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE  TABLE  IF NOT EXISTS ");
        sql.append(tableName);
        sql.append(" (");
        schema.entrySet().forEach(column -> {
            // Columns follow the map's iteration order; type names other than INTEGER and REAL,
            // such as TEXT or JSON, pass through unchanged.
            sql.append(JsonUtil.quoteIdentifier(column.getKey())).append(" ").append(COLUMN_TYPES.getOrDefault(column.getValue(), column.getValue())).append(" ,");
        });
        // Each column ends in " ,", so the last comma is stripped. For example, a INTEGER and b
        // TEXT give "... ("a" BIGINT ,"b" TEXT  );".
        return StringUtils.stripEnd(sql.toString(), ",") + " );";
    }

    public final PreparedStatement prepareBatchInsert(Connection connection, String tableName, JsonNode data, ApiConfig config) {
        logger.debug("Preparing Batch of prepared statement to insert data.");
        // The schema comes from this data, not from the table, so its keys have to match the
        // columns created earlier; a key the table lacks leads to an SQL error.
        Map<String, String> schema = SchemaGenerator.inferSchema(data, config);
        Set<String> allowedKeys = new LinkedHashSet<>();
        Set<String> jsonKeys = schema.keySet();

        // Keep only the keys present in the schema
        for (String key : jsonKeys) {
            // Every schema key passes this check, so allowedKeys holds the same keys in the same
            // order as jsonKeys.
            if (schema.containsKey(key)) {
                allowedKeys.add(key);
            }
        }

        StringBuilder delete = new StringBuilder();
        delete.append("DELETE FROM  ");
        delete.append(tableName);
        // No WHERE clause: each batch replaces all rows, so the table holds only the latest data.
        String purgeTable = delete.toString();

        StringBuilder values = new StringBuilder();
        values.append("INSERT INTO ");
        values.append(tableName).append(" (");

        allowedKeys.forEach(key -> {
            if (schema.containsKey(key)) {
                values.append(JsonUtil.quoteIdentifier(key)).append(",");
            }
        });

        String columns = StringUtils.stripEnd(values.toString(), ",");

        StringBuilder prepare = new StringBuilder(columns);
        prepare.append(") VALUES ( ");
        // One placeholder per schema column, matching the column list because allowedKeys equals
        // the schema keys; three columns give "?, ?, ?".
        String placeholders = IntStream.range(0, schema.size())
                .mapToObj(i -> "?")
                .collect(Collectors.joining(", "));

        prepare.append(placeholders).append(");");
        String prepareInsert = prepare.toString();
        logger.debug("Insert statement " + prepareInsert);
        PreparedStatement statement = null;

        try {
            try (PreparedStatement purge = connection.prepareStatement(purgeTable)) {
                // The delete runs at once, before any value is bound, so a later binding error
                // leaves the table empty.
                purge.executeUpdate();
            }

            // With no columns, as for an empty answer, the batch stays empty and only the DELETE
            // above has run.
            statement = connection.prepareStatement(allowedKeys.isEmpty() ? purgeTable : prepareInsert);

            // Wrap a single node into an array
            ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode(); // Stays empty when data is null

            if (data != null) {
                if (data.isArray()) {
                    // A top-level array is used as is; each element must be a JSON object, because
                    // the loop below casts it, and any other element ends in a ClassCastException.
                    arrayNode = (ArrayNode) data;
                } else {
                    arrayNode.add(data);
                }
            }

            for (JsonNode node : arrayNode) {
                Map<String, String> jsonMap = toStringMap((ObjectNode) node);
                // Built from jsonKeys in the same order as the column list, so the column at
                // position i binds placeholder i.
                Map<String, Integer> parameterMap = toParameterIndex(jsonKeys);

                for (String jsonColumn : allowedKeys) {
                    String value = jsonMap.get(jsonColumn);

                    // A key missing from this object, or a JSON null, binds SQL NULL.
                    if (value == null) {
                        statement.setObject(parameterMap.get(jsonColumn), value);
                    } else {
                        switch (schema.get(jsonColumn)) {
                            case "INTEGER":
                                // Booleans become 1 or 0; 42 binds with setInt, and 3000000000,
                                // beyond int range, binds with setLong. A decimal or a number
                                // beyond long range throws NumberFormatException out of
                                // parseNumber.
                                Number number = parseNumber(value);
                                if (number instanceof Integer) {
                                    statement.setInt(parameterMap.get(jsonColumn), number.intValue());
                                } else if (number instanceof Long) {
                                    statement.setLong(parameterMap.get(jsonColumn), number.longValue());
                                } else {
                                    throw new DriverException("Invalid number type.");
                                }
                                break;
                            case "REAL":
                                // BigDecimal keeps the decimal text exact until DuckDB stores it
                                // in the DOUBLE column.
                                statement.setBigDecimal(parameterMap.get(jsonColumn), new BigDecimal(value));
                                break;
                            case "DATE":
                            case "DATETIME":
                            case "TEXT":
                                statement.setString(parameterMap.get(jsonColumn), value);
                                break;
                            case "JSON":
                                ObjectNode objectNode = JsonUtil.fromJson(value, ObjectNode.class);
                                ArrayNode jsonArray = JsonUtil.fromJson(value, ArrayNode.class);

                                // Whichever parse yields a node is bound as its JSON text; if
                                // neither does, SQL NULL is bound.
                                String json = objectNode != null ? objectNode.toString() : jsonArray != null ? jsonArray.toString() : null;
                                statement.setString(parameterMap.get(jsonColumn), json);
                                break;
                            case "BLOB":
                                // String.getBytes uses the platform default charset, so the stored
                                // bytes depend on it.
                                statement.setBinaryStream(parameterMap.get(jsonColumn), new ByteArrayInputStream(value.getBytes()));
                                break;
                            default:
                                throw new DriverException("Invalid Datatype found : " + schema.get(jsonColumn));
                        }
                    }
                }

                // One batch entry per JSON object; nothing runs until the caller executes the
                // batch.
                statement.addBatch();
            }

            logger.debug("Prepared Batch, returning prepared statement.");
        } catch (SQLException | RuntimeException ex) {
            // The statement never reaches the caller, so it is closed before the error goes on.
            try (PreparedStatement unreturned = statement) {
                if (ex instanceof RuntimeException runtimeEx) {
                    // Runtime errors, such as DriverException or NumberFormatException from
                    // binding, are rethrown unchanged once the statement is closed; only an
                    // SQLException is logged and wrapped below.
                    throw runtimeEx;
                }
            } catch (SQLException closeEx) {
                // A failed close is attached to the original SQLException rather than replacing
                // it.
                ex.addSuppressed(closeEx);
            }
            String error = ApiRequestBuilder.stripSqliteError(ex.getMessage());
            logger.error("An error occurred while preparing Batch inserts. Reason : {}", error);
            throw new DriverException("An error occurred while preparing Batch inserts. Reason : " + error);
        }
        // The caller owns the statement and must close it, as DbSession.insertBatch does.
        return statement;
    }


    /**
     * Maps each key to its 1-based position in iteration order; keys id and name give id to 1 and
     * name to 2.
     */
    private static Map<String, Integer> toParameterIndex(Set<String> keys) {
        Map<String, Integer> parameterIndexMap = new HashMap<>();
        int index = 1; // Start at 1 for 1-based indexing in PreparedStatement

        for (String key : keys) {
            parameterIndexMap.put(key, index++);
        }

        return parameterIndexMap;
    }

    private static Number parseNumber(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            // Both tests ignore case, so "TRUE" gives 1 and "false" gives 0.
            return Boolean.parseBoolean(value) ? 1 : 0;
        }
        try {
            // Integer is tried first, so values within int range bind with setInt; Long parses the
            // rest and throws NumberFormatException for decimals or other text.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return Long.valueOf(value);
        }
    }

    /**
     * Every value but a JSON null, which stays null, becomes a String here; its SQL type is
     * applied later from the schema.
     */
    private static Map<String, String> toStringMap(ObjectNode node) {
        Iterator<Map.Entry<String, JsonNode>> elements = node.fields();
        Map<String, String> map = new HashMap<>();
        while (elements.hasNext()) {
            Map.Entry<String, JsonNode> next = elements.next();
            String jsonString = next.getValue().toString();
            // A JSON null maps to null; otherwise the node's JSON text is kept when isValidJson
            // accepts it, or else its asText value is used.
            map.put(next.getKey(), next.getValue().isNull() ? null : JsonUtil.isValidJson(jsonString) ? jsonString : next.getValue().asText());
        }
        return map;
    }
}
