/*
 * Central singleton of the flash-card app. init starts a shared background sound thread, loads the
 * card preferences and works out the trial state from SharedPreferences; the instance then serves
 * toasts, registration and service binding. Dictionary lookup services are found by querying
 * activities for a lookup intent, deduplicated by short package name, and bound on a worker thread
 * through BundleService. Sounds are queued to SoundHandler, which gets dictionary sound files
 * through SoundPlayer and plays them either as raw PCM or through MediaPlayer. Most state is
 * static, so close() must run before a new instance can restart the sound thread, and static
 * play() needs init to have run first.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public final class Resource {

	public static final String NAME = "RESOURCE_PREF";
	public static final int TOAST_CARD_ADD = 1;
	public static final int TOAST_CARD_UPDATE = 2;
	public static final int TOAST_CARD_DELETE = 3;
	public static final int TOAST_TAG_DELETE = 4;
	public static final int TOAST_REGISTER_COMPLETED = 5;
	public static final int TITLE = 1;
	public static final int DECK = 2;
	public static final int BROWSE = 3;
	public static final int EDIT = 4;
	/**
	 * The act value passed to the last bindServise that made a connection; unbindService releases
	 * the connection only when given the same value.
	 */
	private static int bind;
	/**
	 * Five days in milliseconds, 432,000,000; the product fits in an int before it is widened to
	 * long.
	 */
	private final static long DEMO_TIME = 5 * 24 * 60 * 60 * 1000; // 1 sec * 60 =
														// min 1 min * 60 = hour
														// 1 hour * 24 = day 1
														// day * 5 = 5 day
	private final static int DO_PLAY_SOUND = 1;
	private final static int PLAY_SOUND = 2;
	private static TranslateState mStateTranslation = new TranslateState();
	private static BundleService mConnection;
	/**
	 * Shared instance; init sets it only while it is null, and close clears it.
	 */
	private static Resource instanse;
	private static CardViewProvider cardProvider;
	/**
	 * Started by the first init and shared by every instance until close nulls it.
	 */
	public static HandlerThread threadSound;
	private static Collection<String> resolveDict;
	private boolean registred;
	private static volatile Looper mSoundLooper;
	private static volatile SoundHandler mSoundHandler;
	private int lastDay;
	private static long startTime;
	/**
	 * Stripped in this order by getPackageName; using index 0 alone gives the medium name.
	 */
	static final String[] prefix = { "com.slovoed.", "trial.", "noreg." };
	/**
	 * True while within five calendar days of the first run, as long as the expiry flag has not
	 * been stored.
	 */
	private boolean demoPeriod;
	private Context mContext;
	private static boolean isFirstRun;

	static public Resource getInstance() {
		return instanse;
	}

	static public void createInstanse(Activity ctx) {
		instanse = new Resource(ctx);
	}

	/**
	 * Returns the existing instance, and builds and initialises one from ctx only when none
	 * exists.
	 */
	static public Resource getInstansCreateIfNeed(Activity ctx) {
		if (instanse == null) {
			createInstanse(ctx);
		}
		return instanse;

	}

	public boolean isRegistred() {
		return registred;
	}

	public boolean isDemo() {
		return demoPeriod;
	}

	public Resource(Activity context) {
		mContext = context;
		init();
	}
	/**
	 * Keeps the context without calling init, so no sound thread, preferences or trial state are
	 * set up; the boolean is not read.
	 */
	public Resource (Context context,boolean i){
		mContext = context;
	}

	public int getLastDay() {
		return lastDay;
	}

	// ######################## Handle sound
	// ######################################## //
	public static SoundHandler getHendler() {
		return mSoundHandler;
	}

	public final class SoundHandler extends Handler {

		public SoundHandler(Looper looper) {
			super(looper);

		}

		/**
		 * Runs on the PlaySound thread, so file lookup, service calls and decoding stay off the
		 * caller's thread.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DO_PLAY_SOUND: {
				int dictId = msg.getData().getInt("dictId");
				int position = msg.getData().getInt("position");

				final SoundPlayer.Player player = SoundPlayer.getPlayer(mContext);

				try {
					// Returns the cached or freshly fetched file, or null when no service could
					// supply it; in that case nothing plays.
					File fSound = player.getSound(position, dictId);
					if (fSound != null) {
						int freq = player.getFreq(position, dictId);
						// A positive frequency from the service means the bytes after the 44-byte
						// header are played as 16-bit mono PCM at that rate.
						if (freq > 0) {
							byte[] data = player.getSoundStream(fSound);
							player.play(data, freq);
						} else {
							// no raw PCM frequency: hand the file to the media player
							sendMessage(obtainMessage(PLAY_SOUND,
									new FileInputStream(fSound)));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			// The message obj is a file's open stream or a Uri and goes to MediaPlayer; the player
			// ignores it while another sound is still playing. The stream is closed once the player
			// has taken its descriptor.
			case PLAY_SOUND: {
				Object source = msg.obj;
				try {
					SoundPlayer.getPlayer(mContext).play(mContext,
							source instanceof FileInputStream ? ((FileInputStream) source).getFD() : source,
							null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (source instanceof FileInputStream)
						try {
							((FileInputStream) source).close();
						} catch (IOException e) {
						}
				}

			}

			default:
				break;
			}
		}
	}

	// ##################### Local Method
	// ##################################### //
	public void init() {

		// Only the first instance becomes the singleton, but later instances still run the rest of
		// init with their own context.
		instanse = instanse == null ? this : instanse;
		cardProvider = cardProvider == null ? CardViewProvider
				.getInstance(mContext) : cardProvider;
		// The thread is created once and later inits reuse its handler; close nulls these fields
		// so the next init starts a fresh thread.
		if (threadSound == null) {
			threadSound = new HandlerThread("PlaySound");
			threadSound.start();
			mSoundLooper = threadSound.getLooper();
			mSoundHandler = new SoundHandler(mSoundLooper);
		}
		// mContext must be a ContextWrapper, which an Activity is, or this cast throws.
		WrappersActionDB.createInstance((ContextWrapper) mContext);
		loadPreferenceValue(mContext);
		loadSettings();

	}

	/**
	 * Reads the demo state from the NAME prefs: "start" marks the first run, "time" the start
	 * instant, "lastTime" the latest time seen and "ales" that the demo has expired.
	 */
	private void loadSettings() {
		SharedPreferences pref = mContext.getSharedPreferences(NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		isFirstRun = pref.getBoolean("start", true);
		if (isFirstRun) { // first run: start the demo period
			editor.putBoolean("start", false);
			editor.putLong("time", System.currentTimeMillis());
			editor.putLong("lastTime", System.currentTimeMillis());
			editor.commit();
			demoPeriod = true;
			// The first run grants the full five days without consulting the clock.
			lastDay = 5;
		}

		else {
			startTime = pref.getLong("time", 0);
			registred = pref.getBoolean("registred", false);
			long lastTime = pref.getLong("lastTime", 0);
			boolean run = pref.getBoolean("ales", false);

			long CURRENT = getCurrentTime();
			// The stored lastTime only moves forward; if the time read is earlier, lastTime is
			// used instead, so setting the clock back does not lengthen the demo.
			if (CURRENT > lastTime) {

				editor.putLong("lastTime", CURRENT);
				editor.commit();
			} else {
				CURRENT = lastTime;
			}
			long currentDay = getStartTimeDay(CURRENT);
			long startDay = getStartTimeDay(startTime);
			// Both instants are truncated to local midnight. For example, a start on Monday at
			// 18:00 and a current time of Thursday at 09:00 give 3 days, or 259,200,000 ms; that
			// is under DEMO_TIME, so lastDay = 5 - 3 = 2.
			long delta = Math.abs(currentDay - startDay);
			demoPeriod = (delta < DEMO_TIME) ? true : false;
		    lastDay = (5 - (int) ((delta) / (1000 * 3600 * 24)));
			// Once the demo expires the "ales" flag is stored, so later runs stay out of the demo
			// even if delta becomes small again.
			if (!demoPeriod) {
				editor.putBoolean("ales", true);
				editor.commit();
			}
			// run was read before this call stored the flag, so it only affects later runs.
			demoPeriod &= !run;
		}
	}

	/**
	 * Prefers the local clock plus the NTPUtils offset. If that throws, it uses the Date header of
	 * an HTTP connection, and a result of 0 (a failure or no header) falls back to the local
	 * clock.
	 */
	private long getCurrentTime() {
		long current = 0;
		try {

			current = System.currentTimeMillis() + NTPUtils.getTimeOffset();
		} catch (Exception e) {
			try {
				URL url = new URL("http://www.google.com");
				URLConnection conn = url.openConnection();
				conn.connect();
				current = conn.getDate();
			} catch (Exception e1) {
				current = 0;
			}
		}
		if (current == 0) {
			current = System.currentTimeMillis();
		}
		return current;
	}

	/**
	 * True when the system AUTO_TIME setting is positive; a missing setting counts as automatic.
	 */
	private boolean getAutoState() {
		boolean auto = false;
		try {
			auto = Settings.System.getInt(mContext.getContentResolver(),
					Settings.System.AUTO_TIME) > 0;
		} catch (Settings.SettingNotFoundException snfe) {
			auto = true;
		}
		return auto;
	}

	/**
	 * Any time on a given day maps to 00:00:00.000 of that day in the default time zone.
	 */
	private long getStartTimeDay(long firstTime) {
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(firstTime);
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Binds only when no connection exists and returns false otherwise; act is kept so that
	 * unbindService(act) can release the connection later. A true result only means the bind
	 * thread was started.
	 */
	public boolean bindServise(ContextWrapper ctx, int act, IBinding callback) {
		if (mConnection == null) {
			resolveDict = prepareList(getInstanceServiceSlovoEd(ctx));

			bind = act;
			mConnection = new BundleService(ctx, resolveDict, callback);
			return binding(ctx);
		} else {
			return false;
		}

	}

	/**
	 * Binds each resolved package on a new thread and returns true at once, before any bind has
	 * finished.
	 */
	private boolean binding(final ContextWrapper ctx) {

		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (String name : resolveDict) {
					mConnection.bindService(name);
				}
			}
		};
		Thread thread = new Thread(r);
		thread.start();
		return true;
	}

	/**
	 * Keeps one package per short name, and a later package replaces an earlier one only if it
	 * contains ".noreg". For example, com.slovoed.trial.enru and com.slovoed.noreg.enru both map
	 * to enru, and the noreg package is kept whichever comes first; the order of the returned
	 * values is unspecified.
	 */
	private Collection<String> prepareList(List<ResolveInfo> services) {

		Hashtable<String, String> services_list = new Hashtable<String, String>();
		String key;
		for (final ResolveInfo service : services) {
			key = getShortPackageName(service.activityInfo.packageName);
			if (services_list.containsKey(key)
					&& (!service.activityInfo.packageName.contains(".noreg")))
				continue;
			services_list.put(key, service.activityInfo.packageName);
		}
		return services_list.values();
	}

	/**
	 * Strips prefix[0] up to prefix[leng-1] in sequence, each only if the remaining string starts
	 * with it; with all three, "com.slovoed.trial.enru" becomes "trial.enru" and then "enru".
	 */
	private String getPackageName(String service, int leng) {
		for (int i = 0; i < leng; i++) {
			if (service.startsWith(prefix[i])) {
				service = service.substring(prefix[i].length());
			}
		}

		return service;

	}

	@SuppressWarnings("unused")
	private String getMediumPackageName(String service) {

		return getPackageName(service, 1);

	}

	private String getShortPackageName(String service) {

		return getPackageName(service, prefix.length);
	}

	/**
	 * Every activity that handles the LOOKUP action counts as one dictionary; getCountDict uses
	 * the same query.
	 */
	private static List<ResolveInfo> getInstanceServiceSlovoEd(Context ctx) {
		PackageManager mPackageManager = ctx.getPackageManager();

		return mPackageManager.queryIntentActivities(
				new Intent("com.torvibex.all_slovoed.action.LOOKUP"), 0);
	}

	/**
	 * Reads the app's default preference file into the static Preferences fields; the numbers are
	 * stored as strings, so a non-numeric entry makes Integer.valueOf throw.
	 */
	public static void loadPreferenceValue(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(
				ctx.getPackageName() + Preferences.TAG,
				android.content.Context.MODE_PRIVATE);
		Preferences.prefsNewCardPerDay = Integer.valueOf(prefs.getString(
				Preferences.PREF_PER_DAY,
				"20"));
		Preferences.prefsSessionMinute = Integer.valueOf(prefs.getString(
				Preferences.PREF_SESSION_MIN,
				"0"));
		Preferences.prefsSessionQuestion = Integer.valueOf(prefs.getString(
				Preferences.PREF_SESSION_REPS,
				"0"));
		Preferences.prefsShowTips = prefs.getBoolean(
				Preferences.PREF_SHOW_TIPS,
				true);
	}

	static public void setPreferenceShowTips(Context ctx, boolean show_tip) {
		SharedPreferences prefs = ctx.getSharedPreferences(
				ctx.getPackageName() + Preferences.TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean(Preferences.PREF_SHOW_TIPS, show_tip);
		prefEdit.commit();
	}

	/**
	 * Requires init to have created mSoundHandler. A "sound" URI carries the dictionary id as its
	 * last path segment and the sound position in its id query parameter, so a last segment of 7
	 * with id=42 queues DO_PLAY_SOUND for dict 7, position 42; a missing id plays nothing.
	 */
	public static void play(Uri speak) {
		if (speak == null || speak.getScheme() == null)
			return;
		if (speak.getScheme().equals("sound")) {
			String id = speak.getQueryParameter("id");
			int dictId = Integer.parseInt(speak.getLastPathSegment());

			if (id != null) {
				mSoundHandler.sendMessage(createSoundMessage(dictId, Integer
						.parseInt(id)));
			}
		} else {
			if (speak.getScheme() == null
					|| speak.getScheme().equals("file")
					|| speak.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {

				// A file URI is opened here and passed on as its stream, while a content URI is
				// passed as it is; open failures are dropped without notice.
				try {
					Object o;
					if (speak.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
						o = speak;
					} else {
						o = new FileInputStream(new File(speak.getPath()));
					}
					mSoundHandler.sendMessage(mSoundHandler.obtainMessage(
							PLAY_SOUND, o));
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * These keys match what SoundHandler reads from the message data.
	 */
	private static Message createSoundMessage(int dictId, int id) {
		Message msg = Message.obtain(mSoundHandler, DO_PLAY_SOUND);
		msg.getData().putInt("position", id);
		msg.getData().putInt("dictId", dictId);
		return msg;
	}

	// /////////////////////////////////// Toasts
	// ////////////////////////////////////////////
	public void onRegistrationSuccess() {
		// Stores the registered flag in the NAME prefs, where loadSettings reads it on later
		// starts, and then shows the completion toast.
		registred = true;
		SharedPreferences pref = mContext.getSharedPreferences(NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("registred", registred);
		editor.commit();
		String message = mContext.getString(R.string.IDS_REGISTER_COMPLETE,
				mContext.getString(R.string.app_name));
		showToast(message, TOAST_REGISTER_COMPLETED);

	}

	public void showToast(String msg, int toast) {
		View view = null;

		// Only the five TOAST_ constants select a layout, and each layout must hold a TextView
		// with id message; the card and tag toasts share one layout.
		switch (toast) {
		case TOAST_CARD_ADD:
		case TOAST_CARD_UPDATE:
		case TOAST_CARD_DELETE:
		case TOAST_TAG_DELETE: {
			view = inflateView(R.layout.toast_memmory_low);
			break;
		}
		case TOAST_REGISTER_COMPLETED: {
			view = inflateView(R.layout.toast_register_completed);
			break;
		}

		}

		TextView tv = (TextView) (view.findViewById(R.id.message));
		tv.setText(msg);
		Toast toastObject = new Toast(mContext);
		toastObject.setView(view);
		toastObject.setDuration(Toast.LENGTH_SHORT);
		toastObject.show();

	}

	private View inflateView(int layout) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so the view can be handed to the Toast.
		return inflater.inflate(layout, null);

	}

	// ##################################################################################//
	public void close() {

		// Quits the sound looper and empties the sound cache, then clears the shared statics so
		// the next init rebuilds them.
		if (mSoundLooper != null) {
			mSoundLooper.quit();
		}
		SoundPlayer.getPlayer(mContext).close();
		instanse = null;
		cardProvider = null;
		mConnection = null;
		mSoundLooper = null;
		mSoundHandler = null;
		threadSound = null;
	}

	public void unbindService(int type) {
		// Unbinds only if the connection was made for the same act value; unbindNeed drops the
		// connection regardless.
		if (mConnection != null && bind == type) {
			mConnection.unbind();
			mConnection = null;
			Log.i("Flash cards:", "service unbinding");
		}

	}

	public void unbindNeed() {
		if (mConnection != null) {
			mConnection.unbind();
			mConnection = null;
			Log.i("Flash cards:", "service unbinding");
		}
		
	}

	// //////////////////// Getters ////////////////////////
	static public TranslateState getStateTranslation() {
		return mStateTranslation;
	}

	static public BundleService getBundleService() {
		return mConnection;
	}

	static public CardViewProvider getCardProvider() {
		return cardProvider;
	}

	static public int getCountDict(Context ctx) {
		return getInstanceServiceSlovoEd(ctx).size();
	}

	// ///////////////////// Actions /////////////////////
	static public void goPreferences(Context mContext) {
		mContext.startActivity(new Intent(mContext, Preferences.class));
	}

	public static void goStatistic(Context mContext) {
		mContext.startActivity(new Intent(mContext, StatsView.class));

	}

	public static void goBrowseCards(Context mContext) {
		mContext.startActivity(new Intent(mContext, CardsBrowse.class));
	}

	public static void goAddEmptyCard(Context mContext) {

		// Inserts an empty fact and reads its id from the second path segment of the returned URI,
		// so segments [x, 12] give 12. It then saves the card with that id and opens the insert
		// screen on the cards URI with that id appended.
		CardFact card = new CardFact();
		Uri mUri = WrappersActionDB.insertFactRecord(card);
		card.factId = Long.valueOf(mUri.getPathSegments().get(1));
		WrappersActionDB.updateCard(card);
		mUri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, card.factId);

		mContext.startActivity(new Intent(CardsTitleScreen.Actions.INSERT
				.toString(), mUri));
	}

	static public void goHelp(Context mContext) {
		mContext.startActivity(new Intent(mContext, Help.class));
	}

	// ##################################################################################//
	static public class TranslateState {
		private boolean finished;
		private boolean showAnswer;

		public void setFinish(boolean finished) {
			this.finished = finished;
		}

		public void setShowAnswer(boolean show) {
			this.showAnswer = show;
		}

		public boolean isFiniched() {
			return this.finished;
		}

		public boolean isShowAnswer() {
			return this.showAnswer;
		}

	}

}
