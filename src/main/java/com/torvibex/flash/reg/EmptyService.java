/*
 * Receives a card passed as the string array extra "card" and adds it to the card database unless
 * an equal card is already there. A new card is linked to the "Dictionary words" tag. A duplicate
 * shows a toast. The service stops itself after each request.
 */
package com.torvibex.flash.reg;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

public class EmptyService extends Service {

	String[] data;


	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart with no intent, or a request without a card, has nothing to add.
		if (intent == null || intent.getStringArrayExtra("card") == null)
			stopSelf();
		else
			init(intent);

	}

	/**
	 * Needs at least four entries: entry 0 is used as text, and entries 1 to 3 are parsed as Uris.
	 */
	private void init(Intent intent) {
		int cntSame = 0;
		data = intent.getStringArrayExtra("card");
		intent.getBooleanExtra("sound", false);

		CardFact cf = new CardFact(new CardFact.EntryItem(data[0], Uri.parse(data[1])),
				new CardFact.EntryItem(Uri.parse(data[2]), Uri.parse(data[3])), CardFact.CARD_FROM_DICT);

		// The database wrapper is created for this service before any find or insert below.
		WrappersActionDB.createInstance(this);

		if (!WrappersActionDB.findInCards(cf)) {

			Uri id = WrappersActionDB.insertFactRecord(cf);
			// The new fact id is taken from the second path segment of the Uri returned by the
			// insert.
			cf.factId = Long.valueOf(id.getPathSegments().get(1));
			WrappersActionDB.updateCard(cf);
			putWordToTagDictionary(cf.factId);

		} else
			++cntSame;

		boolean isSound = false;
		if (isSound) {

			CardFact cf1 = new CardFact(new CardFact.EntryItem(data[0]),
					new CardFact.EntryItem(Uri.parse(data[2]), Uri.parse(data[1])), CardFact.CARD_FROM_DICT);
			if (!WrappersActionDB.findInCards(cf1)) {
				Uri id = WrappersActionDB.insertFactRecord(cf1);
				cf1.factId = Long.valueOf(id.getPathSegments().get(1));
				WrappersActionDB.updateCard(cf1);
				putWordToTagDictionary(cf1.factId);
			} else
				++cntSame;

			CardFact cf2 = new CardFact(new CardFact.EntryItem("", Uri.parse(data[1])),
					new CardFact.EntryItem(Uri.parse(data[2]), null), CardFact.CARD_SOUND);
			if (!WrappersActionDB.findInCards(cf2)) {
				Uri id = WrappersActionDB.insertFactRecord(cf2);
				cf2.factId = Long.valueOf(id.getPathSegments().get(1));
				WrappersActionDB.updateCard(cf2);
				putWordToTagDictionary(cf2.factId);
			} else
				++cntSame;

		}
		// A toast appears only when every card tried was already present.
		if ((isSound && cntSame == 3) || (!isSound && cntSame == 1)) {
			Resource res = new Resource(getApplicationContext(), false);
			res.showToast(getString(R.string.shdd_flash_cards_same),
					Toast.LENGTH_LONG);
		}

		stopSelf();

	}

	/**
	 * Links the fact to the id from the Uri returned for the tag record "Dictionary words".
	 */
	private void putWordToTagDictionary(long id) {
		String id_tag = WrappersActionDB.getAppendedId(WrappersActionDB
				.insertTagRecord("Dictionary words"));

		WrappersActionDB.insertFact2TagRecord(id, Long.parseLong(id_tag));

	}
}
