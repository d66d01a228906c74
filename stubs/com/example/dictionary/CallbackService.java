/*
 * Stand-in for a dictionary app's callback service (part of the stand-in dictionary app): keeps
 * the IRemoteServiceCallbacks that the flash-card app registers, for CoreService to notify.
 */
package com.example.dictionary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torvibex.Iservice.IRemoteService;
import com.torvibex.Iservice.IRemoteServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class CallbackService extends Service {

	private static final List<IRemoteServiceCallback> registered = new ArrayList<IRemoteServiceCallback>();

	static synchronized List<IRemoteServiceCallback> callbacks() {
		return new ArrayList<IRemoteServiceCallback>(registered);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IRemoteService.Stub() {
			public void registerCallback(IRemoteServiceCallback cb) {
				synchronized (CallbackService.class) {
					registered.add(cb);
				}
			}

			public void unregisterCallback(IRemoteServiceCallback cb) {
				synchronized (CallbackService.class) {
					registered.remove(cb);
				}
			}
		};
	}
}
