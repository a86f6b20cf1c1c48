/*
 * Result listener that is also handed the service once authentication succeeds.
 */
package com.evrelor.rest;

public interface AuthListener<S extends AbstractRestService> extends RequestResultListener{
	public void fireAuthorized(S service);
}
