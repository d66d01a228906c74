/*
 * Reads boolean build flags stored as string resources.
 */
package com.torvibex.flash.reg;

import android.content.Context;

public final class Utils {
	

	public static boolean getBoolean(Context ctx, int resId) {
		String value = ctx.getString(resId);
		// true only for "true" in any letter case; any other text gives false.
		return Boolean.parseBoolean(value);
	}

	public static boolean isTrial(Context ctx) {
		return getBoolean(ctx, R.string.shdd_trial);
	}
	public static boolean isBuy(Context ctx) {
		return getBoolean(ctx, R.string.shdd_is_buy);
	}

	public static boolean isOnlineRegistration(Context ctx) {		
		return !isTrial(ctx) && !isBuy(ctx);
	}
}
