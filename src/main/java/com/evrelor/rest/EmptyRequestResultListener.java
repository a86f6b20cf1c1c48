/*
 * Listener that ignores both kinds of result, for callers that need no callback.
 */
package com.evrelor.rest;

public class EmptyRequestResultListener implements RequestResultListener{

	@Override
	public void fireResponse(RestResponse response) {
	}

	@Override
	public void fireResponseError(RestError error) {
	}
}
