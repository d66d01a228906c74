/*
 * Checks how dictionary sounds and recorded sounds are played. Sounds with a frequency reach
 * Robolectric's AudioTrack as PCM, which the listener collects into pcm. Sounds without a
 * frequency, and recorded files, go through MediaPlayer, whose shadows are collected into players.
 * setUp gives every media source a 1000 ms duration, and tearDown removes the audio listener
 * registered through the static API. soundsPlayed drains the sound thread's looper so queued
 * playback finishes before the asserts run.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.TitleScreenTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.example.dictionary.CoreService;
import com.example.dictionary.Dictionary;
import com.example.recorder.MediaStoreProvider;
import com.example.recorder.SoundRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Dictionary sounds through the sound thread and SoundPlayer, and recording a card's side. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	private final List<byte[]> pcm = new ArrayList<byte[]>();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Clones each buffer, so a later reuse of the written array cannot change what was recorded.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.add(data.clone());

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		ShadowAudioTrack.addAudioDataListener(listener);
		// Without media info for a data source, Robolectric's MediaPlayer cannot set or prepare
		// it. This provider answers every source with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/** Waits until the sound thread has handled what was queued. */
	static void soundsPlayed() {
		// Runs the sound thread's pending messages on Resource.threadSound's looper.
		shadowOf(Resource.threadSound.getLooper()).idle();
	}

	/** Whether this process still holds the file open. */
	static boolean isOpen(File f) throws Exception {
		// Lists the descriptors in /proc/self/fd, which exists only on Linux, and compares each
		// link target with the file's canonical path. A descriptor that closes during the scan
		// throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (f.getCanonicalPath().equals(Files.readSymbolicLink(fd.toPath()).toString())) return true;
			} catch (java.io.IOException closed) {
			}
		}
		return false;
	}

	static byte[] read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			// Reads the whole file in one call and asserts that the call returned every byte.
			assertEquals(data.length, in.read(data));
			return data;
		} finally {
			in.close();
		}
	}

	@Test
	public void dictionarySoundPlaysAsPcmWithItsQuestionAndFromTheButtonAndIcon() throws Exception {
		// Cramming Hund plays its sound along with the question, and its four bytes arrive
		// unchanged as a single PCM write.
		Deck deck = DictionaryTest.cramDictionaryWords(DictionaryTest.boundMainPanel(CoreService.class));
		soundsPlayed();
		assertEquals(1, pcm.size());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, pcm.get(0));

		// The sound button plays the same sound again as a second write.
		click(deck, R.id.btn_sound);
		soundsPlayed();
		assertEquals(2, pcm.size());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, pcm.get(1));

		click(deck, R.id.btn_answer);
		WebView web = (WebView) deck.findViewById(R.id.definition);
		// Passing the answer's sound URI to the WebView client as a link plays it a third time. No
		// MediaPlayer is created for a sound that has a frequency.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				deck.currentCard.getDefinition().getSoundUri().toString());
		soundsPlayed();
		assertEquals(3, pcm.size());
		assertTrue(players.isEmpty());
	}

	@Test
	public void dictionarySoundWithoutFrequencyPlaysItsCachedFileThroughMediaPlayer() throws Exception {
		DictionaryInstall.install(CoreService.class);
		// Katze's three bytes come with frequency 0, so they play through a cache file and
		// MediaPlayer instead of AudioTrack.
		Dictionary.add("Katze", "cat", new byte[] { 9, 8, 7 }, 0);
		TitleScreenTest.mainPanel();
		DictionaryInstall.awaitBound();
		Resource.play(Dictionary.soundUri("Katze"));
		soundsPlayed();
		assertTrue(pcm.isEmpty());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The cached file is a 44-byte WAV header followed by the three sample bytes: 44 + 3 = 47
		// bytes, with the samples at offsets 44 to 46.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "soundCache/7_0.wav");
		byte[] file = read(cached);
		assertEquals(47, file.length);
		assertArrayEquals(new byte[] { 9, 8, 7 }, java.util.Arrays.copyOfRange(file, 44, 47));
		// The cache file must be closed once it has been written.
		assertFalse(isOpen(cached));
	}

	@Test
	public void soundCacheKeepsTheLastTenFiles() throws Exception {
		DictionaryInstall.install(CoreService.class);
		for (int i = 0; i < 11; i++) {
			// Eleven words, each with two bytes at frequency 8000, and each word's first byte is
			// its index.
			Dictionary.add("w" + i, "", new byte[] { (byte) i, 0 }, 8000);
		}
		TitleScreenTest.mainPanel();
		DictionaryInstall.awaitBound();
		for (int i = 0; i < 11; i++) {
			Resource.play(Dictionary.soundUri("w" + i));
		}
		soundsPlayed();
		assertEquals(11, pcm.size());
		// The eleventh write starts with byte 10, which is w10's first sample, so the plays ran in
		// queue order.
		assertEquals(10, pcm.get(10)[0]);
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "soundCache");
		// After eleven plays only ten cache files remain, and 7_0.wav no longer exists.
		assertFalse(new File(dir, "7_0.wav").exists());
		assertEquals(10, dir.list().length);
	}

	@Test
	public void recordingBecomesTheCardsSoundAndSpeakPlaysIt() throws Exception {
		// Registers a fake media store under the authority "media" and a recorder activity for
		// RECORD_SOUND_ACTION, so the editor's record button resolves. The recorder returns the
		// bytes set in microphone.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ComponentName recorder = new ComponentName("com.example.recorder", SoundRecorder.class.getName());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(recorder);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
				recorder, new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
		SoundRecorder.microphone = new byte[] { 5, 6, 7 };

		Activity screen = TitleScreenTest.mainPanel().get();
		click(screen, R.id.btn_add_cards);
		CardsEdit edit = (CardsEdit) Host.next(screen);
		click(edit, R.id.recordExpr);
		Activity recording = Host.next(edit);
		// The result URI is read before returnTo, because returnTo hands the result to the editor.
		Uri recorded = shadowOf(recording).getResultIntent().getData();
		Host.returnTo(edit, recording);

		long id = EditTest.cardId(edit);
		CardFact card = WrappersActionDB.getFactId(id);
		// The returned URI becomes the front's sound, and the card's type changes to CARD_SOUND.
		assertEquals(CardFact.CARD_SOUND, card.type);
		assertEquals(recorded, card.getExpr().getSoundUri());
		Cursor row = edit.getContentResolver().query(recorded, null, null, null, null);
		assertTrue(row.moveToFirst());
		// Column 0 of the media row holds the recording's file path.
		File moved = new File(row.getString(0));
		row.close();
		try {
			// The recording was moved from the SD card root into FlashCards/soundRecord, and the
			// file at its old path must be gone.
			assertTrue(moved.getPath().startsWith("/sdcard/FlashCards/soundRecord/"));
			assertArrayEquals(new byte[] { 5, 6, 7 }, read(moved));
			assertFalse(new File(moved.getPath().replace("/FlashCards/soundRecord", "")).exists());

			// Speak plays the recording through MediaPlayer, with the content URI as the data
			// source.
			click(edit, R.id.speakExpr);
			soundsPlayed();
			assertEquals(1, players.size());
			assertEquals(DataSource.toDataSource(edit, recorded), players.get(0).getDataSource());

			// Recording again after the media store lost the first row, with the recorder saving
			// outside the SD card: the new recording is kept where it is.
			edit.getContentResolver().delete(recorded, null, null);
			// The new recording's path comes from its own media row, which must read back the new
			// bytes. The card's sound must switch to the new URI.
			SoundRecorder.folder = Files.createTempDirectory("recordings").toFile();
			SoundRecorder.microphone = new byte[] { 8, 9 };
			click(edit, R.id.recordExpr);
			recording = Host.next(edit);
			Uri again = shadowOf(recording).getResultIntent().getData();
			Host.returnTo(edit, recording);
			assertEquals(again, WrappersActionDB.getFactId(id).getExpr().getSoundUri());
			row = edit.getContentResolver().query(again, null, null, null, null);
			assertTrue(row.moveToFirst());
			assertArrayEquals(new byte[] { 8, 9 }, read(new File(row.getString(0))));
			row.close();
			// Finishing keeps the card, which has a recorded sound but no typed text.
			edit.finish();
			assertNotNull(WrappersActionDB.getFactId(id));
		} finally {
			// Deletes the moved file and points the recorder back at /sdcard, so a later test
			// finds the first part's layout again.
			moved.delete();
			SoundRecorder.folder = new File("/sdcard");
		}
	}
}
