/*
 * Checks, through JDBC against a MockWebServer, how the HTTP driver's connection settings shape
 * the request it sends and the table it builds. Each test writes its settings with the inherited
 * connect, which queues one canned body per expected call. The driver makes one request when the
 * connection opens and one for each query, so the count passed to connect is one plus the number
 * of queries. Requests are read back in arrival order with takeRequest or lastRequest to check
 * path, method, headers and body, while names, column and columnTypes read the rows and column
 * types the driver exposes.
 */
package com.galvifen;

import com.galvifen.exception.DriverException;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpSettingsTest extends MockApiTest {

    /**
     * Both records carry userId 1, so a userId filter sent to the API returns both records, and
     * only a name condition applied to the local table can tell a from b.
     */
    static final String ROWS = "[{\"userId\":1,\"name\":\"a\"},{\"userId\":1,\"name\":\"b\"}]";

    /**
     * Runs sql as a new prepared statement on the connection and returns its name column in row
     * order.
     */
    List<String> names(Connection connection, String sql) throws Exception {
        return column(connection.prepareStatement(sql).executeQuery(), "name");
    }

    /**
     * Takes as many requests as the server has counted and returns the last one. That is the
     * newest only if no request was taken earlier in the test, and with none counted it returns
     * null. Each takeRequest waits for a request, so a count above what is still queued would
     * block.
     */
    RecordedRequest lastRequest() throws Exception {
        RecordedRequest request = null;
        for (int i = server.getRequestCount(); i > 0; i--) {
            request = server.takeRequest();
        }
        return request;
    }

    @Test
    void paramsSendWhereFiltersToTheApiAndKeepTheRest() throws Exception {
        // Three calls: the opening request and one for each query. For the first query only userId
        // = 1 goes into the URL; name = 'a' is left to the local table, which keeps a out of the
        // two returned records.
        try (Connection connection = connect(ROWS, 3, "name=users", "params=userId")) {
            assertEquals(List.of("a"), names(connection, "select * from users where userId = 1 and name = 'a'"));
            // lastRequest drains the opening request and returns the first query's request.
            assertEquals("/users?userId=1", lastRequest().getPath());
            // The quoted 'c=d', whose equals sign sits inside a string, and the > and !=
            // conditions stay out of the URL, so the path again carries only userId=1, and name >
            // 'a' leaves b.
            assertEquals(List.of("b"), names(connection, "select * from users where userId = 1 and name > 'a' and name != 'c=d'"));
            // The opening and first-query requests were already taken, so this returns the second
            // query's request.
            assertEquals("/users?userId=1", server.takeRequest().getPath());
        }
    }

    @Test
    void anEmptyAnswerToAQueryGivesNoRowsAndTheConnectionGoesOn() throws Exception {
        // Only the opening request gets ROWS; the two bodies queued next answer the two queries in
        // order.
        try (Connection connection = connect(ROWS, 1, "name=users", "params=userId")) {
            server.enqueue(new MockResponse().setBody("[]"));
            server.enqueue(new MockResponse().setBody("[{\"userId\":2,\"name\":\"c\"}]"));
            Statement statement = connection.createStatement();
            // The empty array gives no rows and no exception, and the same statement still serves
            // the next query, which gets the single record.
            assertEquals(List.of(), column(statement.executeQuery("select name from users where userId = 9"), "name"));
            assertEquals(List.of("c"), column(statement.executeQuery("select name from users where userId = 2"), "name"));
        }
    }

    @Test
    void requireTailAppendsTheMappedTailToTheUrl() throws Exception {
        // With requireTail on, the backquoted text after the table name is appended to the URL
        // path after each ~ is mapped to ?, so `/active~x=1` becomes /users/active?x=1; both names
        // still come back.
        try (Connection connection = connect(ROWS, 2, "name=users", "requireTail=true",
                "requireTailCharacterMapping={\"~\":\"?\"}")) {
            assertEquals(List.of("a", "b"), names(connection, "select * from users `/active~x=1` order by name"));
            assertEquals("/users/active?x=1", lastRequest().getPath());
        }
    }

    @Test
    void queryParamsAndHeadersReachTheApi() throws Exception {
        // queryParams and headers apply to the request made when the connection opens, so one
        // queued call is enough to check them.
        try (Connection connection = connect(ROWS, 1, "name=users", "queryParams={\"page\":\"2\"}",
                "headers={\"X-Api-Key\":\"k1\"}")) {
            RecordedRequest request = server.takeRequest();
            assertEquals("/users?page=2", request.getPath());
            assertEquals("k1", request.getHeader("X-Api-Key"));
        }
    }

    @Test
    void basicJwtOrNoAuthorization() throws Exception {
        // Each connection is closed at once, and only its opening request is read. With
        // authType=basic the header is Basic followed by the encoded username and password, and
        // basicAuthScheme replaces the word Basic. With jwt, the Authorization value from headers
        // gets a Bearer prefix, and with no authType that header is not sent at all.
        connect(ROWS, 1, "name=users", "authType=basic", "username=u", "password=p").close();
        assertEquals("Basic dTpw", server.takeRequest().getHeader("Authorization"));
        connect(ROWS, 1, "name=users", "authType=basic", "basicAuthScheme=Token", "username=u", "password=p").close();
        assertEquals("Token dTpw", server.takeRequest().getHeader("Authorization"));
        connect(ROWS, 1, "name=users", "authType=jwt", "headers={\"Authorization\":\"t0k\"}").close();
        assertEquals("Bearer t0k", server.takeRequest().getHeader("Authorization"));
        connect(ROWS, 1, "name=users", "headers={\"Authorization\":\"t0k\"}").close();
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void postSendsTheBodyAsJson() throws Exception {
        // Two calls: the opening request and the query. lastRequest returns the query's request,
        // which must also be a POST carrying postBody unchanged with a JSON content type.
        try (Connection connection = connect(ROWS, 2, "name=users", "method=post", "postBody={\"q\":1}")) {
            assertEquals(List.of("a", "b"), names(connection, "select name from users order by name"));
            RecordedRequest request = lastRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("{\"q\":1}", request.getBody().readUtf8());
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        }
    }

    @Test
    void dataPathPicksTheNestedRecords() throws Exception {
        // dataPath is a dot-separated path into the body, so data.items picks the array two levels
        // down and the table gets its two records.
        try (Connection connection = connect("{\"data\":{\"items\":" + ROWS + "}}", 2, "name=users", "dataPath=data.items")) {
            assertEquals(List.of("a", "b"), names(connection, "select name from users order by name"));
        }
    }

    @Test
    void preExecuteScriptSetsTheTokenFromABase64ScriptOrAFileWithItsLibraries() throws Exception {
        // The script setting holds Groovy source in Base64 here; with authType=jwt, the value
        // returned by its setToken function becomes the Bearer token.
        String script = Base64.getEncoder().encodeToString("def setToken() { 'from-script' }".getBytes(StandardCharsets.UTF_8));
        connect(ROWS, 1, "name=users", "authType=jwt", "script=" + script).close();
        assertEquals("Bearer from-script", server.takeRequest().getHeader("Authorization"));

        // In the second case the script is a file named by preExecuteScript relative to
        // script.location, and it calls a class that exists only in a jar under libPaths.
        Path lib = Files.createDirectories(dir.resolve("lib"));
        // The jar holds Groovy source rather than a compiled class, and the final assertion
        // requires Tokens.token() to resolve from the script through it.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(lib.resolve("tokens.jar")))) {
            ((JarOutputStream) out).putNextEntry(new ZipEntry("Tokens.groovy"));
            out.write("class Tokens { static String token() { 'from-jar' } }".getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(dir.resolve("pre.groovy"), "def setToken() { Tokens.token() }");
        connect(ROWS, 1, "name=users", "authType=jwt", "preExecuteScript=pre.groovy",
                "script.location=" + dir, "libPaths=" + lib).close();
        assertEquals("Bearer from-jar", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void transformResponseKeepsTheRowsTheScriptReturns() throws Exception {
        // The script gets the parsed body, removes the first record from a deep copy and returns
        // the rest; here the script is given as plain source, not Base64.
        String script = "def transformResponse(input) { def kept = input.deepCopy(); kept.remove(0); kept }";
        try (Connection connection = connect(ROWS, 2, "name=users", "transformResponse=true", "script=" + script)) {
            // Of the two records, only b is left after the transform.
            assertEquals(List.of("b"), names(connection, "select name from users"));
        }
    }

    @Test
    void specialCharsInKeysBecomeUnderscores() throws Exception {
        // Each of the characters in regex (-, . and space) becomes an underscore in the column
        // names when replace is on, and the column order follows the key order in the record.
        try (Connection connection = connect("[{\"first-name\":\"a\",\"home town\":\"x\",\"e.mail\":\"m\"}]", 1,
                "name=users", "specialCharsInKey={\"replace\":\"true\",\"regex\":\"-. \"}")) {
            assertEquals(List.of("first_name", "home_town", "e_mail"), List.copyOf(columnTypes(connection).keySet()));
        }
    }

    @Test
    void persistentStrategyKeepsTheTableInAFileThatCloseDeletes() throws Exception {
        // persistentLocation has no extension here; .duckdb is appended, and the file exists as
        // soon as the connection opens.
        Connection connection = connect(ROWS, 2, "name=users", "strategy=persistent",
                "persistentLocation=" + dir.resolve("users"));
        assertTrue(Files.exists(dir.resolve("users.duckdb")));
        try (PreparedStatement statement = connection.prepareStatement("select name from users order by name")) {
            assertEquals(List.of("a", "b"), column(statement.executeQuery(), "name"));
        }
        // After close, neither the database file nor a .wal file beside it remains.
        connection.close();
        assertFalse(Files.exists(dir.resolve("users.duckdb")));
        assertFalse(Files.exists(dir.resolve("users.duckdb.wal")));
    }

    @Test
    void sampleLimitsInferenceAndSchemaFixesTheTypes() throws Exception {
        // The first record has only id; the second adds extra.
        String rows = "[{\"id\":1},{\"id\":2,\"extra\":\"x\"}]";
        // sample=1 infers the schema from the first record alone, so extra never becomes a column
        // and the integer id is BIGINT.
        try (Connection connection = connect(rows, 1, "name=users", "sample=1")) {
            assertEquals(Map.of("id", "BIGINT"), columnTypes(connection));
        }
        // The schema setting fixes both columns as TEXT, which the metadata reports as VARCHAR,
        // DuckDB's name for that type.
        try (Connection connection = connect(rows, 1, "name=users", "schema={\"id\":\"TEXT\",\"extra\":\"TEXT\"}")) {
            assertEquals(Map.of("id", "VARCHAR", "extra", "VARCHAR"), columnTypes(connection));
        }
        // Truncated schema JSON fails the connection with a DriverException whose message mentions
        // the user defined schema.
        assertTrue(assertThrows(DriverException.class, () -> connect(rows, 1, "name=users", "schema={\"id\":"))
                .getMessage().contains("user defined schema"));
    }

    @Test
    void urlQueryOverridesTheConfigFileWhichOverridesConnectionProperties() throws Exception {
        // There are three layers: the Properties given to DriverManager (method=get,
        // dataPath=items), the config file (name=fromfile, method=post, postBody={}) and the URL
        // query (configPath, name=users).
        Files.writeString(dir.resolve("api.properties"), "name=fromfile\nmethod=post\npostBody={}\n");
        Properties properties = new Properties();
        // The relative configPath api.properties is found through this directory.
        properties.setProperty("connection.property.files.path", dir.toString());
        properties.setProperty("method", "get");
        properties.setProperty("dataPath", "items");
        server.enqueue(new MockResponse().setBody("{\"items\":" + ROWS + "}"));
        String url = "jdbc:http://localhost:" + server.getPort() + "/users?configPath=api.properties&name=users";
        try (Connection connection = DriverManager.getConnection(url, properties)) {
            // POST shows that the file wins over the Properties. The users columns show that the
            // URL's name wins over the file's. dataPath from the Properties still applies, because
            // the file sets none and the rows sit under items.
            assertEquals("POST", server.takeRequest().getMethod());
            assertEquals(Map.of("userId", "BIGINT", "name", "VARCHAR"), columnTypes(connection));
        }
    }

    @Test
    void missingConfigOrScriptFileFails() {
        // A configPath that names a missing file fails at connect time.
        assertThrows(DriverException.class, () -> DriverManager.getConnection("jdbc:http://localhost:"
                + server.getPort() + "/users?configPath=" + dir.resolve("none.properties")));
        // A preExecuteScript file missing under script.location fails with a message containing
        // the text does not exists; no response is queued for this connection.
        assertTrue(assertThrows(DriverException.class, () -> connect(ROWS, 0, "name=users",
                "preExecuteScript=none.groovy", "script.location=" + dir)).getMessage().contains("does not exists"));
    }
}
