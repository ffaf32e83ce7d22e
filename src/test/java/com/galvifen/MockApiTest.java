/*
 * Base for the driver tests: each test gets a new MockWebServer, started before it and shut down
 * after it, and a new temporary directory. connect queues canned bodies, writes the settings into
 * a properties file in that directory and opens a jdbc:http connection to the server's /users with
 * configPath pointing at the file. column and columnTypes then read query results and table
 * metadata back as strings.
 */
package com.galvifen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A MockWebServer as the API, and connections to it through a config file.
 */
abstract class MockApiTest {

    static final String USERS = "[{\"id\":1,\"name\":\"Ada\",\"score\":9.5,\"joined\":\"2024-05-01\","
            + "\"seen\":\"2024-05-01T10:00:00\",\"address\":{\"city\":\"London\"}},"
            + "{\"id\":2,\"name\":\"Alan\",\"score\":8.25,\"joined\":\"2024-06-12\","
            + "\"seen\":\"2024-06-12 11:30:00\",\"address\":{\"city\":\"Wilmslow\"}}]";

    MockWebServer server;

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    /** Answers each of the next calls with the body, then connects with a config file of the given lines. */
    Connection connect(String body, int calls, String... settings) throws Exception {
        for (int i = 0; i < calls; i++) {
            server.enqueue(new MockResponse().setBody(body));
        }
        // The file is rewritten on each call, so a later connect in the same test replaces the
        // earlier settings; its absolute path goes into configPath.
        Path config = Files.write(dir.resolve("api.properties"), List.of(settings));
        return DriverManager.getConnection("jdbc:http://localhost:" + server.getPort() + "/users?configPath=" + config);
    }

    /**
     * Reads the named column of every remaining row as text, giving an empty list when there are
     * no rows.
     */
    static List<String> column(ResultSet rows, String name) throws Exception {
        List<String> values = new ArrayList<>();
        while (rows.next()) {
            values.add(rows.getString(name));
        }
        return values;
    }

    /**
     * Lists the columns of table users from the JDBC metadata as name to type name; the
     * LinkedHashMap keeps them in the order the metadata returns them.
     */
    static Map<String, String> columnTypes(Connection connection) throws Exception {
        Map<String, String> types = new LinkedHashMap<>();
        ResultSet columns = connection.getMetaData().getColumns(null, null, "users", null);
        while (columns.next()) {
            types.put(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"));
        }
        return types;
    }
}
