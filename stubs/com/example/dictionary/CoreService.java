/*
 * Stand-in for a dictionary app's core service (part of the stand-in dictionary app): answers
 * the flash-card app's ISlovoedService calls from the words given to Dictionary. Its purchase
 * check answers unregistered.
 */
package com.example.dictionary;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.torvibex.Iservice.IRemoteServiceCallback;
import com.torvibex.Iservice.ISlovoedService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class CoreService extends Service {

	/** How long preparing a translation takes before the callbacks hear it is ready. */
	public static final long TRANSLATION_TIME = 200;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The dictionary's purchase check. */
	protected boolean isRegistered() {
		return false;
	}

	private final ISlovoedService.Stub binder = new ISlovoedService.Stub() {

		public int getDictId() {
			return Dictionary.DICT_ID;
		}

		public int getPairDictId() {
			return -1;
		}

		public boolean hasMoreDict() {
			return false;
		}

		public String getText(Uri textUri, boolean toWeb) {
			Dictionary d = Dictionary.find(textUri.getQueryParameter("word"));
			if (d == null) {
				return null;
			}
			return toWeb ? "<b>" + d.word + "</b> <span class='sound'></span><br/>" + d.translation
					: d.translation;
		}

		public boolean getSound(String path, int id, int dictId) {
			if (dictId != Dictionary.DICT_ID || id < 0 || id >= Dictionary.words.size()
					|| Dictionary.words.get(id).sound == null) {
				return false;
			}
			Dictionary d = Dictionary.words.get(id);
			try {
				File file = new File(path);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(wavHeader(d.sound.length, d.frequency));
					out.write(d.sound);
				} finally {
					out.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		public int getSoundIndex(Uri soundUri) {
			String word = soundUri.getFragment();
			return word == null ? -1 : Integer.parseInt(
					Dictionary.soundUri(URLDecoder.decode(word)).getQueryParameter("id"));
		}

		public int getSoundFrequence(int id, int dictId) {
			return (id >= 0 && id < Dictionary.words.size()) ? Dictionary.words.get(id).frequency : -1;
		}

		public void translateCache(final Uri textUri) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					String text = getText(textUri, true);
					for (IRemoteServiceCallback cb : CallbackService.callbacks()) {
						try {
							cb.onTranslateFinish(text, true);
						} catch (RemoteException e) {
						}
					}
				}
			}, TRANSLATION_TIME);
		}

		public boolean isDictRegistred() {
			return isRegistered();
		}
	};

	/** The 44-byte header of a 16-bit mono PCM WAV file. */
	static byte[] wavHeader(int dataLength, int frequency) {
		byte[] h = new byte[44];
		put(h, 0, "RIFF");
		putInt(h, 4, 36 + dataLength);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16);
		h[20] = 1; // PCM
		h[22] = 1; // mono
		putInt(h, 24, frequency);
		putInt(h, 28, frequency * 2);
		h[32] = 2;
		h[34] = 16;
		put(h, 36, "data");
		putInt(h, 40, dataLength);
		return h;
	}

	private static void put(byte[] h, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			h[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] h, int at, int v) {
		for (int i = 0; i < 4; i++) {
			h[at + i] = (byte) (v >> (8 * i));
		}
	}
}
