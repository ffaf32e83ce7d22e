/*
 * Splits a SELECT into the SQL to run locally and the REST URL to call. The table name is
 * normalized, and a tail written in backticks after it is mapped character by character and
 * appended to the base URL. WHERE equality conditions on columns listed in the config's params
 * become URL query parameters and are removed from the SQL. The remaining conditions are rebuilt
 * and parsed again. A sub query in FROM is parsed recursively, and its processed text is put back
 * into the outer query.
 */
package com.galvifen.jdbc.util;

import com.galvifen.exception.DriverException;
import com.galvifen.jdbc.model.ParsedQuery;
import com.galvifen.jdbc.model.TableClause;
import com.galvifen.jdbc.config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.StringProvider;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLParser is a class responsible for parsing SQL queries and applying transformations based on the provided configuration.
 */
public class SQLParser {
    private static final Logger log = LoggerFactory.getLogger(SQLParser.class);

    /** Instance of the driver configuration */
    private ApiConfig config;

    /**
     * Constructs a new instance of SQLParser with the given driver configuration.
     *
     * @param config Driver configuration
     */
    public SQLParser(final ApiConfig config){
        this.config = config;
    }

    /**
     * Parses and transforms a given SQL query based on the configuration.
     *
     * @param sqlQuery The SQL query to parse and transform
     * @return ParsedQuery containing the transformed SQL query and the generated URL
     * @throws DriverException if the SQL query cannot be parsed
     */
    public ParsedQuery parse(final String sqlQuery) {
        ParsedQuery parsedQuery = new ParsedQuery();
        try {
            final CCJSqlParser ccjSqlParser = new CCJSqlParser(new StringProvider(sqlQuery));

            // Parse errors surface as ParseException, which the handler below turns into a
            // DriverException.
            final var stmt = ccjSqlParser.Statement();

            if(!(stmt instanceof Select)){
                // For anything other than SELECT, the ParsedQuery is returned without query or url
                // being set by this method.
                return parsedQuery;
            }
            Select select = (Select) stmt;

            // Only a plain SELECT body is handled here.
            PlainSelect selectBody = (PlainSelect) select.getSelectBody();
            final String originalQuery = selectBody.toString();
            log.debug("Original Query {}", originalQuery);
            final FromItem fromItem= selectBody.getFromItem();

            String fromClause = fromItem.toString();

            // A FROM item that starts with "(" is treated as a sub query. For "(SELECT * FROM t)
            // x", the text up to the last ")" gives "(SELECT * FROM t)".
            if(fromClause.startsWith("(")) {
                log.debug("Found sub query");
                // handle subqueries
                final String subQuery = fromClause.substring(0, fromClause.lastIndexOf(")")+1);
                // The outer text holds a placeholder while the inner query is processed, and the
                // processed inner text replaces the placeholder afterwards. This path returns
                // before the WHERE handling below, so the URL comes only from the inner query and
                // the outer WHERE stays as written.
                String processedQuery = originalQuery.replace(subQuery,"{subQuery}");
                log.debug("Processing SubQuery : {}", subQuery);
                parsedQuery = parse(subQuery);
                processedQuery= processedQuery.replace("{subQuery}",parsedQuery.query);
                log.debug("Process Query : {}", processedQuery);
                parsedQuery.query = processedQuery;
                return parsedQuery;
            }

            TableClause tableClause = extractTableAndWhere(fromClause);

            if(fromItem instanceof Table){
                // The name is split on whitespace. "orders o" gives table "orders" with alias "o".
                // Only a two-word form sets an alias.
                final String[] tableInfo = tableClause.tableName.split("\\s");
                Table table = new Table();
                table.setName(tableInfo[0]);

                if(tableInfo.length == 2){
                    table.setAlias(new Alias(tableInfo[1]));
                }
                // Replacing the FROM item removes the backtick tail from the generated SQL.
                selectBody.setFromItem(table);
            }

            final StringBuilder newUrl = new StringBuilder(this.config.getUrl());
            // The tail is appended after the base URL as mapped, with no separator added between
            // them.
            newUrl.append(replaceCharacters(tableClause.whereClause));

            applyWhereClause(newUrl, selectBody);
            // Trailing "?" and "&" are removed. They are left behind when no parameter follows, or
            // when appendParameterToUrl skipped a duplicate pair but still added the separator.
            String url = newUrl.toString().replaceAll("[&?]+$", "");
            String str = selectBody.toString();

            log.debug("Generated URL ::  {}", url);
            log.debug("Generated Query :: {}", str);
            parsedQuery.query = str;
            parsedQuery.url = url;
           return parsedQuery;

        } catch (ParseException jsqlParserException) {
            log.error("An error occurred ", jsqlParserException);
            throw new DriverException(jsqlParserException.getMessage());
        }
    }

    /**
     * Applies the Where clause to the URL and modifies the SQL query.
     *
     * @param url The URL to append where clause
     * @param selectBody The PlainSelect object (SELECT statement)
     */
    private void applyWhereClause(final StringBuilder url, final PlainSelect selectBody) {
        final Expression expression = selectBody.getWhere();
        if(Objects.isNull(expression))
            return;
        final List<String> params = this.config.getParams();
        // With no params configured, the WHERE clause is kept as written and the URL gets no query
        // string.
        if(params.isEmpty())
            return;
        // Starts as false, meaning no parameter has been added yet. It is an AtomicBoolean because
        // the lambda below needs an effectively final holder.
        final AtomicBoolean firstWhereClause = new AtomicBoolean();
        // Keys are normalized by JsonUtil, while values keep their quotes. For example, "status =
        // 'open'" gives value "'open'".
        final Map<String, String> parameters = getWhereFilters(expression.toString());

        // The filters are in a HashMap, so the order of parameters in the URL is not fixed.
        parameters.forEach((k, v)->{
            if(params.contains(k)){
                appendParameterToUrl(k,v,firstWhereClause, url);
            }
        });
        // This split ignores case and needs whitespace around AND. getWhereFilters splits only on
        // upper-case AND.
        final String[] andParts = expression.toString().split("(?i)\\s+(and)\\s+");
        final Map<String, String> conditions = new LinkedHashMap<>();
        final List<String> orConditions = new ArrayList<>();

        for (final String part : andParts) {
            // A part with an OR between conditions, or with no "=" (e.g. id > 1), is kept as it is.
            if (!part.matches("(?s).*\\sOR\\s.*") && part.contains("=")) {
                // Only the first "=" is used. For example, "city = 'Paris'" gives name "city" and
                // value "'Paris'".
                final String[] equalSides = part.split("=", 2);
                final String parameterName = equalSides[0].strip();
                final String value = equalSides[1].strip();
                // Conditions on a listed param are left out of the rebuilt SQL, because they go to
                // the URL instead.
                if (!params.contains(parameterName)) {
                    // LinkedHashMap keeps the order of the conditions. A repeated column keeps
                    // only its last value, so "a = 1 AND a = 2" becomes "a=2".
                    conditions.put(parameterName, value);
                }
            } else {
                orConditions.add(part);
            }
        }
        final StringBuilder newWhereClause = new StringBuilder();
        final AtomicInteger conditionNumber = new AtomicInteger();
        // Equality conditions come first and the kept parts follow, all joined with AND. For
        // example, with params [page], "id = 5 AND (x = 1 OR y = 2) AND page = 3" becomes "id=5
        // AND (x = 1 OR y = 2)" in SQL and "?page=3" in the URL, assuming normalizeKey leaves
        // "page" unchanged.
        conditions.forEach((key, value)->{
            if(conditionNumber.get() > 0){
                newWhereClause.append(" AND ");
            }
            newWhereClause.append(key).append("=").append(value);
            conditionNumber.getAndIncrement();
        });
        orConditions.forEach(condition -> {
            if(newWhereClause.length() > 0){
                newWhereClause.append(" AND ");
            }
            newWhereClause.append(condition);
        });
        try {
            String whereClause = newWhereClause.toString();
            // When every condition moved to the URL, the WHERE clause is removed entirely.
            if(whereClause.isEmpty()){
                selectBody.setWhere(null);
                return;
            }
            // Reparsing the rebuilt text turns it back into an expression tree. Text that does not
            // parse becomes a DriverException.
            selectBody.setWhere(CCJSqlParserUtil.parseCondExpression(whereClause));
        } catch (JSQLParserException e) {
            log.error("Error occurred while parsing Where condition. Reason : {}", e.getMessage());
            throw new DriverException(e.getMessage());
        }
    }

    /**
     * Extracts and returns the WHERE filters from the provided where clause.
     *
     * @param where The WHERE clause string
     * @return A map containing the WHERE filters
     */
    private Map<String, String> getWhereFilters(String where) {
        final Map<String, String> whereFilters = new HashMap<>();
        // Matches only upper-case "AND", with optional whitespace around it.
        String[] filters = where.split("\\s*AND\\s*");

        for (String filter : filters) {
            String[] keyValuePair = filter.split("\\s*=\\s*");
            // Only parts that split into exactly two sides on "=" become filters. OR groups and
            // comparisons without "=" are skipped.
            if (keyValuePair.length == 2) {
                String key = keyValuePair[0].trim().replace(" ","");
                // All spaces are removed, including those inside quoted values, so 'new york'
                // becomes 'newyork'.
                String value = keyValuePair[1].trim().replace(" ","");
                whereFilters.put(JsonUtil.normalizeKey(key),value);
            }
        }
        return whereFilters;
    }

    /**
     * Extracts the table name and the tail enclosed in backticks from the provided FROM clause.
     *
     * @param str The FROM clause string.
     * @return A TableClause object containing the table name and the tail.
     */
    private TableClause extractTableAndWhere(final String str){
        final String tableName;
        String whereClause = "";
        // A backtick tail is used only when requireTail is on. For "items `v1/list`", the name
        // becomes "items", with the space before the backtick dropped, and the tail becomes
        // "v1/list".
        if(str.contains("`") && this.config.getRequireTail()){
            tableName = str.substring(0,str.indexOf("`") -1);
            whereClause = str.substring(str.indexOf("`")+1, str.lastIndexOf("`"));
        } else {
            tableName = JsonUtil.normalizeTableName(str);
        }
        // The name is normalized again here, so the else branch normalizes it twice.
        return new TableClause(JsonUtil.normalizeTableName(tableName), whereClause);
    }

    /**
     * Appends the provided parameter pair to the URL.
     *
     * @param key The parameter key
     * @param value The parameter value
     * @param isFirst Whether a parameter has already been added or not
     * @param url The URL to which the parameter is appended
     */
    private void appendParameterToUrl(final String key, final String value, final AtomicBoolean isFirst,final StringBuilder url) {
        // The first parameter gets "?" and each later one gets "&".
        if(!isFirst.get()) {
            url.append("?");
            isFirst.set(true);
        } else{
            url.append("&");
        }
        final String keyValuePair = key+"="+value;
        // A pair already present in the URL, for example from the tail, is not added again. The
        // separator before it has already been written, though.
        if(url.indexOf(keyValuePair) == -1) {
            url.append(keyValuePair);
        }
    }

    /**
     * Replaces special characters in the given input string based on the provided configuration.
     *
     * @param input The input string to process
     * @return The input string with special characters replaced
     */
    private String replaceCharacters(final String input){
        // An empty tail returns at once, so a missing tail never touches the character mapping.
        if(input.isEmpty())
            return input;
        final Map<String, String> specialCharConfig = this.config.getCharacterMapping();
        if(specialCharConfig == null)
            return input;
        var newInput = input;
        // Mappings apply in the map's iteration order, and each one replaces every occurrence. A
        // later mapping can act on text produced by an earlier one. For example, the mapping " "
        // to "%20" turns tail "a b" into "a%20b".
        for(final Map.Entry<String, String> entry : specialCharConfig.entrySet()){
            final String searchChar = entry.getKey();
            final String newChar = entry.getValue();
            if(newInput.contains(searchChar)){
              newInput = newInput.replace(searchChar, newChar);
            }
        }
        return newInput;
    }
}
