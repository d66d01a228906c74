/*
 * Stand-in for a dictionary app's lookup screen (part of the stand-in dictionary app): lists the
 * words. Tapping one returns it to the caller; a long press sends it to the flash-card app's
 * card import service.
 */
package com.example.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class LookupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> names = new ArrayList<String>();
		for (Dictionary d : Dictionary.words) {
			names.add(d.word);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String word = names.get(position);
				setResult(RESULT_OK, new Intent()
						.putExtra("wordExpr", word)
						.putExtra("soundExpr", Dictionary.soundUri(word).toString())
						.putExtra("wordDef", Dictionary.textUri(word).toString())
						.putExtra("soundDef", Dictionary.soundUri(word).toString()));
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String word = names.get(position);
				startService(new Intent().setClassName("com.torvibex.flash.reg",
						"com.torvibex.flash.reg.EmptyService").putExtra("card", new String[] { word,
						Dictionary.soundUri(word).toString(), Dictionary.textUri(word).toString(),
						Dictionary.soundUri(word).toString() }));
				return true;
			}
		});
		setContentView(list);
	}
}
