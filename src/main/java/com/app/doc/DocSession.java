/*
 * Declares a document session driven by servlet requests: it takes raw bytes, handles a request
 * and response, reads named parameters as strings, ints or doubles with defaults, loads from a
 * path, saves, resets, and reports its name, base path, content type and output path.
 */
package com.app.doc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DocSession {
	
	void setData(byte[] data);

	void handleRequest(HttpServletRequest request, HttpServletResponse response);
	
	String getParameter(String key);
	
	String getStringOr(String key, String defaultValue);
	
	int getIntOr(String key, int defaultValue);
	
	double getDoubleOr(String key, double defaultValue);
	
	HashMap getParameters();
	
	String getBasePath();
	
	String getName();
	
	void load(String path) throws Exception;
	
	void save() throws Exception;
	
	String getContentType();

	void reset();

	String getOutputPath();
	
}
