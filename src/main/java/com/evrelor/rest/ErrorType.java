/*
 * Three error categories, named for server, client and user causes.
 */
package com.evrelor.rest;

public enum ErrorType {
	SERVER_ERROR,
	CLIENT_ERROR,
	USER_ERROR
}
