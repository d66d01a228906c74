/*
 * Stand-in for Android's media store, a host program that can't be had here: keeps the audio
 * rows that the recorder adds, with the _data path that the flash-card app reads, moves and
 * deletes.
 */
package com.example.recorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	public static final Uri AUDIO = Uri.parse("content://media/external/audio/media");

	private final Map<Long, String> paths = new HashMap<Long, String>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		paths.put(id, values.getAsString(MediaStore.Audio.Media.DATA));
		return ContentUris.withAppendedId(AUDIO, id);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media.DATA });
		String path = paths.get(ContentUris.parseId(uri));
		if (path != null) {
			cursor.addRow(new Object[] { path });
		}
		return cursor;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		if (!paths.containsKey(id)) {
			return 0;
		}
		paths.put(id, values.getAsString(MediaStore.Audio.Media.DATA));
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return paths.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri) {
		return "audio/3gpp";
	}
}
