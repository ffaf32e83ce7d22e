/*
 * Turns a flat-file URL and its optional properties file into the DriverInfo that
 * FlatFileConnection opens. The static helpers split the URL and check the path. resolveConfigPath
 * must then run before buildDriverInfo, because it stores the data file's path in the filePath
 * field that buildDriverInfo copies into the result.
 */
package com.galvifen.flatfile.config;

import com.galvifen.flatfile.dto.DriverInfo;
import com.galvifen.flatfile.exception.FlatFileException;
import com.galvifen.utils.FlatFileDriverConstants;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a flat-file URL and its config file into a DriverInfo.
 */
public class FlatFileConfig {

    private static final Logger log = LoggerFactory.getLogger(FlatFileConfig.class);

    /**
     * This is the state the two instance methods share; it stays null until resolveConfigPath
     * runs.
     */
    private String filePath;

    /**
     * Drops FLAT_FILE_PREFIX and splits once at '?', giving {path} or {path, query}.
     */
    public static String[] parseUrl(String url) {
        // Limit 2 keeps any later '?' inside the query, so a remainder of
        // /d/people.csv?tableName=people gives {/d/people.csv, tableName=people}.
        return url.substring(FlatFileDriverConstants.FLAT_FILE_PREFIX.length()).split("\\?", 2);
    }

    /**
     * True when the file or folder exists.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static String getPropertiesPath(Properties properties) {
        // Returns null when the property is not set, which resolveConfigPath treats as blank.
        return properties.getProperty(FlatFileDriverConstants.CONFIG_FILES_PATH);
    }

    /**
     * Keeps filePath for buildDriverInfo and returns the config file's path, resolved against
     * propertiesPath when that is set. Blank when configPath is blank.
     */
    public String resolveConfigPath(String configPath, String propertiesPath, String filePath) {
        this.filePath = filePath;
        if (StringUtils.isBlank(configPath)) {
            return StringUtils.EMPTY;
        }
        // For example, people.properties with a files path of /cfg gives /cfg/people.properties.
        return StringUtils.isBlank(propertiesPath) ? configPath : Path.of(propertiesPath, configPath).toString();
    }

    /**
     * The config file's values are applied first, then the URL's values on top. The extension
     * comes from the file's name when neither sets it.
     */
    public DriverInfo buildDriverInfo(String configPath, Map<String, String> urlProps) {
        DriverInfo info = new DriverInfo();
        info.setFilePath(filePath);
        if (StringUtils.isNotBlank(configPath)) {
            Properties fileProps = new Properties();
            try (Reader reader = Files.newBufferedReader(Path.of(configPath))) {
                fileProps.load(reader);
            } catch (IOException e) {
                // The checked IOException is rethrown unchecked, with the config path in the
                // message.
                throw new FlatFileException("Could not read config file " + configPath, e);
            }
            log.debug("Loaded config file {}", configPath);
            PropertiesConfigLoader.load(info, fileProps);
        }
        Properties properties = new Properties();
        properties.putAll(urlProps);
        PropertiesConfigLoader.load(info, properties);
        if (StringUtils.isBlank(info.getExtension())) {
            // people.csv gives csv, but a folder name without a dot gives an empty extension, so
            // reading a folder needs extension set explicitly.
            info.setExtension(StringUtils.substringAfterLast(new File(info.getFilePath()).getName(), "."));
        }
        return info;
    }
}
