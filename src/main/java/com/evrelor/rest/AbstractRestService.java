/*
 * Base for services that send JSON requests as background tasks. A subclass sets a RestConfig and
 * calls sendAuthRequest first. When that task succeeds, AuthRestTask passes the reply to
 * setAuthResponse, which marks the service authenticated and lets sendRequest through. Both send
 * methods build a RestRequest, get a new Transaction from the factory around one shared
 * HttpClient, and start a task that reports to the listener.
 */
package com.evrelor.rest;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractRestService {
	private RestConfig config;
	private Object authResponse;
	private HttpClient httpClient;
	/**
	 * Defaults to HTTP transactions; each request asks it for a new Transaction.
	 */
	private TransactionFactory transactionFactory = new HttpTransactionFactory();
	/**
	 * Volatile because setAuthResponse runs on the task's background thread, while sendRequest
	 * reads the flag on the caller's thread.
	 */
	public volatile boolean authenticated = false;
	
	protected AbstractRestService(){
	}
	
	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public void setTransactionFactory(TransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}

	public void setConfig(RestConfig config){
		this.config = config;
	}
	
	public void setAuthenticated(boolean authenticated){
		this.authenticated = authenticated;
	}
	
	public boolean isAuthenticated(){
		return authenticated;
	}
	
	public RestConfig getConfig(){
		return config;
	}
	
	protected void setAuthResponse(Object authResponse){
		authenticated = true;
		this.authResponse = authResponse;
	}
	
	public Object getAuthResponse() {
		return authResponse;
	}
	
	protected void setHttpClient(HttpClient httpClient){
		this.httpClient = httpClient;
	}
	
	/**
	 * The client is built once, on first use, so config must already be set. The timeout is read
	 * only at that point, so a later setConfig does not change it.
	 */
	public HttpClient getHttpClient(){
		if(httpClient == null){
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, config.timeout);
			httpClient = new DefaultHttpClient(httpParams);
		}
		return httpClient;
	}
	
	/**
	 * Needs no prior authentication. The AuthRestTask it starts marks the service authenticated
	 * only on a result that is not an error.
	 */
	protected RestTask sendAuthRequest(String call, Object requestObject, Class responseClass, Class errorClass, AuthListener listener){
		try{
			RestRequest request = new RestRequest();
			request.call = call;
			request.data = requestObject;
			request.dataResponseClass = responseClass;
			request.errorResponseClass = errorClass;
			
			Transaction transaction = transactionFactory.create(config, getHttpClient());
			AuthRestTask task = new AuthRestTask(transaction, request, listener, this);
			task.execute();
			return task;
			
		}catch(RuntimeException ex){
			// If building or starting the task fails, the listener still gets an error and the
			// caller also gets the exception.
			Log.e("rest", ex.getMessage(), ex);
			RestError error = new RestError("request could not be queued");
			listener.fireResponseError(error);
			throw ex;
		}
	}
	
	protected RestTask sendRequest(Object requestObject, String call, Class responseClass, Class errorClass, RequestResultListener listener){
		// Throws before any listener is called, unlike the failures below, which also notify the
		// listener.
		if(!authenticated){
			throw new RuntimeException("not authenticated");
		}
		try{
			RestRequest request = new RestRequest();
			request.call = call;
			request.data = requestObject;
			request.dataResponseClass = responseClass;
			request.errorResponseClass = errorClass;
			
			Transaction transaction = transactionFactory.create(config, getHttpClient());
			RestTask<RequestResultListener> task = new RestTask<RequestResultListener>(transaction, request, listener);
			task.execute();
			return task;
			
		}catch(RuntimeException ex){
			Log.e("rest", ex.getMessage(), ex);
			RestError error = new RestError("request could not be queued");
			listener.fireResponseError(error);
			throw ex;
		}
	}
}
