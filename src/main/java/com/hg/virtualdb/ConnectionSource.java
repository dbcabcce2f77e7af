package com.hg.virtualdb;

import com.hg.util.HgException;

import java.sql.Connection;

/**
 * A last source of named JDBC connections for ConnectionResolver.
 */
public interface ConnectionSource {

    /**
     * Opens the connection known under name. A failure comes as HgException.
     */
    Connection connect(String name) throws HgException;

    /**
     * Frees whatever the source holds.
     */
    void release();
}
