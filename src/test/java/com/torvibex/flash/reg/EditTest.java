/*
 * Exercises the card editor, reached from the start screen or from Deck's menu, and
 * WrappersActionDB's rules for saving, finding and deleting facts. The helpers read the latest
 * toast, type into a view, open the editor on the first review card, and read a card's id from the
 * editor's intent data. listed and addTag drive the TagReview screen for the tag test. Every test
 * starts from Host.newProcess, and each relies on the database that mainPanel sets up.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.StudyTest.startFrom;
import static com.torvibex.flash.reg.TitleScreenTest.click;
import static com.torvibex.flash.reg.TitleScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Adding, editing, saving and deleting cards, and a card's tags. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	static String toast() {
		// Reads the message from the toast's custom layout by R.id.message. If no toast was shown,
		// or the toast's view has no such id, this throws a NullPointerException.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Opens the editor on the card that a review asks first, from Deck's menu. */
	static CardsEdit editFromReview() throws Exception {
		Deck deck = startFrom(TitleScreenTest.mainPanel().get(), R.id.btn_start_review);
		shadowOf(deck).clickMenuItem(R.id.menu_edit);
		return (CardsEdit) Host.next(deck);
	}

	static long cardId(Activity edit) {
		// The editor's intent data ends in the fact id, so ".../5" gives 5. A non-numeric last
		// segment throws NumberFormatException.
		return Long.parseLong(edit.getIntent().getData().getLastPathSegment());
	}

	@Test
	public void addCardSavesBothSidesAndAnUneditedNewCardIsDeleted() throws Exception {
		Activity screen = TitleScreenTest.mainPanel().get();
		long before = WrappersActionDB.getCountFact();
		click(screen, R.id.btn_add_cards);
		CardsEdit edit = (CardsEdit) Host.next(screen);
		// Pressing add starts the editor with the INSERT action and inserts a card at once, so the
		// count is already one higher while the editor is open.
		assertEquals(CardsTitleScreen.Actions.INSERT.toString(), edit.getIntent().getAction());
		assertEquals(before + 1, WrappersActionDB.getCountFact());
		// The trailing space in "der Hund " is trimmed on save, as the assert on the stored front
		// shows.
		type(edit, R.id.edit_expression, "der Hund ");
		type(edit, R.id.edit_definition, "the dog");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertEquals(edit.getString(R.string.shdd_flash_cards_toast_card_add), toast());
		CardFact saved = WrappersActionDB.getFactId(cardId(edit));
		assertEquals("der Hund", saved.getExpr().getText());
		assertEquals("the dog", saved.getDefinition().getText());
		// A change made after saving is saved again on finish, to the same card, so the count
		// stays one above the start.
		type(edit, R.id.edit_definition, "the dog, a pet");
		edit.finish();
		assertEquals("the dog, a pet", WrappersActionDB.getFactId(cardId(edit)).getDefinition().getText());
		assertEquals(before + 1, WrappersActionDB.getCountFact());

		click(screen, R.id.btn_add_cards);
		edit = (CardsEdit) Host.next(screen);
		// A second new card left unedited is deleted on finish, so its id no longer resolves and
		// the count does not grow.
		edit.finish();
		assertNull(WrappersActionDB.getFactId(cardId(edit)));
		assertEquals(before + 1, WrappersActionDB.getCountFact());
	}

	@Test
	public void editShowsTheCardSavesNewTextWithAFreshScheduleAndDeletes() throws Exception {
		CardsEdit edit = editFromReview();
		long id = cardId(edit);
		CardFact card = WrappersActionDB.getFactId(id);
		// The review card is scheduled, with due above zero. The editor shows its front as stored,
		// its back as HTML with font markup, and its tag line as Countries.
		assertTrue(card.due > 0);
		assertEquals(card.getExpr().getText(), text(edit, R.id.edit_expression));
		assertTrue(text(edit, R.id.edit_definition).contains("</font>"));
		assertEquals("Countries", text(edit, R.id.TagTextView));

		type(edit, R.id.edit_definition, "its capital");
		// Saving changed text shows the update toast and resets the card's due to 0.
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		assertEquals(edit.getString(R.string.shdd_flash_cards_toast_card_update), toast());
		CardFact saved = WrappersActionDB.getFactId(id);
		assertEquals("its capital", saved.getDefinition().getText());
		assertEquals(0f, saved.due, 0f);

		// Delete finishes the editor, removes the fact and unlinks every one of its tags.
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		assertTrue(edit.isFinishing());
		assertNull(WrappersActionDB.getFactId(id));
		assertTrue(WrappersActionDB.getTagName(id).isEmpty());
	}

	/** A context menu item as Android hands it over, with the long-pressed row's info. */
	static RoboMenuItem contextItem(int id, final ContextMenu.ContextMenuInfo info) {
		// Overrides getMenuInfo so that onContextItemSelected receives the given row info.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	static String[] listed(TagReview tags) {
		ListView list = (ListView) tags.findViewById(R.id.list_Tag);
		String[] out = new String[list.getAdapter().getCount()];
		for (int i = 0; i < out.length; i++) {
			out[i] = list.getAdapter().getItem(i).toString();
		}
		// Sorting the tag names makes the comparisons independent of the adapter's order.
		java.util.Arrays.sort(out);
		return out;
	}

	static void addTag(TagReview tags, String name) {
		// The name is typed into TagAddedit, then the add button is pressed.
		type(tags, R.id.TagAddedit, name);
		click(tags, R.id.ButtonAddTag);
	}

	@Test
	public void manageTagsAddsOnceIgnoresBlankAndAllAndUnlinks() throws Exception {
		CardsEdit edit = editFromReview();
		long id = cardId(edit);
		shadowOf(edit).clickMenuItem(R.id.menu_manage);
		TagReview tags = (TagReview) Host.next(edit);
		assertEquals("[Countries]", java.util.Arrays.toString(listed(tags)));

		// Capitals is added twice, then a blank name, then "All". Only Capitals joins Countries,
		// the card ends up with two tags, and the tag table holds one Capitals row.
		addTag(tags, "Capitals");
		addTag(tags, "Capitals");
		addTag(tags, "  ");
		addTag(tags, "All");
		assertEquals("[Capitals, Countries]", java.util.Arrays.toString(listed(tags)));
		assertEquals(2, WrappersActionDB.getTagName(id).size());
		assertEquals(1, tags.getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, null,
				"name=?", new String[] { "Capitals" }, null).getCount());

		ListView list = (ListView) tags.findViewById(R.id.list_Tag);
		// The adapter's order is not fixed, so the row that holds Countries is found first. equals
		// matches only if the adapter item is that String.
		int countries = "Countries".equals(list.getAdapter().getItem(0)) ? 0 : 1;
		// Context item 1 with that row's info unlinks Countries from the card but leaves Capitals.
		tags.onContextItemSelected(contextItem(1, new AdapterView.AdapterContextMenuInfo(list, countries, countries)));
		assertEquals("[Capitals]", java.util.Arrays.toString(listed(tags)));
		assertFalse(WrappersActionDB.getTagName(id).containsKey("Countries"));

		tags.finish();
		// Returning from TagReview refreshes the editor's tag line to the one remaining tag.
		Host.returnTo(edit, tags);
		assertEquals("Capitals", text(edit, R.id.TagTextView));
	}

	@Test
	public void putEntryKeepsTextAndTextUriExclusiveAndANullSoundKeepsTheStoredOne() throws Exception {
		TitleScreenTest.mainPanel();
		Uri dict = Uri.parse("dict:/7?word=Hund");
		Uri sound = Uri.parse("sound:/7?id=3#Hund");
		// Fact 5 gets a plain-text front, and a back made only of a dictionary text URI and a
		// sound URI. Each side stores either text or a text URI, never both, as the null checks
		// show.
		WrappersActionDB.updateCard(5, new CardFact.EntryItem("Hund"), new CardFact.EntryItem(dict, sound), 0);
		CardFact card = WrappersActionDB.getFactId(5);
		assertEquals("Hund", card.getExpr().getText());
		assertNull(card.getExpr().getTextUri());
		assertNull(card.getDefinition().getText());
		assertEquals(dict, card.getDefinition().getTextUri());
		assertEquals(sound, card.getDefinition().getSoundUri());

		// A null front keeps the stored front. A text back clears the old text URI, a null sound
		// keeps the stored sound URI, and after a null type the type still reads 0.
		WrappersActionDB.updateCard(5, null, new CardFact.EntryItem("dog"), null);
		card = WrappersActionDB.getFactId(5);
		assertEquals("Hund", card.getExpr().getText());
		assertEquals("dog", card.getDefinition().getText());
		assertNull(card.getDefinition().getTextUri());
		assertEquals(sound, card.getDefinition().getSoundUri());
		assertEquals(0, card.type);
	}

	@Test
	public void findInCardsMatchesEmptyAndMissingFields() throws Exception {
		Activity screen = TitleScreenTest.mainPanel().get();
		// An all-empty probe finds nothing at first, but matches once an empty card exists. Empty
		// or missing fields therefore match empty stored fields.
		assertFalse(WrappersActionDB.findInCards(new CardFact()));
		Resource.goAddEmptyCard(screen);
		assertTrue(WrappersActionDB.findInCards(new CardFact()));

		Uri dict = Uri.parse("dict:/7?word=Hund");
		CardFact fromDict = new CardFact(new CardFact.EntryItem("Hund", null),
				new CardFact.EntryItem(dict, null), CardFact.CARD_FROM_DICT);
		assertFalse(WrappersActionDB.findInCards(fromDict));
		// Fact 0 is rewritten with the probe's front and text URI, and only then does the
		// dictionary probe match.
		WrappersActionDB.updateCard(WrappersActionDB.getFactId(0).factId, fromDict.expr, fromDict.definition, 0);
		assertTrue(WrappersActionDB.findInCards(fromDict));
		// Changing only the probe's type to CARD_CUSTOM breaks the match, so type takes part in
		// the comparison.
		fromDict.type = CardFact.CARD_CUSTOM;
		assertFalse(WrappersActionDB.findInCards(fromDict));
	}

	@Test
	public void deleteFactLowersNewTodayOnlyForAScheduledNewCard() throws Exception {
		StudyTest.setting("preference_per_day", "2");
		TitleScreenTest.mainPanel();
		// With two new cards per day, opening the start screen counts two new cards for today.
		assertEquals(2, (long) WrappersActionDB.getCountNewCardsReviewedToday());
		long scheduled = -1, unscheduled = -1;
		// Walks ids up from 0 until it finds one card with due above zero and one without. There
		// is no upper bound, so both kinds must exist, and a missing id would throw on card.due.
		for (long id = 0; scheduled < 0 || unscheduled < 0; id++) {
			CardFact card = WrappersActionDB.getFactId(id);
			if (card.due > 0) scheduled = id; else unscheduled = id;
		}
		// Deleting the unscheduled card leaves the count at 2. Deleting the scheduled one lowers
		// it to 1, and deleting that id a second time returns false.
		assertTrue(WrappersActionDB.deleteFact(unscheduled));
		assertEquals(2, (long) WrappersActionDB.getCountNewCardsReviewedToday());
		assertTrue(WrappersActionDB.deleteFact(scheduled));
		assertEquals(1, (long) WrappersActionDB.getCountNewCardsReviewedToday());
		assertFalse(WrappersActionDB.deleteFact(scheduled));
	}
}
