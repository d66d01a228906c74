/*
 * Android content provider over a local SQLite database of flash cards, tags, card-to-tag links
 * and a single deck row. A static UriMatcher maps each content URI to an int code, and every
 * public data method switches on that code to pick a table, join or row filter. After a write the
 * method notifies the ContentResolver on the URI, which refreshes cursors that query returned for
 * it. The nested helper creates and seeds the schema on first open, and drops and rebuilds it when
 * the version changes. A raw_query URI hands caller SQL straight to the database from delete,
 * update and query.
 */
package com.torvibex.flash.reg;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class FlashCardProvider extends ContentProvider {
    private static final String TAG = "FlashCardProvider";

    /**
     * Raising DATABASE_VERSION makes onUpgrade drop every table and reseed, so all user data is
     * lost.
     */
    private static final String DATABASE_NAME = "flash_cards.db";
    private static final int DATABASE_VERSION = 1;
    private static final String CARDS_TABLE_NAME = "cards";
    private static final String TAG_TABLE_NAME = "tag";
    private static final String TAG2FACT_TABLE_NAME = "tag2fact";
    private static final String DECK_TABLE_NAME = "deck";
    /**
     * Projection maps turn caller column names into SQL expressions; with a map set,
     * SQLiteQueryBuilder rejects projection names that are not keys in it.
     */
    private static HashMap<String, String> sCardsProjectionMap;
    private static HashMap<String, String> sTagProjectionMap;
    private static HashMap<String, String> sTag2FactProjectionMap;
    private static HashMap<String, String> sDeckProjectionMap;

    /**
     * Codes returned by uriMatcher for the paths registered in the static block; each method
     * handles only some of them and throws IllegalArgumentException for the rest.
     */
    private static final int CARDS = 1;
    private static final int CARDS_ID = 2;
    private static final int TAGS = 3;
    private static final int TAGS_ID = 4;
    private static final int TAG_CARDS = 5;
    private static final int TAG_CARDS_ID = 6;
    private static final int CARD_TAGS = 7;
    private static final int CARD_TAGS_ID = 8;
    private static final int CARDS_RAW_QUERY = 9;
    private static final int DECK = 10;

    private static final UriMatcher uriMatcher;
    /**
     * Built in onCreate; the database itself is opened only on the first get*Database call.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Creates and seeds the schema the first time the database is opened, and rebuilds it from
     * scratch on a version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Twenty columns in this order; the seed INSERT below fills them by position, so
            // adding or reordering a column means changing that statement as well.
            db.execSQL("CREATE TABLE " + CARDS_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY," + //0
                    "expression TEXT," + //1
                    "expression_uri TEXT," + //2
                    "definition TEXT," + //3
                    "definition_uri TEXT," + //4
                    "expression_sound_uri TEXT," + //5
                    "definition_sound_uri TEXT," + //6
                    "created TEXT," + //7
                    "modified LONG," + //8
                    "ease FLOAT," + //9
                    "type INTEGER," + //10
                    "due FLOAT," + //11
                    "due_cram FLOAT," + //12
                    "answerAgain INTEGER," + //13
                    "answerBad INTEGER," + //14
                    "answerGood INTEGER," + //15
                    "answerEasy INTEGER," + //16
                    "factId LONG," +
                    "lastAnswer INTEGER," +
                    "dueAnswer INTEGER" +
                    ");");

            // name is UNIQUE, so inserting a duplicate tag name through insert fails and ends in
            // the SQLException thrown there.
            db.execSQL("CREATE TABLE " + TAG_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY," +
                    "name TEXT UNIQUE NOT NULL," +
                    "name_upper TEXT NOT NULL" +
                    ");");

            // Each link row ties a tag _id to a card through fact_id; the join queries match
            // fact_id against cards._id.
            db.execSQL("CREATE TABLE " + TAG2FACT_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY," +
                    "tag_id INTEGER," +
                    " fact_id INTEGER" +
                    ");");

            // Holds one row, seeded with _id 0 below, that the DECK URI reads and updates.
            db.execSQL("CREATE TABLE " + DECK_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY," +
                    "lastTest LONG," +
                    "new_today LONG" +
                    ");");

            //All
            db.execSQL("INSERT INTO " + TAG_TABLE_NAME + " VALUES " + "(0, 'All','ALL')");
            //Dictionary words
            db.execSQL("INSERT INTO " + TAG_TABLE_NAME + " VALUES " + "(1, 'Dictionary words','DICTIONARY WORDS')");
            //Countries
            db.execSQL("INSERT INTO " + TAG_TABLE_NAME + " VALUES " + "(2, 'Countries','COUNTRIES')");
            // COUNTRIES is read in pairs, the even entry as expression and the next odd one as
            // definition, so len/2 cards are made and an odd trailing entry is skipped; i = 3 uses
            // entries 6 and 7 and gives card _id 3.
            int len = FlashCardsDB.CardsDB.COUNTRIES.length;
            for (int i = 0; i < len / 2; i++) {
                // Values fill the twenty columns in order: _id i, trimmed expression, NULL
                // expression_uri, the definition inside a centred HTML table, three NULL uris,
                // created as current millis, modified 0, ease 0, type 1, due and due_cram 0, four
                // answer counters 0, factId i, then lastAnswer and dueAnswer 0.
                db.execSQL("INSERT INTO " + CARDS_TABLE_NAME + " VALUES (" + i + ",'" +
                        FlashCardsDB.CardsDB.COUNTRIES[i * 2].trim() + "', NULL," +
                        "'<table width=\"100%\" height=\"100%\">\n<tr>\n<td align=\"center\"><font size=6>" +
                        FlashCardsDB.CardsDB.COUNTRIES[i * 2 + 1].trim() + "</font></td>\n</tr>\n</table>'," +
                        "NULL,NULL,NULL," +
                        System.currentTimeMillis() + "," + "0,0," + 1 + "," +
                        "0,0,0,0," + "0,0," +
                        i + "," + "0,0" +
                        ")");
                // Links card i to tag 2, reusing i as the link row's own _id.
                db.execSQL("INSERT INTO " + TAG2FACT_TABLE_NAME + " VALUES (" + i + ", 2," + i + ")");
            }
            db.execSQL("INSERT INTO " + DECK_TABLE_NAME + " VALUES (0, 0, 0)");
        }

        /**
         * Every table is dropped whatever the old version was, then onCreate rebuilds and reseeds
         * them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + CARDS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TAG_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TAG2FACT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + DECK_TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * Picks table and filter from the URI code and returns the number of rows removed; the URI is
     * notified even when that number is 0.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String finalWhere;
        switch (uriMatcher.match(uri)) {
            case CARDS:
                count = db.delete(CARDS_TABLE_NAME, where, whereArgs);
                break;
            case CARDS_ID:
                // For cards/# segment 0 is cards and segment 1 the numeric id; the caller's where
                // is ANDed inside parentheses so its OR terms cannot widen the match, e.g. id 7
                // with where due>0 becomes _id=7 AND (due>0).
                String noteId = uri.getPathSegments().get(1);
                finalWhere = "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete(CARDS_TABLE_NAME, finalWhere, whereArgs);
                break;
            case TAG_CARDS_ID:
                // Removes only the link rows of the tag in segment 2; the cards and the tag row
                // stay.
                String tagID = uri.getPathSegments().get(2);
                finalWhere = "tag_id=" + tagID
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete(TAG2FACT_TABLE_NAME, finalWhere, whereArgs);
                break;
            case CARD_TAGS_ID:
                // Removes every tag link of the card in segment 2; cards and tags stay.
                String factId = uri.getPathSegments().get(2);
                finalWhere = "fact_id=" + factId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete(TAG2FACT_TABLE_NAME, finalWhere, whereArgs);
                break;
            case TAGS_ID:
                noteId = uri.getPathSegments().get(2);
                finalWhere = "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.delete(TAG_TABLE_NAME, finalWhere, whereArgs);
                // A deleted tag's links go with it.
                if (count > 0)
                    db.delete(TAG2FACT_TABLE_NAME, "tag_id=?", new String[] { noteId });
                break;
            case TAG_CARDS:
            case CARD_TAGS:
                // Without an id both URIs delete from the link table using only the caller's
                // where; a null where clears every link.
                count = db.delete(TAG2FACT_TABLE_NAME, where, whereArgs);
                break;
            case CARDS_RAW_QUERY:
                // The where argument runs as a whole SQL statement and whereArgs are not used;
                // count is fixed at 1 because execSQL reports no row count.
                db.execSQL(where);
                count = 1;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only the two card URIs have a MIME type; every other code, including ones query accepts,
     * throws here.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CARDS:
                return "vnd.android.cursor.dir/vnd.paragon.cards";
            case CARDS_ID:
                return "vnd.android.cursor.item/vnd.paragon.cards";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;
        if (initialValues != null) {
            // Works on a copy so the default added below does not change the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CARDS:
                // created is set to the current time in millis only when the caller left it out.
                if (values.containsKey("created") == false) {
                    values.put("created", System.currentTimeMillis());
                }
                // The second argument names the column written as NULL when values is empty, so an
                // empty insert still adds a row.
                rowId = db.insert(CARDS_TABLE_NAME, "expression", values);
                break;
            case TAGS:
                rowId = db.insert(TAG_TABLE_NAME, "name", values);
                break;
            case CARD_TAGS:
                // Only CARD_TAGS inserts into the link table; TAG_CARDS has no insert branch.
                rowId = db.insert(TAG2FACT_TABLE_NAME, "fact_id", values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // insert returns -1 when it fails, for example on a duplicate tag name, and that leads to
        // the SQLException below; on success the result is the request URI with the new id
        // appended, such as cards/42.
        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Only builds the helper, so a schema or open error shows up at the first query or write
     * rather than when the provider starts.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Sets up a SQLiteQueryBuilder per URI code, or takes the raw path, then runs it on the
     * readable database and registers the cursor for change notifications.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String having = null;
        boolean rawQuery = false;
        String ID;

        switch (uriMatcher.match(uri)) {
            case CARDS_ID:
                qb.setTables(CARDS_TABLE_NAME);
                qb.setProjectionMap(sCardsProjectionMap);
                // Numeric id from cards/#, added as a fixed WHERE term that the caller's selection
                // is ANDed with.
                ID = uri.getPathSegments().get(1);
                qb.appendWhere("_id=" + ID);
                break;
            case CARDS:
            // TAG_CARDS without an id is handled like CARDS: plain card rows with no tag filter.
            case TAG_CARDS:
                qb.setTables(CARDS_TABLE_NAME);
                qb.setProjectionMap(sCardsProjectionMap);
                break;
            case TAGS:
                qb.setTables(TAG_TABLE_NAME);
                qb.setProjectionMap(sTagProjectionMap);
                break;
            case TAGS_ID:
                qb.setTables(TAG_TABLE_NAME);
                qb.setProjectionMap(sTagProjectionMap);
                ID = uri.getPathSegments().get(2);
                qb.appendWhere("_id=" + ID);
                break;
            case TAG_CARDS_ID:
                // Cards joined to their links and filtered by the tag id in segment 2; the card
                // map qualifies _id as cards._id so it does not clash with the link table's _id.
                qb.setTables(CARDS_TABLE_NAME + " INNER JOIN " + TAG2FACT_TABLE_NAME + " ON (" +
                        CARDS_TABLE_NAME + "._id = " +
                        TAG2FACT_TABLE_NAME + ".fact_id)");
                qb.setProjectionMap(sCardsProjectionMap);
                ID = uri.getPathSegments().get(2);
                qb.appendWhere("tag_id=" + ID);
                break;
            case CARD_TAGS:
                qb.setTables(TAG_TABLE_NAME);
                qb.setProjectionMap(sTagProjectionMap);
                // Lists tags with at least one link plus tag 0 even when it has none, always
                // sorted by name, overwriting the caller's sortOrder.
                qb.appendWhere("_id in (SELECT tag_id" +
                        " FROM " + TAG2FACT_TABLE_NAME +
                        ") OR _id = 0");
                sortOrder = "name";
                break;
            case CARD_TAGS_ID:
                // Tags of one card: tag rows joined to links and filtered by the fact_id taken
                // from segment 2.
                qb.setTables(TAG_TABLE_NAME + " INNER JOIN " + TAG2FACT_TABLE_NAME + " ON (" +
                        TAG_TABLE_NAME + "._id = " +
                        TAG2FACT_TABLE_NAME + ".tag_id)");

                qb.setProjectionMap(sTagProjectionMap);
                ID = uri.getPathSegments().get(2);
                qb.appendWhere("fact_id=" + ID);
                break;
            case CARDS_RAW_QUERY:
                // The selection string becomes the full SQL with selectionArgs as its bindings;
                // projection and sortOrder are not used.
                rawQuery = true;
                break;
            case DECK:
                qb.setTables(DECK_TABLE_NAME);
                qb.setProjectionMap(sDeckProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        if (rawQuery) {
            c = db.rawQuery(selection, selectionArgs);
        } else {
            c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        }

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the number of rows changed, except on the raw path, and notifies the URI in every
     * branch.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case CARDS_RAW_QUERY:
                // Runs where as a complete statement, as in delete, and reports a count of 1.
                db.execSQL(where);
                count = 1;
                break;
            case CARDS:
                count = db.update(CARDS_TABLE_NAME, values, where, whereArgs);
                break;
            case CARDS_ID:
                String noteId = uri.getPathSegments().get(1);
                // Same id-plus-caller-where form as in delete.
                String finalWhere = "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                count = db.update(CARDS_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case DECK:
                // Updates deck rows selected by the caller's where; there is no deck id URI.
                count = db.update(DECK_TABLE_NAME, values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Closes the helper's database; a later get*Database call opens it again.
     */
    public void close() {
        mOpenHelper.close(); // разрушаем соединение с БД
    }

    /**
     * Closes the database when the provider object is finalized, if the helper was ever built.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mOpenHelper != null)
            close();
        super.finalize();
    }

    /**
     * Opening the writable database creates or upgrades it when needed; 1 is returned whatever
     * happened.
     */
    public int getScalar() {
        mOpenHelper.getWritableDatabase();
        return 1;
    }

    static {
        // All paths share one authority; '#' matches only a numeric segment, so cards/tags maps to
        // TAGS rather than CARDS_ID.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards", CARDS);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/#", CARDS_ID);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/tags", TAGS);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/tags/#", TAGS_ID);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/tag_cards", TAG_CARDS);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/tag_cards/#", TAG_CARDS_ID);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/card_tags", CARD_TAGS);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/card_tags/#", CARD_TAGS_ID);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/raw_query", CARDS_RAW_QUERY);
        uriMatcher.addURI("com.torvibex.flash.reg.FlashCardsDB", "cards/deck", DECK);

        // Every card column maps to itself except _id, which is table-qualified and re-aliased so
        // joined queries return one unambiguous _id.
        sCardsProjectionMap = new HashMap<String, String>();
        sCardsProjectionMap.put("_id", CARDS_TABLE_NAME + "._id as _id");
        sCardsProjectionMap.put("expression", "expression");
        sCardsProjectionMap.put("expression_uri", "expression_uri");
        sCardsProjectionMap.put("definition", "definition");
        sCardsProjectionMap.put("definition_uri", "definition_uri");
        sCardsProjectionMap.put("expression_sound_uri", "expression_sound_uri");
        sCardsProjectionMap.put("definition_sound_uri", "definition_sound_uri");

        sCardsProjectionMap.put("created", "created");
        sCardsProjectionMap.put("modified", "modified");
        sCardsProjectionMap.put("factId", "factId");
        sCardsProjectionMap.put("ease", "ease");
        sCardsProjectionMap.put("type", "type");
        sCardsProjectionMap.put("due", "due");
        sCardsProjectionMap.put("due_cram", "due_cram");
        sCardsProjectionMap.put("answerAgain", "answerAgain");
        sCardsProjectionMap.put("answerBad", "answerBad");
        sCardsProjectionMap.put("answerGood", "answerGood");
        sCardsProjectionMap.put("answerEasy", "answerEasy");
        sCardsProjectionMap.put("lastAnswer", "lastAnswer");
        sCardsProjectionMap.put("dueAnswer", "dueAnswer");

        sTagProjectionMap = new HashMap<String, String>();
        // Qualified for the same reason, since tags are joined to links for CARD_TAGS_ID.
        sTagProjectionMap.put("_id", TAG_TABLE_NAME + "._id as _id");
        sTagProjectionMap.put("name", "name");
        sTagProjectionMap.put("name_upper", "name_upper");

        sTag2FactProjectionMap = new HashMap<String, String>();
        sTag2FactProjectionMap.put("_id", "_id");
        sTag2FactProjectionMap.put("tag_id", "tag_id");
        sTag2FactProjectionMap.put("fact_id", "fact_id");

        // Deck columns pass through unchanged.
        sDeckProjectionMap = new HashMap<String, String>();
        sDeckProjectionMap.put("_id", "_id");
        sDeckProjectionMap.put("lastTest", "lastTest");
        sDeckProjectionMap.put("new_today", "new_today");

    }

}
