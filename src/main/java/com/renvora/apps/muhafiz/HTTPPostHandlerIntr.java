/*
 * Sets the contract for posting key/value parameters to a URL and turning a response stream into
 * text; HTTPPostHandler implements it.
 */
package com.renvora.apps.muhafiz;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

public interface HTTPPostHandlerIntr {
	String sendHTTPRequest(List<URLParamVO> urlParams, String webserviceURL) throws IOException, JSONException;
	StringBuilder inputStreamToString(InputStream is) throws IOException;
}
