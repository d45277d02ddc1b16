/*
 * Runs one HTTP request as a Callable that returns the raw response bytes. It chooses a GET or a
 * form POST depending on whether a params map was given.
 */
package com.sylera.sdk;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 请求Callable
 *
 */
final class RequestCallable implements Callable<byte[]>{
	private String url;
	private Map<String, String> headers;
	private Map<String, Object> params;
	/**
	 * 初始化请求
	 * @param url
	 * @param headers
	 * @param params
	 */
	public RequestCallable(String url, Map<String, String> headers, Map<String, Object> params){
		this.url = url;
		this.params = params;
		this.headers = headers;
	} 
	@Override
	public  byte[] call() throws Exception{
		byte[] data;
		// A null params map selects a GET; any non-null map, even an empty one, is sent as a form
		// POST.
		if(this.params == null) {
			data = FTPComm.getBytes(this.url, this.headers);
		}else{
			
			data = FTPComm.postForm(this.url, this.headers, this.params);
		}
		return data;
	}
}
