/*
 * Lets the user view, add and remove the tags of one fact. init reads the fact id from the
 * launching intent, loads that fact's tags into list_tag as a name-to-id map, and shows the map's
 * keys in a ListView, in HashMap order, not sorted. The add box autocompletes against all tags
 * through TagListAdapter. Adding and deleting both write through WrappersActionDB, update
 * list_tag, then rebuild the list adapter from the map's keys.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.torvibex.flash.reg.FlashCardsDB.CardsDB;

import java.util.HashMap;

public class TagReview extends Activity {
	private ListView listTag;
	private TagListAdapter adapter;
	private HashMap<String, Long> list_tag;
	private AutoCompleteTextView tagAddView;
	private TitleCardsReview title;
	/**
	 * Fact whose tags are edited; it is 1 when the intent lacks the extra.
	 */
	private long factId;
	AdapterView.AdapterContextMenuInfo info;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tag_review);
		init();
	}
	private void init(){
		Intent intent = getIntent();
		factId = intent.getLongExtra(CardsBrowse.ID_CHILD, 1);
		// Result code 0 (RESULT_CANCELED) with the launching intent, set before any edit, so the
		// caller gets this result whatever happens.
		setResult(0,intent);
		title=new TitleCardsReview(this);
		title.setTitleCenterText(getString(R.string.shdd_flash_cards_menu_manage_tags));
		listTag=(ListView)findViewById(R.id.list_Tag);
		// managedQuery ties the cursor to the activity's lifecycle; this unfiltered cursor lists
		// all tags until the user types.
		Cursor cur= managedQuery(CardsDB.CONTENT_TAGS_URI,null,null,null,null);
	    adapter = new TagListAdapter(this,cur);
	    tagAddView = (AutoCompleteTextView)findViewById(R.id.TagAddedit);
	    tagAddView.setAdapter(adapter);
	    list_tag=WrappersActionDB.getTagName(factId);
		listTag.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,list_tag.keySet().toArray(new String[list_tag.keySet().size()])));
		listTag.setOnCreateContextMenuListener(this);
		findViewById(R.id.ButtonAddTag).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tag=tagAddView.getText().toString();
				// Blank names and the exact name "All" are refused; only the check trims, so the
				// stored name keeps its spaces.
				if(!tag.trim().equals("") && !tag.equals("All")){
					// insertTagRecord runs before the duplicate check; getAppendedId turns its
					// result into the id string parsed below.
					String id_tag=WrappersActionDB.getAppendedId(WrappersActionDB.insertTagRecord(tag));
					// The link and the list change only when this fact has no tag with exactly
					// this name.
					if(!list_tag.containsKey(tag)){
						list_tag.put(tag, Long.valueOf(id_tag));
						listTag.setAdapter(new ArrayAdapter<String>(TagReview.this,android.R.layout.simple_list_item_1,list_tag.keySet().toArray(new String[list_tag.keySet().size()])));
						WrappersActionDB.insertFact2TagRecord(factId, Long.parseLong(id_tag));
						tagAddView.setText("");
					}
				}
			}
		});
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// A failed cast is logged and no menu item is added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("TagReview", "bad menuInfo", e);
	        return;
	    }
		menu.add(0, 1, 0, R.string.shdd_flash_cards_menu_delete_tag);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1:
			// the adapter position, not the index among the visible child views
			CharSequence text=(CharSequence)listTag.getItemAtPosition(info.position);
			// The list items come from an ArrayAdapter<String>, so the item is a String and
			// matches the map's key; removing it from the map keeps it out of the rebuilt list.
			Long id_tag=list_tag.remove(text);
			WrappersActionDB.removeTag(factId, id_tag);
			listTag.setAdapter(new ArrayAdapter<String>(TagReview.this,android.R.layout.simple_list_item_1,list_tag.keySet().toArray(new String[list_tag.keySet().size()])));
			break;
		}
		return super.onContextItemSelected(item);
	}
	

	/**
	 * Feeds the autocomplete dropdown from a tag cursor; convertToString puts the chosen tag's
	 * name into the text box.
	 */
	public static class TagListAdapter extends CursorAdapter implements Filterable{
	    private ContentResolver mContent;

	    public TagListAdapter(Context context, Cursor c) {
	        super(context, c);
	        mContent = context.getContentResolver();
	    }

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(context);
	        final TextView view = (TextView) inflater.inflate(
	                android.R.layout.simple_dropdown_item_1line, parent, false);
	        view.setText(getTagName(cursor));
	        return view;
	    }

	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	        ((TextView) view).setText(getTagName(cursor));
	    }

	    @Override
	    public String convertToString(Cursor cursor) {
	        return getTagName(cursor);
	    }

	    private String getTagName(Cursor cur) {
	        // The column index is looked up by name on each call.
	        return cur.getString((cur.getColumnIndex("name")));
	    }

	    @Override
	    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	        if (getFilterQueryProvider() != null) {
	            return getFilterQueryProvider().runQuery(constraint);
	        }
	        StringBuilder buffer = null;
	        String[] args = null;
	        if (constraint != null) {
	            buffer = new StringBuilder();
	            buffer.append("name_upper");
	            buffer.append(" GLOB ?");
	            buffer.append(" AND _id!=0");
	            args = new String[] { constraint.toString().toUpperCase() + "*" };
	        }
	        return mContent.query(CardsDB.CONTENT_TAGS_URI, null,
	                buffer == null ? null : buffer.toString(), args, null);
	    }
	}
}
