/*
 * Both fields are public and are set together by the one constructor, without checks or copies.
 */
package com.galvifen.jdbc.model;

/**
 * A FROM clause split into the table name and the tail written between backticks.
 */
public class TableClause {
    public String tableName;
    public String whereClause;

    public TableClause(String tableName, String whereClause) {
        this.tableName = tableName;
        this.whereClause = whereClause;
    }
}
