/*
 * Activity that shows the raw help resource as HTML in a WebView, with no title bar; the whole
 * resource is read into a string before the page loads.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the help page, res/raw/help.
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		WebView web = (WebView) findViewById(R.id.helpWeb);
		web.loadDataWithBaseURL("file:///", readHelp(), CardView.MIME_TYPE, CardView.ENCODING, null);
	}

	private String readHelp() {
		try {
			InputStream in = getResources().openRawResource(R.raw.help);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				int n;
				while ((n = in.read(buff)) != -1) {
					out.write(buff, 0, n);
				}
				// Decodes with the same charset that is passed to the WebView, so the text and its
				// declared encoding agree.
				return out.toString(CardView.ENCODING);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// If the resource cannot be read, an empty page is shown instead of a crash.
			return "";
		}
	}
}
