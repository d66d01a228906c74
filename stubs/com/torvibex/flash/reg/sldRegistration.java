/*
 * Stand-in for the maker's serial-number check, which can't be had here. It refuses every
 * serial, so the app stays unregistered.
 */
package com.torvibex.flash.reg;

public class sldRegistration {

	public boolean registerSerialNumber(String serial, String prefix) {
		return false;
	}
}
