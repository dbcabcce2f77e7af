/*
 * Declares hooks for the points before a request, on an exception, and after, with before
 * receiving the servlet request and response.
 */
package com.hg.xdoc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server event hook.
 */
public interface ServerListener {
    void before(HttpServletRequest request, HttpServletResponse response) throws Exception;

    void onException(Exception e);

    void after();
}
