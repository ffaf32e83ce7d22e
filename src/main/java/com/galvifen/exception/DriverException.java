/*
 * Unchecked error of the HTTP side; extending RuntimeException lets it pass through methods that
 * declare no throws clause.
 */
package com.galvifen.exception;

/**
 * Unchecked failure of the HTTP driver.
 */
public class DriverException extends RuntimeException {

    public DriverException(String message) {
        super(message);
    }

    public DriverException(Throwable cause) {
        super(cause);
    }
}
