/*
 * Runs on a pool thread and performs one request. It posts "started", then executes with retries
 * using the singleton's client and context, and turns the outcome into a success or failure
 * message on the ResponseHandler. Status 200 counts as success, and any other status becomes a
 * failure carrying the body. Unknown-host and socket errors fail at once. Other IO errors are
 * retried for as long as the client's retry handler allows. An exception that escapes, including
 * the final ConnectException or a JSON parse error, is caught in run and posted as a failure.
 */
package unnamed;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.support.http.HttpClientAsync;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

class RequestTask implements Runnable {

	private AbstractHttpClient client;
	private HttpContext context;
	private HttpUriRequest request;
	private ResponseHandler callback;

	Class responseType;

	/**
	 * Client and context come from the HttpClientAsync singleton, not from the instance that
	 * submitted the task.
	 */
	public RequestTask(HttpUriRequest request, ResponseHandler callback,
			Class responseType) {
		this.responseType = responseType;
		this.request = request;
		this.callback = callback;
		this.client = HttpClientAsync.getInstance().getHttpClient();
		this.context = HttpClientAsync.getInstance().getHttpContext();
	}

	@Override
	public void run() {
		try {
			if (callback != null) {
				// started
				callback.postResult(0, null);
			}
			if (HttpClientAsync.getInstance().isPrintLog()) {
				Log.i(BaseHttpClient.class.getSimpleName(),
						"HttpMethod: " + request.getMethod() + ", url: "
								+ request.getURI().toString());
			}
			// An interrupted thread skips the request, so only "started" is posted for it.
			executeWithRetry();
		} catch (Exception e) {
			if (callback != null) {
				// failed
				callback.postResult(2, e);
			}
		}
	}

	private void handleResponse(StatusLine statusLine, String responseBody) {
		int statusCode = statusLine.getStatusCode();
		if (null != callback) {
			// Only exactly 200 counts as success. A 204 with no entity posts a failure whose
			// Exception message is null.
			if (statusCode == HttpStatus.SC_OK) {
				if (null == responseType) {
					callback.postResult(1, responseBody);
				} else {
					// Parsing happens on the worker thread. A parse exception leaves this method
					// and run posts it as a failure.
					Object rs = JSON.parseObject(responseBody, responseType);
					callback.postResult(1, rs);
				}
			} else {
				// failures are delivered as exceptions carrying the response body
				callback.postResult(2, new Exception(responseBody));
			}
		}
	}

	private void executeRequest() throws IOException {
		// The interrupt check happens once, before sending, and a request already in flight is not
		// stopped.
		if (!Thread.currentThread().isInterrupted()) {
			HttpResponse httpResponse = client.execute(request, context);
			StatusLine statusLine = httpResponse.getStatusLine();
			String responseBody = null;
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				responseBody = EntityUtils.toString(entity, BaseHttpClient.ENCODING_UTF8);
			}
			handleResponse(statusLine, responseBody);
		} else {
			Log.d(BaseHttpClient.class.getSimpleName(), "Canceled http: "
					+ request.getURI().toString());
		}
	}

	private void executeWithRetry() throws IOException {
		int tries = 0;
		boolean retry = true;
		IOException cause = null;
		HttpRequestRetryHandler retryHandler = client
				.getHttpRequestRetryHandler();
		while (retry) {
			try {
				executeRequest();
				return;
			} catch (UnknownHostException e) {
				// not retried, reported as failure right away
				if (callback != null) {
					callback.postResult(2, e);
				}
				return;
			} catch (SocketException e) {
				// not retried either
				if (callback != null) {
					callback.postResult(2, e);
				}
				return;
			} catch (IOException e) {
				cause = e;
				retry = retryHandler.retryRequest(cause, ++tries, context);
			} catch (NullPointerException e) {
				// an NPE inside the client is treated as a retryable IOException
				cause = new IOException("NPE in HttpClient" + e.getMessage());
				retry = retryHandler.retryRequest(cause, ++tries, context);
			}
		}

		// the retry handler gave up; report the last cause

		ConnectException ex = new ConnectException();
		ex.initCause(cause);
		throw ex;
	}
}
