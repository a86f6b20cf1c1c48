/*
 * Runs one request on an AsyncTask background thread. It serializes the payload with Gson, sends
 * it through the Transaction, and turns the reply into a RestResponse or RestError. Every outcome
 * goes through sendResponse, which calls the listener on that background thread;
 * UIThreadResultTransferListener exists to move those calls onto the UI thread. The transaction is
 * cleaned up after the listener returns.
 */
package com.evrelor.rest;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class RestTask<L extends RequestResultListener> extends AsyncTask<Void, Void, RestResult> {

	private L listener;
	private Transaction transaction;
	private RestRequest request;
	
	public RestTask(Transaction transaction, RestRequest request, L listener){
		this.transaction = transaction;
		this.request = request;
		this.listener = listener;
		// Stamped when the task is built. executeRequestTime is stamped when the background work
		// starts, so the gap between them is time spent waiting to run.
		this.request.createRequestTime = System.currentTimeMillis();
	}

	@Override
	protected RestResult doInBackground(Void... params) {
		try{
			Gson gson = new GsonBuilder().create();
			request.executeRequestTime = System.currentTimeMillis();

			String requestString;
			try{
				requestString = gson.toJson(request.data);
			}catch(Throwable t){
				Log.e("rest", t.getMessage(), t);
				RestError error = new RestError("bad request");
				return sendResponse(request, error, listener);
			}

			String responseString;
			try{
				responseString = transaction.execute(request.call, requestString);
			}catch(TransactionException te){
				RestError error = new RestError(te.getMessage());
				return sendResponse(request, error, listener);
			}catch(Throwable t){
				Log.e("rest", t.getMessage(), t);
				RestError error = new RestError("internal error prevented request from finishing");
				return sendResponse(request, error, listener);
			}

			try{	
				Log.d("rest response", responseString);
				RestResponse response = new RestResponse();
				// A reply such as {"success":false,"error":"x"} is parsed with errorResponseClass.
				// Other replies are parsed with dataResponseClass, and a syntax failure there is
				// also treated as an error body.
				if(isError(responseString)){
					Log.d("rest", "received an error response");
					RestError error = new RestError(parseErrorResponse(responseString));
					return sendResponse(request, error, listener);
				}
				response.data = gson.fromJson(responseString, request.dataResponseClass);
				return sendResponse(request, response, listener);
			}catch(JsonSyntaxException t){
				Log.e("rest", t.getMessage(), t);
				RestError error = new RestError(parseErrorResponse(responseString));
				return sendResponse(request, error, listener);
			}		
		}finally{
			// Runs after sendResponse, so the listener has returned before the transaction drops
			// its lock.
			transaction.cleanup();
			transaction = null;
		}
	}
	
	protected RestResult sendResponse(RestRequest request, RestResult response, L listener){
		response.request = request;
		response.responseProcessedTime = System.currentTimeMillis();
		if(!response.isError()){
			listener.fireResponse((RestResponse) response);
		}else{
			listener.fireResponseError((RestError)response);
		}
		return response;
	}

	private Object parseErrorResponse(String responseString) {
		Object o = null;
		try{
			Gson gson = new GsonBuilder().create();
			o = gson.fromJson(responseString, request.errorResponseClass);
		}catch(Throwable t){
			Log.e("rest", t.getMessage(), t);
			// Fallback, so the listener gets a message even when the reply does not parse as
			// errorResponseClass.
			o = "unexepected server response";
		}
		
		return o;
	}
	
	public static class ErrorResult{
		@SerializedName("success")
		public boolean success = true;
		@SerializedName("error")
		public String error;
	}
	
	/**
	 * A missing success field keeps the default true, so only an explicit false counts as an
	 * error. Replies that cannot be read as an object also count as not errors.
	 */
	public boolean isError(String responseString) {
		try{
			Gson gson = new GsonBuilder().create();
			ErrorResult er = gson.fromJson(responseString, ErrorResult.class);
			return !er.success;
		}catch(Throwable t){
			return false;
		}
	}
}
