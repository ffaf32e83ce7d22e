package com.galvifen;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.config.AppConfigurationBuilder;
import com.galvifen.jdbc.preexecute.GroovyScriptRunner;
import com.galvifen.jdbc.util.PropertiesLoader;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.duckdb.DuckDBDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpDriver implements Driver {

    private static final Logger log = LoggerFactory.getLogger(HttpDriver.class);

    private static Driver registeredDriver;

    private static final String JDBC_URL_PREFIX = "jdbc:http://";
    private static final String JDBC_URL_PREFIX_HTTPS = "jdbc:https://";
    static {
        // Runs once when the class is initialised; a DriverException thrown by register surfaces
        // as ExceptionInInitializerError.
        register();
    }

    public HttpDriver() { }


    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (acceptsURL(url)) {
            try {
                // Merge the given properties with the driver's properties file
                Properties properties = PropertiesLoader.loadProperties(info, "http-driver.properties");
                // Strip the jdbc: prefix to build the URL
                url = url.replace("jdbc:http://", "http://").replace("jdbc:https://", "https://");
                URL connectionURL = new URL(url);
                ApiConfig config = new AppConfigurationBuilder().build(connectionURL, properties);
                GroovyScriptRunner scriptRunner = new GroovyScriptRunner(config);
                // The script finishes before HttpConnection is constructed, and so before its
                // first request is sent.
                scriptRunner.runScript();
                return new HttpConnection(config, properties);
            } catch (IOException e) {
                throw new DriverException(e);
            }

        }
        // acceptsURL rejects this form, so it is reached only through connect. ConnectionCache
        // opens URLs such as hi-sqlite:jdbc:duckdb:data.duckdb, which become
        // jdbc:duckdb:data.duckdb here.
        if (url.startsWith("hi-sqlite:jdbc:duckdb:")) {
            String duckdbUrl = url.replace("hi-sqlite:", "");
            return new DuckDBDriver().connect(duckdbUrl, info);
        }
        // Null tells the caller this driver does not handle the URL.
        return null;
    }

    @Override
    public boolean acceptsURL(String url) {
        List<String> httpPrefix = List.of(JDBC_URL_PREFIX, JDBC_URL_PREFIX_HTTPS);
        return httpPrefix.stream().map(String::toLowerCase).anyMatch(url::startsWith);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return null;
    }

    /**
     * Register Driver
     */
    public static void register() {
        try {
            Driver registrationDriver = new HttpDriver();
            DriverManager.registerDriver(registrationDriver);
            registeredDriver = registrationDriver;
            log.debug("Registered Driver successfully");
        } catch (SQLException e) {
            log.error("An error occurred while registering. ", e);
            // Deregisters the stored driver after a failed registration; registeredDriver is
            // assigned only after registerDriver succeeds.
            deregister();
            throw new DriverException("Could not register driver due to " + e.getMessage());
        }
    }

    /**
     * Unregister Driver
     */
    public static void deregister() {
        try {
            DriverManager.deregisterDriver(registeredDriver);
            log.debug("Driver Deregistered successfully.");
        } catch (SQLException e) {
            log.error("An error occurred while deregistering. ", e);
        }
    }
}
