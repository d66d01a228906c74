package com.torvibex.flash.reg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part in the tests: starts activities the way Android resolves their intents
 * from the manifest, and clears the app's static state that a new process would not have.
 */
public final class Host {

	/** The intent each activity was started with, as its caller sent it. */
	private static final Map<Activity, Intent> started = new HashMap<Activity, Intent>();

	private Host() {
	}

	/** A fresh process: the app's singletons and static caches start empty. */
	public static void newProcess() throws Exception {
		// Android calls onServiceDisconnected only when a bound service dies, not on unbind.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		started.clear();
		if (Resource.getInstance() != null) {
			Resource.getInstance().unbindNeed();
			Resource.getInstance().close();
		}
		set(WrappersActionDB.class, "instance", null);
		set(WrappersActionDB.class, "checkedTag", null);
		WrappersActionDB.ActiveTag.setDefaultTag();
		set(CardViewProvider.class, "instance", null);
		set(SoundPlayer.class, "player", null);
		set(BundleService.class, "isBinding", false);
		((List<?>) get(BundleService.class, "mQueue")).clear();
		set(Deck.class, "handler", null);
		Resource.getStateTranslation().setFinish(false);
		Resource.getStateTranslation().setShowAnswer(false);
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts the launcher activity that the manifest names. */
	public static Activity launch() throws Exception {
		return launcher().get();
	}

	public static ActivityController<Activity> launcher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return controller(main).setup();
	}

	/** Resolves the intent as Android does and runs the activity up to resumed. */
	public static Activity start(Intent intent) throws Exception {
		return controller(intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> controller(Intent intent) throws Exception {
		// Android resolves a content URI's type through its provider before matching filters.
		Intent query = new Intent(intent);
		String type = intent.resolveType(RuntimeEnvironment.getApplication());
		if (type != null) {
			query.setDataAndType(intent.getData(), type);
		}
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(query, 0);
		if (ri == null) {
			throw new AssertionError("no activity for " + intent);
		}
		Class<Activity> cls = (Class<Activity>) Class.forName(ri.activityInfo.name);
		return Robolectric.buildActivity(cls, new Intent(intent));
	}

	/** Starts the activity that the given one asked for last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("nothing was started");
		}
		Activity activity = start(intent);
		started.put(activity, intent);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Hands the finished callee's result back to the caller, as Android does. */
	public static void returnTo(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(started.get(callee), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible text views, buttons included, in screen order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
