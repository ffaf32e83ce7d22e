package com.galvifen.jdbc;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds DuckDB connections by session key. All fields are static, so every caller shares them.
 */
public class ConnectionCache {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionCache.class);

    private static ApiConfig config;
    private static Connection connection;

    private static final Map<String, Connection> connections;

    static {
        connections = new ConcurrentHashMap<>();
    }

    private ConnectionCache() {

    }


    /**
     * Returns the cached connection for the session key, opening a new one when needed.
     *
     * @param apiConfig configuration of the API
     * @param create    whether to open a new connection
     * @return the connection for the session
     */
    public static final synchronized Connection getConnection(ApiConfig apiConfig, boolean create) {
        Connection conn;
        // A cached entry is returned whatever the value of create.
        if ((conn = connections.get(apiConfig.getSessionKey())) != null) {
            return conn;
        }
        // Each miss overwrites the shared config that openConnection reads; callers take turns, so
        // one miss finishes before the next begins.
        ConnectionCache.config = apiConfig;
        // Without create, a miss reuses the last opened connection, so different session keys can
        // share one DuckDB connection.
        if (create || Objects.isNull(connection)) {
            connection = openConnection();
        }
        connections.put(ConnectionCache.config.getSessionKey(), connection);
        return connection;
    }


    private static final Connection openConnection() {
        try {
            String url;
            if ("in-memory".equalsIgnoreCase(config.getStrategy())) {
                // This URL goes through DriverManager to HttpDriver, which strips "hi-sqlite:"
                // before DuckDB opens it.
                url = "hi-sqlite:jdbc:duckdb:";
            } else {
                String dbPath;
                if (StringUtils.isBlank(dbPath = config.getPersistentLocation())) {
                    throw new DriverException("Please provide location of database path.");
                }
                // ".duckdb" is appended unless already present, e.g. "/tmp/data" becomes
                // "/tmp/data.duckdb".
                url = "hi-sqlite:jdbc:duckdb:" + dbPath + (dbPath.endsWith(".duckdb") ? "" : ".duckdb");
            }
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            logger.error("An error occurred ", e);
            throw new DriverException(e);
        }
    }

    /**
     * Returns the live map, so removals such as HttpConnection.close change the cache itself.
     */
    public static Map<String, Connection> getConnections() {
        return connections;
    }
}
