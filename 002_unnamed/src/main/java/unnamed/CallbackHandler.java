/*
 * Handler on the creating thread's Looper, forwarding every message to its ResponseHandler's
 * dispatchMessage.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class CallbackHandler extends Handler {

	final ResponseHandler dispatcher;

	CallbackHandler(ResponseHandler r) {
		this.dispatcher = r;
	}

	public void handleMessage(Message msg) {
		dispatcher.dispatchMessage(msg);
	}
}
