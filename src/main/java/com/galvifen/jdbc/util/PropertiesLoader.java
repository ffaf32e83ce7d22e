/*
 * Loads a properties file from the classpath into a Properties object, either the caller's or a
 * new one. A missing file is tolerated, while read failures become DriverException.
 */
package com.galvifen.jdbc.util;

import com.galvifen.exception.DriverException;

import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for loading properties from a properties file.
 * This class is used to load properties from a given property file,
 * and returns the loaded Properties object.
 */
public class PropertiesLoader {

    /**
     * Used only to warn when the resource is absent.
     */
    private static final Logger log = LoggerFactory.getLogger(PropertiesLoader.class);

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private PropertiesLoader(){

    }

    /**
     * Loads the properties from a provided property file.
     * If the properties object is null, a new instance of Properties is created.
     * The property file is looked up as a resource of the context class loader
     * and its properties are loaded into the Properties object.
     * If there is an error during the loading process, a DriverException is thrown.
     *
     * @param properties The Properties object to load properties into.
     * @param propertyFileName The name of the properties file to load.
     *
     * @return A Properties object containing the loaded properties.
     * @throws DriverException If there is an error during the loading process.
     */
    public static Properties loadProperties(Properties properties, final String propertyFileName){
        // The file is looked up as a resource of the context class loader. The name must therefore
        // be a classpath resource path, not a filesystem path.
        try (final InputStream propertyInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertyFileName)) {
            // With a null argument, a new object is created and returned. Otherwise the caller's
            // object is filled, and keys from the file overwrite existing keys of the same name.
            if(Objects.isNull(properties)){
                properties = new Properties();
            }

            if (propertyInputStream != null) {
                properties.load(propertyInputStream);
            }else {
                // A missing file is not an error. The properties are returned as they were, or
                // empty if a new object was created.
                log.warn("Could not find property file.");
            }

        }catch (final Exception e){
            // Any failure, such as an I/O error while reading, becomes a DriverException.
            // Try-with-resources has already closed the stream at this point.
            throw new DriverException("Error occurred while loading properties file. Reason :"+e.getMessage());
        }
        return properties;
    }


}
