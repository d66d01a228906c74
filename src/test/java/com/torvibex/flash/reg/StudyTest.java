/*
 * Runs study sessions through the app's own screens under Robolectric. Each test starts with
 * Host.newProcess, writes preferences, and passes the first-run panels with
 * TitleScreenTest.mainPanel. It then presses a start button and takes the activity that screen
 * started as a Deck. Cards are graded by clicking the answer button and then a grade button.
 * Results are read from the Deck's currentCard, from facts fetched with WrappersActionDB, and from
 * the title screen's counters after its controller is paused and resumed.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.TitleScreenTest.click;
import static com.torvibex.flash.reg.TitleScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Review, learn more, early review and cram, started from the start screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/**
	 * Writes to the default SharedPreferences file, the one named after the package plus
	 * "_preferences", with every value stored as a string. commit() writes synchronously, so the
	 * value is in place before the next screen is launched or resumed.
	 */
	static void setting(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putString(key, value).commit();
	}

	/**
	 * The click helper idles the main looper, so the start button has already issued its intent
	 * when Host.next is asked for the started activity; the cast throws if that activity is not a
	 * Deck.
	 */
	static Deck startFrom(Activity screen, int button) throws Exception {
		click(screen, button);
		return (Deck) Host.next(screen);
	}

	/**
	 * The answer is revealed first; the review test checks that the footer holding the grade
	 * buttons is visible after the answer click.
	 */
	static void grade(Deck deck, int button) {
		click(deck, R.id.btn_answer);
		click(deck, button);
	}

	/**
	 * Only the last loadDataWithBaseURL call on the definition WebView is seen, so this is the
	 * answer HTML exactly as loaded.
	 */
	static String answerShown(Deck deck) {
		return shadowOf((WebView) deck.findViewById(R.id.definition)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Reads whichever dialog was shown last, so it must run right after the step that ends the
	 * session and before any other dialog opens.
	 */
	static String endMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static void closeEndDialog(Deck deck) {
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(deck.isFinishing());
	}

	@Test
	public void reviewGradesTodaysCardsUntilTheEndDialogAndTheCountsChange() throws Exception {
		// With two new cards a day and none answered yet, nothing is due for review and two of the
		// 36 seeded cards are offered today, so the learn-more button stays hidden.
		setting("preference_per_day", "2");
		ActivityController<Activity> title = TitleScreenTest.mainPanel();
		Activity screen = title.get();
		assertEquals("0", text(screen, R.id.review_due));
		assertEquals("2", text(screen, R.id.new_today));
		assertEquals("36", text(screen, R.id.new_total));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_learn_more).getVisibility());

		Deck deck = startFrom(screen, R.id.btn_start_review);
		CardFact first = deck.currentCard;
		assertEquals(first.getExpr().getText(), text(deck, R.id.textQuestion));
		click(deck, R.id.btn_answer);
		assertTrue(answerShown(deck).contains(capitalOf(first.getExpr().getText())));
		assertEquals(View.VISIBLE, deck.findViewById(R.id.LinearLayoutFooButton).getVisibility());
		click(deck, R.id.btn_again);

		// After Again, the due time must be no more than 131072 ms (about 131 s) before now, which
		// means the card is due again today rather than on a later day.
		CardFact stored = WrappersActionDB.getFactId(first.factId);
		assertEquals(1, stored.answerAgain);
		assertEquals(1, stored.lastAnswer);
		assertEquals(0.25f, stored.ease, 0f);
		assertTrue(stored.due > System.currentTimeMillis() - 131072);
		assertEquals("Failed: 1 New: 1", text(deck, R.id.titleTextCenter));
		assertEquals("Correct: 50%", text(deck, R.id.titleTextRight));

		// The failed card comes back today; the other new card is asked once.
		List<Long> shown = new ArrayList<Long>();
		shown.add(deck.currentCard.factId);
		grade(deck, R.id.btn_easy);
		shown.add(deck.currentCard.factId);
		grade(deck, R.id.btn_good);
		assertNull(deck.currentCard);
		shadowOf(deck).clickMenuItem(R.id.menu_edit);
		assertNull(shadowOf(deck).getNextStartedActivity());
		// remove gets a fact id rather than an int index, so it removes by value. One recorded
		// card must be the failed one come back, and the one left must be the other new card,
		// making three questions in all for two cards.
		shown.remove(first.factId);
		assertEquals(1, shown.size());
		assertNotEquals(first.factId, shown.get(0));
		assertEquals(deck.getString(R.string.shdd_flash_cards_title_text_finish), endMessage());
		closeEndDialog(deck);

		// After resume both of today's new cards are used (0), the unseen total drops from 36 to
		// 34, review hides, and learn-more and early review show.
		title.pause().resume();
		assertEquals("0", text(screen, R.id.new_today));
		assertEquals("34", text(screen, R.id.new_total));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_start_review).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_learn_more).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start_early_review).getVisibility());
	}

	/**
	 * COUNTRIES is a flat array of pairs, with a country at each even index and its capital right
	 * after it. The loop therefore steps by 2 and compares only countries, and an unknown one
	 * fails the test with an AssertionError naming it.
	 */
	static String capitalOf(String country) {
		String[] pairs = FlashCardsDB.CardsDB.COUNTRIES;
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i].equals(country)) {
				return pairs[i + 1];
			}
		}
		throw new AssertionError(country);
	}

	@Test
	public void learnMoreGoesThroughUnseenCards() throws Exception {
		// A daily limit of 0 leaves no new cards for today, so only learn-more can start a session
		// here.
		setting("preference_per_day", "0");
		Activity screen = TitleScreenTest.mainPanel().get();
		assertEquals(View.GONE, screen.findViewById(R.id.btn_start_review).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_start_early_review).getVisibility());

		Deck deck = startFrom(screen, R.id.btn_learn_more);
		List<Long> seen = new ArrayList<Long>();
		for (int i = 0; i < 3; i++) {
			assertEquals(0f, deck.currentCard.ease, 0f);
			assertTrue(!seen.contains(deck.currentCard.factId));
			seen.add(deck.currentCard.factId);
			grade(deck, R.id.btn_good);
		}
		assertTrue(WrappersActionDB.getFactId(seen.get(0)).ease > 0);
	}

	@Test
	public void aTypedQuestionAndAStoredHtmlAnswerShowAsTheyAreInTheSessionAndTheBrowser() throws Exception {
		setting("preference_per_day", "0");
		Deck deck = startFrom(TitleScreenTest.mainPanel().get(), R.id.btn_learn_more);
		long id = deck.currentCard.factId;
		String html = deck.currentCard.getDefinition().getText();
		assertTrue(html.startsWith("<table"));
		shadowOf(deck).clickMenuItem(R.id.menu_edit);
		CardsEdit edit = (CardsEdit) Host.next(deck);
		// The apostrophe, ampersand and less-than sign are characters HTML treats specially. The
		// question must still show exactly as typed, while the stored answer HTML loads unchanged.
		String question = "What's Na? Kaffee & Kuchen. Is 3 < 5?";
		EditTest.type(edit, R.id.edit_expression, question);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		edit.finish();
		Host.returnTo(deck, edit);

		assertEquals(id, (long) deck.currentCard.factId);
		assertEquals(question, text(deck, R.id.textQuestion));
		click(deck, R.id.btn_answer);
		assertEquals(html, answerShown(deck));

		shadowOf(deck).clickMenuItem(R.id.menu_browse);
		CardsBrowse browse = (CardsBrowse) Host.next(deck);
		BrowseTest.tap(browse, 0, 0);
		assertEquals(question, text(browse, R.id.textQuestion));
	}

	@Test
	public void earlyReviewGoesThroughAnsweredCardsInDueOrder() throws Exception {
		setting("preference_per_day", "0");
		ActivityController<Activity> title = TitleScreenTest.mainPanel();
		Deck learn = startFrom(title.get(), R.id.btn_learn_more);
		// Learns two cards, the first graded Easy and the second Good. In due order early review
		// must then ask the Good one first, then the Easy one, then end.
		long easy = learn.currentCard.factId;
		grade(learn, R.id.btn_easy);
		long good = learn.currentCard.factId;
		grade(learn, R.id.btn_good);
		learn.finish();
		title.pause().resume();

		Deck deck = startFrom(title.get(), R.id.btn_start_early_review);
		assertEquals(good, (long) deck.currentCard.factId);
		grade(deck, R.id.btn_easy);
		assertEquals(easy, (long) deck.currentCard.factId);
		grade(deck, R.id.btn_easy);
		assertNull(deck.currentCard);
		closeEndDialog(deck);
	}

	@Test
	public void cramAsksTheChosenTagsAndMovesOnlyDueCram() throws Exception {
		setting("preference_per_day", "0");
		Activity screen = TitleScreenTest.mainPanel().get();
		click(screen, R.id.btn_start_cram);
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("All", tags.getListView().getAdapter().getItem(0).toString());
		assertEquals("Countries", tags.getListView().getAdapter().getItem(1).toString());
		shadowOf(tags).clickOnItem(1);
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);

		Deck deck = (Deck) Host.next(screen);
		assertEquals(CardsTitleScreen.Actions.CRAM.toString(), deck.getIntent().getAction());
		CardFact card = deck.currentCard;
		assertEquals(card.getExpr().getText(), text(deck, R.id.textQuestion));
		grade(deck, R.id.btn_good);
		CardFact stored = WrappersActionDB.getFactId(card.factId);
		// Grading in cram leaves the regular due time at 0 and moves only dueCram, which must land
		// more than half of CRAM_INTERVAL_GOOD past now.
		assertEquals(0f, stored.due, 0f);
		assertTrue(stored.dueCram > System.currentTimeMillis() + DeckImpl.CRAM_INTERVAL_GOOD / 2);
	}

	@Test
	public void sessionEndsWithTheTimeOrQuestionDialog() throws Exception {
		// With a one-minute limit, idling the main looper for 61 s runs the delayed work past the
		// minute, and the dialog must give the time message.
		setting("preference_session_min", "1");
		ActivityController<Activity> title = TitleScreenTest.mainPanel();
		Deck deck = startFrom(title.get(), R.id.btn_start_review);
		ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(deck.getString(R.string.shdd_flash_cards_title_text_finish_time), endMessage());
		closeEndDialog(deck);

		// The second session has zero minutes and one question, so a single graded card must end
		// it with the question-count message.
		setting("preference_session_min", "0");
		setting("preference_session_reps", "1");
		title.pause().resume();
		deck = startFrom(title.get(), R.id.btn_start_review);
		grade(deck, R.id.btn_easy);
		assertEquals(deck.getString(R.string.shdd_flash_cards_title_text_finish_quest), endMessage());
		closeEndDialog(deck);
	}

	@Test
	public void deckMenuOpensStatisticsEditAndBrowse() throws Exception {
		Activity screen = TitleScreenTest.mainPanel().get();
		Deck deck = startFrom(screen, R.id.btn_start_review);
		// The editor must show the current card's expression and receive the fact id as the last
		// path segment of its intent data.
		long id = deck.currentCard.factId;

		shadowOf(deck).clickMenuItem(R.id.menu_stats);
		assertTrue(Host.next(deck) instanceof StatsView);
		shadowOf(deck).clickMenuItem(R.id.menu_edit);
		CardsEdit edit = (CardsEdit) Host.next(deck);
		assertEquals(deck.currentCard.getExpr().getText(), text(edit, R.id.edit_expression));
		assertEquals(String.valueOf(id), edit.getIntent().getData().getLastPathSegment());
		shadowOf(deck).clickMenuItem(R.id.menu_browse);
		assertTrue(Host.next(deck) instanceof CardsBrowse);
	}
}
