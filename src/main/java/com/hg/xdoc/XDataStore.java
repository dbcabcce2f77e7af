package com.hg.xdoc;

/**
 * Reads and writes stored data text.
 */
public interface XDataStore {
    /**
     * Both operations may throw any exception, which callers must handle.
     */
    String read(String key) throws Exception;

    void write(String key, String value) throws Exception;
}
