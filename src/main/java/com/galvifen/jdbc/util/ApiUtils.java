/*
 * Two stateless helpers. sanitizeKeys rebuilds a JSON tree with chosen characters in object keys
 * replaced by underscores. createAuthType maps an auth type name from the configuration to an
 * AuthStrategy, falling back to no authentication.
 */
package com.galvifen.jdbc.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.galvifen.jdbc.auth.AuthStrategy;
import com.galvifen.jdbc.auth.BasicAuthStrategy;
import com.galvifen.jdbc.auth.JwtAuthStrategy;
import com.galvifen.jdbc.auth.NoAuthStrategy;

import org.apache.commons.lang3.StringUtils;

/**
 * ApiUtils is a utility class that provides several utility functions
 * like sanitizing keys, creating auth type objects.
 */
public class ApiUtils {

    /**
     * Sanitizes the keys in the JSON node.
     * This function replaces the given special characters in the keys of the JSON node with underscores.
     * If the node is an object, it also sanitizes the keys of all the child nodes.
     * If the node is an array, it sanitizes all the child nodes.
     *
     * @param jsonNode The JSON node to sanitize
     * @param specialChars The special characters to replace in the keys
     * @return The sanitized JSON node
     */
    public static JsonNode sanitizeKeys(final JsonNode jsonNode, final String specialChars) {
        // Builds new object and array nodes, so the input tree is not changed. Scalar values are
        // reused in the new tree rather than copied.
        if (jsonNode.isObject()) {
            ObjectNode objectNode = (ObjectNode) jsonNode;
            // objectNode() creates an empty node from the same node factory as the source.
            ObjectNode sanitizedNode = objectNode.objectNode();

            objectNode.fieldNames().forEachRemaining(key -> {
                JsonNode value = objectNode.get(key);
                String sanitizedKey = key;
                // Each character is replaced on its own. For example, key "first name.x" with
                // specialChars " ." becomes "first_name_x". If two keys sanitize to the same name,
                // such as "a b" and "a.b", set keeps the value that was visited last.
                for (char c : specialChars.toCharArray()) {
                    sanitizedKey = sanitizedKey.replace(Character.toString(c), "_");
                }
                sanitizedNode.set(sanitizedKey, sanitizeKeys(value, specialChars));
            });
            return sanitizedNode;
        } else if (jsonNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) jsonNode;
            ArrayNode sanitizedArrayNode = arrayNode.arrayNode();

            // Arrays keep their order and length. Only objects nested inside them have their keys
            // changed.
            arrayNode.forEach(element -> sanitizedArrayNode.add(sanitizeKeys(element, specialChars)));
            return sanitizedArrayNode;
        } else {
            // Strings, numbers, booleans and JSON null have no keys and are returned as they are.
            return jsonNode;
        }
    }

    /**
     * Creates an authentication object based on the provided auth type.
     * The function returns specific authentication objects depending on the auth type: BasicAuth, JwtAuth, or NoAuth.
     * If the auth type is not specified, a NoAuth object is returned by default.
     *
     * @param authType The authentication type
     * @return The authentication object
     */
    public static AuthStrategy createAuthType(final String authType){
        // No-auth is the default for a blank type and for any name that matches neither constant.
        AuthStrategy auth = new NoAuthStrategy();
        if(StringUtils.isNotBlank(authType)){
            // The match ignores case but not surrounding spaces. "BASIC" and "Jwt" match, while "
            // basic" falls back to no-auth.
            if(authType.equalsIgnoreCase(DriverConstants.BASIC_AUTH)){
                auth= new BasicAuthStrategy();
            } else if(authType.equalsIgnoreCase(DriverConstants.JWT_AUTH)){
                auth = new JwtAuthStrategy();
            }
        }
        return auth;
    }
}
