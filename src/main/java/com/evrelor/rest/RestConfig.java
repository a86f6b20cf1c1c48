/*
 * Settings for requests: the URL prefix joined to every call, and a connection timeout in
 * milliseconds.
 */
package com.evrelor.rest;

public class RestConfig {
	public String urlBase;
	public int timeout = 30000;
}
