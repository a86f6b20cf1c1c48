/*
 * Base for one request's network work. It holds a cancel flag guarded by a lock, and execute calls
 * checkCancelled between its steps. cleanup later removes the lock, so later calls to cancel and
 * wasCancelled use the volatile flag alone.
 */
package com.evrelor.rest;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction {
	private volatile boolean cancel = false;
	protected Lock lock = new ReentrantLock();
	
	
	protected void checkCancelled(){
		try{
			lock.lock();
			// wasCancelled takes the lock again; the reentrant lock lets the same thread do so.
			if(wasCancelled()){
				throw new RuntimeException("transaction cancelled");
			}
		}finally{
			lock.unlock();
		}
	}
	
	public void cancel() {
		// Reads the lock into a local first, so a concurrent cleanup setting the field to null
		// cannot leave this method unlocking null.
		Lock tmpLock = lock;
		if(tmpLock == null){
			cancel = true;
			return;
		}
		try{
			tmpLock.lock();
			cancel = true;
		}finally{
			tmpLock.unlock();
		}
	}
	
	public boolean wasCancelled(){
		Lock tmpLock = lock;
		if(tmpLock == null){
			return cancel;
		}
		try{
			tmpLock.lock();
			return cancel;
		}finally{
			tmpLock.unlock();
		}
	}

	public abstract String execute(String call, String requestJSON) throws Exception;

	/**
	 * Clears the lock, so any checkCancelled call after cleanup throws a NullPointerException;
	 * cancel and wasCancelled then use the flag alone.
	 */
	public synchronized void cleanup() {
		if(lock != null){
			Lock tmpLock = lock;
			try{
				tmpLock.lock();
				lock = null;
			}finally{
				tmpLock.unlock();
			}
		}
	}
}
