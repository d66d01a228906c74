/*
 * Callback contract with one no-argument method for implementers to supply.
 */
package com.torvibex.flash.reg;

public interface IBinding {
    public void onBing();
}
