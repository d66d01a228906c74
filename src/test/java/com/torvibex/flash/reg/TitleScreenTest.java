/*
 * Tests the start screen from a first launch: the trial panel and its day count, the tips wizard,
 * the register dialog with its wrong-serial path, the buy link, and NtpMessage's timestamp
 * encoding. StudyTest imports its static helpers. Each click helper idles the main looper
 * afterwards, so posted work and newly shown dialogs exist before the next assertion. mainPanel
 * returns the controller so callers can pause and resume the screen later.
 */
package com.torvibex.flash.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start screen: first run, trial expiry, registration and buying. */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	/**
	 * The cast also serves EditText, a TextView subclass, so editor fields can be read with it.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Builds a fresh menu on each call and returns onPrepareOptionsMenu's result. On Android,
	 * false means the menu is not shown, which is how the trial and tips screens are checked to
	 * block it.
	 */
	static boolean menuOpens(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return a.onPrepareOptionsMenu(menu);
	}

	/** Picks the start screen's menu item with the given title. */
	static void menu(Activity screen, int title) {
		// Looks the item up by its displayed title, so it depends on that string resource. The
		// prepare assertion fails first if the screen blocks its menu.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue(screen.onPrepareOptionsMenu(menu));
		screen.onOptionsItemSelected(menu.findMenuItem(screen.getString(title)));
		ShadowLooper.idleMainLooper();
	}

	/** Passes the trial panel and the tips, as a user does on the first run. */
	static ActivityController<Activity> mainPanel() throws Exception {
		// Presses the left demo button, then continue in the tips, then the negative button of the
		// dialog that follows. Afterwards the registered main panel is visible, as the tips test
		// checks.
		ActivityController<Activity> title = Host.launcher();
		click(title.get(), R.id.btn_demo_left);
		click(title.get(), R.id.btn_help_continue);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		return title;
	}

	@Test
	public void firstRunShowsTrialPanelWithFiveDaysAndSeedsCountries() throws Exception {
		Activity screen = Host.launch();
		assertTrue(screen instanceof CardsTitleScreen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Demo_main).getVisibility());
		assertEquals(screen.getString(R.string.shdd_flash_cards_demo_msg, 5), text(screen, R.id.demoText));
		assertFalse(menuOpens(screen));

		// Tag 2 is appended as an id to the tag-cards URI. Its rows must number half of COUNTRIES,
		// one per country and capital pair, with Austria first.
		Cursor cards = screen.getContentResolver().query(android.content.ContentUris
				.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI, 2), null, null, null, null);
		assertEquals(FlashCardsDB.CardsDB.COUNTRIES.length / 2, cards.getCount());
		assertTrue(cards.moveToFirst());
		assertEquals("Austria", cards.getString(cards.getColumnIndex("expression")));
		cards.close();
		assertTrue(WrappersActionDB.getTagName(0).containsKey("Countries"));
	}

	@Test
	public void nextLeadsThroughTipsAndTheAnswerIsSavedBeforeTheMainPanel() throws Exception {
		CardsTitleScreen screen = (CardsTitleScreen) Host.launch();
		click(screen, R.id.btn_demo_left);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Wisard_main).getVisibility());
		// The wizard counts tips as "n of 6". The left arrow is hidden on the first tip and shown
		// from the second.
		assertEquals("1 of 6", text(screen, R.id.counter));
		assertEquals(View.GONE, screen.findViewById(R.id.tips_left).getVisibility());
		click(screen, R.id.tips_right);
		assertEquals("2 of 6", text(screen, R.id.counter));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tips_left).getVisibility());
		click(screen, R.id.tips_left);
		assertEquals("1 of 6", text(screen, R.id.counter));
		assertFalse(menuOpens(screen));

		click(screen, R.id.btn_help_continue);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// getBoolean defaults to true here, so the check passes only if the app wrote false.
		assertFalse(screen.getSharedPreferences(screen.getPackageName() + "_preferences", 0)
				.getBoolean("preference_show_tips", true));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Registred_main).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.Wisard_main).getVisibility());
		assertTrue(menuOpens(screen));
	}

	@Test
	public void laterRunCountsDaysFromFirstRunAndEndsTheTrialAfterFive() throws Exception {
		// The first launch stores its times under Resource.NAME. The test then moves "time" and
		// "lastTime" back and launches again in a new process.
		Host.launch().finish();
		SharedPreferences pref = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Resource.NAME, Context.MODE_PRIVATE);
		// Two days is 2 × 24 × 3600 × 1000 = 172,800,000 ms, which leaves 3 days of a five-day
		// trial, the number the message must show.
		long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
		pref.edit().putLong("time", twoDaysAgo).putLong("lastTime", twoDaysAgo).commit();
		Host.newProcess();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shdd_flash_cards_demo_msg, 3),
				text(Host.launch(), R.id.demoText));

		// Six days back is past the five-day trial: the panel shows the expiry message, and its
		// left button becomes exit and closes the screen.
		long sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
		pref.edit().putLong("time", sixDaysAgo).putLong("lastTime", sixDaysAgo).commit();
		Host.newProcess();
		Activity screen = Host.launch();
		assertEquals(screen.getString(R.string.shdd_flash_cards_demo_out_msg), text(screen, R.id.demoText));
		assertEquals(screen.getString(R.string.shdd_flash_cards_demo_bnt_exit), text(screen, R.id.btn_demo_left));
		assertFalse(menuOpens(screen));
		click(screen, R.id.btn_demo_left);
		assertTrue(screen.isFinishing());
		assertTrue(pref.getBoolean("ales", false));
	}

	@Test
	public void wrongSerialShowsWrongDialogWhoseOkOpensAFreshRegisterDialog() throws Exception {
		Activity screen = Host.launch();
		click(screen, R.id.btn_demo_centr);
		AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog fills in the first serial part; the test types the other three, and that
		// serial must not register the app.
		assertEquals("A1FC", ((EditText) register.findViewById(R.id.part1)).getText().toString());
		((EditText) register.findViewById(R.id.part2)).setText("12345");
		((EditText) register.findViewById(R.id.part3)).setText("67890");
		((EditText) register.findViewById(R.id.part4)).setText("11111");
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		AlertDialog wrong = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(wrong.isShowing());
		// The wrong-serial dialog is recognized by its partWrong view. Its positive button must
		// open a new register dialog rather than show the first one again.
		assertTrue(wrong.findViewById(R.id.partWrong) != null);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(register, again);
		assertTrue(again.findViewById(R.id.part2) != null);
		assertFalse(Resource.getInstance().isRegistred());
		assertFalse(screen.getSharedPreferences(Resource.NAME, 0).getBoolean("registred", false));
	}

	@Test
	public void registerFromTheMenuOpensTheRegisterDialog() throws Exception {
		menu(mainPanel().get(), R.string.shdd_register);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.part4) != null);
	}

	@Test
	public void buyOpensTheShopLinkFromThePanelAndTheRegisterDialog() throws Exception {
		Activity screen = Host.launch();
		// The same shop link must open from the panel's right button and from the register
		// dialog's neutral button.
		click(screen, R.id.btn_demo_right);
		Intent buy = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("http://go.shop.example/fcgid/go.fcg?prod=4722", buy.getDataString());

		click(screen, R.id.btn_demo_centr);
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(buy.getDataString(), shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void ntpMessageReadsTheTimestampsOfAReply() {
		// Timestamps are big-endian at offsets 24 (originate), 32 (receive) and 40 (transmit),
		// each four bytes of whole seconds followed by four bytes of fraction. Byte 27 = 1 with
		// byte 28 = 0x80 gives 1 + 0.5, and byte 34 = 1 with byte 36 = 0x40 gives 256 + 0.25.
		byte[] reply = new byte[48];
		// originate 1.5 s, receive 256.25 s, transmit 2^31 + 0.75 s (seconds since 1900)
		reply[27] = 1; reply[28] = (byte) 0x80;
		reply[34] = 1; reply[36] = 0x40;
		// 0x80 in the top seconds byte is 2^31 s, which must be read unsigned because a signed int
		// would make it negative; 0xC0 in the first fraction byte is 0.75.
		reply[40] = (byte) 0x80; reply[44] = (byte) 0xC0;
		NtpMessage msg = new NtpMessage(reply);
		assertEquals(1.5, msg.originateTimestamp, 1e-9);
		assertEquals(256.25, msg.receiveTimestamp, 1e-9);
		assertEquals(2147483648.75, msg.transmitTimestamp, 1e-9);

		// A new message serializes to a 48-byte packet, and writing a transmit timestamp at offset
		// 40 and parsing the packet again must return the same value.
		byte[] request = new NtpMessage().toByteArray();
		NtpMessage.encodeTimestamp(request, 40, 2147483648.75);
		assertEquals(48, request.length);
		assertEquals(0x1B, request[0]);
		assertEquals(2147483648.75, new NtpMessage(request).transmitTimestamp, 1e-9);
	}
}
