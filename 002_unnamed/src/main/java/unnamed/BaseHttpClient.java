/*
 * Runs HTTP requests off the caller's thread. The constructor builds a five-thread fixed pool and
 * an Apache DefaultHttpClient with a thread-safe connection manager and one shared synchronized
 * context. execute wraps the caller's callback in a ResponseHandler, submits a RequestTask to the
 * pool and records the resulting Future under that callback. Each subclass instance gets its own
 * pool and client. RequestTask, however, always takes the client and context from the
 * HttpClientAsync singleton.
 */
package unnamed;

import com.android.support.http.HttpCallBack;
import com.android.support.http.HttpParams;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Asynchronous http client running requests on a fixed thread pool.
 *
 */
public class BaseHttpClient {

	public static final String VERSION = "2012.12.10";// 2012年12月10日
	
	public static final String ENCODING_UTF8 = "UTF-8";
	
	private DefaultHttpClient httpClient;
	private HttpContext httpContext;
	private ThreadPoolExecutor executor;
	
	protected boolean printLog;
	/**
	 * Keys are callbacks and values are lists of WeakReference to Futures. Neither the map nor the
	 * lists keep a callback or a task alive.
	 */
	protected Map futures = new WeakHashMap();

	protected DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	protected HttpContext getHttpContext() {
		return httpContext;
	}

	public BaseHttpClient() {
		// At most five requests run at once; further submissions wait in the pool's queue.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
		this.initClient();
	}

	private void initClient() {
		BasicHttpParams httpParams = new BasicHttpParams();

		// Waiting for a pooled connection, connecting and reading each time out after 8000 ms. Up
		// to 8 connections are allowed in total, and also per route.
		ConnManagerParams.setTimeout(httpParams, 8000L);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams,
				new ConnPerRouteBean(8));
		ConnManagerParams.setMaxTotalConnections(httpParams, 8);

		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the "http" scheme is registered, on default port 80.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);

		// 保持cookie 状态：
		httpContext = new SyncBasicHttpContext(new BasicHttpContext());

		httpClient = new DefaultHttpClient(connectionManager,
				httpParams);
	}

	/**
	 * Params are URL-encoded UTF-8 and appended after a "?". A null params leaves the url as it
	 * is.
	 */
	protected static String appendParams(String url, HttpParams params) {
		if (params != null) {
			final String paramString = params.toEncodedString();
			url += "?" + paramString;
		}
		return url;
	}

	protected void execute(HttpUriRequest request, String etag,
			HttpCallBack callback, Class responseType) {
		// The ResponseHandler is built here, on the calling thread, so a Looper on that thread
		// receives the callbacks.
		ResponseHandler responseHandler = new ResponseHandler(callback);
		Future future = executor.submit(new RequestTask(request,
				responseHandler, responseType));

		// Several requests with the same callback share one list. The list is created on first
		// use.
		List targetFutureList = (List) this.futures.get(callback);
		if (targetFutureList == null) {
			targetFutureList = new LinkedList();
			this.futures.put(callback, targetFutureList);
		}
		targetFutureList.add(new WeakReference(future));
	}

}
