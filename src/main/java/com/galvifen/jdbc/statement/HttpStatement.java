/*
 * Both text-query entry points share fetch, so execute and executeQuery refetch the API on every
 * call before DuckDB runs the result.
 */
package com.galvifen.jdbc.statement;

import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.query.QueryExecutor;
import com.galvifen.jdbc.util.JsonUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.duckdb.DuckDBConnection;
import org.duckdb.DuckDBPreparedStatement;

/**
 * The Statement of an HTTP connection. Each query first fetches the API and fills the table, then
 * the SQL that QueryExecutor returns runs on DuckDB.
 */
public class HttpStatement extends DuckDBPreparedStatement {

    private final ApiConfig config;

    public HttpStatement(DuckDBConnection connection, ApiConfig config) throws SQLException {
        super(connection);
        this.config = config;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // execute keeps the JDBC meaning of returning true when a result set is available through
        // getResultSet, which the createStatement test relies on.
        return super.execute(fetch(sql));
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return super.executeQuery(fetch(sql));
    }

    private String fetch(String sql) {
        // A new QueryExecutor is made per call and given the quoted table name, so name users
        // becomes "users"; the SQL it returns replaces the caller's text.
        return new QueryExecutor(config).execute(sql, JsonUtil.quoteName(config.getName()));
    }
}
