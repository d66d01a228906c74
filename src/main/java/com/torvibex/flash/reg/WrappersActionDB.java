/*
 * Reads and writes flash-card facts, tags, tag-to-fact links and the deck row through a content
 * resolver, and counts cards for scheduling, cram tests and statistics. createInstance must run
 * first: it stores the context and resolver in static fields that the data methods use, and
 * getInstance returns null until then. Each insert and update clears and refills one shared static
 * ContentValues buffer. Most counts are raw SQL strings sent to the raw-query URI, and getCount
 * returns the first column of the first row. getCramDialog fills the static checkedTag list that
 * getCountForCramTest later reads.
 */
package com.torvibex.flash.reg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class WrappersActionDB {
	
	
	
    /**
     * Tag ids ticked in the cram dialog. It stays null until getCramDialog first runs, and
     * getCountForCramTest treats null as no tag filter.
     */
    static List<Long> checkedTag;
    
	private static WrappersActionDB instance = null;
	private static ContextWrapper mContext = null;
	private static ContentResolver mContentResolver = null;
	/**
	 * Shared by every writer below, each of which clears it before filling it, so a write carries
	 * only the keys put by that call.
	 */
	private static ContentValues values = new ContentValues();
	
	/**
	 * Milliseconds in one day: 24*60*60*1000 = 86,400,000.
	 */
	private final static int DayToMsec = 24 * 60 * 60 * 1000;
	
	/**
	 * Columns read back from the cards table. This array also seeds the columns set that
	 * updateCard checks column names against.
	 */
	public final static String[] PROJECTION = new String[] {
		    "_id",
		    "expression",
		    "expression_uri",
		    "expression_sound_uri",
		    "definition",
		    "definition_uri",
		    "definition_sound_uri",
		    "created",
		    "factId",
		    "ease",			
		    "type",
		    "due",
		    "due_cram",
		    "answerAgain",
		    "answerBad",
		    "answerGood",
		    "answerEasy",
		    "lastAnswer",
		    "dueAnswer"
		};
	public final static String[] PROJECTION_TAG2FACT = new String[] {
	    "_id",
	    "tag_id",
	    "fact_id"
	};	
	
	public final static String[] PROJECTION_TAG = new String[] {
	    "_id",
	    "name",
	    "name_upper"
	};
	
	public final static String[] PROJECTION_DECK = new String[] {
	    "_id",
	    "lastTest"
	};	
	
	
	/**
	 * Stores the context statically and takes the resolver from a wrapper around it.
	 */
	private WrappersActionDB( ContextWrapper mContext){
		WrappersActionDB.mContext = mContext;
		mContentResolver = new ContextWrapper(mContext).getContentResolver();
	}
	
	public static WrappersActionDB getInstance (){
		return instance;
	}
	
	
	/**
	 * Builds the singleton only on the first call. Later calls, even with another context, keep
	 * the first one.
	 */
	public static void createInstance(ContextWrapper mContext){
		if (instance == null){
			instance = new WrappersActionDB(mContext);
		}
	}
	
	/**
	 * Returns the URI of the tag whose name matches exactly and creates a row only when none
	 * exists, so repeated names map to one tag. A null name throws at toUpperCase.
	 */
	public static Uri insertTagRecord(String name){
		values.clear();
		values.put("name", name);
		values.put("name_upper", name.toUpperCase());
		// The values are filled before this lookup so that the insert branch can use them
		// unchanged.
		Cursor cursor = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, PROJECTION_TAG, "name=?", new String[]{name}, null);
		Uri resultTag;
		if(cursor.getCount() > 0 ){
			cursor.moveToFirst();
			long tag_id = cursor.getLong(0);
			cursor.close();
			resultTag = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, tag_id);
		}else{
			cursor.close();
			 resultTag = mContentResolver.insert(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, values);
		}
		return resultTag;
	}
	
	/**
	 * Any link for this pair is deleted first, so repeated calls leave one row for the pair. The
	 * whole delete statement goes as the selection to the raw-query URI.
	 */
	public static Uri insertFact2TagRecord(long factId, long tagId){
		mContentResolver.delete(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, "delete from tag2fact where tag_id = "+tagId+" and fact_id = "+factId ,null);
		values.clear();
		values.put("fact_id", factId);
		values.put("tag_id", tagId);
		return mContentResolver.insert(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI, values);
	}
	
	
	/**
	 * These two helpers keep null as null in both directions between Uri and stored string.
	 */
	private static String url(Uri u) { return u == null ? null : u.toString(); }
	private static Uri uri(String s) { return s == null ? null : Uri.parse(s); }
	
	/**
	 * Stores only the six text, URI and sound columns of both sides and returns the new row's URI.
	 * Scheduling columns are not set here.
	 */
	public static Uri insertFactRecord(CardFact cf){
		
		values.clear();		
		
		values.put("expression", cf.expr.getText());
        		
		values.put("expression_uri", url(cf.expr.getTextUri()));
		
		values.put("expression_sound_uri", url(cf.expr.getSoundUri()));
		
		values.put("definition", cf.definition.getText());
		values.put("definition_uri", url(cf.definition.getTextUri()));
		
		values.put("definition_sound_uri", url(cf.definition.getSoundUri()));
		
		return mContentResolver.insert(FlashCardsDB.CardsDB.CONTENT_URI, values);
	}
	
	/**
	 * Writes one URI column named by ext, only when ext is a PROJECTION column ending in "_uri",
	 * e.g. "definition_sound_uri". Any other ext returns 0 with no write. A null pType leaves type
	 * unchanged. Returns the number of rows updated.
	 */
	public static int updateCard(long fact_id, Uri url, String ext, Integer pType){
		int result = 0;
		if(ext != null && columns.contains(ext) && ext.endsWith("_uri")){
			values.clear();
			values.put(ext, url(url));
			if(pType != null){
				values.put("type", pType);
			}
			Uri fctUri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, fact_id);
			result = mContentResolver.update(fctUri, values, null, null);
		}
		return result;
	}
	
	/**
	 * Replaces the sides that are given (putEntry skips a null entry) and resets every scheduling
	 * and answer column to 0, so the card is scheduled from scratch.
	 */
	public static int updateCard(long fact_id, CardFact.EntryItem cfe, CardFact.EntryItem cfeDef, Integer pType){
		values.clear();
		putEntry(values, cfe, "expression");
		putEntry(values, cfeDef, "definition");
		
		if(pType != null){
			values.put("type", pType);
		}
		values.put("due",0);
		values.put("due_cram",0);
		values.put("ease",0);
		values.put("answerAgain",0);
		values.put("answerBad",0);
		values.put("answerGood",0);
		values.put("answerEasy",0);
		values.put("lastAnswer",0);
		values.put("dueAnswer",0);
		
		Uri fctUri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, fact_id);
		return mContentResolver.update(fctUri, values, null, null);
	}
	
	/**
	 * Plain text sets k and clears k_uri. Otherwise a text URI sets k_uri and clears k. With
	 * neither, the text columns stay as stored. The sound URI is written only when non-null, so an
	 * existing sound is kept. E.g. k="expression" with plain text "cat" gives expression="cat" and
	 * expression_uri=NULL.
	 */
	private static void putEntry(ContentValues v, CardFact.EntryItem e, String k) {
        if (e != null) {           
	        if (e.isPlainText()) {
	            v.put(k, e.getText());
	            v.putNull(k + "_uri");
	        } else if (e.getTextUri() != null) {
	            v.put(k + "_uri", url(e.getTextUri()));
	            v.putNull(k);
	        }
	        if (e.getSoundUri() != null) {
	            v.put(k + "_sound_uri", url(e.getSoundUri()));
	        }
        }
    }
	
	/**
	 * Writes every column from cf, including factId. The row is addressed by cf.factId, so that
	 * value is also the row id in the URI.
	 */
	public static int updateCard(CardFact cf){		
		values.clear();
		values.put("expression", cf.expr.getText());             
		values.put("definition", cf.definition.getText());
        
		values.put("expression_uri", url(cf.expr.getTextUri()));               
		values.put("definition_uri", url(cf.definition.getTextUri()));
        
		values.put("expression_sound_uri", url(cf.expr.getSoundUri()));               
		values.put("definition_sound_uri", url(cf.definition.getSoundUri()));
        
		values.put("due", cf.due);
		values.put("due_cram", cf.dueCram);
		values.put("type", cf.type);
		values.put("ease", cf.ease);
		values.put("answerAgain", cf.answerAgain);		
		values.put("answerBad", cf.answerBad);
		values.put("answerGood", cf.answerGood);
		values.put("answerEasy", cf.answerEasy);
		values.put("lastAnswer", cf.lastAnswer);
		values.put("dueAnswer", cf.dueAnswer);
		values.put("factId", cf.factId);
		
		Uri fctUri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, cf.factId);
		return mContentResolver.update(fctUri, values, null, null);
	}
	
	
	/**
	 * Shows the toast, deletes the tag's links, then the tag. The result reflects only whether the
	 * tag row was deleted.
	 */
	public static boolean deleteTag(long idTag){
		Resource.getInstance().showToast(mContext.getString(R.string.shdd_flash_cards_toast_tag_delete), Resource.TOAST_TAG_DELETE);
		mContentResolver.delete(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI, idTag), null, null);
		return mContentResolver.delete(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAGS_URI, idTag), null, null) > 0;		
	}
	
	/**
	 * Links go first. The card is read before its row is deleted so that its ease and due are
	 * still known afterwards. A deleted card with ease 0 and due > 0 lowers new_today by one.
	 */
	public static boolean deleteFact(long factId){
		mContentResolver.delete(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI, factId), null, null);
		CardFact cf = getFactId(factId);
		boolean result = mContentResolver.delete(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, factId), null, null) > 0;
		if(result){
			if(cf.ease == 0 && cf.due > 0){
				refreshResheduleCountCards(1);	
			}
		}
		return result;
	}
	

	/**
	 * Subtracts i from the deck's new_today and skips the write when the result would be negative.
	 * E.g. 5 and i=2 gives 3, while 1 and i=2 leaves it at 1. The update has no selection, so it
	 * applies to every deck row.
	 */
	private static void refreshResheduleCountCards(int i) {
		long newToday =  getCountNewCardsReviewedToday();
		long newCount = newToday - i;
		if(newCount >= 0 ){
			ContentValues cv = new ContentValues();
			cv.put("new_today", newCount);
			mContentResolver.update(FlashCardsDB.CardsDB.CONTENT_DECK, cv, null, null);
		}
		
		
		
	}
	
	/**
	 * Deletes the single link for this fact and tag. Returns true when any row was removed.
	 */
	public static boolean removeTag(long idFact, long idTag){
		return mContentResolver.delete(FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI, "fact_id="+idFact+" AND tag_id="+idTag, null) > 0;
	}
	
	
	/**
	 * Maps each tag name returned for the fact to that row's _id. If a name repeats, the later row
	 * wins. An empty or null cursor gives an empty map.
	 */
	public static HashMap<String, Long> getTagName(long idFact){
		Cursor cursor = mContentResolver.query(ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI, idFact), null, null, null, null);
		HashMap<String, Long> tag_name= new HashMap<String, Long>();
		
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			do{
				tag_name.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getLong(cursor.getColumnIndex("_id")));
			}while(cursor.moveToNext());
		}
		closeCursor(cursor);
		return tag_name;		
	}
	
	/**
	 * Returns null when the query throws or finds no row. factId is taken from the factId column,
	 * not from the parameter, and due values are read as doubles.
	 */
	public static CardFact getFactId(long factId){
		Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, factId);
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(uri, PROJECTION, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		CardFact cf = null;
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			cf = new CardFact();
			cf.factId = cursor.getLong(cursor.getColumnIndex("factId"));
			cf.setExpr(getEntry(cursor,"expression"));
			cf.setDefinition(getEntry(cursor,"definition"));
			
			cf.ease = getFloat(cursor, "ease");
			cf.type = getInt(cursor, "type");
			cf.due = cursor.getDouble(cursor.getColumnIndex("due"));
			cf.dueCram = cursor.getDouble(cursor.getColumnIndex("due_cram"));
			
			cf.answerAgain = getInt(cursor, "answerAgain");
			cf.answerBad = getInt(cursor, "answerBad");
			cf.answerGood = getInt(cursor, "answerGood");
			cf.answerEasy = getInt(cursor, "answerEasy");
			cf.lastAnswer = getInt(cursor, "lastAnswer");
			cf.dueAnswer = getInt(cursor, "dueAnswer");
			

		}
		closeCursor(cursor);
		return cf;
	}
	
	/**
	 * A non-null text column yields a text entry. Otherwise the entry is built from k_uri. The
	 * sound URI from k_sound_uri is attached either way.
	 */
	public static CardFact.EntryItem getEntry(Cursor card, String k) {
		String s = getString(card, k);
        return s == null ? new CardFact.EntryItem(uri(getString(card, k + "_uri")), uri(getString(card, k + "_sound_uri")))
    					 : new CardFact.EntryItem(s, uri(getString(card, k + "_sound_uri")));
    }
	
	/**
	 * These three helpers look up the column by name, so callers do not depend on column order.
	 */
	public static String getString(Cursor cursor, String key){
		return  cursor.getString(cursor.getColumnIndex(key));
	}
	
	public static int getInt(Cursor cursor, String key){
		return  cursor.getInt(cursor.getColumnIndex(key));
	}
	
	public static float getFloat(Cursor cursor, String key){
		return  cursor.getFloat(cursor.getColumnIndex(key));
	}
	
	
	/**
	 * Returns null for an empty list. An id of 0 means all cards, returned with the full
	 * PROJECTION. Other ids return only a fact_id column, e.g. [3,7] queries "tag_id in (3,7)".
	 * The caller closes the cursor.
	 */
	public static Cursor getFactInTag(List<Long> idTag){
		Cursor cursor = null;
		if(!idTag.isEmpty()){
			if(idTag.contains(0l)){
				cursor = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_URI, PROJECTION, null, null, null);
			}else{
				String selection = "select fact_id from tag2fact where tag_id in "+ids2str(idTag);
				cursor = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null, selection, null, null);  
			}
		}
		return cursor;
	}
	
	
	
		  
	/**
	 * Only this count method is synchronized.
	 */
	public static synchronized long getCountFact(){
		return getCount("select count(*) from cards");
	}
	
	/**
	 * Counts type-0 cards by loading their rows and taking the cursor size. It is 0 when the query
	 * returns null.
	 */
	public static int getCountFailedNow(){
		Cursor mCursor	= mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_URI, PROJECTION, "type = 0", null, null);
		int result = 0;
		if(mCursor!= null){
			result = mCursor.getCount();
		}
		closeCursor(mCursor);
        return result;
	}
	
	public static void closeCursor(Cursor mCursor) {
		if(mCursor != null ){
			mCursor.close();
		}
		
	}

	/**
	 * Same pattern as above for type 1.
	 */
	public static int getCountRev(){
		Cursor mCursor	= mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_URI, PROJECTION, "type = 1", null, null);
		int result = 0;
		if(mCursor!= null){
			result = mCursor.getCount();
		}
		closeCursor(mCursor);
        return result;
	}
	
	/**
	 * Same pattern for type 2.
	 */
	public static int getCountNew (){
		Cursor mCursor	= mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_URI, PROJECTION, "type = 2", null, null);
		int resultCountNew = 0;
		if(mCursor!= null){
			resultCountNew = mCursor.getCount();
		}		
		closeCursor(mCursor);
        return resultCountNew;
	}
	
	/**
	 * Returns the third path segment, e.g. "5" for path /a/b/5, or "" when the path is shorter. A
	 * null uri is not caught here.
	 */
	public static String getAppendedId(Uri uri) {
        String id = "";
        try {
            id = uri.getPathSegments().get(2);
        } catch (IndexOutOfBoundsException e) {
        }
        return id;
    }
	
	/**
	 * Builds an SQL list, e.g. [3, 7] gives "(3,7)" and an empty list "()".
	 */
	public static String ids2str(List<Long> idTag) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (Iterator<Long> iter = idTag.iterator(); iter.hasNext();) {
			// The comma is added only while another element follows, so there is no trailing
			// comma.
			sb.append(iter.next()).append(iter.hasNext() ? "," : "");
		}		
		sb.append(")");
		return sb.toString();
	  }
	
	
	
	/**
	 * Resets checkedTag to an empty list on each call, loads tag names and ids in matching order,
	 * and builds a multi-choice dialog with nothing ticked. OK passes the ticked ids to the
	 * callback.
	 */
	public static Dialog getCramDialog(Context mContext, final IDialog ok){
		
		checkedTag = new ArrayList<Long>();
		final Cursor tag = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI, null, null, null, null);
		final ArrayList<CharSequence> tags = new ArrayList<CharSequence>();
        final ArrayList<Long> tags_id = new ArrayList<Long>();
        tag.moveToFirst();
        do{
        	tags.add(tag.getString(tag.getColumnIndex("name")));
        	tags_id.add(tag.getLong(tag.getColumnIndex("_id")));
        }
        
        while(tag.moveToNext());
        closeCursor(tag);
        
        
        return new AlertDialog.Builder(mContext)
			.setTitle(R.string.shdd_flash_cards_select_tags)
			.setMultiChoiceItems( tags.toArray(new CharSequence[tags.size()]), new boolean[tags.size()],
			new DialogInterface.OnMultiChoiceClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
	            	if(isChecked){
	            		checkedTag.add(tags_id.get(whichButton));
	            		
	            	}else{
	            		// tags_id.get returns a Long, so remove(Object) is chosen and removes that
	            		// id rather than an index.
	            		checkedTag.remove(tags_id.get(whichButton));
	            	}
	                }
			})
			.setPositiveButton(R.string.shdd_register_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					ok.ok_button(checkedTag);
					}
				 })
			.setOnKeyListener(ok.onKeyListener())
			.create();
	}
	
	/**
	 * Holds one process-wide current tag. An id of 0 with an empty name is the default state.
	 */
	public static class ActiveTag {
		
		private static long id = 0;
		private static String name = "";
		
		public static void setActiveTag( long idAT, String nameAT){
			id = idAT;
			name = nameAT;
		}
		
		public static long getActiveIdTag(){
			return id;
		}
		
		public static String getActiveNameTag(){
			return name;
		}
		
		public static void setDefaultTag(){
			id = 0;
			name = "";
		}
	}
	
	
	
	/**
	 * Seconds since local midnight, e.g. 14:30:15 gives 50400+1800+15 = 52215.
	 */
	public static long getSecBeginDay(){
		Calendar mCalendar = Calendar.getInstance();
		long totalSec = mCalendar.get(Calendar.HOUR_OF_DAY )*60*60;
		long minute = mCalendar.get(Calendar.MINUTE)*60;
		long sec = mCalendar.get(Calendar.SECOND);
		return totalSec+minute+sec;
	}
		
	public static long getEndOfDay(){
		// Now plus the seconds left until midnight. At 14:30:15 that is 86400-52215 = 33985 s, so
		// now+33,985,000 ms. The current millisecond fraction is kept, so the result lies just
		// after midnight.
		return (System.currentTimeMillis())+((long)(24*60*60)-getSecBeginDay())*1000;
	}
	
	/**
	 * Cards already reviewed (ease > 0) that are due by the end of today.
	 */
	public static Long getCountCardReviewsDue(){
		return getCount("select count(*) from cards where due <="+getEndOfDay() +" and due > 0 and ease > 0");
	}
	
	
	/**
	 * new_today from the first deck row, or 0 when there is none.
	 */
	public static Long getCountNewCardsReviewedToday(){
		return getCount("select new_today from deck limit 1");
	}
	
	
	/**
	 * New cards (ease 0) that are scheduled (due > 0) by the end of today.
	 */
	public static Long getCountCardNewToday(){
		return getCount("select count(*) from cards where due <="+getEndOfDay() +" and due > 0 and ease = 0");
	}
	
	public static Long getCountCardNewTotal(){
		return getCount("select count(*) from cards where ease = 0");
	}
	
	/**
	 * A null checkedTag, or one containing 0, counts all such cards. Otherwise the join with
	 * tag2fact limits the count to the ticked tags, so a card linked to two ticked tags is counted
	 * twice. An empty list gives "in ()", which matches nothing in SQLite.
	 */
	public static Long getCountForCramTest() {
		Long result = 0l;
		if(checkedTag == null){
			result = getCount("select count(*) from cards where due <= "+getEndOfDay() +" and due > 0 and ease = 0");
		}else{
			if(!checkedTag.contains(0l)){
				String selection = "select count(*) from cards as c left join tag2fact as t on c._id = t.fact_id where t.tag_id in "+ids2str(checkedTag)+" and due <= "+getEndOfDay() +" and due > 0 and ease = 0";
				result = getCount(selection);
			}else{
				result = getCount("select count(*) from cards where due <= "+getEndOfDay() +" and due > 0 and ease = 0");
			}
		}
		return result;
	}
	
	/**
	 * Runs one raw statement and returns its first value. getFirstLong closes the cursor, then
	 * closeCursor closes it again.
	 */
	private static long getCount(String selection) {
		Cursor c = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null, selection, null, null);  
		long result = getFirstLong(c);
		closeCursor(c);
		return result;
	}
	
	
    /**
     * Returns 0 for a null, empty or unreadable cursor and closes any non-null cursor.
     */
    public static long getFirstLong(Cursor c) {
		long count = 0;
    	try {
    		if(c != null && c.getCount() > 0){
    			c.moveToFirst();
    			count = c.getLong(0);
    		}
    	} catch (Exception e) {
    		// a failed read counts as 0
    	} finally {
    		if (c != null)
    			c.close();
    	}
    	return count;
	}
    
    public static Hashtable<Integer, Long> getStatsAddCard(){
    	// beginDay becomes today's local midnight in ms.
    	long beginDay = System.currentTimeMillis();
    	beginDay = beginDay - getSecBeginDay()*1000;
    	Hashtable<Integer, Long> addCard = new Hashtable<Integer, Long>();
    	for(int i = 0; i <= 30; i++){
    		// Key i covers the day i days back: 0 is today and 1 is yesterday midnight to today
    		// midnight. Both bounds are inclusive, so a card created exactly at midnight counts on
    		// two days.
    		long beginDayBefor = beginDay - (long) DayToMsec*i;
    		addCard.put(i, getCount("select count(*) from cards where created >= "+beginDayBefor +" and created <= "+(beginDayBefor + DayToMsec)));
    	}
    	
    	return addCard;
    }

	public static Hashtable<Integer, Long> getStatsCardReviewToMonathe(boolean newCard) {
		long beginDay = System.currentTimeMillis();
    	beginDay = beginDay - getSecBeginDay()*1000;
    	Hashtable<Integer, Long> addCard = new Hashtable<Integer, Long>();
    	for(int i = 0; i <= 30; i++){
    		// Key i counts cards due in the day starting i days ahead. newCard selects ease = 0
    		// and otherwise ease > 0.
    		long beginDayBefor = beginDay + (long) DayToMsec*i;
    		addCard.put(i, getCount("select count(*) from cards where due >= "+beginDayBefor +" and due <= "+(beginDayBefor + DayToMsec) + " and ease "
    		+(newCard ? "= 0" : "> 0")));		
    	}
    	return addCard;
	}
	
	public static Hashtable<Integer, Long> getStatsCardPerInterval() {
		
		
		Hashtable<Integer, Long> addCard = new Hashtable<Integer, Long>();
		Hashtable<Integer, Long> addCardNew = new Hashtable<Integer, Long>();
		
		// lastAnswer values other than 1 to 4 are collected here but dropped by the mapping below.
		String selection = "select count(*),lastAnswer from cards where lastAnswer > 0 group by lastAnswer";
		
		Cursor c = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null, selection, null, null);  
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			do{
				addCard.put(c.getInt(1), c.getLong(0));
			}while(c.moveToNext());		
		}
		closeCursor(c);
		
		//answers 1..4 become keys 0..3, missing answers count as 0
		for(int i =1; i < 5; i++){
			if(!addCard.containsKey(i)){
				addCardNew.put(i-1, 0l);
			}else{
				addCardNew.put(i-1, addCard.get(i));
			}
		}		
		return addCardNew;
	}
	
	/**
	 * The query must yield an _id, which getCount reads as a long. An empty result gives id 0,
	 * which is passed on to getFactId.
	 */
	private static CardFact getRandomCard(String query) {
		return getFactId(getCount(query));
	}
	
	
	public static Long getCountForRandomNewCardToDay(){
		// Counts new, type-0 cards that are scheduled by the end of today.
		return getCount("select count(*) from cards where due <="+getEndOfDay() +" and due > 0 and ease = 0 and type = 0");
	}
	/**
	 * Skips abs(random()) % count rows among the matches, e.g. 0 to 4 for a count of 5, and takes
	 * the next one.
	 */
	public static CardFact getRandomNewCardToDay() {
		return getRandomCard("select _id from" +
				" (select * from cards cards where due <="+getEndOfDay() +" and due > 0 and ease = 0 and type = 0)" +
				" limit (abs(random()) % "+ getCountForRandomNewCardToDay() +"),1");
	}
	
	
	public static long getCountForRandomHardCardToDay(){		
		// Counts type-0 cards due by the end of today whose lastAnswer is below 3.
		return getCount("select count(*) from cards where due <="+getEndOfDay() +" and due > 0 and lastAnswer < 3 and type = 0");
	}
	
	/**
	 * Picks a random card from the set counted above, using the same offset scheme.
	 */
	public static CardFact getRandomHardCardToDay() {
		return getRandomCard("select _id from" +
				" (select * from cards cards where due <="+getEndOfDay() +" and due > 0 and lastAnswer < 3 and type = 0)" +
				" limit (abs(random()) % "+ getCountForRandomHardCardToDay() +"),1");
	}
	
	public static Long getCountForRandonNewCardTotal() {
		// New (ease 0), type-0 cards with no date limit.
		return getCount("select count(*) from cards where ease = 0 and type = 0");
	}
	public static CardFact getRandomNewCard() {
		return getRandomCard("select _id from" +
				" (select * from cards cards where ease = 0 and type = 0)" +
				" limit (abs(random()) % "+ getCountForRandonNewCardTotal() +"),1");
	}
	
	
	/**
	 * Type-0 cards with lastAnswer below 3 and no date limit.
	 */
	public static long getCountForRandomHardCardTotal() {
		return getCount("select count(*) from cards where lastAnswer < 3 and type = 0");
	}
	public static CardFact getRandomHardCard() {
		return getRandomCard("select _id from" +
				" (select * from cards cards where lastAnswer < 3 and type = 0)" +
				" limit (abs(random()) % "+ getCountForRandomHardCardTotal() +"),1");
	}
	
	
	
	
	/**
	 * Static fields initialize in textual order, so PROJECTION above is already set when this set
	 * is built.
	 */
	private static HashSet<String> columns = new HashSet<String>(Arrays.asList(PROJECTION));

	/**
	 * Returns null when due is 0. Otherwise the stored value is taken as epoch milliseconds.
	 */
	public static Date getDue(Cursor child) {
		long time = child.getLong(child.getColumnIndex("due")); 
		return time == 0 ?  null : new Date(time);
	}

	/**
	 * An idTag of 0 clears all cards and links. Otherwise only the cards linked to that tag and
	 * that tag's links are removed. Returns true only when both deletes remove rows. Because &&
	 * short-circuits, the link delete is skipped when no cards were removed.
	 */
	public static boolean deleteAllFact(long idTag) {
		String q = "delete from cards", tq = "delete from tag2fact";
		String count = "select count(*) from cards where ease = 0 and due > 0";
		String[] args = null;
		if (idTag != 0) {
			q += " where _id in (select fact_id from tag2fact where tag_id="+idTag+")";
			tq += " where tag_id="+idTag;
			count += " and _id in (select fact_id from tag2fact where tag_id=?)";
			args = new String[] { String.valueOf(idTag) };
		}		
		//update deck
		int i = 0;
		// The new_today correction counts the scheduled new cards among those deleted.
		Cursor c = mContentResolver.query(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, null, count, args, null);
		if(c != null && c.moveToFirst()){
			i = c.getInt(0);
		}
		closeCursor(c);
		refreshResheduleCountCards(i);
		// Cards are deleted before links because their selection reads tag2fact.
		return mContentResolver.delete(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, q, null) > 0
			&& mContentResolver.delete(FlashCardsDB.CardsDB.CONTENT_RAW_QUERY, tq, null) > 0;
	}



	// double-quoted SQL literal with embedded quotes doubled
	private static String sqlQuote(Object value) {
		// E.g. a"b becomes "a""b".
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}



	/**
	 * True when some card has the same type and all six columns equal. A null field must match
	 * NULL, and URIs are compared by their string form.
	 */
	public static boolean findInCards(CardFact cf) {
		CardFact.EntryItem expr = cf.expr, def = cf.definition;
		final StringBuilder query = new StringBuilder();
		query.append("select count(*) from cards where type = ");

		query.append(cf.type);
		query.append((expr.getText() != null ?  " and expression = " + sqlQuote(expr.getText())  : " and expression is NULL"));
		query.append((expr.getTextUri() != null ?  " and expression_uri = " + sqlQuote(expr.getTextUri())  : " and expression_uri is NULL"));
		query.append((expr.getSoundUri() != null ?  " and expression_sound_uri = " + sqlQuote(expr.getSoundUri())  : " and expression_sound_uri is NULL"));
		

		query.append((def.getText() != null ?  " and definition = " + sqlQuote(def.getText())  : " and definition is NULL"));
		query.append((def.getTextUri() != null ?  " and definition_uri = " + sqlQuote(def.getTextUri())  : " and definition_uri is NULL"));
		query.append((def.getSoundUri() != null ?  " and definition_sound_uri = " + sqlQuote(def.getSoundUri())  : " and definition_sound_uri is NULL"));
		return getCount(query.toString()) > 0;
	}
	

}
