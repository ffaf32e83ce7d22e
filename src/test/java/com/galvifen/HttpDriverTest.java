package com.galvifen;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.ConnectionCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class HttpDriverTest {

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
        Path config = Files.write(dir.resolve("api.properties"), List.of(settings));
        return DriverManager.getConnection("jdbc:http://localhost:" + server.getPort() + "/users?configPath=" + config);
    }

    static List<String> column(ResultSet rows, String name) throws Exception {
        List<String> values = new ArrayList<>();
        while (rows.next()) {
            values.add(rows.getString(name));
        }
        return values;
    }

    @Test
    void connectCallsTheApiOnceAndCreatesTheTableWithInferredTypes() throws Exception {
        try (Connection connection = connect(USERS, 1, "name=users")) {
            assertEquals(1, server.getRequestCount());
            Map<String, String> types = new LinkedHashMap<>();
            ResultSet columns = connection.getMetaData().getColumns(null, null, "users", null);
            while (columns.next()) {
                types.put(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"));
            }
            assertEquals(Map.of("id", "INTEGER", "name", "VARCHAR", "score", "FLOAT", "joined", "DATE",
                    "seen", "TIMESTAMP", "address", "JSON"), types);
        }
    }

    @Test
    void prepareStatementReturnsTheApiRows() throws Exception {
        try (Connection connection = connect(USERS, 2, "name=users")) {
            ResultSet rows = connection.prepareStatement("select name from users order by id").executeQuery();
            assertEquals(List.of("Ada", "Alan"), column(rows, "name"));
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    void createStatementRunsQueriesAndExecute() throws Exception {
        try (Connection connection = connect(USERS, 3, "name=users")) {
            Statement statement = connection.createStatement();
            assertEquals(List.of("Alan"), column(statement.executeQuery("select name from users where score < 9"), "name"));
            assertTrue(statement.execute("select address ->> 'city' as city from users order by id"));
            assertEquals(List.of("London", "Wilmslow"), column(statement.getResultSet(), "city"));
        }
    }

    @Test
    void metadataListsTheTable() throws Exception {
        try (Connection connection = connect(USERS, 1, "name=users")) {
            assertEquals(List.of("users"), column(connection.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
        }
    }

    @Test
    void closeDropsTheConnectionFromTheCacheAndASecondCloseFails() throws Exception {
        Connection connection = connect(USERS, 1, "name=users");
        int cached = ConnectionCache.getConnections().size();
        connection.close();
        assertTrue(connection.isClosed());
        assertEquals(cached - 1, ConnectionCache.getConnections().size());
        assertThrows(DriverException.class, connection::close);
    }

    @Test
    void connectFailsOnADigitInTheNameAnEmptyAnswerOrAnErrorStatus() throws Exception {
        assertTrue(assertThrows(DriverException.class, () -> connect(USERS, 1, "name=users2"))
                .getMessage().contains("numerics"));
        assertEquals("Data is empty", assertThrows(DriverException.class, () -> connect("[]", 1, "name=users")).getMessage());
        server.enqueue(new MockResponse().setResponseCode(503));
        assertTrue(assertThrows(DriverException.class, () -> connect(USERS, 0, "name=users"))
                .getMessage().contains("503"));
    }
}
