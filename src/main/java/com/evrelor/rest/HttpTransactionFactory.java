/*
 * Default factory that makes a new HttpTransaction for each request, around the given client.
 */
package com.evrelor.rest;

import org.apache.http.client.HttpClient;

public class HttpTransactionFactory extends TransactionFactory {

	@Override
	public Transaction create(RestConfig restConfig, HttpClient httpClient) {
		return new HttpTransaction(restConfig, httpClient);
	}

}
