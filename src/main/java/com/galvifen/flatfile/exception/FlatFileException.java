/*
 * Unchecked error of the flat-file side, such as an unsupported extension or an unreadable config
 * file, optionally carrying its cause.
 */
package com.galvifen.flatfile.exception;

/**
 * Unchecked failure of the flat-file driver.
 */
public class FlatFileException extends RuntimeException {

    public FlatFileException(String message) {
        super(message);
    }

    public FlatFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
