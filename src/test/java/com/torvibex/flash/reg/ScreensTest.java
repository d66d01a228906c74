/*
 * Opens the statistics, settings and help screens from the start screen's menu and checks what
 * each one shows. The statistics test first rewrites card 0 through the content provider, giving
 * it ease 1, a GOOD answer and a due time two days ahead. It then checks the graph data and the
 * paging of graph titles. The settings test enters values through each preference's own dialog and
 * checks that bad numbers are not stored. It also checks that saved values reach the start screen
 * after pause and resume, and reach the deck's session limit.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.TitleScreenTest.click;
import static com.torvibex.flash.reg.TitleScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Statistics, settings and help, opened from the start screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	@Test
	public void statisticsShowsThreeGraphsOfTheStoredCards() throws Exception {
		Activity screen = TitleScreenTest.mainPanel().get();
		ContentValues cv = new ContentValues();
		cv.put("ease", 1);
		cv.put("lastAnswer", DeckImpl.GOOD);
		// Two days ahead in milliseconds is 2 × 24 × 3600 × 1000 = 172800000, added to the current
		// time.
		cv.put("due", System.currentTimeMillis() + 2L * 24 * 3600 * 1000);
		screen.getContentResolver().update(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, 0), cv, null, null);

		TitleScreenTest.menu(screen, R.string.shdd_flash_cards_menu_statistics);
		StatsView stats = (StatsView) Host.next(screen);
		// mList holds one data list per graph, and these asserts pin a few of their counts.
		assertEquals(36L, (long) stats.mList.get(0).get(0));
		assertEquals(0L, (long) stats.mList.get(0).get(1));
		assertEquals(1L, (long) stats.mList.get(1).get(2));
		assertEquals(0L, (long) stats.mList.get(1).get(3));
		// The third graph's data is a map whose only nonzero value, 1, is under key 2.
		assertEquals("{3=0, 2=1, 1=0, 0=0}", stats.mList.get(2).toString());

		assertEquals(stats.getString(R.string.shdd_flash_cards_stats_add_cards), stats.getTitle());
		// On the first graph the left arrow is hidden. Each next click advances the title, and
		// each graph is drawn into a bitmap first, so drawing runs for all three.
		assertEquals(View.INVISIBLE, stats.btLeft.getVisibility());
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int title : new int[] { R.string.shdd_flash_cards_stats_due_per_monate,
				R.string.shdd_flash_cards_stats_cards_per_interval }) {
			stats.graph.draw(new Canvas(bitmap));
			click(stats, R.id.next_image);
			assertEquals(stats.getString(title), stats.getTitle());
		}
		stats.graph.draw(new Canvas(bitmap));
		// The last graph hides the right arrow, and prev moves back to the due-per-month graph.
		assertEquals(View.INVISIBLE, stats.btRight.getVisibility());
		click(stats, R.id.prev_image);
		assertEquals(stats.getString(R.string.shdd_flash_cards_stats_due_per_monate), stats.getTitle());
	}

	/** Types a value into a setting's dialog and presses OK, as a user does. */
	static void enter(Preferences prefs, String key, String value) {
		EditTextPreference pref = (EditTextPreference) prefs.findPreference(key);
		// performClick opens the preference's dialog, which shows only after the main looper runs.
		// The value then goes into the dialog's EditText, and OK commits it.
		pref.performClick(prefs.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		pref.getEditText().setText(value);
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void settingsRefuseBadNumbersAndSavedValuesReachTheStartScreenAndDeck() throws Exception {
		ActivityController<Activity> title = TitleScreenTest.mainPanel();
		TitleScreenTest.menu(title.get(), R.string.shdd_flash_cards_menu_settings);
		Preferences prefs = (Preferences) Host.next(title.get());
		assertEquals("20", prefs.findPreference(Preferences.PREF_PER_DAY).getSummary());

		// "abc", "-1" and "2.5" are all entered, and the asserts show per day still at 20 with no
		// stored per-day or session-minutes value.
		enter(prefs, Preferences.PREF_PER_DAY, "abc");
		enter(prefs, Preferences.PREF_SESSION_MIN, "-1");
		enter(prefs, Preferences.PREF_SESSION_REPS, "2.5");
		assertEquals("20", prefs.findPreference(Preferences.PREF_PER_DAY).getSummary());
		assertFalse(prefs.getPreferenceScreen().getSharedPreferences().contains(Preferences.PREF_PER_DAY));
		assertFalse(prefs.getPreferenceScreen().getSharedPreferences().contains(Preferences.PREF_SESSION_MIN));

		enter(prefs, Preferences.PREF_PER_DAY, "7");
		enter(prefs, Preferences.PREF_SESSION_REPS, "3");
		assertEquals("7", prefs.findPreference(Preferences.PREF_PER_DAY).getSummary());
		prefs.finish();

		// Pausing and resuming makes the start screen show the saved values: 7 per day, a 3-card
		// session limit, and 7 new today.
		title.pause().resume();
		assertEquals("7", text(title.get(), R.id.cards_per_day));
		assertEquals("3", text(title.get(), R.id.session_limit_quest));
		assertEquals("7", text(title.get(), R.id.new_today));
		Deck deck = StudyTest.startFrom(title.get(), R.id.btn_start_review);
		// With the session limit at 3, three easy grades end the session with the finished-quest
		// message.
		for (int i = 0; i < 3; i++) {
			StudyTest.grade(deck, R.id.btn_easy);
		}
		assertEquals(deck.getString(R.string.shdd_flash_cards_title_text_finish_quest), StudyTest.endMessage());
	}

	@Test
	public void helpShowsTheHelpPage() throws Exception {
		Activity screen = TitleScreenTest.mainPanel().get();
		TitleScreenTest.menu(screen, R.string.shdd_flash_cards_menu_help);
		Help help = (Help) Host.next(screen);
		// Help loads its page into helpWeb with loadDataWithBaseURL. The checks look for the
		// heading and one section's text.
		String page = shadowOf((WebView) help.findViewById(R.id.helpWeb)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h2>Flash Cards</h2>"));
		assertTrue(page.contains("Review early"));
	}
}
