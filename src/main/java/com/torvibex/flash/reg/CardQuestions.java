/*
 * Shows the question side of a card, splitting an optional trailing sound link off the text and
 * showing a play button only when that link is valid. getSoundStr builds the same "|uri" suffix
 * that loadData takes apart.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class CardQuestions implements ITranslation
{
	private TextView mText;
	private Uri mUri;
	private Activity ctx;
	private ImageButton mButton;

	public CardQuestions(Activity ctx)
	{
		this.ctx = ctx;
		mText = (TextView) ctx.findViewById(R.id.textQuestion);
		mButton = (ImageButton) ctx.findViewById(R.id.btn_sound);
	}

	@Override
	public String getSoundStr(Uri mURI)
	{
		return ((mURI != null) ? "|" + mURI.toString() : null);
	}

	@Override
	public int getType()
	{
		return 1;
	}

	@Override
	public void loadData(String str)
	{
		int index;
		// A null string leaves the view untouched.
		if (str != null)
		{
			index = -1;
			mUri = null;
			try
			{
				index = (str.lastIndexOf("|"));
				if (index != -1)
				{
					mUri = Uri.parse(str.substring(index + 1));
					// Only a sound or content URI is a sound; a bar in the card's own text stays text.
					if (!CardViewProvider.SOUND.equals(mUri.getScheme()) && !CardViewProvider.CONTENT.equals(mUri.getScheme()))
						mUri = null;
				}
			} catch (Exception e)
			{
				// If parsing fails, the whole string is shown as text.
				mUri = null;
			}
			if (index != -1 && mUri != null)
			{
				str = str.substring(0, index);
			}
			mText.setText(str);
			if (mUri != null)
			{
				mButton.setVisibility(View.VISIBLE);
				mButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// The listener reads the field when clicked, so it plays whatever link was
						// loaded last.
						Resource.play(mUri);
					}
				});
			} else
			{
				mButton.setVisibility(View.GONE);
			}
		}
	}
}
