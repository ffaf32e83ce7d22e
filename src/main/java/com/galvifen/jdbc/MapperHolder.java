/*
 * An enum constant gives a single ObjectMapper that all JSON-reading code reuses.
 */
package com.galvifen.jdbc;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the one ObjectMapper that the driver shares.
 */
public enum MapperHolder {
    INSTANCE;

    public final ObjectMapper mapper = new ObjectMapper();
}
