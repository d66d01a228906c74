package com.torvibex.flash.reg;

import android.net.Uri;

/**
 * Content URIs of FlashCardProvider and the country cards it seeds. A card URI is
 * cards/ID (the id is path segment 1), a tag URI is cards/tags/ID (segment 2).
 */
public final class FlashCardsDB {

	private static final String CARDS = "content://com.torvibex.flash.reg.FlashCardsDB/cards";

	public static final class CardsDB {
		public static final Uri CONTENT_URI = Uri.parse(CARDS);
		public static final Uri CONTENT_DECK = Uri.parse(CARDS + "/deck");
		public static final Uri CONTENT_RAW_QUERY = Uri.parse(CARDS + "/raw_query");
		public static final Uri CONTENT_TAGS_URI = Uri.parse(CARDS + "/tags");
		public static final Uri CONTENT_CARD_TAGS_URI = Uri.parse(CARDS + "/card_tags");
		public static final Uri CONTENT_TAG_CARDS_URI = Uri.parse(CARDS + "/tag_cards");

		/**
		 * Country and capital, in pairs; the provider seeds one card a pair under the tag
		 * "Countries".
		 */
		public static final String[] COUNTRIES = {
			"Austria", "Vienna", "Belgium", "Brussels", "Bulgaria", "Sofia",
			"Croatia", "Zagreb", "Czech Republic", "Prague", "Denmark", "Copenhagen",
			"Estonia", "Tallinn", "Finland", "Helsinki", "France", "Paris",
			"Germany", "Berlin", "Greece", "Athens", "Hungary", "Budapest",
			"Iceland", "Reykjavik", "Ireland", "Dublin", "Italy", "Rome",
			"Latvia", "Riga", "Lithuania", "Vilnius", "Netherlands", "Amsterdam",
			"Norway", "Oslo", "Poland", "Warsaw", "Portugal", "Lisbon",
			"Romania", "Bucharest", "Slovakia", "Bratislava", "Slovenia", "Ljubljana",
			"Spain", "Madrid", "Sweden", "Stockholm", "Switzerland", "Bern",
			"United Kingdom", "London", "Canada", "Ottawa", "Japan", "Tokyo",
			"Australia", "Canberra", "Brazil", "Brasilia", "Egypt", "Cairo",
			"India", "New Delhi", "Kenya", "Nairobi", "Mexico", "Mexico City"
		};
	}
}
