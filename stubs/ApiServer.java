// A stand-in for the REST API that the HTTP driver calls; not part of the drivers.
// Run: java -cp "target/dependency/*" stubs/ApiServer.java PORT DATA_DIR
// GET /NAME answers DATA_DIR/NAME.json; where it holds an array, each query parameter with a value
// keeps only the records whose field of that name has that text value. POST answers the JSON body
// it received. One line a request is printed: method, path with query, Authorization header.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        System.out.println("Stand-in REST API on http://localhost:" + port + "/ serving " + dataDir);
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + exchange.getRequestURI() + " Authorization: "
                + exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] body;
        int status = 200;
        if ("POST".equals(method)) {
            body = exchange.getRequestBody().readAllBytes();
        } else {
            Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1) + ".json");
            if (Files.isRegularFile(file)) {
                body = MAPPER.writeValueAsBytes(filter(MAPPER.readTree(file.toFile()), exchange.getRequestURI().getRawQuery()));
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonNode filter(JsonNode data, String query) {
        if (!data.isArray() || query == null) {
            return data;
        }
        ArrayNode kept = MAPPER.createArrayNode();
        for (JsonNode record : data) {
            boolean matches = true;
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length == 2 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
                String field = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8);
                if (!value.isEmpty() && !value.equals(record.path(field).asText())) {
                    matches = false;
                }
            }
            if (matches) {
                kept.add(record);
            }
        }
        return kept;
    }
}
