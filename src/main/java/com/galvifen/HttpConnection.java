/*
 * Presents one HTTP API response as a JDBC connection backed by an embedded DuckDB connection that
 * DbSession takes from ConnectionCache. The constructor fetches the response and can clean its
 * keys and run a transform script. It then infers column types and creates the table named by the
 * config. prepareStatement empties that table and rewrites the caller's SQL through QueryExecutor
 * before DuckDB prepares it, and most other methods forward straight to the session connection.
 * close drops the cache entry, closes DuckDB and removes a persistent database file.
 */
package com.galvifen;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.ApiClient;
import com.galvifen.jdbc.BaseConnection;
import com.galvifen.jdbc.ConnectionCache;
import com.galvifen.jdbc.DbSession;
import com.galvifen.jdbc.HttpDatabaseMetaData;
import com.galvifen.jdbc.ResponseParser;
import com.galvifen.jdbc.SchemaGenerator;
import com.galvifen.jdbc.TableWriter;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.statement.HttpStatement;
import com.galvifen.jdbc.preexecute.GroovyScriptRunner;
import com.galvifen.jdbc.query.QueryExecutor;
import com.galvifen.jdbc.util.ApiUtils;
import com.galvifen.jdbc.util.JsonUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import okhttp3.Response;

import org.duckdb.DuckDBConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnection extends BaseConnection {

    private static final Logger logger = LoggerFactory.getLogger(HttpConnection.class);
    private ApiConfig config;
    private DbSession session;
    private ApiClient client;
    private ResponseParser parser;
    private Properties properties;
    /**
     * Same object as session.connection, captured at construction; close and isClosed use this
     * field, while the other methods read session.connection.
     */
    private Connection connection;

    public HttpConnection(ApiConfig apiConfig, Properties properties) {
        this.properties = properties;
        this.config = apiConfig;
        // Although create is true, ConnectionCache returns the cached connection when this session
        // key is already present, so connections sharing a key share one DuckDB connection.
        this.session = new DbSession(this.config, true);
        client = new ApiClient(apiConfig);
        parser = new ResponseParser(apiConfig);
        this.connection = this.session.connection;
        try {
            Response response = client.call(null);
            JsonNode data = parser.parse(response);
            // An empty array or object stops construction. DriverException is unchecked, since the
            // constructor declares nothing, and the IOException handler below does not catch it.
            if (data.isEmpty()) {
                throw new DriverException("Data is empty");
            }
            String specialChars;
            // The setting is JSON text read for two keys: replace, compared with the string
            // "true", and regex, the pattern handed to sanitizeKeys. Sanitizing runs before the
            // transform, so the script sees the cleaned keys.
            if ((specialChars = this.config.getSpecialCharsInKey()) != null && !specialChars.isEmpty()){
                JsonNode jsonNode = JsonUtil.fromJson(specialChars, JsonNode.class);
                if (jsonNode.get("replace").asText().equals("true")) {
                    data = ApiUtils.sanitizeKeys(data, jsonNode.get("regex").asText());
                }
            }
            if (this.config.getTransformResponse()) {
                data = new GroovyScriptRunner(this.config).applyTransform(data);
            }
            // Types come from the same, possibly transformed, data; the table is created from
            // them, but no rows are inserted here.
            Map<String, String> schema = SchemaGenerator.inferSchema(data, this.config);
            TableWriter tableWriter = new TableWriter();
            // createTableSql is static and rejects a name containing any digit; IF NOT EXISTS lets
            // a reused cached connection that already has the table pass.
            String sql = tableWriter.createTableSql(JsonUtil.quoteName(this.config.getName()), schema);
            session.createTable(sql);
        } catch (IOException ex) {
            logger.error("Error occurred {}", ex);
            throw new DriverException(ex);
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return new HttpDatabaseMetaData(session, properties);
    }

    @Override
    public String getSchema() throws SQLException {
        return session.connection.getSchema();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // The cast holds because ConnectionCache opens its connection through a
        // hi-sqlite:jdbc:duckdb: URL, which HttpDriver hands to DuckDBDriver.
        return new HttpStatement((DuckDBConnection) session.connection, config);
    }

    @Override
    public PreparedStatement prepareStatement(String s) throws SQLException {
        // Rows are deleted before every prepare; clearTable only logs its errors, so preparing
        // goes on even if the delete fails.
        session.clearTable();
        // QueryExecutor rewrites the caller's SQL against the quoted table name, and the DuckDB
        // connection prepares the rewritten text.
        String sql = new QueryExecutor(config).execute(s, JsonUtil.quoteName(config.getName()));
        return session.connection.prepareStatement(sql);
    }

    @Override
    public String nativeSQL(String s) throws SQLException {
        return session.connection.nativeSQL(s);
    }

    @Override
    public void setAutoCommit(boolean b) throws SQLException {
        session.connection.setAutoCommit(b);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return session.connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        session.connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        session.connection.rollback();
    }

    @Override
    public void close() {
        try {
            logger.debug("Closing the connection");
            Map<String, Connection> connections = ConnectionCache.getConnections();
            // The cache entry is removed first, so even when the closed check below throws, a
            // later connection with this key misses the cache and opens a new DuckDB connection.
            connections.remove(session.config.getSessionKey());
            // A second close throws here, and the catch below wraps that DriverException in
            // another.
            if (DbSession.isConnectionClosed(connection)) {
                throw new DriverException("Connection already closed.");
            }
            connection.close();
            DbSession.logger.debug("Closed :: {}", connection.isClosed());
            // The persistent database file is deleted only after its connection has been closed.
            session.resetDatabase();
        } catch (Exception e) {
            throw new DriverException(e);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return DbSession.isConnectionClosed(connection);
    }

    @Override
    public void setTransactionIsolation(int i) throws SQLException {
        session.connection.setTransactionIsolation(i);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return session.connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return  session.connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        session.connection.clearWarnings();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int i) throws SQLException {
        session.connection.setNetworkTimeout(executor, i);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return session.connection.getNetworkTimeout();
    }

    @Override
    public void setReadOnly(boolean b) throws SQLException {
        session.connection.setReadOnly(b);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return session.connection.isReadOnly();
    }

    @Override
    public boolean isValid(int timeOut) throws SQLException {
        return session.connection.isValid(timeOut);
    }

    @Override
    public Properties getClientInfo() {
        // No client info is read from the session connection; each call returns a new, empty
        // Properties.
        return new Properties();
    }
}
