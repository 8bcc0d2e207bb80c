/*
 * Collects request parameters as key/value pairs. It renders them three ways: as a raw "k=v&k=v"
 * string, as a URL-encoded query string for GET, or as a UTF-8 form-encoded entity for POST
 * bodies. The pairs are kept in a HashMap, so their order in each output is unspecified.
 */
package com.android.support.http;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import unnamed.BaseHttpClient;

public class HttpParams {

	private HashMap map;
	
	public HttpParams() {
		initMap();
	}
	
	private void initMap() {
		if (null == map) {
			map = new HashMap();
		}
	}
	
	/**
	 * Each key is cast to String, so a map with non-String keys throws ClassCastException. Entries
	 * with a null value are dropped by put.
	 */
	public HttpParams(Map parameters) {
		initMap();
		Iterator iter = parameters.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			put((String) entry.getKey(), entry.getValue());
		}
	}

	public HttpParams(String key, Object value) {
		initMap();
		put(key, value);
	}

	/**
	 * A null key or a null value is ignored, so the map never holds nulls. toPairList depends on
	 * this when it calls toString on each value.
	 */
	public void put(String key, Object value) {
		if (null!= key&& null != value) {
			map.put(key, value);
		}
	}
	
	public void remove(String key){
		map.remove(key);
	}

	/**
	 * Values are not encoded. {"q":"a b"} gives "q=a b", while toEncodedString gives "q=a+b".
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			if (result.length() > 0) {
				result.append("&");
			}
			result.append((String) entry.getKey());
			result.append("=");
			result.append(entry.getValue());
		}
		return result.toString();
	}

	private List toPairList() {
		List pairs = new LinkedList();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			NameValuePair nvp = new BasicNameValuePair((String) entry.getKey(),
					entry.getValue().toString());
			pairs.add(nvp);
		}
		return pairs;
	}

	public String toEncodedString() {
		return URLEncodedUtils.format(toPairList(),
				BaseHttpClient.ENCODING_UTF8);
	}

	/**
	 * Returns null if the encoding is unsupported; callers then send the POST without a body.
	 */
	protected HttpEntity toEntity() {
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(toPairList(),
					BaseHttpClient.ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}
}
