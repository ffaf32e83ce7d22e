/*
 * Holds the DuckDB connection for one configured API table, taken from ConnectionCache, and runs
 * the table-level SQL on it: creating the table, deleting its rows, running a prepared insert
 * batch and removing the persistent database file. Errors are reported with the SQLite marker
 * stripped. Creating and inserting throw DriverException, while clearing and resetting only log.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbSession {

    /**
     * HttpConnection also logs through this logger.
     */
    public static final Logger logger = LoggerFactory.getLogger(DbSession.class);
    /**
     * Read directly by HttpConnection; it can be the same object that other sessions with the same
     * session key hold.
     */
    public Connection connection;
    public ApiConfig config;

    public DbSession(ApiConfig config, boolean create) {
        this.config = config;
        // create makes ConnectionCache open a new DuckDB connection on a cache miss; a cached
        // connection for the session key is returned either way.
        this.connection = ConnectionCache.getConnection(config, create);
    }

    /**
     * Purge table
     */
    public final void clearTable() {
        try (Statement statement = connection.createStatement()) {
            // Deletes every row but keeps the table, so its columns remain for the next insert.
            String purge_table = "DELETE FROM  " + JsonUtil.quoteName(config.getName()) + ";";
            logger.debug(purge_table);
            statement.execute(purge_table);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers continue as if the table were empty.
            String error = ApiRequestBuilder.stripSqliteError(e.getMessage());
            logger.error("An error occurred {}", error);
        }
    }

    /**
     * Inserts data into table
     *
     * @param tableName Table name
     * @param data      JSON data
     */
    public final void insertBatch(String tableName, JsonNode data) {
        TableWriter writer = new TableWriter();
        // prepareBatchInsert has already deleted the old rows and filled the batch; the try block
        // here closes the statement it hands over.
        try (PreparedStatement statement = writer.prepareBatchInsert(connection, tableName, data, config)) {
            statement.executeBatch();
            logger.debug("Executing batch.");
        } catch (SQLException e) {
            String error = ApiRequestBuilder.stripSqliteError(e.getMessage());
            logger.error("An error occurred while inserting data. Reason: {}", error);
            throw new DriverException("An error occurred while inserting data. Reason:  " + error);
        }
    }

    /**
     * Creates Table
     *
     * @param createTable Create sql
     */
    public final boolean createTable(String createTable) {
        logger.debug(createTable);
        try (Statement statement = connection.createStatement()) {
            statement.execute(createTable);
            logger.debug("Table created.");
        } catch (Exception e) {
            String error = ApiRequestBuilder.stripSqliteError(e.getMessage());
            logger.error("An error occurred while creating Table. Reason : {}", error);
            throw new DriverException("An error occurred while creating Table. Reason: " + error);
        }
        // Returns true whenever it returns; every failure throws instead.
        return true;
    }

    public static boolean isConnectionClosed(Connection connection) throws SQLException {
        return connection.isClosed();
    }

    /**
     * Only the "persistent" strategy deletes anything: the file that ConnectionCache opened, the
     * configured location with ".duckdb" appended unless already present. I/O errors are logged,
     * not thrown.
     */
    public void resetDatabase() {
        try {
            if ("persistent".equalsIgnoreCase(config.getStrategy())) {
                String location = config.getPersistentLocation();
                Files.deleteIfExists(Path.of(location.endsWith(".duckdb") ? location : location + ".duckdb"));
            }
        } catch (IOException e) {
            String error = ApiRequestBuilder.stripSqliteError(e.getMessage());
            logger.error("An error occurred while resetting the db. Reason: {}", error);
        }
    }
}
