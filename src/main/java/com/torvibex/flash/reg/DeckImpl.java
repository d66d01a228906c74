/*
 * Runs a flash-card study session against the card tables through a ContentResolver. A start
 * method first sets the mode and prepares due times. getCard then runs that mode's query and loads
 * the first card id it finds. answer updates the card's answer tallies, ease and next due time,
 * and writes the card back. mMode, the reused ContentValues cv, the session counters and a
 * review-early cursor kept open between calls are shared by these steps, so a start method must
 * come before getCard, and answer must follow the getCard whose card it grades.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * Main session logic, keep cards for learn, reschedule. etc.
 * 
 * mMode holds the current learning mode.
 * 
 */

public class DeckImpl {

	/**
	 * Chooses which query getCard runs and whether answer writes due or dueCram; getInterval also
	 * switches to the shorter cram intervals when this is TEST_CRAM.
	 */
	private int mMode;

	// modes
	public static final int TEST_START_LEARNING = 1;
	public static final int TEST_CRAM = 2;
	public static final int TEST_REVIEW_EARLY = 3;
	public static final int TEST_LEARN_MORE = 4;

	private static final int PRIORITY_REVEARLY = -1;
	private static final int PRIORITY_SUSPENDED = -3;
	private static final int PRIORITY_BURIED = -2;
	private static final int PRIORITY_NONE = 0;
	private static final int PRIORITY_LOW = 1;
	private static final int PRIORITY_NORM = 2;
	private static final int PRIORITY_MED = 3;
	private static final int PRIORITY_HIGH = 4;

	private static final int SEARCH_TAG = 0;
	private static final int SEARCH_TYPE = 1;
	private static final int SEARCH_PHRASE = 2;
	private static final int SEARCH_FID = 3;

	private static final int NEW_CARDS_FIRST = 2;
	private static final int NEW_CARDS_LAST = 1;
	private static final int NEW_CARDS_RANDOM = 0;
	private static final int NEW_CARDS_DISTRIBUTE = 0;
	private static final int NEW_CARDS_OLD_FIRST = 1;
	private static final int NEW_CARDS_NEW_FIRST = 2;

	private static final int REV_CARDS_OLD_FIRST = 0;
	private static final int REV_CARDS_NEW_FIRST = 1;
	private static final int REV_CARDS_DUE_FIRST = 2;
	private static final int REV_CARDS_RANDOM = 3;

	private static final int MATURE_THRESHOLD = 21;

	// DB_VERSION
	private static final int DECK_VERSION = 43;

	private final static int SHOW_ERROR_DIALOG = 1; // show alert "end of cards"

	private boolean questUnterrupt;
	/**
	 * Intervals are in milliseconds; getNextDue scales the one matching the last answer by the
	 * card's ease.
	 */
	public static final long INTERVAL_EASY = 604800000; // 1 week
	public static final long INTERVAL_GOOD = 259200000; // 3 day
	public static final long INTERVAL_HARD = 39600000; // 11 hours
	public static final long INTERVAL_AGAIN = 600000; // 10 min

	public static final long CRAM_INTERVAL_EASY = 3600000; // 1 hour
	public static final long CRAM_INTERVAL_GOOD = 1800000; // 30 min
	public static final long CRAM_INTERVAL_HARD = 660000; // 11 min
	public static final long CRAM_INTERVAL_AGAIN = 60000; // 1 min

	public static final int EASY = 4;
	public static final int GOOD = 3;
	public static final int HARD = 2;
	public static final int AGAIN = 1;

	/**
	 * Holds the _id read from the cursor in the last successful getCard.
	 */
	private long currentIndex;

	private CardFact cf;

	private Activity mContext;

	private ContentResolver contentResolver;

	private List<Long> checkedTag = new ArrayList<Long>();

	/**
	 * Stays open between getCard calls in review-early mode, moving one row per call; it is closed
	 * and set to null when exhausted, so the next call queries again from the start.
	 */
	private Cursor cursorReviewEarly;

	/**
	 * Shared scratch values for deck and card updates; every writer clears it before putting its
	 * column, so stale columns never leak into another update.
	 */
	public ContentValues cv = new ContentValues();

	/* fields for UI counter */
	private long counterQuestion;
	private long counterNewCardToDay;
	private long counterFailedCards; // correct percent taken from this
										// counters
	private float correct = 0f; // correct percent

	private int maxIndex;

	public static final int DUE_NOW = 1;
	public static final int DUE_NEXT = 2;
	public static final int DUE_TO_DAY = 3;

	public int getLearningMode() {
		return mMode;
	}

	public void setLearningMode(int mode) {
		mMode = mode;
	}

	public DeckImpl(ContentResolver cr, Activity ctx) {
		contentResolver = cr;
		mContext = ctx;
	}

	public ContentResolver getContentResolver() {
		return contentResolver;
	}

	/**
	 * Reads the first long from the deck's lastTest column.
	 */
	private long getLastTest() {
		return WrappersActionDB.getFirstLong(getCursorDeck());
	}

	private void setLastTest(long time) {
		cv.clear();
		cv.put("lastTest", time);
		getContentResolver().update(FlashCardsDB.CardsDB.CONTENT_DECK, cv, null, null);
	}

	private void setNewCount(long cnt) {
		cv.clear();
		cv.put("new_today", cnt);
		getContentResolver().update(FlashCardsDB.CardsDB.CONTENT_DECK, cv, null, null);
	}

	public void setQuestInterrupt(boolean flag) {
		this.questUnterrupt = flag;
	}

	/**
	 * True when the last test is older than now minus getSecBeginDay seconds, which startReview
	 * treats as a new study day.
	 */
	private boolean testIsAfter() {
		return getLastTest() < System.currentTimeMillis()
				- (WrappersActionDB.getSecBeginDay() * 1000L);
	}

	/**
	 * Example: 10 questions with 3 failed gives 100 - 30 = 70; with no questions the result is 0,
	 * so there is no division by zero.
	 */
	private void refreshCorrect() {
		correct = counterQuestion != 0 ? 100
				- ((float) counterFailedCards / (float) counterQuestion) * 100
				: 0;

	}

	/**
	 * Counts one more question; failures are counted separately in answer, so the percentage uses
	 * both.
	 */
	public void refreshCount() {
		counterQuestion++;
		refreshCorrect();
		counterNewCardToDay = getNewCardToday();
	}

	/**
	 * Only interrupts when the flag is set and the question count has reached the session limit
	 * from Preferences.
	 */
	public boolean isQuestionInterrupt() {
		return questUnterrupt && (counterQuestion >= Preferences.prefsSessionQuestion);
	}

	/**
	 * Modes other than start-learning and cram report 0.
	 */
	private long getNewCardToday() {
		long cnt = 0;
		if (mMode == TEST_START_LEARNING)
			cnt = WrappersActionDB.getCountCardNewToday();
		else if (mMode == TEST_CRAM)
			cnt = WrappersActionDB.getCountForCramTest();

		return cnt;
	}

	public void resetCounter() {
		counterFailedCards = 0;
		counterNewCardToDay = getNewCardToday();
		counterQuestion = 0;
		correct = 0;
	}

	/**
	 * Returns null and shows the end-of-cards dialog when the mode's cursor is null or empty.
	 */
	public CardFact getCard() {
		Cursor cr = null;
		CardFact cf = null;

		switch (mMode) {
		case TEST_START_LEARNING:
			cr = getCursorStartLearning();
			break;
		case TEST_CRAM:
			cr = getCursorCram();
			break;
		case TEST_REVIEW_EARLY:
			cr = getCursorReview();
			break;
		case TEST_LEARN_MORE:
			cr = getCursorLearnMore();
			break;
		}

		if (cr != null && cr.getCount() > 0) {
			// The review-early cursor is already positioned by getCursorReview and is reused on
			// the next call, so it is neither moved to the first row nor closed here.
			if (mMode != TEST_REVIEW_EARLY)
				cr.moveToFirst();

			currentIndex = cr.getLong(0);

			if (cr != null && mMode != TEST_REVIEW_EARLY)
				cr.close();

			cf = WrappersActionDB.getFactId(currentIndex);

		} else {
			mContext.showDialog(SHOW_ERROR_DIALOG);
			WrappersActionDB.closeCursor(cr);
		}
		return cf;
	}

	/**
	 * ease is expected to be AGAIN to EASY; another value adds no tally but is still stored as
	 * lastAnswer, and getInterval then falls back to INTERVAL_AGAIN.
	 */
	public void answer(CardFact cf, int ease) {
		switch (ease) {
		case AGAIN:
			counterFailedCards++;
			cf.answerAgain++;
			break;
		case HARD:
			cf.answerBad++;
			break;
		case GOOD:
			cf.answerGood++;
			break;
		case EASY:
			cf.answerEasy++;
			break;
		}
		cf.lastAnswer = ease;
		cf.ease = getNewEase(cf);

		// Cram answers only move dueCram, so the card's normal schedule is untouched.
		if (mMode != TEST_CRAM)
			cf.due = getNextDue(cf);
		else
			cf.dueCram = getNextDue(cf);

		updateCards(cf);
	}

	private void updateCards(CardFact cf) {
		WrappersActionDB.updateCard(cf);
	}

	private long getInterval(int ease) {
		long ivl = 0;
		switch (ease) {
		case AGAIN:
			ivl = mMode != TEST_CRAM ? INTERVAL_AGAIN : CRAM_INTERVAL_AGAIN;
			break;
		case HARD:
			ivl = mMode != TEST_CRAM ? INTERVAL_HARD : CRAM_INTERVAL_HARD;
			break;
		case GOOD:
			ivl = mMode != TEST_CRAM ? INTERVAL_GOOD : CRAM_INTERVAL_GOOD;
			break;
		case EASY:
			ivl = mMode != TEST_CRAM ? INTERVAL_EASY : CRAM_INTERVAL_EASY;
			break;
		default:
			ivl = INTERVAL_AGAIN;
			break;
		}
		return ivl;
	}

	/**
	 * Weighted sum of all answers divided by 4, so it grows with every answer. Example: one AGAIN
	 * and two GOOD give (1 + 6) / 4 = 1.75.
	 */
	private float getNewEase(CardFact cf) {
		return (float) (cf.answerAgain * 1 + cf.answerBad * 2
				+ cf.answerGood * 3 + cf.answerEasy * 4) / 4;
	}

	/**
	 * Counts up to newcard unseen cards (ease 0 and due 0) and stores cnt plus that count as
	 * new_today. It then gives those cards a due time between now and the end of the day.
	 * abs(random()%100)*0.01 yields a fraction from 0 to 0.99 of the time remaining.
	 */
	private void rescheduleCards(int cnt, int newcard) {

		String query = "select _id from cards where ease = 0 and due = 0 limit "
				+ newcard;

		Cursor counted = getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);
		int co = counted.getCount();
		counted.close();
		setNewCount(cnt + co);

		String newDue = "strftime('%s','now') * 1000 + abs(random()%100)*0.01 * ("
				+ WrappersActionDB.getEndOfDay()
				+ "- strftime('%s','now') * 1000 )";

		String update = "update cards set due = " + newDue
				+ " where _id in ( " + query + ")";

		getContentResolver().update(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				update, null);
	}

	public void restoreDueAfterCram() {
	}

	/**
	 * A tag id of 0 means every card; otherwise only cards linked to the listed tags get due_cram
	 * set to now, which makes them due at once for getCursorCram. An empty list changes nothing.
	 */
	private void setCramDue(List<Long> tags) {
		if (!tags.isEmpty()) {
			String newDue = "update cards set due_cram = strftime('%s','now') * 1000";

			if (!tags.contains(0L))
				newDue += " where _id in (select fact_id from tag2fact where tag_id in "
						+ WrappersActionDB.ids2str(tags) + ")";

			getContentResolver().update(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
					newDue, null);
		}
	}

	/**
	 * Updates each card in the cursor by _id according to the DUE_* priority, then closes the
	 * cursor.
	 */
	private void setDue(Cursor cursor, int priority) {
		Uri uriFact;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				uriFact = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI,
						cursor.getLong(0));

				cv.clear();
				switch (priority) {
				case DUE_NOW:
					cv.put("due", System.currentTimeMillis());
					break;
				case DUE_NEXT:
					cv.put("due", getNextDue(WrappersActionDB
							.getFactId(cursor.getLong(0))));
					break;
				case DUE_TO_DAY:
					cv.put("due", getDueTimeToday());
					break;

				}
				getContentResolver().update(uriFact, cv, null, null);

			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	/*
	 * Generate a random due time between now and the end of the day
	 */

	private float getDueTimeToday() {
		// now plus a random fraction of the milliseconds left until getEndOfDay.
		return System.currentTimeMillis()
				+ getRandom(0, 1)
				* ((float) (WrappersActionDB.getEndOfDay() - System
						.currentTimeMillis()));
	}

	/**
	 * Ease 0 yields 0, which keeps a card out of getCursorStartLearning's due > 0 filter.
	 * Otherwise the due time is now + (1 + (ease - 1) * r) * interval. Example: ease 1.75, GOOD (3
	 * days) and r = 0.5 give 1.375 * 259200000 = 356400000 ms from now.
	 */
	private double getNextDue(CardFact cf) {
		return (cf.ease != 0 ? System.currentTimeMillis()
				+ (1 + (cf.ease - 1) * (double) getRandom(0f, 1f))
				* getInterval(cf.lastAnswer) : 0);
	}

	/**
	 * Earliest card due by the end of today, excluding due 0, which marks an unscheduled card.
	 */
	private Cursor getCursorStartLearning() {
		String query = "select _id from cards where due <= "
				+ (WrappersActionDB.getEndOfDay()) + " and due > 0"
				+ " order by due limit 1";

		return getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);
	}

	/**
	 * With tag 0 every card is eligible; otherwise cards are joined to tag2fact and filtered by
	 * the checked tags, taking the earliest due_cram.
	 */
	private Cursor getCursorCram() {
		String query = "";
		if (checkedTag.contains(0L))
			query = "select _id from cards where due_cram <= "
					+ WrappersActionDB.getEndOfDay() + " order by due_cram"
					+ " limit 1";
		else
			query = "select c._id from cards as c"
					+ " left join tag2fact as t on c._id = t.fact_id"
					+ " where t.tag_id in "
					+ WrappersActionDB.ids2str(checkedTag)
					+ " and due_cram <= " + WrappersActionDB.getEndOfDay()
					+ " order by due_cram limit 1";

		return getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);
	}

	public void closeReviewEarlyCursor() {
		if (cursorReviewEarly != null) {
			cursorReviewEarly.close();
			cursorReviewEarly = null;
		}
	}

	private void createCursorForReviewEarly() {
		String query = "select _id from cards where ease > 0"
				+ " order by due";

		cursorReviewEarly = getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);

		if (cursorReviewEarly != null && cursorReviewEarly.getCount() > 0) {
			cursorReviewEarly.moveToFirst();
		} else
			closeReviewEarlyCursor();
	}

	/**
	 * The first call creates the cursor on its first row; each later call advances one row. At the
	 * end the cursor is closed and null is returned, so getCard shows the dialog and the following
	 * call starts over.
	 */
	private Cursor getCursorReview() {

		if (cursorReviewEarly == null)
			createCursorForReviewEarly();
		else if (!cursorReviewEarly.moveToNext())
			closeReviewEarlyCursor();

		return cursorReviewEarly;
	}

	/**
	 * Any card never answered (ease 0), with no ordering.
	 */
	private Cursor getCursorLearnMore() {
		String query = "select _id from cards where ease = 0 limit 1";

		return getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);
	}

	public boolean canLearnMore() {
		Cursor cur = getCursorLearnMore();
		int cnt = cur.getCount();
		cur.close();
		return cnt > 0;
	}

	public boolean canReviewEarly() {
		Cursor cur;
		String query = "select _id from cards where ease > 0"
				+ " order by due";

		int cnt = 0;
		cur = getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				query, null, null);
		if (cur != null)
			cnt = cur.getCount();

		WrappersActionDB.closeCursor(cur);
		return cnt > 0;
	}

	public Cursor getCursorDeck() {
		return getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_DECK,
				new String[] { "lastTest" }, null, null, null);
	}

	/**
	 * Builds a new Random seeded with the current time in milliseconds on each call.
	 */
	public float getRandom(float min, float max) {

		Random r = new Random(System.currentTimeMillis());
		return min + (max - min) * (r.nextFloat());
	}

	/**
	 * On a new day it resets lastTest and new_today. It then balances today's new cards against
	 * the daily limit. Example: with a limit of 20 and 5 reviewed, up to 15 more are scheduled;
	 * with 25 reviewed, 5 are unscheduled and new_today becomes 20.
	 */
	public boolean startReview() {

		setLearningMode(TEST_START_LEARNING);
		if (testIsAfter()) {
			setLastTest(System.currentTimeMillis());
			setNewCount(0);
		}
		int cnt = WrappersActionDB.getCountNewCardsReviewedToday().intValue();
		int newcard = Preferences.prefsNewCardPerDay - cnt;
		if (newcard > 0)
			rescheduleCards(cnt, newcard);
		else if (newcard < 0)
			removeReshedule(cnt, Math.abs(newcard));

		return true;
	}

	/**
	 * Sets due back to 0 on up to newcard unseen cards due by the end of today, removing them from
	 * today's queue.
	 */
	private void removeReshedule(int cnt, int newcard) {

		setNewCount(cnt - newcard);
		String query = "select _id from cards where ease = 0 "
				+ "and due > 0 and due <=" + WrappersActionDB.getEndOfDay()
				+ " limit " + newcard;

		String update = "update cards set due = 0 where _id in ( " + query
				+ ")";

		getContentResolver().update(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null,
				update, null);
	}

	public boolean startReviewEarly() {
		setLearningMode(TEST_REVIEW_EARLY);

		return true;
	}

	public boolean startLearnMore() {
		setLearningMode(TEST_LEARN_MORE);

		return true;
	}

	/**
	 * The tags are copied into a new list before due_cram is set from them.
	 */
	public boolean startCram(List<Long> tags) {

		setLearningMode(TEST_CRAM);
		mMode = TEST_CRAM;
		checkedTag = new ArrayList<Long>();
		checkedTag.addAll(tags);

		setCramDue(checkedTag);

		return true;
	}

	public long getCounterQuestion() {
		return counterQuestion;
	}

	public long getCounterFailedCards() {
		return counterFailedCards;
	}

	public long getCounterNewCardToDay() {
		return counterNewCardToDay;
	}

	public float getCorrect() {
		return correct;
	}

}
