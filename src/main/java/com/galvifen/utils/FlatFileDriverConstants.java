/*
 * Shared string keys and lookup tables for the flat-file driver: URL prefixes, properties file
 * names, query and property keys, file formats and storage strategies.
 */
package com.galvifen.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FlatFileDriverConstants {
    private FlatFileDriverConstants(){

    }
    /**
     * Maps a file extension to the DuckDB table function that reads it; both Excel extensions map
     * to st_read.
     */
    public static final Map<String,String> FUNCTION_MAP;

    /**
     * connect delegates URLs with this prefix to DuckDB's driver, but acceptsURL does not claim
     * them.
     */
    public static final String DUCK_DB_PREFIX ="jdbc:duckdb:";

    public static final String DUCK_DB_SUFFIX =".duckdb";

    /**
     * acceptsURL claims only URLs that start with this prefix.
     */
    public static final String FLAT_FILE_PREFIX ="jdbc:flatfile:";

    public static final String PROP_FILE ="flatfile-driver.properties";

    public static final String FUN_FILE ="read_function.properties";

    /**
     * Query parameter name that connect reads from the URL to locate a config file.
     */
    public static final String CONFIG_FILE ="configPath";
    public static final String CONFIG_FILES_PATH ="connection.property.files.path";

    /**
     * This key, like STRATEGY, PERSISTENT_LOCATION, EXTENSION, EXTENSIONS and CONN_CONFIG, equals
     * a DriverInfo field name, which is also the property key PropertiesConfigLoader matches.
     */
    public static final String TABLE_NAME ="tableName";

    public static final String FORMAT ="format";

    public static final String DELIMITER ="delimiter";

    public static final String SHEET ="sheet";

    public static final String EXTENSIONS ="extensions";

    public static final String EXTENSION ="extension";

    public static final String CONN_CONFIG ="config";

    public static final String CSV ="csv";
    public static final String EXCEL_V1 ="xlsx";
    public static final String EXCEL_V2 ="xls";
    public static final String PARQUET ="parquet";
    public static final String JSON ="json";
    public static final String STRATEGY ="strategy";
    public static final String PERSISTENT_LOCATION ="persistentLocation";
    /**
     * Default strategy set by the DriverInfo constructor.
     */
    public static final String IN_MEMORY ="in-memory";
    public static final String PERSISTENT ="persistent";
    /**
     * Lists csv, parquet and json as the formats with multi-file support; Set.of makes the set
     * immutable.
     */
    public static final Set<String> MULTI_FILE_SUPPORT;
    public static final String KEY_ID ="KEY_ID";
    public static final String SECRET ="SECRET";
    public static final String REGION ="REGION";
    public static final String TYPE ="TYPE";
    public static final String PERSIST ="PERSIST";




    static {
        MULTI_FILE_SUPPORT = Set.of(CSV,PARQUET,JSON);
        FUNCTION_MAP = new HashMap<>();
        FUNCTION_MAP.put(CSV,"read_csv");
        FUNCTION_MAP.put(EXCEL_V1,"st_read");
        FUNCTION_MAP.put(EXCEL_V2,"st_read");
        FUNCTION_MAP.put(JSON,"read_json");
        FUNCTION_MAP.put(PARQUET,"read_parquet");

    }
}
