/*
 * Task for the authentication request: on a successful result, it stores the reply data on the
 * service before passing the result on.
 */
package com.evrelor.rest;

import android.util.Log;

public class AuthRestTask extends RestTask<AuthListener> {
	private AbstractRestService service;
	
	public AuthRestTask(Transaction transaction, RestRequest request, AuthListener listener, AbstractRestService service) {
		super(transaction, request, listener);
		this.service = service;
	}
	
	@Override
	protected RestResult sendResponse(RestRequest request, RestResult response, AuthListener listener) {
		try{
			// The service is marked authenticated and fireAuthorized is called before
			// fireResponse, so the listener sees the authorized service first. If either step
			// throws, the listener gets an error result instead.
			if(!response.isError()){
				service.setAuthResponse(((RestResponse)response).data);
				listener.fireAuthorized(service);
			}
			return super.sendResponse(request, response, listener);
		}catch(Throwable t){
			Log.e("rest", t.getMessage(), t);
			return super.sendResponse(request, new RestError("client error occurred when processing valid authentication"), listener);
		}finally{
			service = null;
		}
	}
}
