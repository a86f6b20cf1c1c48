/*
 * One request's call path, payload, reply classes, and timestamps that RestTask fills in.
 */
package com.evrelor.rest;

public class RestRequest<D,R> {
	protected String method = "POST";
	protected String call;
	protected Class<R> dataResponseClass;
	protected Class errorResponseClass;
	protected D data;
	protected long createRequestTime;
	protected long executeRequestTime;
}
