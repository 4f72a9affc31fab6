/*
 * Callback interface that receives the result of an asynchronous task of type T.
 */
package com.jaltatia.aic.csportal.service;

public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result);
}
