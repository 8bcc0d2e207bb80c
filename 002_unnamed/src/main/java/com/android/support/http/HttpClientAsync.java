/*
 * Gives apps one lazily created shared client and a set of GET and POST overloads that all end in
 * BaseHttpClient.execute, which queues the request on a worker pool. GET overloads go through the
 * five-argument get, which builds the URL from the parameters. POST overloads go through the
 * five-argument post, which takes an entity. A null responseType makes success deliver the raw
 * body String; otherwise the body is parsed into that class. The printLog flag is read by
 * RequestTask before each request runs.
 */
package com.android.support.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import unnamed.BaseHttpClient;

public class HttpClientAsync extends BaseHttpClient {

	private static HttpClientAsync instance;

	private HttpClientAsync() {
		super();
	}
	
	public boolean isPrintLog() {
		return printLog;
	}

	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	/**
	 * The instance is created on the first call and reused after that. RequestTask also reads the
	 * shared HTTP client, the context and printLog from it.
	 */
	public static HttpClientAsync getInstance() {
		if (null == instance) {
			instance = new HttpClientAsync();
		}
		return instance;
	}

	public void get(String url, HttpCallBack callback, Class responseType) {
		this.get(url, null, callback, responseType);
	}

	public void get(String url, HttpParams params, HttpCallBack callback) {
		this.get(url, params, null, callback, null);
	}

	public void get(String url, HttpParams params, HttpCallBack callback,
			Class responseType) {
		this.get(url, params, null, callback, responseType);
	}

	/**
	 * GET /{endpoint}?k1=v1&k2=v2
	 * 
	 * The params are appended to the url as a URL-encoded query string.
	 */
	public void get(String url, HttpParams params, String etag,
			HttpCallBack callback, Class responseType) {
		execute(new HttpGet(appendParams(url.trim(), params)), etag, callback,
				responseType);
	}

	/**
	 * POST /{endpoint} without a body.
	 */
	public void post(String url, HttpCallBack callback) {
		this.post(url, null, callback);
	}

	/**
	 * POST /{endpoint}
	 * Content-Type: application/x-www-form-urlencoded
	 * 
	 * k1=v1&k2=v2
	 */
	public void post(String url, HttpParams params, HttpCallBack callback) {
		this.post(url, params, callback, null);
	}

	public void post(String url, HttpParams params, HttpCallBack callback,
			Class responseType) {
		// Null params leave the entity null, so the POST is sent without a body.
		HttpEntity entity = null;
		if (params != null) {
			entity = params.toEntity();
		}
		post(url, entity, null, callback, responseType);
	}

	public void post(String url, HttpParams params, String etag,
			HttpCallBack callback, Class responseType) {
		HttpEntity entity = null;
		if (params != null) {
			entity = params.toEntity();
		}
		post(url, entity, etag, callback, responseType);
	}

	/**
	 * Unlike get, this does not trim the URL.
	 */
	public void post(String url, HttpEntity entity, String etag,
			HttpCallBack callback, Class responseType) {
		HttpPost post = new HttpPost(url);
		if (entity != null) {
			post.setEntity(entity);
		}
		execute(post, etag, callback, responseType);
	}

}
