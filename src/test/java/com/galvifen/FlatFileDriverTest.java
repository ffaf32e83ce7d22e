/*
 * Opens flat-file connections through DriverManager over files written to a per-test temporary
 * folder, then checks the resulting table by querying it. The tests cover JSON, CSV and Parquet
 * files, folders read as one table, the layering of config file and connection properties, list
 * and map reader options, and the persistent strategy. They also cover user-supplied read
 * functions, DuckDB URLs handed straight through, and connection failures.
 */
package com.galvifen;

import com.galvifen.flatfile.exception.FlatFileException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class FlatFileDriverTest {

    static final String PEOPLE = "id,name\n1,Ada\n2,Alan\n";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** The first column of the query's rows. */
    static List<String> values(Connection connection, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        ResultSet rows = connection.createStatement().executeQuery(sql);
        while (rows.next()) {
            // getString turns every type into text, so numbers compare as strings such as 42.
            values.add(rows.getString(1));
        }
        return values;
    }

    static List<String> names(Connection connection, String table) throws Exception {
        // order by id fixes the row order, which SQL does not otherwise promise.
        return values(connection, "select name from " + table + " order by id");
    }

    Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void csvFileIsATable() throws Exception {
        Path csv = write("people.csv", PEOPLE);
        // tableName in the query replaces the default name people taken from the file name.
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + csv + "?tableName=people")) {
            assertEquals(List.of("Ada", "Alan"), names(connection, "people"));
        }
    }

    @Test
    void jsonAndParquetFilesAreTables() throws Exception {
        Path json = write("people.json", "[{\"id\":1,\"name\":\"Ada\"},{\"id\":2,\"name\":\"Alan\"}]");
        Path parquet = dir.resolve("people.parquet");
        // With no tableName the table is people, from people.json; COPY then writes it as Parquet
        // for the second connection to read.
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + json)) {
            assertEquals(List.of("Ada", "Alan"), names(connection, "people"));
            connection.createStatement().execute("COPY people TO '" + parquet + "' (FORMAT PARQUET)");
        }
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + parquet + "?tableName=stored")) {
            assertEquals(List.of("Ada", "Alan"), names(connection, "stored"));
        }
    }

    @Test
    void folderOfCsvFilesIsOneTable() throws Exception {
        Files.createDirectories(dir.resolve("parts"));
        write("parts/a.csv", "id,name\n1,Ada\n");
        write("parts/b.csv", "id,name\n2,Alan\n");
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + dir.resolve("parts") + "?extension=csv")) {
            assertEquals(List.of("Ada", "Alan"), names(connection, "parts"));
        }
    }

    @Test
    void configFileOptionsApplyAndConnectionPropertiesOverrideThem() throws Exception {
        Path csv = write("people.csv", PEOPLE);
        // header=false turns the header line into a data row with generated column names, so
        // column1 yields name before Ada and Alan.
        write("people.properties", "tableName=lines\nconfig={\"header\":false}\n");
        Properties properties = new Properties();
        properties.setProperty("connection.property.files.path", dir.toString());
        String url = "jdbc:flatfile:" + csv + "?configPath=people.properties";
        try (Connection connection = DriverManager.getConnection(url, properties)) {
            assertEquals(List.of("name", "Ada", "Alan"), values(connection, "select column1 from lines"));
        }
        // The file already named the table lines, yet the test expects chosen, so this connection
        // property must win over the file.
        properties.setProperty("tableName", "chosen");
        try (Connection connection = DriverManager.getConnection(url, properties)) {
            assertEquals(List.of("name", "Ada", "Alan"), values(connection, "select column1 from chosen"));
        }
    }

    @Test
    void configListAndMapValuesBindAsReaderOptions() throws Exception {
        Path csv = write("planets.csv", "planet;moons\nEarth;1\n");
        String url = "jdbc:flatfile:" + csv + "?config=";
        // types binds as the VARCHAR array ['VARCHAR','BIGINT'], so moons reads as BIGINT.
        try (Connection connection = DriverManager.getConnection(url + "{\"delim\":\";\",\"types\":[\"VARCHAR\",\"BIGINT\"]}")) {
            assertEquals(List.of("BIGINT"), values(connection, "select typeof(moons) from planets"));
        }
        Path people = write("people.csv", "name;zeta;alpha;city\nAda;5;1.5;Paris\n");
        String columns = "{\"name\":\"VARCHAR\",\"zeta\":\"BIGINT\",\"alpha\":\"DOUBLE\",\"city\":\"VARCHAR\"}";
        // columns binds as a struct of VARCHAR fields naming each column's type, which gives zeta
        // the type BIGINT.
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + people + "?config={\"delim\":\";\",\"header\":true,\"columns\":" + columns + "}")) {
            assertEquals(List.of("BIGINT"), values(connection, "select typeof(zeta) from people"));
        }
    }

    @Test
    void persistentStrategyKeepsTheTableInADuckdbFile() throws Exception {
        Path csv = write("people.csv", PEOPLE);
        Path store = Files.createDirectories(dir.resolve("store"));
        String url = "jdbc:flatfile:" + csv + "?strategy=persistent&persistentLocation=" + store;
        // Closing without querying is enough; the table is then read back from the session's
        // .duckdb file through plain DuckDB.
        DriverManager.getConnection(url).close();
        try (var files = Files.list(store)) {
            Path file = files.filter(f -> f.toString().endsWith(".duckdb")).findFirst().orElseThrow();
            try (Connection connection = DriverManager.getConnection("jdbc:duckdb:" + file)) {
                assertEquals(List.of("Ada", "Alan"), names(connection, "people"));
            }
        }
    }

    @Test
    void functionsReadAnExtensionTheDriverDoesNotKnow() throws Exception {
        Path txt = write("people.txt", PEOPLE);
        Properties properties = new Properties();
        // functions maps the unknown txt extension to read_csv, on top of the driver's defaults.
        properties.setProperty("functions", "{\"txt\":\"read_csv\"}");
        try (Connection connection = DriverManager.getConnection("jdbc:flatfile:" + txt, properties)) {
            assertEquals(List.of("Ada", "Alan"), names(connection, "people"));
        }
    }

    @Test
    void duckdbUrlsAreHandedToDuckdb() throws Exception {
        // connect is called directly with a DuckDB URL and must return a working DuckDB
        // connection.
        try (Connection connection = new FlatFileDriver().connect("jdbc:duckdb:", new Properties())) {
            assertEquals(List.of("42"), values(connection, "select 42"));
        }
    }

    @Test
    void missingFileOrUnknownExtensionFails() throws Exception {
        // A path that does not exist fails, and an unmapped extension fails with a message naming
        // it, as in Unsupported file extension: xyz.
        assertThrows(FlatFileException.class, () -> DriverManager.getConnection("jdbc:flatfile:" + dir.resolve("none.csv")));
        Path unknown = write("people.xyz", PEOPLE);
        assertTrue(assertThrows(FlatFileException.class, () -> DriverManager.getConnection("jdbc:flatfile:" + unknown))
                .getMessage().contains("xyz"));
    }
}
