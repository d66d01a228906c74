/*
 * Colours and fills the three title text views of the host activity's layout; create it after
 * setContentView, since init looks the views up in the current content.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class TitleCardsReview{
	
	private Activity app;
	private TextView left,center,right;
	
	public TitleCardsReview( Activity app) {
		this.app = app;
		init();
	}
	private void init(){
		app.findViewById(R.id.flashTitle).setBackgroundColor(Color.GRAY);
		left= (TextView) app.findViewById(R.id.titleTextLeft);
		center=(TextView) app.findViewById(R.id.titleTextCenter);
		right=(TextView) app.findViewById(R.id.titleTextRight);
		left.setTextColor(Color.WHITE);
		center.setTextColor(Color.WHITE);
		right.setTextColor(Color.WHITE);
	}
	public void setTitleLeftText(String str){
		left.setText(str);
	}
	public void setTitleCenterText(String str){
		center.setText(str);
	}
	public void setTitleRightText(String str){
		right.setText(str);
	}
	
	
	/**
	 * GONE rather than INVISIBLE, so the hidden views take no space; the left view always stays.
	 */
	public void titleStatisticVisible(boolean flag){
		center.setVisibility(flag?View.VISIBLE:View.GONE);
		right.setVisibility(flag?View.VISIBLE:View.GONE);
	}
}
