/*
 * Sends integer-coded notifications to Android Handlers. Observers register a handler for one or
 * more codes. postNotification then sends each handler registered for that code one Message, with
 * the code in what and the payload in obj. The single process-wide instance is created on the
 * first getInstance call, through a holder class whose initialisation the JVM runs once.
 */
package com.brimeto.core;

import android.os.Handler;
import android.os.Message;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentMap;

public class NotificationCenter {

	@SuppressWarnings("unused")
	private static final String TAG = NotificationCenter.class.getSimpleName();

	public static enum Keys {
		NOTIFICATION_DATA("NOTIFICATION_DATA");

		private final String key;

		private Keys(String key) {
			this.key = key;
		}

		@Override
		public String toString(){
			return key;
		}
	}

	@SuppressWarnings("all")
	private ConcurrentMap<Handler, ArrayList<Integer>> listeners = new MapMaker().weakKeys().makeMap();

	private NotificationCenter() {
	}

	public static NotificationCenter getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		private static final NotificationCenter instance = new NotificationCenter();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public synchronized void addObserver(Handler handler, int code) {
		if (handler != null) {
			// Scanning the existing codes makes registering an already-registered code for the
			// same handler a no-op.
			if (listeners.keySet().contains(handler)) {
				ArrayList<Integer> codes = listeners.get(handler);
				for (int i = 0; i < codes.size(); ++i) {
					if (codes.get(i).equals(code)) {
						return;
					}
				}
				codes.add(code);
			} else {
				ArrayList<Integer> codes = new ArrayList<>();
				codes.add(code);
				listeners.put(handler, codes);
			}
		}
	}

	public synchronized void removeObserver(Handler handler, int code) {
		if (listeners.keySet().contains(handler)) {
			ArrayList<Integer> codes = listeners.get(handler);
			for (int i = 0; i < codes.size(); ++i) {
				if (codes.get(i) == code) {
					codes.remove(i);
					// Removing the handler once its last code is gone keeps postNotification from
					// visiting handlers that have nothing to receive.
					if (codes.size() == 0) {
						listeners.remove(handler);
					}
					break;
				}
			}
		}
	}

	public void removeHandler(Handler handler) {
		listeners.remove(handler);
	}

	public void removeObserver(Handler handler) {
		removeHandler(handler);
	}

	public void postNotification(int code) {
		postNotification(code, null);
	}

	public synchronized void postNotification(int code, Object data) {
		Handler handler;
		for (Iterator<Handler> it = listeners.keySet().iterator(); it.hasNext(); ) {
			handler = it.next();
			// Skipping a null list guards against the handler being removed between reading the
			// key and looking up its codes.
			ArrayList<Integer> codes = listeners.get(handler);
			if (codes != null) {
				for (int i = 0; i < codes.size(); ++i) {
					if (codes.get(i) == code) {
						// A fresh Message is taken for each handler because a sent Message belongs
						// to its target's queue and cannot be sent again; the break below limits
						// each handler to one message per post.
						Message msg = Message.obtain();
						msg.what = code;
						msg.obj = data;
						handler.sendMessage(msg);
						break;
					}
				}
			}
		}
	}
}
