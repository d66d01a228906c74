package com.torvibex.flash.reg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.dictionary.CallbackService;
import com.example.dictionary.CoreService;
import com.example.dictionary.Dictionary;
import com.example.dictionary.LookupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * Installs the stand-in dictionary app on the device as Android would: its lookup activity
 * registered for the LOOKUP action, and its two services reachable by the actions that
 * BundleService binds.
 */
public final class DictionaryInstall {

	private DictionaryInstall() {
	}

	public static void install(Class<? extends CoreService> core) throws Exception {
		Dictionary.clear();
		((List<?>) Host.get(CallbackService.class, "registered")).clear();
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName lookup = new ComponentName(Dictionary.PACKAGE, LookupActivity.class.getName());
		pm.addActivityIfNotPresent(lookup);
		pm.addIntentFilterForActivity(lookup, new IntentFilter(CardsEdit.LOOKUP));
		service(app, ".ISlovoedService", core);
		service(app, ".IRemoteService", CallbackService.class);
	}

	private static void service(Application app, String action, Class<? extends Service> cls) {
		Intent intent = new Intent(Dictionary.PACKAGE + action);
		Service service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(Dictionary.PACKAGE, cls.getName()), service.onBind(intent));
	}

	/** Waits for the app's binding thread until every dictionary is bound. */
	public static void awaitBound() throws Exception {
		for (int i = 0; i < 500 && !BundleService.isBinding(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		if (!BundleService.isBinding()) {
			throw new AssertionError("dictionary not bound");
		}
	}

	/** A dictionary that a test has registered: its purchase check answers yes. */
	public static class Registered extends CoreService {
		@Override
		protected boolean isRegistered() {
			return true;
		}
	}
}
