/*
 * Base of all results; sendResponse sets the request and processing time before a listener sees
 * one.
 */
package com.evrelor.rest;

public abstract class RestResult {
	public long responseProcessedTime;
	public RestRequest request;
	public abstract boolean isError();
}
