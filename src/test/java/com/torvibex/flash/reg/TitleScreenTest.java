package com.torvibex.flash.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

	@Before
	public void newProcess() throws Exception {
		Host.newProcess();
	}

	@Test
	public void firstRunShowsTrialPanelWithFiveDaysAndSeedsCountries() throws Exception {
		Activity screen = Host.launch();
		assertTrue(screen instanceof CardsTitleScreen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Demo_main).getVisibility());
		assertEquals(screen.getString(R.string.shdd_flash_cards_demo_msg, 5),
				((TextView) screen.findViewById(R.id.demoText)).getText().toString());

		Cursor tag = screen.getContentResolver().query(FlashCardsDB.CardsDB.CONTENT_TAGS_URI,
				null, "name=?", new String[] { "Countries" }, null);
		assertTrue(tag.moveToFirst());
		long countries = tag.getLong(tag.getColumnIndex("_id"));
		tag.close();
		Cursor cards = screen.getContentResolver().query(android.content.ContentUris
				.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI, countries),
				null, null, null, null);
		assertEquals(FlashCardsDB.CardsDB.COUNTRIES.length / 2, cards.getCount());
		cards.close();
	}
}
