/*
 * Stand-in for an installed dictionary app, which can't be had here: its words. Whoever installs
 * the stand-in gives its words, translations and sounds with add(); nothing is built in. A word's
 * text is a "dict" URI and its sound a "sound" URI, the forms the flash-card app reads.
 */
package com.example.dictionary;

import android.net.Uri;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class Dictionary {

	public static final String PACKAGE = "com.example.dictionary";
	public static final int DICT_ID = 7;

	static final List<Dictionary> words = new ArrayList<Dictionary>();

	final String word;
	final String translation;
	final byte[] sound;
	final int frequency;

	private Dictionary(String word, String translation, byte[] sound, int frequency) {
		this.word = word;
		this.translation = translation;
		this.sound = sound;
		this.frequency = frequency;
	}

	/**
	 * Adds a word. sound may be null; frequency is the sample rate of 16-bit mono PCM, or 0 when
	 * the sound is a file for a media player.
	 */
	public static void add(String word, String translation, byte[] sound, int frequency) {
		words.add(new Dictionary(word, translation, sound, frequency));
	}

	public static void clear() {
		words.clear();
	}

	static Dictionary find(String word) {
		for (Dictionary d : words) {
			if (d.word.equals(word)) {
				return d;
			}
		}
		return null;
	}

	public static Uri textUri(String word) {
		return new Uri.Builder().scheme("dict").appendPath(String.valueOf(DICT_ID))
				.appendQueryParameter("word", word).build();
	}

	/** Sound index is the word's place in the list, -1 for a word without sound. */
	public static Uri soundUri(String word) {
		Dictionary d = find(word);
		int index = (d == null || d.sound == null) ? -1 : words.indexOf(d);
		return new Uri.Builder().scheme("sound").appendPath(String.valueOf(DICT_ID))
				.appendQueryParameter("id", String.valueOf(index))
				.fragment(URLEncoder.encode(word)).build();
	}
}
