/*
 * Callbacks for a request's outcome; sendResponse calls one of the two for each result.
 */
package com.evrelor.rest;

public interface RequestResultListener {
	public void fireResponse(RestResponse response);

	public void fireResponseError(RestError error);
}
