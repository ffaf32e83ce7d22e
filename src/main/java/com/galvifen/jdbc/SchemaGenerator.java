/*
 * Builds a map from column name to a type name for JSON data, either by parsing a schema the user
 * supplied in the config or by inferring one from sample rows. When the config's schema text is
 * non-blank it is returned as parsed and the data is not inspected. Otherwise the first `sample`
 * array elements, or the lone object, are scanned field by field. Each value is classified as
 * DATE, DATETIME, TEXT, INTEGER, REAL, JSON or BLOB, and columns keep the order they were first
 * seen.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.util.DateUtil;
import com.galvifen.jdbc.util.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaGenerator {

	private static final Logger log = LoggerFactory.getLogger(SchemaGenerator.class);

	private SchemaGenerator() {
	}

	public static Map<String, String> inferSchema(JsonNode jsonNode, ApiConfig config) {
		final String userSchema;

		if (StringUtils.isNotBlank((userSchema = config.getSchema()))) {
			log.debug("Found user defined schema.. skipping dynamic schema generation and ignoring sampling");
			return parseUserSchema(userSchema);
		}

		final String sample = config.getSample();

		// Reached only without a user schema, so sample must then hold a decimal integer; null or
		// non-numeric text throws NumberFormatException here.
		final int parsedSampleSize = Integer.parseInt(sample);

		log.debug("Generating Schema with Sample Size : {}", parsedSampleSize);

		final List<JsonNode> data = new ArrayList<>();

		// The stream keeps only the first n elements; with sample "2" and three rows, rows 0 and 1
		// are scanned, and "0" gives an empty schema.
		if (jsonNode.isArray()) {
			data.addAll(
					StreamSupport.stream(jsonNode.spliterator(), false).limit(parsedSampleSize).collect(Collectors.toList()));
		} else {
			log.debug("Got single object, ignoring sample size");
			data.add(jsonNode);
		}

		final Map<String, String> schema = new LinkedHashMap<>();

		// A field seen in a later row overwrites the earlier type, unless its value there is null,
		// and the LinkedHashMap keeps the column's first-seen position.
		data.forEach(node -> {
			// A row that is not an object has no field names, so array or scalar rows add no
			// columns.
			final Iterator<String> columnNames = node.fieldNames();

			while (columnNames.hasNext()) {
				final String field = columnNames.next();
				final JsonNode element = node.get(field);

				// Stays empty when no branch below matches.
				String type = "";

				if (element.isTextual()) {
					final String text = element.asText();

					// The date test runs first, so text that passes both date tests becomes DATE.
					if (DateUtil.isDate(text)) {
						type = "DATE";
					} else if (DateUtil.isDateTime(text)) {

						type = "DATETIME";
					} else {
						type = "TEXT";
					}
				} else if (element.isIntegralNumber() || element.isBoolean()) {
					type = "INTEGER";
				} else if (element.isFloatingPointNumber()) {
					type = "REAL";
				} else if (JsonUtil.isJson(element.toString())) {
					type = "JSON";
				} else if (element.isObject()) {
					type = "BLOB";
				}

				// Rows {"a":1} then {"a":null} leave a as INTEGER; rows {"a":null} then {"a":"x"}
				// first store a null-derived type, then TEXT replaces it.
				if (!element.isNull() || !schema.containsKey(field)) {
					schema.put(field, type);
				}
			}
		});

		return schema;
	}

	/**
	 * Throws a DriverException, after logging, if the text is not a JSON object. Each value is
	 * read with asText.
	 */
	private static final Map<String, String> parseUserSchema(final String userSchema) {
		// Reuses the mapper held by MapperHolder.INSTANCE instead of building one per call.
		final ObjectMapper mapper = MapperHolder.INSTANCE.mapper;

		final Map<String, String> schemaHolder = new LinkedHashMap<>();

		try {
			final ObjectNode tree = mapper.readValue(userSchema, ObjectNode.class);

			final Iterator<Map.Entry<String, JsonNode>> fields = tree.fields();

			fields.forEachRemaining(f -> {
				final String key = f.getKey();
				// asText turns a number such as 5 into "5", while a nested object or array yields
				// an empty string.
				final String value = f.getValue().asText();

				schemaHolder.put(key, value);
			});

		} catch (JsonProcessingException e) {
			log.error("Error occurred while processing user defined schema. Reason : ", e);
			throw new DriverException("Error occurred while processing user defined schema. Reason : " + e.getOriginalMessage());
		}
		return schemaHolder;
	}
}
