/*
 * Callback that takes a list of Long tag ids and supplies a dialog key listener.
 */
package com.torvibex.flash.reg;

import android.content.DialogInterface;

import java.util.List;

public interface IDialog {
    public void ok_button(List<Long> newTags);
    public DialogInterface.OnKeyListener onKeyListener();
}
