/*
 * Each get call starts its own thread and its own client with ten-second connect and read
 * timeouts, then reports through the handler, so the messages are handled on the thread that owns
 * the handler's looper.
 */
package com.selvatro.lovematch;

import android.content.Context;
import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

//网络连接类，在子线程中请求页面，通过handler通知：0开始，1失败，2成功(obj为页面内容)
public class HttpConnection {
	private Handler handler;

	public HttpConnection(Handler _handler, Context _context) {
		handler = _handler;
	}

	public void get(final String url) {
		new Thread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					HttpParams httpParameters = new BasicHttpParams();
					//设置连接超时和 Socket 超时
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
					// Any status other than 200 skips the success path and ends in message 1, the
					// same as an exception.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						//按响应声明的字符集解码页面
						String page = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						handler.sendMessage(handler.obtainMessage(2, page));
						// This return is what keeps a successful request from also sending the
						// failure message below.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
	}
}
