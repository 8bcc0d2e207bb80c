/*
 * Carries a request's start, success and failure events to an HttpCallBack. When it is built on a
 * thread with a Looper, each event is posted through CallbackHandler and runs on that thread.
 * Otherwise postResult calls dispatchMessage directly, so the callbacks run on the pool thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.support.http.HttpCallBack;

class ResponseHandler {

	private Handler handler;
	private HttpCallBack callBack;

	public ResponseHandler(HttpCallBack callback) {
		this.callBack = callback;
		// Set up a handler to post events back to the correct thread if
		// possible
		if (Looper.myLooper() != null) {
			this.handler = new CallbackHandler(this);
		}
	}

	protected void dispatchMessage(Message msg) {
		// 0: started, 1: success, 2: failure
		switch (msg.what) {
		case 0:
			this.callBack.onHttpStarted();
			break;
		case 1:
			Object data = msg.obj;
			this.callBack.onHttpSuccess(data);
			break;
		case 2:
			Exception ex = (Exception) msg.obj;
			this.callBack.onHttpFailure(ex);
			break;
		}
	}

	protected void postResult(int what, Object obj) {
		Message msg = null;
		if (handler != null) {
			msg = this.handler.obtainMessage(what, obj);
		} else {
			msg = new Message();
			msg.what = what;
			msg.obj = obj;
		}
		// Without a handler, the message is dispatched synchronously on the posting thread, and a
		// callback exception then propagates into RequestTask.
		if (handler != null) {
			this.handler.sendMessage(msg);
		} else {
			this.dispatchMessage(msg);
		}

	}
}
