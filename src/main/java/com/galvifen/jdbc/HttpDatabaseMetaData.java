/*
 * Reuses DuckDB's metadata over the session connection, so catalog calls such as getTables list
 * the API's table, for example users in the metadata test.
 */
package com.galvifen.jdbc;

import java.util.Properties;

import org.duckdb.DuckDBConnection;
import org.duckdb.DuckDBDatabaseMetaData;

/**
 * The metadata of the session's DuckDB connection, where the table of the API's data lives.
 */
public class HttpDatabaseMetaData extends DuckDBDatabaseMetaData {

    public HttpDatabaseMetaData(DbSession session, Properties properties) {
        // The cast holds because ConnectionCache opens every session connection through a DuckDB
        // URL.
        super((DuckDBConnection) session.connection);
    }
}
