/*
 * Drives the flash-card screens against a test dictionary app installed through DictionaryInstall.
 * It checks that with no dictionary the app offers a purchase page, and that a bound dictionary
 * runs queued BundleService tasks. It also checks that lookups add a card tagged "Dictionary
 * words", refuse a duplicate, or fill in the editor. The helpers chain together: boundMainPanel
 * installs a dictionary, adds two words and waits for the bind, and cramDictionaryWords adds the
 * first word by lookup and starts a cram on its tag. lookUp runs the lookup screen the caller just
 * started and hands its result back. Every test begins from Host.newProcess, so static app state
 * from an earlier test does not carry over.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.EditTest.toast;
import static com.torvibex.flash.reg.StudyTest.answerShown;
import static com.torvibex.flash.reg.TitleScreenTest.click;
import static com.torvibex.flash.reg.TitleScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.example.dictionary.CoreService;
import com.example.dictionary.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Installed dictionary apps: binding, lookup import, dictionary cards and the import service. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	/**
	 * Link targets embedded in the Hund definition. Tapping REGISTER must start the dictionary's
	 * REGISTER action and finish the deck. Tapping WEB must open the same URL with ACTION_VIEW.
	 */
	static final String REGISTER = "http://Registration/com.example.dictionary.REGISTER";
	static final String WEB = "http://www.example.com/Hund";

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/**
	 * The word list is taken as the first child of the content frame, so this cast holds only
	 * while the list is the root view of the lookup screen's layout.
	 */
	static ListView words(Activity lookup) {
		return (ListView) ((ViewGroup) lookup.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Picks a word in the dictionary's lookup screen and returns to the caller. */
	static void lookUp(Activity caller, int position) throws Exception {
		Activity lookup = Host.next(caller);
		// The row view is passed as null and the row id equals the position. Picking a word must
		// finish the lookup screen, and the assert checks this before the result is delivered.
		words(lookup).performItemClick(null, position, position);
		assertTrue(lookup.isFinishing());
		// returnTo replays the lookup's result code and intent on the caller, and that is where
		// the card gets added or the editor gets filled.
		Host.returnTo(caller, lookup);
	}

	static long dictionaryCard(String word) {
		// Scans fact ids 0 to 99 and skips ids with no fact. Ids above 99 are never searched, and
		// a miss fails the test with the word as the message.
		for (long id = 0; id < 100; id++) {
			CardFact card = WrappersActionDB.getFactId(id);
			if (card != null && word.equals(card.getExpr().getText())) {
				return id;
			}
		}
		throw new AssertionError(word);
	}

	static Activity boundMainPanel(Class<? extends CoreService> core) throws Exception {
		DictionaryInstall.install(core);
		// Hund gets a definition with both link kinds and a four-byte sound with frequency 22050.
		// Katze gets no sound and 0, so only Hund's card shows a sound button or icon.
		Dictionary.add("Hund", "dog <a href=\"" + REGISTER + "\">register</a> <a href=\"" + WEB + "\">more</a>",
				new byte[] { 1, 2, 3, 4 }, 22050);
		Dictionary.add("Katze", "cat", null, 0);
		Activity screen = TitleScreenTest.mainPanel().get();
		// The start screen starts the bind, and this call waits for the connection so later
		// lookups do not race it.
		DictionaryInstall.awaitBound();
		return screen;
	}

	/** Crams the tag "Dictionary words", whose only card is the looked-up word. */
	static Deck cramDictionaryWords(Activity screen) throws Exception {
		// The button starts the dictionary's lookup activity, and lookUp picks row 0, which is
		// Hund.
		click(screen, R.id.btn_add_cards_from_dict);
		lookUp(screen, 0);
		click(screen, R.id.btn_start_cram);
		AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
		// Guards the fixed index 2 that clickOnItem uses next. If the tag list gains or loses an
		// entry before it, the assert fails instead of the wrong tag being crammed.
		assertEquals("Dictionary words", tags.getListView().getAdapter().getItem(2).toString());
		shadowOf(tags).clickOnItem(2);
		// Confirming the tag choice makes the start screen launch Deck, which Host.next then runs.
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		return (Deck) Host.next(screen);
	}

	@Test
	public void withNoDictionaryAddFromDictionaryAndLookupOfferDictionaries() throws Exception {
		// With nothing installed, the add-from-dictionary button shows an offer dialog, and
		// pressing OK opens CardsEdit.BUY_DICT_URL in a viewer.
		Activity screen = TitleScreenTest.mainPanel().get();
		click(screen, R.id.btn_add_cards_from_dict);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.shdd_flash_cards_dialog_msg), shadowOf(offer).getMessage().toString());
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(CardsEdit.BUY_DICT_URL, page.getDataString());

		click(screen, R.id.btn_add_cards);
		CardsEdit edit = (CardsEdit) Host.next(screen);
		shadowOf(edit).clickMenuItem(R.id.menu_lookup);
		// A different dialog object shows the editor's lookup menu raised its own offer, not the
		// start screen's earlier one.
		assertTrue(ShadowDialog.getLatestDialog() != offer);
		TitleScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CardsEdit.BUY_DICT_URL, shadowOf(edit).getNextStartedActivity().getDataString());
	}

	@Test
	public void boundDictionaryRunsQueuedTasksAndLookupAddsOrFillsCards() throws Exception {
		DictionaryInstall.install(CoreService.class);
		Dictionary.add("Hund", "dog", null, 0);
		final int[] ran = { 0 };
		// The task is queued before any bind has started, so it can run only once the connection
		// comes up.
		BundleService.addTask(new Runnable() {
			public void run() {
				ran[0]++;
			}
		});
		Activity screen = TitleScreenTest.mainPanel().get();
		DictionaryInstall.awaitBound();
		// Draining the main looper after the bind must run the queued task exactly once, neither
		// dropping it nor repeating it.
		ShadowLooper.idleMainLooper();
		assertEquals(1, ran[0]);
		assertTrue(Resource.getBundleService().getService(Dictionary.DICT_ID).isConnected());

		click(screen, R.id.btn_add_cards_from_dict);
		lookUp(screen, 0);
		// The first lookup of Hund adds a card and shows the card-added toast.
		assertEquals(screen.getString(R.string.shdd_flash_cards_toast_card_add), toast());
		long id = dictionaryCard("Hund");
		CardFact card = WrappersActionDB.getFactId(id);
		// The stored definition holds the dictionary's text URI, not a copy of the text, and the
		// card carries the "Dictionary words" tag.
		assertEquals(Dictionary.textUri("Hund"), card.getDefinition().getTextUri());
		assertTrue(WrappersActionDB.getTagName(id).containsKey("Dictionary words"));
		// Looking up the same word again must only show the same-card toast and leave the fact
		// count unchanged.
		long count = WrappersActionDB.getCountFact();
		click(screen, R.id.btn_add_cards_from_dict);
		lookUp(screen, 0);
		assertEquals(screen.getString(R.string.shdd_flash_cards_same), toast());
		assertEquals(count, WrappersActionDB.getCountFact());

		click(screen, R.id.btn_add_cards);
		CardsEdit edit = (CardsEdit) Host.next(screen);
		shadowOf(edit).clickMenuItem(R.id.menu_lookup);
		// With the earlier Hund card deleted, the lookup in the editor fills the editor's fields.
		// The definition arrives as the plain text "dog", together with the dictionary tag.
		WrappersActionDB.deleteFact(id);
		lookUp(edit, 0);
		assertEquals("Hund", text(edit, R.id.edit_expression));
		assertEquals("dog", text(edit, R.id.edit_definition));
		assertEquals("Dictionary words", text(edit, R.id.TagTextView));
		EditTest.type(edit, R.id.edit_definition, "a dog");
		// Finishing after typing over the definition saves the edit to the card the editor holds.
		edit.finish();
		assertEquals("a dog", WrappersActionDB.getFactId(EditTest.cardId(edit)).getDefinition().getText());
	}

	@Test
	public void dictionaryCardShowsTheDictionarysTextAndItsLinksWork() throws Exception {
		// Hund carries a sound, so the deck shows its sound button beside the question.
		Activity screen = boundMainPanel(CoreService.class);
		Deck deck = cramDictionaryWords(screen);
		assertEquals("Hund", text(deck, R.id.textQuestion));
		assertEquals(View.VISIBLE, deck.findViewById(R.id.btn_sound).getVisibility());
		click(deck, R.id.btn_answer);
		String answer = answerShown(deck);
		assertTrue(answer.contains("dog"));
		// The answer HTML holds the dictionary's text plus an inline sound icon, embedded as a
		// base64 PNG data URI.
		assertTrue(answer.contains("<span class='sound'><img src=\"data:image/png;base64,"));

		WebView web = (WebView) deck.findViewById(R.id.definition);
		// Calls the WebView client directly, as a tapped link would reach it. A plain web link
		// becomes an ACTION_VIEW intent for that same URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WEB);
		Intent page = shadowOf(deck).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(WEB, page.getDataString());
		// The registration link instead starts the REGISTER action with reg=true. It also finishes
		// the deck and clears Resource's bundle service to null.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REGISTER);
		Intent register = shadowOf(deck).getNextStartedActivity();
		assertEquals("com.example.dictionary.REGISTER", register.getAction());
		assertTrue(register.getBooleanExtra("reg", false));
		assertTrue(deck.isFinishing());
		assertNull(Resource.getBundleService());
	}

	@Test
	public void dictionaryCardShowsInBrowseAndEdit() throws Exception {
		// Looking up both words puts Hund and Katze into the browse screen's dictionary group at
		// index 2. Only Hund, which has a sound, shows the icon.
		Activity screen = boundMainPanel(CoreService.class);
		click(screen, R.id.btn_add_cards_from_dict);
		lookUp(screen, 0);
		click(screen, R.id.btn_add_cards_from_dict);
		lookUp(screen, 1);
		CardsBrowse b = BrowseTest.browse();
		assertEquals("Dictionary words", ((android.widget.TextView) BrowseTest.group(b, 2)
				.findViewById(R.id.groupName)).getText().toString());
		assertEquals(View.VISIBLE, BrowseTest.child(b, 2, 0).findViewById(R.id.iconChild).getVisibility());
		assertEquals(View.GONE, BrowseTest.child(b, 2, 1).findViewById(R.id.iconChild).getVisibility());
		// Tapping Hund loads HTML with the word in bold into the definition WebView.
		BrowseTest.tap(b, 2, 0);
		assertTrue(shadowOf((WebView) b.findViewById(R.id.definition)).getLastLoadDataWithBaseURL().data
				.contains("<b>Hund</b>"));
		shadowOf(b).clickMenuItem(R.id.menu_edit);
		CardsEdit edit = (CardsEdit) Host.next(b);
		// The editor shows the stored definition as raw HTML, link markup included.
		assertTrue(text(edit, R.id.edit_definition).startsWith("dog <a href="));
	}

	@Test
	public void registeredDictionaryAnswerWaitsForTheTranslation() throws Exception {
		// With the Registered service the translation is delayed. The answer stays empty while a
		// dialog shows, until the clock advances by CoreService.TRANSLATION_TIME.
		Activity screen = boundMainPanel(DictionaryInstall.Registered.class);
		Deck deck = cramDictionaryWords(screen);
		click(deck, R.id.btn_answer);
		assertEquals("", answerShown(deck));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Idling the main looper for a duration moves Robolectric's clock forward, so the delayed
		// translation is delivered.
		ShadowLooper.idleMainLooper(CoreService.TRANSLATION_TIME, TimeUnit.MILLISECONDS);
		assertTrue(answerShown(deck).contains("dog"));
	}

	@Test
	public void importServiceAddsADictionarysCardOnce() throws Exception {
		DictionaryInstall.install(CoreService.class);
		Dictionary.add("Katze", "cat", null, 0);
		// Starts the lookup activity straight from a CardsEdit.LOOKUP intent, with no calling
		// activity, and long-presses Katze twice.
		Activity lookup = Host.start(new Intent(CardsEdit.LOOKUP));
		for (int i = 0; i < 2; i++) {
			ListView list = words(lookup);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			// Each long press sends a service intent. Resolving it through the package manager
			// checks that it reaches EmptyService.
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(EmptyService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveService(sent, 0).serviceInfo.name);
			// Robolectric only records started services, so the service is created and started by
			// hand, with start ids 1 and 2.
			Robolectric.buildService(EmptyService.class, sent).create().startCommand(0, i + 1);
		}
		long id = dictionaryCard("Katze");
		assertEquals(Dictionary.textUri("Katze"), WrappersActionDB.getFactId(id).getDefinition().getTextUri());
		assertTrue(WrappersActionDB.getTagName(id).containsKey("Dictionary words"));
		// Katze was added with a null sound, so the card's front has no sound.
		assertFalse(WrappersActionDB.getFactId(id).getExpr().hasSound());
		// The total must equal this fixed count, so the second import adds nothing. The last toast
		// is the same-card message.
		assertEquals(37, WrappersActionDB.getCountFact());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shdd_flash_cards_same), toast());
	}
}
