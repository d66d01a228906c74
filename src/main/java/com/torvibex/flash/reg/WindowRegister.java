/*
 * Reads a serial number from three text fields, joins it to a cached prefix and hands it to the
 * registration check. The init method must run before restoreSerial or getOkButton, because both
 * use the stored fields. The typed parts are kept in static strings so that restoreSerial can
 * refill a recreated view, and clearRegistrWindow empties them. Focus moves to the next field once
 * five characters have been typed.
 */
package com.torvibex.flash.reg;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WindowRegister {
	
	private static final String PREFIX = "A1";

	/**
	 * Index 0 holds part2, index 1 holds part3 and index 2 holds part4, and each is replaced on
	 * every init call.
	 */
	private static EditText[] partEdit = new EditText[3];
	private static String snPrefix = null;
	/**
	 * These stay null until getOkButton or clearRegistrWindow first runs.
	 */
	private static String part2, part3, part4;

	private WindowRegister() {}

	public static String getPrefix(Context context) {
	
		// The prefix is built once and then cached, so the resources of any later context are
		// ignored.
		if (snPrefix == null) {
			String postPrefix = context.getString(R.string.shdd_id_bundle);
			// An empty bundle id falls back to the flash-cards id, giving "A1" followed by that
			// id.
			if (postPrefix.compareTo("") == 0)
				postPrefix = context.getString(R.string.shdd_id_flash_cards);
			
			snPrefix = PREFIX + postPrefix;
		}
		return snPrefix;
	}

	public static void init(View view) {
		partEdit[0] = (EditText) view.findViewById(R.id.part2);
		partEdit[0].setNextFocusDownId(R.id.part3);
		
		partEdit[1] = (EditText) view.findViewById(R.id.part3);
		partEdit[1].setNextFocusDownId(R.id.part4);
		
		partEdit[2] = (EditText) view.findViewById(R.id.part4);

		partEdit[0].addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Focus advances only at exactly five characters, so a paste that jumps from four
				// characters to six does not advance.
				if (s.length() == 5)
					partEdit[1].requestFocus();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		partEdit[1].addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.length() == 5)
					partEdit[2].requestFocus();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		// Only the last field gets the done action, and the first two get the next action.
		for (int i = 0; i < partEdit.length; i++)
			initNumericInput(partEdit[i], (i == 2));
	}
	

	
	public static void clearRegistrWindow() {
		part2 = "";
		part3 = "";
		part4 = "";
	}
	
	public static void restoreSerial() {
		// The null checks leave a field untouched until a value has been saved, while a cleared
		// part sets its field to empty text.
		if (part2 != null)
			partEdit[0].setText(part2);
		if (part3 != null)
			partEdit[1].setText(part3);
		if (part4 != null)
			partEdit[2].setText(part4);
	}
	
	public static boolean getOkButton(CardsTitleScreen context) {
		part2 = partEdit[0].getText().toString();
		part3 = partEdit[1].getText().toString();
		part4 = partEdit[2].getText().toString();
			
		boolean isOK = false;
		// For example, a prefix of "A1X" with parts "12345", "67890" and "ABCDE" gives
		// "A1X-12345-67890-ABCDE".
		String sn = getPrefix(context) + "-" + part2 + "-" + part3 + "-" + part4;
		
		// The parts stay saved whether or not the check succeeds, and a failure shows the
		// wrong-serial dialog and returns false.
		if (new sldRegistration().registerSerialNumber(sn, PREFIX)) {
			Resource.getInstance().onRegistrationSuccess();
			isOK = true;
		} else
			context.showDialog(CardsTitleScreen.REGISTER_WRONG);
		
		return isOK;
	}
	
	// Sets numeric input and the IME action through reflection; failures are ignored
	public static void initNumericInput(EditText win, boolean isLast) {
		try {
            Class<?> EditorInfo = Class.forName("android.view.inputmethod.EditorInfo");
            Field imeActionField = null;
            if (isLast)
            	imeActionField = EditorInfo.getField("IME_ACTION_DONE");
            else
            	imeActionField = EditorInfo.getField("IME_ACTION_NEXT");
            Field numberKey    = EditorInfo.getField("TYPE_CLASS_NUMBER");
            // Passing null to getInt reads the static constant values.
            int imeAction = imeActionField.getInt(null);
            int NumberKey = numberKey.getInt(null);
            
            Method setImeOptions = win.getClass().getMethod("setImeOptions", Integer.TYPE);
            Method setInputType =  win.getClass().getMethod("setInputType",Integer.TYPE);
            setImeOptions.invoke(win, imeAction);
            setInputType.invoke(win, NumberKey);
        } 
        catch (Exception e) { }
	}
}
