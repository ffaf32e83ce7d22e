/*
 * Reads each setting from one merged Properties into an ApiConfig, with defaults for the auth
 * scheme, strategy and sample size. JSON values become maps, and comma-separated values become
 * lists. The API address is the URL with its query cut off, so query settings never reach the
 * request URL through that address.
 */
package com.galvifen.jdbc.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galvifen.jdbc.MapperHolder;
import com.galvifen.jdbc.util.DriverConstants;
import com.galvifen.utils.ConversionUtils;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the ApiConfig of one connection. Settings come from the connection properties, then the
 * configPath file, then the URL query, the later winning.
 */
public class AppConfigurationBuilder {

    private static final Logger log = LoggerFactory.getLogger(AppConfigurationBuilder.class);

    /** Records read for schema inference when sample is not set. */
    private static final String DEFAULT_SAMPLE = "100";

    /**
     * Both arguments must be non-null; url.getQuery() is null when there is no query, and
     * parseQuery treats that as empty.
     */
    public ApiConfig build(URL url, Properties properties) throws IOException {
        Properties settings = new Properties();
        // Copying first means loading the file and the query never changes the caller's
        // Properties.
        settings.putAll(properties);
        Map<String, String> query = parseQuery(url.getQuery());
        // configPath is looked up before the file loads, so it can come from the query or the
        // properties but not from the file itself.
        String configPath = query.getOrDefault(DriverConstants.CONFIG_PATH, settings.getProperty(DriverConstants.CONFIG_PATH));
        if (StringUtils.isNotBlank(configPath)) {
            String filesPath = settings.getProperty(DriverConstants.CONFIG_FILES_PATH);
            // Files path /cfg with configPath api.properties reads /cfg/api.properties, and a
            // missing file throws IOException out of build.
            Path path = StringUtils.isBlank(filesPath) ? Path.of(configPath) : Path.of(filesPath, configPath);
            log.debug("Loading connection settings from {}", path);
            try (Reader reader = Files.newBufferedReader(path)) {
                settings.load(reader);
            }
        }
        // The query is applied after the file so it wins; name=a in the properties, name=b in the
        // file and name=c in the query give c.
        settings.putAll(query);

        ApiConfig config = new ApiConfig();
        config.setUrl(StringUtils.substringBefore(url.toString(), "?"));
        config.setName(settings.getProperty(DriverConstants.CON_NAME));
        // When present, tableName also replaces name, so the table takes it over any name setting.
        if (settings.getProperty(DriverConstants.TABLE_NAME) != null) {
            config.setTableName(settings.getProperty(DriverConstants.TABLE_NAME));
            config.setName(settings.getProperty(DriverConstants.TABLE_NAME));
        }
        config.setMethod(settings.getProperty(DriverConstants.METHOD));
        config.setPostBody(settings.getProperty(DriverConstants.POST_BODY));
        config.setDataPath(settings.getProperty(DriverConstants.DATA_PATH));
        config.setAuthType(settings.getProperty(DriverConstants.AUTH_TYPE));
        config.setUsername(settings.getProperty(DriverConstants.USER_NAME));
        config.setPassword(settings.getProperty(DriverConstants.PASSWORD));
        config.setBasicAuthScheme(settings.getProperty(DriverConstants.BASIC_AUTH_SCHEME, "Basic"));
        config.setStrategy(settings.getProperty(DriverConstants.STRATEGY, DriverConstants.IN_MEMORY));
        config.setPersistentLocation(settings.getProperty(DriverConstants.PERSIST_LOCATION));
        // Boolean.valueOf is true only for "true" in any letter case; an unset value or any other
        // text gives false.
        config.setRequireTail(Boolean.valueOf(settings.getProperty(DriverConstants.REQUIRE_TAIL)));
        config.setCharacterMapping(toMap(settings.getProperty(DriverConstants.REQUIRE_TAIL_CHARACTER_MAPPING)));
        config.setSpecialCharsInKey(settings.getProperty(DriverConstants.SPECIAL_CHARS_IN_KEY));
        config.setHeaders(toMap(settings.getProperty(DriverConstants.HEADERS)));
        config.setQueryParams(toMap(settings.getProperty(DriverConstants.QUERY_PARAMS)));
        config.setParams(ConversionUtils.toList(settings.getProperty(DriverConstants.PARAMS)));
        // This flag is derived once here from the parsed list; an unset params value gives an
        // empty list and false.
        config.setParamsExists(!config.getParams().isEmpty());
        config.setPreExecuteScript(settings.getProperty(DriverConstants.PRE_EXECUTE_SCRIPT));
        config.setPreExecuteScriptPath(settings.getProperty(DriverConstants.PRE_EXECUTE_SCRIPT_PATH));
        config.setLibPaths(ConversionUtils.toList(settings.getProperty(DriverConstants.LIB_PATH)));
        config.setScript(settings.getProperty(DriverConstants.SCRIPT));
        config.setTransformResponse(Boolean.valueOf(settings.getProperty(DriverConstants.TRANSFORM_RESPONSE)));
        config.setConnectionTimeOut(settings.getProperty(DriverConstants.CONNECTION_TIMEOUT));
        config.setSample(settings.getProperty(DriverConstants.SAMPLE, DEFAULT_SAMPLE));
        config.setSchema(settings.getProperty(DriverConstants.SCHEMA));
        return config;
    }

    /**
     * For example "configPath=a.properties&name=users" gives {configPath=a.properties, name=users}.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(query)) {
            for (String pair : query.split("&")) {
                // Limit 2 keeps '=' inside values, so a=1=2 gives a -> 1=2. A pair without '='
                // gives an empty value, and a repeated key keeps its last value.
                String[] keyValue = pair.split("=", 2);
                // URLDecoder also turns '+' into a space.
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /**
     * A JSON object as a mutable map in its own order; an unset value gives an empty map.
     */
    private static Map<String, String> toMap(String json) throws IOException {
        if (StringUtils.isBlank(json)) {
            return new LinkedHashMap<>();
        }
        // Invalid or non-object JSON throws here, since JsonProcessingException is an IOException;
        // LinkedHashMap keeps the JSON's key order for headers and query params.
        return MapperHolder.INSTANCE.mapper.readValue(json, new TypeReference<LinkedHashMap<String, String>>() { });
    }
}
