/*
 * Registers itself as a JDBC driver and turns a jdbc:flatfile: URL into a connection. connect
 * splits the URL into a file path and query parameters, checks that the file exists, and resolves
 * a config file. It builds a DriverInfo from that file and the URL parameters, then overlays
 * values from the driver properties. It returns the JDBC connection held by a new
 * FlatFileConnection; jdbc:duckdb: URLs are handed straight to DuckDB's own driver.
 */
package com.galvifen;

import com.galvifen.flatfile.FlatFileConnection;
import com.galvifen.flatfile.exception.FlatFileException;
import com.galvifen.flatfile.config.FlatFileConfig;
import com.galvifen.flatfile.config.PropertiesConfigLoader;
import com.galvifen.flatfile.dto.DriverInfo;
import com.galvifen.utils.FlatFileDriverConstants;
import com.galvifen.jdbc.util.PropertiesLoader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.duckdb.DuckDBDriver;
import org.slf4j.LoggerFactory;

public class FlatFileDriver implements Driver {


    /**
     * SLF4J logger for this class's own messages; the java.util.logging LOGGER below is only
     * handed out through getParentLogger.
     */
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(FlatFileDriver.class);

    /**
     * Holds the instance given to DriverManager so that a failed registration can be undone.
     */
    private static Driver registeredDriver;
    private static final Logger LOGGER = Logger.getLogger("com.galvifen");


    static {
        // Runs once when the class is initialized, so loading the class is enough for
        // DriverManager to offer URLs to this driver.
        try {
            if (registeredDriver != null) {
                throw new IllegalStateException("Driver is already registered. It can only be registered once.");
            }
            Driver driver = new FlatFileDriver();
            DriverManager.registerDriver(driver);
            registeredDriver = driver;
            LOG.info("FlatFileDriver registered successfully.");
        } catch (SQLException e) {
            LOG.error("An error occurred while registering the driver. Reason:  {}",e);
            // Tries to remove any registered instance before failing; errors in this cleanup are
            // only logged so that the registration error is the one reported.
            try {
                if (registeredDriver != null) {
                    DriverManager.deregisterDriver(registeredDriver);
                    registeredDriver = null;
                    LOG.debug("FlatFileDriver deregistered successfully.");
                } else {
                    throw new IllegalStateException("Driver is not registered.");
                }
            } catch (SQLException | IllegalStateException deregisterException) {
                LOG.error("Error occurred while de-registering the driver. Reason: {}",deregisterException);
            }
            // FlatFileException must be unchecked to leave a static initializer, so class
            // initialization fails here with the original cause attached.
            throw new FlatFileException("An error occurred while registering the driver. Reason " ,e);

        }

    }

    /**
     * Returns null for URLs with neither prefix, which per the JDBC contract tells DriverManager
     * to try the next registered driver.
     */
    @Override
    public Connection connect(String url, Properties properties) throws SQLException {
        if (this.acceptsURL(url)) {
            // The properties built by PropertiesLoader from the caller's properties and the driver
            // properties file feed both the config path lookup and the final field overlay on
            // DriverInfo.
            Properties loadedProperties = PropertiesLoader.loadProperties(properties, FlatFileDriverConstants.PROP_FILE);
            FlatFileConfig flatFileConfig = new FlatFileConfig();
            String[] urlParts = FlatFileConfig.parseUrl(url);
            String filePath = urlParts[0];
            if (!FlatFileConfig.fileExists(filePath)) {
                throw new FlatFileException("Specified file does not exists.");
            }

            // Index 0 of the parsed URL is the file path and index 1 the optional query;
            // ArrayUtils.get yields an empty string when there is no second part.
            String query = ArrayUtils.get(urlParts, 1, StringUtils.EMPTY);
            Map<String,String> urlProps = new LinkedHashMap<>();
            if(!StringUtils.isBlank(query)){
                String[] queryParam = query.split("&");
                // Each name=value pair goes into an insertion-ordered map; a name without '=' maps
                // to an empty string and a repeated name keeps its last value, e.g.
                // "configPath=a.json&tableName=t&x" gives {configPath=a.json, tableName=t, x=}.
                for(String param:queryParam){
                    var paramArr = param.split("=");
                    urlProps.put(paramArr[0],ArrayUtils.get(paramArr,1,StringUtils.EMPTY));
                }
            }
            // configPath is optional; when absent an empty string goes to resolveConfigPath
            // together with the properties-file path and the data file path.
            String configPath = urlProps.getOrDefault(FlatFileDriverConstants.CONFIG_FILE,StringUtils.EMPTY);
            DriverInfo info = flatFileConfig.buildDriverInfo(flatFileConfig.resolveConfigPath(configPath,FlatFileConfig.getPropertiesPath(loadedProperties),filePath),urlProps);
            // Non-blank properties whose keys match DriverInfo field names override what the
            // config file and URL parameters set.
            info = PropertiesConfigLoader.load(info,loadedProperties);
            FlatFileConnection connection = new FlatFileConnection(info);
            return connection.connection;
        }else if(url.startsWith(FlatFileDriverConstants.DUCK_DB_PREFIX)){
            return new DuckDBDriver().connect(url, properties);
        }
        return null;
    }

    /**
     * Only the flatfile prefix is claimed here, even though connect also serves jdbc:duckdb: URLs.
     */
    @Override
    public boolean acceptsURL(String url) {
            return url.startsWith(FlatFileDriverConstants.FLAT_FILE_PREFIX);
    }

    /**
     * No property descriptions are offered; callers get null rather than an empty array.
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties){
        return null;
    }

    /**
     * Version 0.0 and non-compliance are reported as fixed values.
     */
    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * Hands out the java.util.logging logger for the com.galvifen namespace; this class itself
     * logs through SLF4J.
     */
    @Override
    public Logger getParentLogger(){
        return LOGGER;
    }

}
