/*
 * Opens a URI in whatever app handles a view intent, and picks the purchase link from a boolean
 * string resource.
 */
package com.torvibex.flash.reg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WindowBuy {

	private static final String URL_BUY = "http://go.shop.example/fcgid/go.fcg?prod=";
	private static final String PROD_ID = "4722";

	public static void getInetAdres(Context self, String body) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri u = Uri.parse(body);
		i.setData(u);
		self.startActivity(i);
	}
	
	public static String getBuyLink(Context context) {
		
		// Only the text "true", in any letter case, selects the fixed alternate link; any other
		// resource value falls through to the product link.
		if (Boolean.parseBoolean(context.getString(R.string.shdd_pdassi)))
			return "http://am.pdassi.de/110294";
		else 
			return URL_BUY + PROD_ID;
	}

}
