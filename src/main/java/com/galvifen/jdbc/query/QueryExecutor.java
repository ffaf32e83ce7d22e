/*
 * Runs one query against the configured endpoint and stores what comes back. The target URL is
 * taken straight from the config or built by SQLParser, then rewritten by the character mapping.
 * ApiClient sends it and ResponseParser parses the reply, after which keys may be sanitized and a
 * Groovy transform applied. The result is batch-inserted through the DbSession created with the
 * executor, and the executed query text is returned.
 */
package com.galvifen.jdbc.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvifen.jdbc.ApiClient;
import com.galvifen.jdbc.DbSession;
import com.galvifen.jdbc.ResponseParser;
import com.galvifen.jdbc.model.ParsedQuery;
import com.galvifen.jdbc.config.ApiConfig;
import com.galvifen.jdbc.preexecute.GroovyScriptRunner;
import com.galvifen.jdbc.util.ApiUtils;
import com.galvifen.jdbc.util.JsonUtil;
import com.galvifen.jdbc.util.SQLParser;
import com.galvifen.exception.DriverException;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutor {

	private ApiConfig config;
	private SQLParser sqlParser;
	private DbSession writer;

	private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);

	public QueryExecutor(final ApiConfig config) {
		this.config = config;
		this.sqlParser = new SQLParser(config);
		// One DbSession is created per executor and reused by every execute call.
		this.writer = new DbSession(config, false);
	}

	public final String execute(final String query, final String tableName) {
		ParsedQuery parsedQuery = new ParsedQuery();

		// Parsing is skipped only when both paramsExists and requireTail are false.
		if (!this.config.isParamsExists() && !config.getRequireTail()) {
			log.debug("Skipping parsing..");
			log.debug("Execuring Query {}", query);
			parsedQuery.query = query;
			parsedQuery.url = config.getUrl();
		} else {
			parsedQuery = this.sqlParser.parse(query);
		}

		// Apply character mapping provided by user ( if provided )
		final Map<String, String> characterMapping;

		if ((characterMapping = config.getCharacterMapping()) != null) {
			String url = parsedQuery.url;

			// Each replacement acts on the previous result, so {" ":"%20", "%":"%25"} in that
			// order turns " " into "%2520".
			for (final Map.Entry<String, String> cursor : characterMapping.entrySet()) {
				final String original = cursor.getKey();
				final String mapping = cursor.getValue();

				if (url.contains(original)) {
					url = url.replace(original, mapping);
				}
			}
			parsedQuery.url = url;
		}

		try {
			final ApiClient apiClient = new ApiClient(config);
			final Response response = apiClient.send(parsedQuery.url);

			final ResponseParser responseParser = new ResponseParser(config);

			JsonNode resPayload = responseParser.parse(response);

			String userSpecialCharsOption;

			if ((userSpecialCharsOption = config.getSpecialCharsInKey()) != null) {
				if (!userSpecialCharsOption.isEmpty()) {
					final JsonNode options = JsonUtil.fromJson(userSpecialCharsOption, JsonNode.class);

					// Key sanitizing runs only when replace's text is exactly "true", using the
					// regex text.
					if (options.get("replace").asText().equals("true")) {
						resPayload = ApiUtils.sanitizeKeys(resPayload, options.get("regex").asText());
					}
				}
			}

			// Runs after key sanitizing, so the script sees the renamed keys.
			if (config.getTransformResponse()) {
				final GroovyScriptRunner scriptRunner = new GroovyScriptRunner(config);
				resPayload = scriptRunner.applyTransform(resPayload);
			}
			log.debug("Inserting Data");

			this.writer.insertBatch(tableName, resPayload);
		} catch (IOException e) {
			throw new DriverException(e.getMessage());
		}
		// Returns the original query when parsing was skipped, else the query SQLParser produced.
		return parsedQuery.query;
	}
}
