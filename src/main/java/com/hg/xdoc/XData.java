/*
 * Interface for a named data source configured by a string, which lists its objects and returns a
 * model map or a data list by name and parameters.
 */
package com.hg.xdoc;

import java.util.List;
import java.util.Map;

/**
 * Data source.
 */
public interface XData {
    String KEY_ID = "id";
    String KEY_NAME = "name";
    String KEY_TYPE = "type";

    String getName();

    void init(String config);

    List object() throws Exception;

    Map model(String name, Map params) throws Exception;

    List data(String name, Map params) throws Exception;
}
