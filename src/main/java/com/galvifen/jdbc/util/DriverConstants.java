/*
 * Holds the driver's string constants. Most are keys looked up in the connection configuration,
 * such as the script, libPaths and params keys. Others are values those keys may take, such as the
 * auth types "basic" and "jwt", the HTTP methods "get" and "post", and the storage modes
 * "persistent" and "in-memory". The rest are fixed parts of the embedded database's JDBC URL and
 * file name. ApiUtils.createAuthType compares BASIC_AUTH and JWT_AUTH without regard to case, so a
 * configured value in any letter case selects them. SQLITE_PREFIX and DUCK_DB_PREFIX hold the same
 * text, so either one yields the same URL prefix. Because every member is static and final, the
 * values can be read without an instance.
 */
package com.galvifen.jdbc.util;

/**
 * A final utility class that stores important constants used within the driver.
 *
 * This class stores a variety of static final fields which include configuration properties,
 * HTTP methods, authentication types, storage persistency, SQL related prefixes and certain flags.
 * These constants are used throughout the application for various purposes.
 */
public final class DriverConstants {

    /** Key for the path of the connection property files. */
    public static final String CONFIG_FILES_PATH = "connection.property.files.path";

    /** Default property file for the driver. */
    public static final String PROP_FILE = "http-driver.properties";

    /** Name of the table property in configuration. */
    public final static String TABLE_NAME = "tableName";

    /** Path to the configuration file. */
    public final static String CONFIG_PATH = "configPath";

    /** Location to persist the database. */
    public final static String PERSIST_LOCATION = "persistentLocation";

    /** Basic authentication type. */
    public static final String BASIC_AUTH = "basic";

    /** JWT authentication type. */
    public static final String JWT_AUTH = "jwt";


    /** POST HTTP method. */
    public static final String POST = "post";

    /** GET HTTP method. */
    public static final String GET = "get";

    /** Persistent storage mode of the database. */
    public static final String PERSISTENT = "persistent";

    /** In-memory storage mode of the database. */
    public static final String IN_MEMORY = "in-memory";

    /** URL of the shared in-memory database. */
    public static final String SQLITE_URL = "file:memdb?mode=memory&cache=shared";

    /** JDBC prefix of the in-memory database.  */
    public final static String SQLITE_PREFIX = "jdbc:duckdb:";

    /**
     * Authentication type for the configuration.
     */
    public final static String AUTH_TYPE = "authType";

    /**
     * Key for method configuration parameter.
     */
    public final static String METHOD = "method";

    /**
     * Key for configuration parameter dataPath.
     */
    public final static String DATA_PATH = "dataPath";

    /**
     * Key for configuration parameter username.
     */
    public final static String USER_NAME = "username";

    /**
     * Key for configuration parameter password.
     */
    public final static String PASSWORD = "password";

    /**
     * Key for post body configuration.
     */
    public final static String POST_BODY = "postBody";

    /**
     * Key for basic auth scheme configuration.
     */
    public final static String BASIC_AUTH_SCHEME = "basicAuthScheme";

    /** Connection name parameter key */
    public final static String CON_NAME = "name";


    /** Require tail parameter key*/
    public final static String REQUIRE_TAIL = "requireTail";

    /** Special character mapping key */
    public final static String SPECIAL_CHARS_IN_KEY= "specialCharsInKey";

    /**
     * Key for strategy type configuration.
     */
    public final static String STRATEGY = "strategy";

    /**
     * Key for headers configuration.
     */
    public final static String HEADERS = "headers";

    /**
     * Key for query parameters configuration.
     */
    public final static String QUERY_PARAMS = "queryParams";

    /**
     * Key for parameters configuration.
     */
    public final static String PARAMS = "params";

    /** Encoding Scheme **/
    public final static String ENC = "UTF-8";

    /** Pre-execute Script key value **/
    public final static String PRE_EXECUTE_SCRIPT = "preExecuteScript";

    /** Pre-execute Script path key value **/
    public final static String PRE_EXECUTE_SCRIPT_PATH = "script.location";

    /** Key for the character mapping applied to the table tail. **/
    public final static String REQUIRE_TAIL_CHARACTER_MAPPING = "requireTailCharacterMapping";

    /** Key for the library paths from where the jar files are picked up. **/
    public final static String LIB_PATH = "libPaths";

    /** Key for the sample value. */
    public final static String SAMPLE = "sample";

    /** Key for the schema. **/
    public final static String SCHEMA = "schema";

    /** Key for the Groovy script, plain or Base64. **/
    public final static String SCRIPT = "script";

    /** Key for the flag that runs the script's transformResponse on each answer. **/
    public final static String TRANSFORM_RESPONSE = "transformResponse";

    /** Key for the HTTP client's timeout in seconds. **/
    public final static String CONNECTION_TIMEOUT = "connectionTimeOut";

    /** JDBC Prefix for in-memory **/
    public static final String DUCK_DB_PREFIX = "jdbc:duckdb:";

    /** In-memory database suffix **/
    public static final String DUCK_DB_SUFFIX = ".duckdb";

    /** Private constructor to prevent instantiation of this class. */
    private DriverConstants() {
        // Throwing here, rather than leaving the constructor empty, also stops creation through
        // reflection after setAccessible.
        throw new UnsupportedOperationException("Cannot instantiate DriverConstants");
    }
}
