/*
 * Opens a DuckDB connection, in memory or in a per-session file, installs and loads any requested
 * DuckDB extensions, then runs one CREATE TABLE ... AS SELECT over a DuckDB read function so that
 * the rows of the file or folder become a table. The constructor does everything in a fixed order.
 * The connection must exist before extensions load, and extensions load before createTable because
 * the chosen read function may come from one. The open connection is then available through the
 * public connection field, where callers query it.
 */
package com.galvifen.flatfile;

import com.galvifen.flatfile.dto.DriverInfo;
import com.galvifen.flatfile.exception.FlatFileException;
import com.galvifen.jdbc.util.JsonUtil;
import com.galvifen.utils.FlatFileDriverConstants;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens DuckDB and creates one table that reads the configured file or folder.
 */
public class FlatFileConnection {

    private static final Logger log = LoggerFactory.getLogger(FlatFileConnection.class);

    public final Connection connection;

    public FlatFileConnection(DriverInfo info) throws SQLException {
        String url = FlatFileDriverConstants.DUCK_DB_PREFIX;
        // equalsIgnoreCase on a null strategy is false, so only an explicit persistent strategy
        // gives a file; that file lives in persistentLocation and is named by the session id.
        if (FlatFileDriverConstants.PERSISTENT.equalsIgnoreCase(info.getStrategy())) {
            url += Path.of(info.getPersistentLocation(), info.getSessionId() + FlatFileDriverConstants.DUCK_DB_SUFFIX);
        }
        this.connection = DriverManager.getConnection(url);
        if (info.getExtensions() != null) {
            // DuckDB takes no parameters in INSTALL and LOAD.
            try (Statement statement = connection.createStatement()) {
                for (String extension : info.getExtensions()) {
                    statement.execute("INSTALL " + extension);
                    statement.execute("LOAD " + extension);
                }
            }
        }
        createTable(info);
    }

    /**
     * Creates the table as SELECT * FROM function(path, option = value, ...), with the path and
     * the config values bound as parameters.
     */
    private void createTable(DriverInfo info) throws SQLException {
        String extension = info.getExtension();
        // This is a copy, so entries from functions override or add to the defaults without
        // changing the shared FUNCTION_MAP; for example, functions {txt: read_csv} makes
        // people.txt readable.
        Map<String, String> functions = new HashMap<>(FlatFileDriverConstants.FUNCTION_MAP);
        if (info.getFunctions() != null) {
            functions.putAll(info.getFunctions());
        }
        String function = functions.get(extension);
        if (function == null) {
            throw new FlatFileException("Unsupported file extension: " + extension);
        }
        File file = new File(info.getFilePath());
        String path = file.getPath();
        if (file.isDirectory()) {
            if (!FlatFileDriverConstants.MULTI_FILE_SUPPORT.contains(extension)) {
                throw new FlatFileException("A folder can be read only for the extensions " + FlatFileDriverConstants.MULTI_FILE_SUPPORT);
            }
            path = Path.of(path, "*." + extension).toString();
        }
        // Without tableName the file name before its last dot is used, so people.json gives
        // people; folder parts has no dot and stays parts.
        String tableName = StringUtils.defaultIfBlank(info.getTableName(), StringUtils.substringBeforeLast(file.getName(), "."));
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(JsonUtil.quoteIdentifier(tableName))
                .append(" AS SELECT * FROM ").append(function).append("(?");
        // The path is always parameter 1, and the same loop that appends each option's placeholder
        // adds its value, so placeholder i+1 always matches values index i.
        List<Object> values = new ArrayList<>(List.of(path));
        info.getConfig().forEach((option, value) -> {
            // For example, config {delim: ';'} with read_csv gives CREATE TABLE "people" AS SELECT
            // * FROM read_csv(?, delim = ?), with the path and ';' bound.
            sql.append(", ").append(option).append(" = ?");
            values.add(value);
        });
        sql.append(")");
        log.debug(sql.toString());
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                // A list binds as a VARCHAR array and a map as a struct of VARCHAR fields, e.g.
                // types = ['BIGINT'] or columns = {'moons': 'DOUBLE'}.
                if (value instanceof List<?> list) {
                    value = connection.createArrayOf("VARCHAR", list.toArray());
                } else if (value instanceof Map<?, ?> map) {
                    value = connection.createStruct(map.keySet().stream().map(key -> JsonUtil.quoteIdentifier(key.toString()) + " VARCHAR")
                            .collect(Collectors.joining(", ", "STRUCT(", ")")), map.values().toArray());
                }
                statement.setObject(i + 1, value);
            }
            statement.execute();
        }
    }
}
