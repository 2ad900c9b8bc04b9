/*
 * Runs a single FormRequest on the thread of a given Looper and hands the outcome to a
 * TaskCallback. sendRequest posts the request as message 1, and the handler sends it
 * synchronously, passing the parsed values or a wrapped OssHttpException to the callback. cancel
 * only sets a flag that drops the outcome once the send returns.
 */
package com.garrebex.voip.android.com050plus.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;

import app.form.FormRequest;
import app.oss.OssHttpException;
import app.xml.XmlParseException;
import pcall.network.OssException;
import pcall.network.Result;

import java.util.Map;

public class TimingATask {
	private Handler handler;
	private TaskCallback callback;
	private boolean cancelled = false;

	public interface TaskCallback {
		void onResponse(Map<String, Object> values);
		void onError(OssHttpException e);
	}

	public TimingATask(Looper looper, TaskCallback callback) {
		this.callback = callback;
		handler = new Handler(looper) {
			@Override
			public void dispatchMessage(Message msg) {
				switch(msg.what) {
				case 1:
					Logger.info("TimingATask", "dispatachMessage. msg.what=[SEND_CALL_TICKET]");
					FormRequest request = (FormRequest)msg.obj;
					try {
						// send blocks the looper thread, and cancel cannot interrupt it. The
						// flag is checked after it returns, so a cancelled outcome is dropped
						// instead of reported.
						Result result = request.send();

						if (isCancelled()) {
							Logger.warn("TimingATask", "Ignore successful response because TimingATask is cancelled.");
							break;
						}

						// The values are read through the result's XmlParseException type.
						callback.onResponse(((XmlParseException)result).getValues());
					} catch (OssException e) {
						if (isCancelled()) {
							Logger.warn("TimingATask", "Ignore failure response because TimingATask is cancelled.");
							break;
						}

						// The reason, status code, message and cause of the network exception are
						// carried into the OssHttpException.
						callback.onError(new OssHttpException(e.getReason(), e.getStatusCode(), e.getMessage(), e.getCause()));
					}

					break;

				default:
					Logger.info("TimingATask", "dispatachMessage. Unknown msg.what(" + msg.what + ")");
					break;
				}
			}
		};
	}

	/**
	 * Synchronized so a flag set by cancel on another thread is seen by the looper thread when
	 * send returns.
	 */
	private synchronized boolean isCancelled() {
		return cancelled;
	}

	public synchronized void cancel() {
		Logger.info("TimingATask", "cancel");
		cancelled = true;
	}

	public void sendRequest(FormRequest request) {
		handler.sendMessage(handler.obtainMessage(1, request));
	}
}
