/*
 * Logging contract with debug, error, info and warn string messages.
 */
package com.hg.util;

public interface LogSink {
    void debug(String x);

    void error(String x);

    void info(String x);

    void warn(String x);
}
