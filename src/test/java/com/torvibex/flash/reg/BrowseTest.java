/*
 * Robolectric tests of the card browser, which is opened from the title screen's browse menu
 * against a database that each test starts afresh. The helpers reach into the browser's
 * ExpandableListAdapter to build group and child rows and to tap children. They fake a long press
 * by filling a ContextMenuBuilder through onCreateContextMenu with a hand-built
 * ExpandableListContextMenuInfo, then send the chosen item to onContextItemSelected. The tests
 * check row text and due labels, the switch between the list and the single-card view, and what
 * the option and context menus do to cards, tags, the active tag and the count of today's new
 * cards.
 */
package com.torvibex.flash.reg;

import static com.torvibex.flash.reg.EditTest.contextItem;
import static com.torvibex.flash.reg.EditTest.toast;
import static com.torvibex.flash.reg.TitleScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The card browser: the tag list with its cards, a card's view, and the browser's menus. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Group positions in the list: All comes first and Countries second, as the first test
	 * asserts.
	 */
	private static final int ALL = 0, COUNTRIES = 1;

	@Before
	public void newProcess() throws Exception {
		// Gives each test a fresh process and database, so card ids start at 0 and the seeded tag
		// is in place.
		Host.newProcess();
	}

	static CardsBrowse browse() throws Exception {
		// Opens the title screen, picks its browse menu item and returns the activity that it
		// starts.
		android.app.Activity screen = TitleScreenTest.mainPanel().get();
		TitleScreenTest.menu(screen, R.string.shdd_flash_cards_menu_browse);
		return (CardsBrowse) Host.next(screen);
	}

	static ExpandableListAdapter adapter(CardsBrowse b) {
		return b.getExpandableListAdapter();
	}

	static View group(CardsBrowse b, int g) {
		// A null convertView makes the adapter build a new row on each call, so the text read from
		// it reflects the current data.
		return adapter(b).getGroupView(g, false, null, b.getExpandableListView());
	}

	static View child(CardsBrowse b, int g, int c) {
		return adapter(b).getChildView(g, c, false, null, b.getExpandableListView());
	}

	static String childText(CardsBrowse b, int g, int c, int id) {
		return ((TextView) child(b, g, c).findViewById(id)).getText().toString();
	}

	/**
	 * Updates a single card through its id URI; for example, id 3 becomes cards/3.
	 */
	static void setDue(long id, long due) {
		ContentValues cv = new ContentValues();
		cv.put("due", due);
		org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().update(
				ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, id), cv, null, null);
	}

	static void tap(CardsBrowse b, int g, int c) {
		ExpandableListView list = b.getExpandableListView();
		// The group must be expanded first, or the child has no flat position in the visible list.
		list.expandGroup(g);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.performItemClick(null, flat, adapter(b).getChildId(g, c));
		// Runs the work that the click posted to the main looper before the test checks the
		// result.
		ShadowLooper.idleMainLooper();
	}

	/** The context menu that a long press on the row builds. */
	static ContextMenuBuilder longPress(CardsBrowse b, long packed, long id) {
		// Built with the activity as its context and filled by the browser, just as a real long
		// press would fill it.
		ContextMenuBuilder menu = new ContextMenuBuilder(b);
		b.onCreateContextMenu(menu, b.getExpandableListView(), info(b, packed, id));
		return menu;
	}

	static List<String> contextMenu(CardsBrowse b, long packed, long id) {
		ContextMenuBuilder menu = longPress(b, packed, id);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	static ExpandableListView.ExpandableListContextMenuInfo info(CardsBrowse b, long packed, long id) {
		// The packed position decides whether a group row or a child row is the target view, and
		// the id is passed through unchanged.
		int g = ExpandableListView.getPackedPositionGroup(packed);
		View target = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP
				? group(b, g) : child(b, g, ExpandableListView.getPackedPositionChild(packed));
		return new ExpandableListView.ExpandableListContextMenuInfo(target, packed, id);
	}

	/** Picks the context menu item with the given title, as a user does after a long press. */
	static void pick(CardsBrowse b, long packed, long id, String title) {
		ContextMenuBuilder menu = longPress(b, packed, id);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				// The selected item gets a freshly built menu info, since the test menu items
				// carry none of their own.
				b.onContextItemSelected(contextItem(menu.getItem(i).getItemId(), info(b, packed, id)));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A title that is missing from the menu fails the test instead of passing silently.
		throw new AssertionError(title + " not in the menu");
	}

	@Test
	public void listShowsAllAndTagsInUseWithCardsAndTheirDueState() throws Exception {
		long now = System.currentTimeMillis();
		CardsBrowse b = browse();
		// Due 0 reads as not scheduled, an hour ago as overdue, three days ahead (259200000 ms) as
		// a date, and the midpoint between now and the end of today as a time.
		setDue(0, 0);
		setDue(1, now - 3600000);
		setDue(2, now + 3L * 24 * 3600000);
		setDue(3, (now + WrappersActionDB.getEndOfDay()) / 2);

		// Only All and tags that hold cards show up, so the seeded database gives exactly two
		// groups.
		assertEquals(2, adapter(b).getGroupCount());
		assertEquals("All", ((TextView) group(b, ALL).findViewById(R.id.groupName)).getText().toString());
		assertEquals("Countries", ((TextView) group(b, COUNTRIES).findViewById(R.id.groupName)).getText().toString());
		// The 72 names in COUNTRIES form 36 pairs, so there are 36 cards, all of them tagged
		// Countries.
		assertEquals(36, adapter(b).getChildrenCount(ALL));
		assertEquals(36, adapter(b).getChildrenCount(COUNTRIES));

		assertEquals("Austria", childText(b, COUNTRIES, 0, R.id.textChild));
		assertEquals(b.getString(R.string.shdd_flash_cards_card_not_scheduled), childText(b, ALL, 0, R.id.textChildUnter));
		assertEquals(b.getString(R.string.shdd_flash_cards_card_overdue), childText(b, ALL, 1, R.id.textChildUnter));
		assertEquals(android.text.format.DateFormat.getDateFormat(b).format(new java.util.Date(now + 3L * 24 * 3600000)),
				childText(b, ALL, 2, R.id.textChildUnter));
		assertEquals(android.text.format.DateFormat.getTimeFormat(b).format(
				new java.util.Date((now + WrappersActionDB.getEndOfDay()) / 2)), childText(b, ALL, 3, R.id.textChildUnter));
		assertEquals(View.GONE, child(b, ALL, 0).findViewById(R.id.iconChild).getVisibility());
	}

	@Test
	public void tappingACardShowsItBackReturnsAndTheMenuEditsDeletesAndManagesTags() throws Exception {
		CardsBrowse b = browse();
		// Child 1 of Countries is card 1, the second pair, and tapping it replaces the list with
		// the single-card pane.
		tap(b, COUNTRIES, 1);
		assertEquals(View.VISIBLE, b.findViewById(R.id.browse_review).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.ExpandableList).getVisibility());
		assertEquals("Belgium", text(b, R.id.textQuestion));
		assertTrue(shadowOf((WebView) b.findViewById(R.id.definition)).getLastLoadDataWithBaseURL().data.contains("Brussels"));
		assertEquals("Countries", text(b, R.id.TagTextView));

		// Back is consumed and returns to the list instead of finishing the activity.
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, b.findViewById(R.id.ExpandableList).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.browse_review).getVisibility());

		tap(b, COUNTRIES, 1);
		// Each option item below acts on the card that is currently shown.
		shadowOf(b).clickMenuItem(R.id.menu_edit);
		CardsEdit edit = (CardsEdit) Host.next(b);
		assertEquals("Belgium", text(edit, R.id.edit_expression));
		shadowOf(b).clickMenuItem(R.id.menu_manage);
		TagReview tags = (TagReview) Host.next(b);
		assertEquals(1L, tags.getIntent().getLongExtra(CardsBrowse.ID_CHILD, -1));
		// Deleting removes card 1 and shows the list again.
		shadowOf(b).clickMenuItem(R.id.menu_delete);
		assertNull(WrappersActionDB.getFactId(1));
		assertEquals(b.getString(R.string.shdd_flash_cards_toast_card_delete), toast());
		assertEquals(View.VISIBLE, b.findViewById(R.id.ExpandableList).getVisibility());
	}

	@Test
	public void groupContextMenuDeletesActivatesAndEmptiesATag() throws Exception {
		CardsBrowse b = browse();
		// The id given with Countries is 2, the same tag id that the later tests activate and
		// check.
		long all = ExpandableListView.getPackedPositionForGroup(ALL);
		long countries = ExpandableListView.getPackedPositionForGroup(COUNTRIES);
		assertEquals("[" + b.getString(R.string.shdd_flash_cards_browse_context_menu_remove_all_cards) + "]",
				contextMenu(b, all, 0).toString());
		// An inactive tag offers three items, and once the tag is active it offers two, so
		// activation drops the activate item.
		assertEquals(3, contextMenu(b, countries, 2).size());

		pick(b, countries, 2, b.getString(R.string.shdd_flash_cards_browse_context_menu_activate_tag));
		assertEquals(2, WrappersActionDB.ActiveTag.getActiveIdTag());
		assertEquals("Countries", WrappersActionDB.ActiveTag.getActiveNameTag());
		assertEquals(2, contextMenu(b, countries, 2).size());

		// Removing a tag's cards deletes the cards themselves, and the emptied Countries group
		// disappears, leaving only All.
		pick(b, countries, 2, b.getString(R.string.shdd_flash_cards_browse_context_menu_remove_all_cards));
		assertEquals(b.getString(R.string.shdd_flash_cards_toast_card_delete_all), toast());
		assertEquals(0, WrappersActionDB.getCountFact());
		assertEquals(1, adapter(b).getGroupCount());

		// After a card is tagged 2 again, changeCursor(null) is enough to make the adapter report
		// Countries once more, so the adapter reloads its groups from the database.
		long card = Long.parseLong(WrappersActionDB.insertFactRecord(new CardFact()).getLastPathSegment());
		WrappersActionDB.insertFact2TagRecord(card, 2);
		((CardsBrowse.CursorExpandableListAdapter) adapter(b)).changeCursor(null);
		assertEquals(2, adapter(b).getGroupCount());
		// Deleting the tag clears the active tag to 0 and removes the group, while the card
		// survives with no tags.
		pick(b, countries, 2, b.getString(R.string.shdd_flash_cards_menu_delete_tag));
		assertEquals(b.getString(R.string.shdd_flash_cards_toast_tag_delete), toast());
		assertEquals(0, WrappersActionDB.ActiveTag.getActiveIdTag());
		assertEquals(1, adapter(b).getGroupCount());
		assertTrue(WrappersActionDB.getTagName(card).isEmpty());
		assertEquals(1, WrappersActionDB.getCountFact());
	}

	@Test
	public void deletingATagsCardsLeavesTodaysNewCardsAtTheDailyLimit() throws Exception {
		StudyTest.setting("preference_per_day", "20");
		ActivityController<Activity> title = TitleScreenTest.mainPanel();
		// Cards 0 and 1 are already scheduled after the title screen started, and they are grouped
		// under a new tag so that they can be removed together.
		long pair = Long.parseLong(WrappersActionDB.insertTagRecord("Pair").getLastPathSegment());
		WrappersActionDB.insertFact2TagRecord(0, pair);
		WrappersActionDB.insertFact2TagRecord(1, pair);
		assertTrue(WrappersActionDB.getFactId(0).due > 0 && WrappersActionDB.getFactId(1).due > 0);
		TitleScreenTest.menu(title.get(), R.string.shdd_flash_cards_menu_browse);
		CardsBrowse b = (CardsBrowse) Host.next(title.get());
		// The new tag is group 2, after All and Countries.
		assertEquals("Pair", ((TextView) group(b, 2).findViewById(R.id.groupName)).getText().toString());
		pick(b, ExpandableListView.getPackedPositionForGroup(2), pair,
				b.getString(R.string.shdd_flash_cards_browse_context_menu_remove_all_cards));
		// 36 seeded cards minus the two removed leaves 34.
		assertEquals(34, WrappersActionDB.getCountFact());

		// Pausing and resuming refreshes the title screen; the count of today's new cards is still
		// the limit of 20 after two of them were deleted.
		title.pause().resume();
		assertEquals("20", text(title.get(), R.id.new_today));
		assertEquals(20, (long) WrappersActionDB.getCountNewCardsReviewedToday());
	}

	@Test
	public void cardContextMenuTagsEditsAndDeletesACard() throws Exception {
		CardsBrowse b = browse();
		long inAll = ExpandableListView.getPackedPositionForChild(ALL, 0);
		long inCountries = ExpandableListView.getPackedPositionForChild(COUNTRIES, 0);
		// A row under All offers three items and a row under a tag offers four; the extra item
		// removes the card from that tag.
		assertEquals(3, contextMenu(b, inAll, 0).size());
		assertEquals(4, contextMenu(b, inCountries, 0).size());

		pick(b, inCountries, 0, b.getString(R.string.shdd_flash_cards_browse_context_menu_remove_from_tag));
		assertTrue(WrappersActionDB.getTagName(0).isEmpty());

		WrappersActionDB.ActiveTag.setActiveTag(2, "Countries");
		// The add-to-active title takes the active tag's name in quotes as its format argument.
		pick(b, inAll, 0, b.getString(R.string.shdd_flash_cards_browse_context_menu_add_to_active, "\"Countries\""));
		assertTrue(WrappersActionDB.getTagName(0).containsKey("Countries"));

		pick(b, inAll, 0, b.getString(R.string.shdd_flash_cards_menu_add_tag));
		// Add tag opens TagReview for card 0, the row that was long-pressed.
		assertEquals(0L, ((TagReview) Host.next(b)).getIntent().getLongExtra(CardsBrowse.ID_CHILD, -1));
		pick(b, inAll, 0, b.getString(R.string.shdd_flash_cards_menu_edit_fact));
		assertEquals("Austria", text(Host.next(b), R.id.edit_expression));
		pick(b, inAll, 0, b.getString(R.string.shdd_flash_cards_menu_delete_fact));
		assertNull(WrappersActionDB.getFactId(0));
	}

	@Test
	public void optionsMenuAddsACardAndDeletesAllCards() throws Exception {
		CardsBrowse b = browse();
		shadowOf(b).clickMenuItem(R.id.menu_add);
		Intent add = shadowOf(b).getNextStartedActivity();
		assertEquals(CardsTitleScreen.Actions.INSERT.toString(), add.getAction());
		// The add item inserts a blank card (36 becomes 37) before the editor opens on it.
		assertEquals(37, WrappersActionDB.getCountFact());
		assertTrue(Host.start(add) instanceof CardsEdit);

		// The menu is built and prepared by hand so that the delete-all item can be found by its
		// title.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		b.onPrepareOptionsMenu(menu);
		b.onOptionsItemSelected(menu.findMenuItem(b.getString(R.string.shdd_flash_cards_menu_delete_all_cards)));
		assertEquals(0, WrappersActionDB.getCountFact());
		assertEquals(b.getString(R.string.shdd_flash_cards_toast_card_delete_all), toast());
	}
}
