/*
 * Contract to load a source string, report an int type, and build a sound string from a Uri.
 */
package com.torvibex.flash.reg;

import android.net.Uri;

public interface ITranslation {
    public void loadData(String sourceString);

    public int getType();

    public String getSoundStr(Uri pathSoundFileName);
}
