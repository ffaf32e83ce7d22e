/*
 * Drives the HTTP JDBC driver against the mock server that MockApiTest sets up. The tests check
 * how many API calls each step makes, the column types inferred from JSON records, query results
 * through both statement kinds, null handling, metadata and closing, and the errors that connect
 * raises.
 */
package com.galvifen;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.ConnectionCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpDriverTest extends MockApiTest {

    @Test
    void connectCallsTheApiOnceAndCreatesTheTableWithInferredTypes() throws Exception {
        // Connecting alone makes one request; the expected types include DATE and TIMESTAMP for
        // date text and JSON for the address object.
        try (Connection connection = connect(USERS, 1, "name=users")) {
            assertEquals(1, server.getRequestCount());
            assertEquals(Map.of("id", "BIGINT", "name", "VARCHAR", "score", "DOUBLE", "joined", "DATE",
                    "seen", "TIMESTAMP", "address", "JSON"), columnTypes(connection));
        }
    }

    @Test
    void prepareStatementReturnsTheApiRows() throws Exception {
        try (Connection connection = connect(USERS, 2, "name=users")) {
            // Running the prepared statement makes a second request, so each query refetches the
            // API.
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
            // execute returns true for a query, and ->> extracts the city as text from the JSON
            // address column.
            assertTrue(statement.execute("select address ->> 'city' as city from users order by id"));
            assertEquals(List.of("London", "Wilmslow"), column(statement.getResultSet(), "city"));
        }
    }

    @Test
    void aNullInALaterRecordKeepsTheColumnsType() throws Exception {
        // The nulls in the second record leave name as VARCHAR and age numeric, so age 30 reads
        // back as 30.
        try (Connection connection = connect("[{\"id\":1,\"name\":\"Ada\",\"age\":30},{\"id\":2,\"name\":null,\"age\":null}]",
                3, "name=users")) {
            Statement statement = connection.createStatement();
            assertEquals(Arrays.asList("Ada", null), column(statement.executeQuery("select name from users order by id"), "name"));
            assertEquals(Arrays.asList("30", null), column(statement.executeQuery("select age from users order by id"), "age"));
        }
    }

    @Test
    void aNullInAnEarlierRecordIsSqlNull() throws Exception {
        // Nulls in the first record still read back as SQL null, and the later values keep their
        // text, Bob and 41.
        try (Connection connection = connect("[{\"id\":1,\"name\":null,\"age\":null},{\"id\":2,\"name\":\"Bob\",\"age\":41}]",
                3, "name=users")) {
            Statement statement = connection.createStatement();
            assertEquals(Arrays.asList(null, "Bob"), column(statement.executeQuery("select name from users order by id"), "name"));
            assertEquals(Arrays.asList(null, "41"), column(statement.executeQuery("select age from users order by id"), "age"));
        }
    }

    @Test
    void largeIntegersAndDecimalsKeepTheirValues() throws Exception {
        // 1700000000000 exceeds the int range, so ms must be stored as a 64-bit integer, and
        // 123456.789 must come back exactly as a double.
        try (Connection connection = connect("[{\"id\":1,\"price\":123456.789,\"ms\":1700000000000},{\"id\":2,\"price\":0.1,\"ms\":5}]",
                2, "name=users")) {
            ResultSet rows = connection.createStatement().executeQuery("select price, ms from users order by id");
            assertTrue(rows.next());
            assertEquals(123456.789, rows.getDouble("price"));
            assertEquals(1700000000000L, rows.getLong("ms"));
        }
    }

    @Test
    void metadataListsTheTable() throws Exception {
        try (Connection connection = connect(USERS, 1, "name=users")) {
            // Metadata goes through the session's DuckDB connection, whose only table is users.
            assertEquals(List.of("users"), column(connection.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
        }
    }

    @Test
    void closeDropsTheConnectionFromTheCacheAndASecondCloseFails() throws Exception {
        Connection connection = connect(USERS, 1, "name=users");
        // The cache size is taken before closing, to show that close removes exactly one cached
        // connection.
        int cached = ConnectionCache.getConnections().size();
        connection.close();
        assertTrue(connection.isClosed());
        assertEquals(cached - 1, ConnectionCache.getConnections().size());
        // A second close is expected to throw DriverException.
        assertThrows(DriverException.class, connection::close);
    }

    @Test
    void connectFailsOnADigitInTheNameAnEmptyAnswerOrAnErrorStatus() throws Exception {
        // A digit in the table name is rejected with a message mentioning numerics.
        assertTrue(assertThrows(DriverException.class, () -> connect(USERS, 1, "name=users2"))
                .getMessage().contains("numerics"));
        // An empty JSON array gives exactly the message Data is empty.
        assertEquals("Data is empty", assertThrows(DriverException.class, () -> connect("[]", 1, "name=users")).getMessage());
        // The queued 503 is the answer the failing connect receives, and ResponseParser's message
        // carries that status code.
        server.enqueue(new MockResponse().setResponseCode(503));
        assertTrue(assertThrows(DriverException.class, () -> connect(USERS, 0, "name=users"))
                .getMessage().contains("503"));
    }
}
