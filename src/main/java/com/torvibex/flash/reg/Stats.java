/*
 * Holds the Activity it is built with; DayToMsec is one day, 86,400,000 milliseconds.
 */
package com.torvibex.flash.reg;

import android.app.Activity;

public class Stats {
	
	private final static int DayToMsec = 86400000;
	
	private long id;
	private long data;
	private int cardPerDay;
	private  Activity app;
	
	public Stats(Activity app)
	{
		this.app = app;
	}

}
