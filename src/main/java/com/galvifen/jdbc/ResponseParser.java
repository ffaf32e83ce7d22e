/*
 * Turns an HTTP answer into the JSON node holding its records, closing the answer in every case.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;

import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads an API answer as JSON and picks the node that holds the records.
 */
public class ResponseParser {

    private final ApiConfig config;

    public ResponseParser(ApiConfig config) {
        this.config = config;
    }

    /**
     * A non-2xx answer is a DriverException naming the status. dataPath, when set, names the
     * records' node as field names separated by dots, e.g. data.items.
     */
    public JsonNode parse(Response response) throws IOException {
        // Try-with-resources closes the response on success, on the status error and on a JSON
        // read failure alike.
        try (response) {
            if (!response.isSuccessful()) {
                throw new DriverException("API call failed with status " + response.code() + " " + response.message());
            }
            JsonNode node = MapperHolder.INSTANCE.mapper.readTree(response.body().string());
            if (StringUtils.isNotBlank(config.getDataPath())) {
                for (String field : config.getDataPath().split("\\.")) {
                    // path never returns null, because a missing field gives a missing node, so a
                    // wrong dataPath yields a missing node rather than an exception. For example,
                    // {"data":{"items":[...]}} with data.items gives the array.
                    node = node.path(field);
                }
            }
            return node;
        }
    }
}
