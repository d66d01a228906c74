/*
 * Builds the flash-card settings screen in code instead of from XML: one category holding three
 * numeric text-entry settings and one checkbox, each bound by its key to the activity's shared
 * preferences. Each summary and the checkbox state are read from storage once while the tree is
 * built, with defaults when nothing is stored. All three text settings share one change listener
 * that accepts only non-negative whole numbers.
 */
package com.torvibex.flash.reg;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class Preferences extends PreferenceActivity {
	
	public static final String TAG = "_preferences";	
	// Константы
	public static final String PREF_PER_DAY = "preference_per_day";
	/**
	 * These keys name the entries in shared preferences, so changing one orphans any value already
	 * saved under the old name.
	 */
	public static final String PREF_SESSION_MIN = "preference_session_min";	
	public static final String PREF_SESSION_REPS = "preference_session_reps";
	public static final String PREF_SHOW_TIPS = "preference_show_tips";
	// Переменные
	private int newIntValue; //переменная для формирования значения
	public static int prefsNewCardPerDay;
	public static int prefsSessionMinute;
	public static int prefsSessionQuestion;
	public static boolean prefsShowTips;
	
	/**
	 * The title is set before the screen tree is built and attached; the whole tree is rebuilt on
	 * every creation.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 
		setTitle(R.string.shdd_flash_cards_menu_settings);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
	    // Корневой узел
	    PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
	 
	    // Настройки
	    PreferenceCategory dialogBasedPrefCat = new PreferenceCategory(this);
	    dialogBasedPrefCat.setTitle(R.string.shdd_flash_cards_preference_title);
	    root.addPreference(dialogBasedPrefCat);
	    
	    // Returning false makes the framework discard the edit, so nothing is saved and the
	    // summary keeps its old text. For example, "-3" fails the sign check, and "" or "abc"
	    // throw NumberFormatException; both are rejected.
	    Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					newIntValue=Integer.valueOf((String)newValue);
					// Zero passes, so "0" is a valid entry for every text setting.
					if (newIntValue <0) return false;
				}catch (NumberFormatException e){
		            return false;
		        }
			    // The summary shows the raw text rather than the parsed number. Entering "007"
			    // parses to 7, but "007" is both shown and stored as a string.
			    preference.setSummary((String)newValue);
				return true;
			}
	    };
	    // Диалоговая настройка 1
	    EditTextPreference editTextPrefPerDay = new EditTextPreference(this);
	    // The dialog title drops every colon from the row label, while the dialog message gets one
	    // appended, so the same label text fits both places.
	    editTextPrefPerDay.setDialogTitle(getString(R.string.shdd_flash_cards_row_new_cards_per_day).replace(":", "")); 
	    editTextPrefPerDay.setKey(PREF_PER_DAY);
	    editTextPrefPerDay.setTitle(R.string.shdd_flash_cards_row_new_cards_per_day);	    
	    // "20" is only the summary shown when nothing has been stored yet; no default value is set
	    // on the preference itself.
	    editTextPrefPerDay.setSummary(root.getSharedPreferences().getString(PREF_PER_DAY, "20"));
	    editTextPrefPerDay.setDialogMessage(getString(R.string.shdd_flash_cards_preference_dialog_based_per_day)+":");
	    // Single-line mode stops the user from entering line breaks, which could never parse as a
	    // number.
	    editTextPrefPerDay.getEditText().setSingleLine(); 
	    
	    editTextPrefPerDay.setOnPreferenceChangeListener(mListener);	   	    
	    dialogBasedPrefCat.addPreference(editTextPrefPerDay);
	    
	    // Диалоговая настройка 2
	    EditTextPreference editTextPrefSessionMin = new EditTextPreference(this);
	    editTextPrefSessionMin.setDialogTitle(getString(R.string.shdd_flash_cards_row_session_limit_min).replace(":", ""));
	    editTextPrefSessionMin.setKey(PREF_SESSION_MIN);
	    editTextPrefSessionMin.setTitle(R.string.shdd_flash_cards_row_session_limit_min);
	    // This setting and the next one show "0" until a value is stored.
	    editTextPrefSessionMin.setSummary(root.getSharedPreferences().getString(PREF_SESSION_MIN, "0"));
	    editTextPrefSessionMin.setDialogMessage(getString(R.string.shdd_flash_cards_preference_dialog_based_session_min)+":");
	    editTextPrefSessionMin.getEditText().setSingleLine(); 
	    
	    editTextPrefSessionMin.setOnPreferenceChangeListener(mListener);		    
	    dialogBasedPrefCat.addPreference(editTextPrefSessionMin);
	    
	    // Диалоговая настройка 3
	    EditTextPreference editTextPrefSessionReps = new EditTextPreference(this);
	    editTextPrefSessionReps.setDialogTitle(getString(R.string.shdd_flash_cards_row_session_limit_quest).replace(":", ""));
	    editTextPrefSessionReps.setKey(PREF_SESSION_REPS);
	    editTextPrefSessionReps.setTitle(R.string.shdd_flash_cards_row_session_limit_quest);
	    editTextPrefSessionReps.setSummary(root.getSharedPreferences().getString(PREF_SESSION_REPS, "0"));
	    editTextPrefSessionReps.setDialogMessage(getString(R.string.shdd_flash_cards_preference_dialog_based_session_resp)+":");
	    editTextPrefSessionReps.getEditText().setSingleLine(); 

	    editTextPrefSessionReps.setOnPreferenceChangeListener(mListener);	    
	    dialogBasedPrefCat.addPreference(editTextPrefSessionReps);

	    // Настройка 4 (флажок)
	    CheckBoxPreference togglePref = new CheckBoxPreference(this);
	    togglePref.setKey(PREF_SHOW_TIPS);
	    togglePref.setTitle(R.string.shdd_flash_cards_preference_dialog_based_show_tips);
	    // The checkbox has no change listener, so every toggle is saved as it is. It starts
	    // checked when no value exists.
	    togglePref.setChecked(root.getSharedPreferences().getBoolean(PREF_SHOW_TIPS, true));
	    togglePref.setSummary(R.string.shdd_flash_cards_preference_dialog_based_show_tips_unter);	    
	    dialogBasedPrefCat.addPreference(togglePref);	
	    
	    return root;
	}
}
