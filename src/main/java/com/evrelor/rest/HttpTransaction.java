/*
 * Sends one request as an HTTP POST of URL-encoded form fields and returns the response body as a
 * string. The JSON request is flattened into fields, and cancellation is checked before and after
 * the network call. A network failure becomes a TransactionException whose message the task
 * reports.
 */
package com.evrelor.rest;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpTransaction extends Transaction {
	private RestConfig restConfig;
	private HttpClient httpClient;
	
	public HttpTransaction(RestConfig config, HttpClient client){
		restConfig = config;
		httpClient = client;
	}
	
	public String execute(String call, String requestJSON) throws Exception {
		// Plain concatenation, so urlBase must end with any separator the call needs.
		String urlString = restConfig.urlBase + call;
		
		HttpPost post = new HttpPost(urlString);
		post.setHeader("Accept", "application/json");
		
		List <NameValuePair> formparams = new ArrayList <NameValuePair>();
		JsonParser parser = new JsonParser();
		// The request must serialize to a JSON object whose values are primitives. For example,
		// {"user":"a","n":3} becomes the body user=a&n=3, while a nested object or array makes
		// getAsString throw.
		JsonObject o = (JsonObject) parser.parse(requestJSON);
		for(Map.Entry<String, JsonElement> entry : o.entrySet()){
			formparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getAsString()));
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
		post.setEntity(entity);

		HttpResponse httpResponse;
		// A cancellation throws a RuntimeException outside the try below, so it is not turned into
		// the networking error.
		checkCancelled();
		
		try{
			httpResponse = httpClient.execute(post);
		}catch(Throwable t){
			Log.e("rest", t.getMessage(), t);
			throw new TransactionException("request failed due to networking error");
		}
		checkCancelled();
		
		return EntityUtils.toString(httpResponse.getEntity());
	}
}
