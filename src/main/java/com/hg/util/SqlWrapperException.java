/*
 * SQLException carrying a second message, which getCause returns wrapped in a new Exception on
 * each call.
 */
package com.hg.util;

import java.sql.SQLException;

public class SqlWrapperException extends SQLException {

    private String causeMessage;

    public SqlWrapperException(String message, String causeMessage) {
        super(message);
        this.causeMessage = causeMessage;
    }

    public Throwable getCause() {
        return new Exception(causeMessage);
    }

}
