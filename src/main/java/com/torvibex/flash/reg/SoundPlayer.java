/*
 * Plays dictionary sounds for Resource's sound thread through a single lazily created Player.
 * getSound looks for a dictId_position.wav file in the cache and asks the dictionary's service
 * connection to write it when it is absent, keeping the last ten fetched files. getFreq tells
 * whether the file's data is raw PCM for AudioTrack or a file for MediaPlayer, and close deletes
 * the files in the external cache directory.
 */
package com.torvibex.flash.reg;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SoundPlayer {

	public static final String PATH = "/sdcard/FlashCards/soundCache";

	public static final String PATH_FOR_RECORD = "/sdcard/FlashCards/soundRecord";

	private static Player player;
	private static final String CACHE = "/soundCache";
	/**
	 * Files fetched in this session, oldest first; cacheSoundFile trims this list to POOL_SIZE.
	 */
	private static ArrayList<File> fileStored = new ArrayList<File>();
	/**
	 * Bytes skipped before the PCM data by getSoundStream.
	 */
	protected static final int WAV_HEADER_SIZE = 44;

	private static final int POOL_SIZE = 10;
	/**
	 * Set by the first Player; clearSoundCache empties this directory only.
	 */
	private static File dir;

	/**
	 * Created once with the first context passed in; contexts passed later are ignored.
	 */
	public static Player getPlayer(Context ctx) {
		if (player == null) {

			player = new Player(ctx);

		}
		return player;
	}

	public static class Player {
		private static final int DEFAULT_FREQ = 22050;
		private MediaPlayer mediaPlayer;
		private int streamVolume;
		private AudioManager mAudioManager;
		private AudioTrack audioTrack;
		private Context mContext;

		private Player(Context ctx) {
			mAudioManager = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
			// The music stream volume is read once here and reused for every MediaPlayer.
			streamVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mContext = ctx;
			init(ctx);

		}

		private void init(Context ctx) {
			dir = new File(PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		@SuppressWarnings("deprecation")
		public synchronized void play(byte[] data, int freq) {
			if (data != null) {
				// The previous track is released before the next one takes its place.
				if (audioTrack != null)
					audioTrack.release();
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, data.length,
						AudioTrack.MODE_STATIC);
				audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
						AudioTrack.getMaxVolume());
				audioTrack.write(data, 0, data.length);
				audioTrack.play();
			}
		}

		@SuppressWarnings("deprecation")
		public synchronized void play(Context ctx, Object source,
				final MediaPlayer.OnCompletionListener listener)
				throws Exception {
			if (source == null)
				return;
			if (mediaPlayer != null) {
				try {
					if (mediaPlayer.isPlaying())
						return;
					 else mediaPlayer.stop();
					mediaPlayer.release();
				} catch (IllegalStateException e) {
					// A player whose source never prepared can't stop, but is released all the same.
					mediaPlayer.release();
				}
			}

			mediaPlayer = new MediaPlayer();
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(streamVolume, streamVolume);
				if (source instanceof FileDescriptor) {
					mediaPlayer.setDataSource(((FileDescriptor) source));
				} else {
					if (source instanceof Uri) {
						mediaPlayer.setDataSource(ctx, (Uri) source);
					} else {
						mediaPlayer.setDataSource(source.toString());
					}
				}

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								onCompletionImpl(mp);
								if (listener != null) {
									listener.onCompletion(mp);
								}
							}
						});

				// Errors release the player the same way and reach the listener as a completion;
				// returning true marks them as handled.
				mediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								onCompletionImpl(mp);
								if (listener != null) {
									listener.onCompletion(mp);
								}
								return true;
							}
						});

				mediaPlayer.start();
			}
		}

		protected void onCompletionImpl(MediaPlayer mp) {
			if (mp != null) {
				try {
					mp.stop();
					mp.release();
				} catch (IllegalStateException ex) {
					Log.w("MediaPlayer", "MediaPlayer IllegalStateException: "
							+ ex);
				}
			}
		}

		private void clearSoundCache() {
			File[] list = dir.listFiles();
			if (list != null) {
				int count = list.length;
				for (int i = 0; i < count; i++) {
					list[i].delete();
				}
				fileStored.clear();
			} else {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
				}
			}
		}

		/**
		 * Keeps a first-in, first-out pool of at most POOL_SIZE files, so adding an eleventh
		 * deletes the oldest file from disk.
		 */
		private void cacheSoundFile(File f) {
			if (!fileStored.contains(f)) {
				fileStored.add(f);
				if (fileStored.size() > POOL_SIZE) {

					fileStored.get(0).delete();
					fileStored.remove(0);
				}
			}
		}

		/**
		 * Uses the external cache path unless storage is not mounted or has one free block or
		 * fewer; then it uses the app's internal cache plus /soundCache. Dict 3, position 17 gives
		 * .../3_17.wav.
		 */
		private File getFile(int position, int dictId) {
			String sPath = PATH;
			if (!(Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED) && diskSpaceAvailable())) {
				sPath = mContext.getCacheDir().getAbsolutePath() + CACHE;
			}
			File result = new File(sPath + "/" + dictId + "_" + position
					+ ".wav");
			return result;

		}

		public boolean diskSpaceAvailable() {
			File mSDCardDirectory = Environment
					.getExternalStorageDirectory();
			StatFs fs = new StatFs(mSDCardDirectory.getAbsolutePath());
			return (fs.getAvailableBlocks() > 1);
		}

		private synchronized boolean isCached(File file) {
			return file.exists();
		}

		public void close() {
			clearSoundCache();
		}

		/**
		 * Any exception, including one from a null bundle service, yields null.
		 */
		public File getSound(int position, int dictId) {
			File result;
			try {
				final boolean isCached = isCached((result = getFile(position,
						dictId)));
				if (!isCached) {
					BundleService.SlovoedServiceConnection service = Resource
							.getBundleService().getService(dictId);
					if (service != null
							&& service.getSound(result.getAbsolutePath(),
									position, dictId)) {
						cacheSoundFile(result);
					} else {
						result = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		/**
		 * Returns -1 when there is no service or on any error; the handler then treats the file as
		 * a MediaPlayer source.
		 */
		public int getFreq(int position, int dictId) {
			try {
				BundleService.SlovoedServiceConnection service = Resource
						.getBundleService().getService(dictId);
				return service != null ? service.getSoundFrequence(position,
						dictId) : -1;
			} catch (Exception e) {
				return -1;
			}
		}

		// returns the PCM data that follows the WAV header
		public byte[] getSoundStream(final File f) throws IOException {
			RandomAccessFile is = new RandomAccessFile(f, "rw");
			try {
				// The file length minus the header, so a 1,044-byte file gives 1,000 bytes; a file
				// shorter than 44 bytes makes the size negative and throws.
				byte[] data = new byte[(int) is.length() - WAV_HEADER_SIZE];
				is.seek(WAV_HEADER_SIZE);
				is.readFully(data);
				return data;
			} finally {
				is.close();
			}
		}
	}
}
