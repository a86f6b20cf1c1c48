package com.evrelor.rest;

/**
 * Checked failure whose message is shown to the listener.
 */
public class TransactionException extends Exception{
	private static final long serialVersionUID = 1L;
	public TransactionException(String m) {
		super(m);
	}
}
