/*
 * Plain mutable pair whose fields both start null and are assigned directly.
 */
package com.galvifen.jdbc.model;

/**
 * The SQL to run on the table and the URL to fetch its data from.
 */
public class ParsedQuery {
    public String query;
    public String url;
}
