/*
 * Stand-in for the sound recorder, a host program that can't be had here. For the
 * RECORD_SOUND_ACTION it "records" what the microphone field holds (set by whoever installs it)
 * into a file in its folder, the SD card unless set otherwise, adds it to the media store and
 * returns its content URI.
 */
package com.example.recorder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoundRecorder extends Activity {

	/** What the microphone hears. */
	public static byte[] microphone = new byte[0];

	/** Where recordings are saved. */
	public static File folder = new File("/sdcard");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			File file = new File(folder, "recording-" + System.currentTimeMillis() + ".3gpp");
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(microphone);
			} finally {
				out.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			Uri uri = getContentResolver().insert(MediaStoreProvider.AUDIO, values);
			setResult(RESULT_OK, new Intent().setData(uri));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
