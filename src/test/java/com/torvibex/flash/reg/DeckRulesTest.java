/*
 * Robolectric tests of DeckImpl's scheduling on a fresh database: the interval each grade sets in
 * review and in cram mode, the number of new cards that a review start schedules for today as the
 * per-day setting changes, and the percentage that getCorrect reports.
 */
package com.torvibex.flash.reg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scheduling rules that DeckImpl rests on. */
@RunWith(RobolectricTestRunner.class)
public class DeckRulesTest {
	/** The time between the answer and the check. */
	private static final long SLACK = 1000;
	private Activity app;
	/**
	 * Each answer call takes the next unused card, so earlier answers never affect later checks.
	 */
	private long nextCard;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		app = Robolectric.buildActivity(Activity.class).setup().get();
		WrappersActionDB.createInstance(app);
	}

	/** Answers a fresh card so that its ease becomes exactly 1, and returns the chosen due. */
	private CardFact answer(int mode, int grade) {
		CardFact card = WrappersActionDB.getFactId(nextCard++);
		if (grade == DeckImpl.AGAIN) card.answerAgain = 3;
		if (grade == DeckImpl.HARD) card.answerBad = 1;
		if (grade == DeckImpl.GOOD) card.answerAgain = 1;
		DeckImpl deck = new DeckImpl(app.getContentResolver(), app);
		deck.setLearningMode(mode);
		deck.answer(card, grade);
		return WrappersActionDB.getFactId(card.factId);
	}

	private void assertIn(long interval, double due) {
		// The expected time is taken after the answer, so the due being checked must land within
		// SLACK of it.
		long expected = System.currentTimeMillis() + interval;
		assertEquals((double) expected, due, SLACK);
	}

	@Test
	public void intervalPerGradeInReviewAndCram() {
		long[] review = { DeckImpl.INTERVAL_AGAIN, DeckImpl.INTERVAL_HARD, DeckImpl.INTERVAL_GOOD, DeckImpl.INTERVAL_EASY };
		long[] cram = { DeckImpl.CRAM_INTERVAL_AGAIN, DeckImpl.CRAM_INTERVAL_HARD, DeckImpl.CRAM_INTERVAL_GOOD, DeckImpl.CRAM_INTERVAL_EASY };
		// Indexing the arrays by grade - 1 requires AGAIN to be 1 and EASY to be 4.
		for (int grade = DeckImpl.AGAIN; grade <= DeckImpl.EASY; grade++) {
			CardFact reviewed = answer(DeckImpl.TEST_START_LEARNING, grade);
			assertEquals(1f, reviewed.ease, 0f);
			assertEquals(grade, reviewed.lastAnswer);
			// Review mode sets only due and leaves dueCram at 0, while cram mode does the
			// opposite.
			assertIn(review[grade - 1], reviewed.due);
			assertEquals(0f, reviewed.dueCram, 0f);

			CardFact crammed = answer(DeckImpl.TEST_CRAM, grade);
			assertIn(cram[grade - 1], crammed.dueCram);
			assertEquals(0f, crammed.due, 0f);
		}
	}

	@Test
	public void newCardsAreRescheduledWhenThePerDaySettingChanges() {
		DeckImpl deck = new DeckImpl(app.getContentResolver(), app);
		int[] perDay = { 5, 2, 4 };
		// The limit rises, then falls to 2, then rises again, so the rescheduling is checked in
		// both directions.
		for (int n : perDay) {
			Preferences.prefsNewCardPerDay = n;
			deck.startReview();
			assertEquals(n, (long) WrappersActionDB.getCountNewCardsReviewedToday());
			assertEquals(n, (long) WrappersActionDB.getCountCardNewToday());
		}
	}

	@Test
	public void correctIsTheShareOfQuestionsNotFailed() {
		DeckImpl deck = new DeckImpl(app.getContentResolver(), app);
		deck.setLearningMode(DeckImpl.TEST_LEARN_MORE);
		deck.resetCounter();
		// With no questions counted yet, the share is 0 rather than a division by zero.
		assertEquals(0f, deck.getCorrect(), 0f);
		deck.refreshCount();
		assertEquals(100f, deck.getCorrect(), 0f);
		// One failed answer out of two counted questions gives 50; two more passing refreshes give
		// 3 of 4, which is 75.
		deck.answer(WrappersActionDB.getFactId(0), DeckImpl.AGAIN);
		deck.refreshCount();
		assertEquals(50f, deck.getCorrect(), 0f);
		deck.refreshCount();
		deck.refreshCount();
		assertEquals(75f, deck.getCorrect(), 0.001f);
	}
}
