/*
 * Holds one flash card: a front and a back entry, each either literal text or a link to text, with
 * an optional sound link. It also keeps answer counters, scheduling values and a type code. A new
 * card starts with zeroed statistics and its creation time in milliseconds.
 */
package com.torvibex.flash.reg;

import android.net.Uri;

/**
 * Holds the content of a card: the front (Expr) and the back (Definition),
 * together with its answer statistics.
 */
public class CardFact
{
	/**
	 * Values for the type field.
	 */
	public static final int CARD_FROM_DICT = 0;
	public static final int CARD_CUSTOM = 1;
    public static final int CARD_SOUND = 2;

	public static class EntryItem
	{
		/**
		 * The first two constructors set text and the third sets textUri; isPlainText tells which
		 * one is in use.
		 */
		private final String text;
		private final Uri textUri;
		private Uri soundUri;

		public EntryItem(String text)
		{
			this.text = text;
			soundUri = null;
			textUri = null;
		}

		public EntryItem(String text, Uri soundUri)
		{
			this.text = text;
			this.soundUri = soundUri;
			textUri = null;
		}

		public EntryItem(Uri textUri, Uri soundUri)
		{
			text = null;
			this.soundUri = soundUri;
			this.textUri = textUri;
		}

		public String getText()
		{
			return text;
		}

		public Uri getTextUri()
		{
			return textUri;
		}

		public Uri getSoundUri()
		{
			return soundUri;
		}

		public void setSoundUri(Uri aSoundUri)
		{
			soundUri = aSoundUri;
		}

		public boolean isPlainText()
		{
			return text != null;
		}

		public boolean hasSound()
		{
			if (soundUri != null)
			{
				// Example: an id of 5 means sound; an id of -1, or no id at all, means sound only
				// when the scheme is content.
				String id = soundUri.getQueryParameter("id");
				if ((id != null && !id.equals("-1"))
						|| soundUri.getScheme().equals("content"))
				{
					return true;
				}
			}
			return false;
		}
	}

	public EntryItem expr;
	public EntryItem definition;
	public Long factId;
	public Long modified;
	public float ease;
	public int answerAgain;
	public int answerBad;
	public int answerGood;
	public int answerEasy;
	public double due;
	public double dueCram;
	public int lastAnswer;
	public int dueAnswer;
	public int type;

	public CardFact(EntryItem expr, EntryItem definition, int type)
	{
		this.expr = expr;
		this.definition = definition;
		ease = 0;
		answerAgain = 0;
		answerBad = 0;
		answerGood = 0;
		answerEasy = 0;
		due = 0;
		dueCram = 0;
		lastAnswer = 0;
		dueAnswer = 0;
		modified = System.currentTimeMillis();
		this.type = type;
	}

	public CardFact()
	{
		// The default card is a custom card whose two sides are empty plain text.
		this(new EntryItem(""), new EntryItem(""), CARD_CUSTOM);
	}

	public EntryItem getExpr()
	{
		return expr;
	}

	public EntryItem getDefinition()
	{
		return definition;
	}

	public void setDefinition(EntryItem entryItem)
	{
		definition = entryItem;

	}

	public void setExpr(EntryItem entryItem)
	{
		expr = entryItem;

	}
}
