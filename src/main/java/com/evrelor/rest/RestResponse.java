/*
 * Successful result holding the reply parsed into the request's response class.
 */
package com.evrelor.rest;

public class RestResponse<D> extends RestResult{
	public D data;

	@Override
	public boolean isError() {
		return false;
	}
}
