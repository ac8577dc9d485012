/*
 * Merges refresh requests on this handler's thread: a request made while one is already queued
 * only sets a flag, so a burst gives at most one listener call after 500 ms and one more call a
 * second later.
 */
package android.ad.appoffer;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	private boolean haveNext = false;

	public void postRefreshRequst() {
		if (hasMessages(REFRESH_MSG)) {
			haveNext = true;
		} else {
			sendEmptyMessageDelayed(REFRESH_MSG, 500);
		}

	}

	private static final int REFRESH_MSG = 0;

	public interface IRefreshListener {
		public void onRefresh();
	}

	private IRefreshListener listener;

	public void setOnResfreshListener(IRefreshListener listener) {
		this.listener = listener;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == REFRESH_MSG) {
			if (haveNext) {
				haveNext = false;
				sendEmptyMessageDelayed(REFRESH_MSG, 1000);
			}
			if (listener != null) {
				listener.onRefresh();
			}
		}
	}

}
