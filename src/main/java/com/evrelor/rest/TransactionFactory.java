package com.evrelor.rest;

import org.apache.http.client.HttpClient;

/**
 * Lets the transport be swapped, for example in tests.
 */
public abstract class TransactionFactory {
	public abstract Transaction create(RestConfig restConfig, HttpClient httpClient);
}
