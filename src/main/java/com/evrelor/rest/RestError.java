/*
 * Error result carrying either a message string or an object parsed from the server's error reply.
 */
package com.evrelor.rest;

public class RestError extends RestResult{
	public Object restError;
	
	public RestError(Object errorMessage){
		restError = errorMessage;
	}
	
	public String getMessage(){
		return restError.toString();
	}

	@Override
	public boolean isError() {
		return true;
	}	
}
