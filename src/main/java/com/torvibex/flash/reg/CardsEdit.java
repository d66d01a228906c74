/*
 * Lets the user edit one flash card's expression and definition, and attach sounds, dictionary
 * results, tags or an image to it. The card id comes from the second path segment of the launching
 * URI, and the card is drawn once the shared Resource is bound, or at once if binding returns
 * false. Each side's text watcher compares the text with a baseline and sets a dirty flag. Those
 * flags enable Save and decide, when the screen is left, whether doFinish saves the card or
 * deletes an untouched new one. Results from the recorder, the lookup, tag review and the image
 * picker come back through onActivityResult, which writes the card through WrappersActionDB and
 * sets RESULT_OK for the caller.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Also serves as the click handler for the two speak and two record buttons.
 */
public class CardsEdit extends Activity implements View.OnClickListener {
	public final static int INDEX_DISPLAY_NAME = 0;
	public final static String BUY_DICT_URL = "http://dictionaries.example/Android/Dictionaries/";

	/**
	 * Holds the result of bindServise. When true, showCard waits for the onBing callback, and a
	 * returning recording first restores the field text from preferences.
	 */
	boolean reBind = false;
	private Resource resource;
	/**
	 * EXPR and DEF are the values of mCoose, which says which side a speak or record action
	 * targets.
	 */
	private static final int EXPR = 1;
	private static final int DEF = 2;

	public static final String LOOKUP = "com.torvibex.all_slovoed.action.LOOKUP";
	private static final int STATE_EDIT = 0;
	private static final int STATE_INSERT = 1;

	// Request codes for started activities
	private static final int TAG_REVIEW = 44;
	/**
	 * These request codes are matched in onActivityResult.
	 */
	private static final int RECORD_SOUND = 46;
	private static final int INSET_LOOKUP = 47;
	private static final int INSERT_IMAGE = 48;

	/**
	 * Path segment index 1 is parsed as the card id. For example, a path of "/cards/42" gives the
	 * segments ["cards", "42"] and the id 42.
	 */
	private Uri mUri;
	/**
	 * An action that matches neither EDIT nor INSERT leaves the default 0, which is STATE_EDIT.
	 * showToast moves STATE_INSERT to STATE_EDIT after the first save.
	 */
	private int mState;
	private TitleCardsReview title;
	private long idCard;
	/**
	 * Baselines for the dirty check. A null baseline means the next text change becomes the
	 * baseline.
	 */
	private String saveDef;
	private String saveExpr;
	private Intent intent;
	private TextView tag;
	private TextView titleExpression;
	private TextView titleDefinition;
	private LinearLayout layoutExpr;
	private LinearLayout layoutDef;
	private CardViewText editExpression;
	private CardViewText editDefinition;
	/**
	 * Dirty flags. They are true while a field's text differs from its baseline.
	 */
	private boolean editCardExpr;
	private boolean editCardDef;
	private ImageButton imageInsertExpr;
	private ImageButton imageInsertDef;
	private ImageButton speakExpr;
	private ImageButton speakDef;
	private ImageButton recordExpr;
	private ImageButton recordDef;
	/**
	 * Set when another activity is started, so that onStop does not save or delete the card while
	 * the user is away.
	 */
	private boolean mAction;
	private CardViewProvider cardProvider;
	/**
	 * Set by onClick before recording or playback, and read again when the recording result
	 * arrives.
	 */
	private int mCoose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		// The default result is cancel. Every path that changes the card replaces it with
		// RESULT_OK.
		setResult(RESULT_CANCELED, intent);
		final String action = intent.getAction();
		mUri = intent.getData();
		// Determines the state we're performing inside of
		if (CardsTitleScreen.Actions.EDIT.toString().equals(action)) {
			mState = STATE_EDIT;
		} else if (CardsTitleScreen.Actions.INSERT.toString().equals(action)) {
			mState = STATE_INSERT;
		}

		// Long.valueOf throws NumberFormatException if the segment is not a number.
		idCard = Long.valueOf(mUri.getPathSegments().get(1));
		// The window feature has to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cards_edit);
		mAction = false;
		// init looks up views, so it has to run after the layout is set.
		init();
	}

	private void init() {
		title = new TitleCardsReview(this);
		title.setTitleCenterText(getString(R.string.shdd_flash_cards_menu_edit_fact));

		tag = (TextView) findViewById(R.id.TagTextView);
		tag.setVisibility(View.GONE);
		// Focus is requested before the event is forwarded, so the tag view takes focus on the
		// first touch.
		tag.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!tag.isFocused())
					tag.requestFocus();
				return tag.onTouchEvent(event);
			}
		});

		editExpression = new CardViewText(R.id.edit_expression, this);
		editDefinition = new CardViewText(R.id.edit_definition, this);

		titleExpression = (TextView) findViewById(R.id.titleExpression);
		titleDefinition = (TextView) findViewById(R.id.titleDefinition);

		layoutExpr = (LinearLayout) findViewById(R.id.expression_lay);
		layoutDef = (LinearLayout) findViewById(R.id.definition_lay);

		saveExpr = null;
		saveDef = null;

		editCardExpr = false;
		editCardDef = false;

		// Touching the definition collapses the expression area. Returning false lets the view
		// handle the touch as usual.
		editDefinition.getCardViewText().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						layoutExpr.setVisibility(View.GONE);
						return false;
					}
				});

		// Touching a section title shows its area again if it was collapsed.
		titleDefinition.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!layoutDef.isShown())
					layoutDef.setVisibility(View.VISIBLE);
				return false;
			}
		});

		editExpression.getCardViewText().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						layoutDef.setVisibility(View.GONE);
						return false;
					}
				});

		titleExpression.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!layoutExpr.isShown())
					layoutExpr.setVisibility(View.VISIBLE);
				return false;
			}
		});

		editExpression.getCardViewText().addTextChangedListener(
				new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

						String current = s.toString();
						// The first text to arrive after loading becomes the baseline. A lookup
						// insert resets it to null before the looked-up text is shown, so that
						// text becomes the new baseline.
						if (saveExpr == null) {
							saveExpr = s.toString();
						}
						// The flag is recomputed on every change, so typing the text back to its
						// baseline clears it.
						editCardExpr = (current.compareTo(saveExpr) != 0);
					}
				});

		editDefinition.getCardViewText().addTextChangedListener(
				new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						if (saveDef == null) {
							saveDef = s.toString();
						}
						// Same rule as the expression. For example, with baseline "dog", typing
						// "dogs" sets the flag and deleting the "s" clears it.
						editCardDef = (s.toString().compareTo(saveDef) != 0);

					}
				});

		speakExpr = (ImageButton) findViewById(R.id.speakExpr);
		speakDef = (ImageButton) findViewById(R.id.speakDef);
		recordExpr = (ImageButton) findViewById(R.id.recordExpr);
		recordDef = (ImageButton) findViewById(R.id.recordDef);

		speakExpr.setOnClickListener(this);
		speakDef.setOnClickListener(this);
		recordExpr.setOnClickListener(this);
		recordDef.setOnClickListener(this);

		// Creates the shared Resource if none exists yet, before binding.
		if (Resource.getInstance() == null) {
			Resource.createInstanse(this);
		}
		resource = Resource.getInstance();
		reBind = resource.bindServise(this, Resource.EDIT,
				new IBinding() {

					@Override
					public void onBing() {
						showCard();
					}
				});

		cardProvider = CardViewProvider.getInstance(this);
		// The direct call comes after cardProvider is assigned, because showCard uses it.
		if (!reBind) {
			showCard();
		}
	}

	/**
	 * Trimmed text is what gets saved, so leading and trailing spaces never reach the database.
	 */
	private String extractText(CardViewText edit) {
		return edit.getCardViewText().getText().toString().trim();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getMenuInflater();
		mMenuInflater.inflate(R.menu.menu_flash_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu opens, so Save is enabled only while one of
		// the sides is dirty.
		menu.findItem(R.id.menu_save).setEnabled(editCardExpr||editCardDef);
		return true;
	}

	/**
	 * Static so other screens can reuse it with their own request code. It starts the lookup only
	 * when at least one dictionary is counted, and shows the offer dialog otherwise.
	 */
	public static void goToLookup(Activity app, int codeReturn) {
		if (Resource.getCountDict(app) > 0) {
			Intent in = new Intent(CardsEdit.LOOKUP);
			app.startActivityForResult(in, codeReturn);
		} else {
			getBayDialog(app).show();
		}
	}

	private static Dialog getBayDialog(final Context ctx) {
		return new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.shdd_flash_cards_dialog_title))
				.setPositiveButton(
						ctx.getString(R.string.shdd_flash_cards_dialog_bntOk),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Utils.isOnlineRegistration chooses which of the two web pages is
								// opened.
								if (Utils.isOnlineRegistration(ctx))
									ctx.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(BUY_DICT_URL)));
								else
									ctx.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/search?q=pub:\"Example Publisher\"")));
							}
						})
				.setNegativeButton(
						ctx.getString(R.string.shdd_flash_cards_dialog_bntCancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.shdd_flash_cards_dialog_msg).create();
	}

	/**
	 * Delete sets RESULT_OK before removing the card and finishing. Manage and lookup set mAction
	 * first, so leaving for them does not run doFinish.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_delete:
			setResult(RESULT_OK, intent);
			WrappersActionDB.deleteFact(idCard);
			finish();
			break;
		case R.id.menu_manage:
			mAction = true;
			// This local intent hides the field of the same name, so setResult elsewhere still
			// returns the launching intent.
			Intent intent = new Intent(this, TagReview.class);
			intent.putExtra(CardsBrowse.ID_CHILD, idCard);
			startActivityForResult(intent, TAG_REVIEW);
			break;
		case R.id.menu_lookup:
			mAction = true;
			goToLookup(this, INSET_LOOKUP);
			break;
		case R.id.menu_save:
			saveCard();
			break;
		}
		return false;
	}

	/**
	 * The saved text is trimmed. The baselines become the fields' text as saved, so the next
	 * change counts as an edit.
	 */
	private void saveCard() {
		setResult(RESULT_OK, intent);
		saveExpr = extractText(editExpression);
		saveDef = extractText(editDefinition);
		editCardDef = false;
		editCardExpr = false;
		// A manual save always stores the card as CARD_CUSTOM.
		WrappersActionDB.updateCard(idCard, new CardFact.EntryItem(saveExpr),
				new CardFact.EntryItem(saveDef), CardFact.CARD_CUSTOM);

		showToast();
		// The baselines take the untrimmed field text, so the field as shown, for example "cat "
		// saved as "cat", is not counted as edited.
		saveDef = editDefinition.getCardViewText().getText().toString();
		saveExpr = editExpression.getCardViewText().getText().toString();

	}

	/**
	 * Only the first save after an insert shows the "added" toast. Later saves show "updated".
	 */
	private void showToast() {
		if (mState == STATE_INSERT) {
			resource.showToast(getString(R.string.shdd_flash_cards_toast_card_add),
					Resource.TOAST_CARD_ADD);
			mState = STATE_EDIT;
		} else {
			resource.showToast(getString(R.string.shdd_flash_cards_toast_card_update),
					Resource.TOAST_CARD_UPDATE);
		}
	}

	@Override
	protected void onStop() {
		// doFinish is skipped when mAction shows another activity was started.
		if (!mAction) {
			doFinish();
		}
		super.onStop();
	}

	public void finish() {

		// doFinish runs before unbinding. Because saveCard clears the dirty flags, a later
		// doFinish from onStop finds no changes to save again.
		doFinish();
		resource.unbindService(Resource.EDIT);
		super.finish();
	}

	private void doFinish() {
		// The flags are read before saveCard resets them.
		final boolean changes = editCardExpr || editCardDef;
		CardFact card = WrappersActionDB.getFactId(idCard);
		if (card != null) {
			// A card opened for insert and left without edits is deleted on leaving, unless its
			// type is CARD_SOUND, which marks a card whose only content is a recording. Any edits are saved
			// instead.
			if (mState == STATE_INSERT) {
				if (!changes ) {
					// The repeated STATE_INSERT test is already guaranteed by the enclosing if.
					if(card.type != CardFact.CARD_SOUND && mState == STATE_INSERT){
					setResult(RESULT_CANCELED, intent);
					WrappersActionDB.deleteFact(idCard);
					}
				}
			}
			if (changes) {
				saveCard();
			}
		}
	}

	private void showCard() {
		cardProvider.showCard(idCard, editExpression, editDefinition, false,
				this);
		cardProvider.showTags(idCard, tag);
	}

	/**
	 * Stores the trimmed texts in this activity's own preferences before the recorder starts, so
	 * restore can bring them back.
	 */
	private void saveConfig(Activity mContext) {
		SharedPreferences.Editor editor = mContext.getPreferences(MODE_PRIVATE)
				.edit();
		editor.putString("expr", extractText(editExpression));
		editor.putString("def", extractText(editDefinition));
		editor.commit();
	}

	/**
	 * Missing keys give "". Both baselines and both fields are set to the stored values, so the
	 * dirty check compares against them.
	 */
	private void restore(Activity mContext) {
		SharedPreferences pref = mContext.getPreferences(Context.MODE_PRIVATE);
		saveExpr = pref.getString("expr", "");
		saveDef = pref.getString("def", "");
		editExpression.getCardViewText().setText(saveExpr);
		editDefinition.getCardViewText().setText(saveDef);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case TAG_REVIEW:
			// Tags are redrawn, and the caller is told of a change, only when tag review returns
			// RESULT_CANCELED.
			if (resultCode == RESULT_CANCELED) {
				cardProvider.showTags(idCard, tag);
				setResult(RESULT_OK, intent);
			}
			break;
		case RECORD_SOUND:
			if (resultCode != RESULT_CANCELED) {

				if (reBind) {
					restore(this);
				}
				// The current text is written first as a CARD_CUSTOM card, and the card is read
				// back to find the old sound of the chosen side.
				saveExpr = extractText(editExpression);
				saveDef = extractText(editDefinition);
				WrappersActionDB.updateCard(idCard, new CardFact.EntryItem(
						saveExpr), new CardFact.EntryItem(saveDef), CardFact.CARD_CUSTOM);
				setResult(RESULT_OK, intent);
				CardFact card = WrappersActionDB.getFactId(idCard);
				CardFact.EntryItem item;

				if (mCoose == EXPR)
					item = card.getExpr();
				else
					item = card.getDefinition();
				Uri mUri = item.getSoundUri();
				// An earlier recording is removed from disk and from the media store only when its
				// path can be resolved.
				File file = getFileFromUri(mUri);
				if (file != null) {
					file.delete();
					getContentResolver().delete(mUri, null, null);
				}
				file = getFileFromUri(Uri.parse(data.getDataString()));

				new File(SoundPlayer.PATH_FOR_RECORD).mkdirs();
				// Every occurrence of "/sdcard" in the path is replaced. For example,
				// "/sdcard/rec.3gpp" becomes PATH_FOR_RECORD + "/rec.3gpp".
				final File newFile = new File(file.getAbsolutePath().replace(
						"/sdcard", SoundPlayer.PATH_FOR_RECORD));

				// A recording kept outside /sdcard has no other path to move to and stays where it is.
				if (!newFile.equals(file)) try {
					copyFile(file, newFile);
					// The media store row is pointed at the copy, and the original is deleted only
					// after the copy succeeded.
					ContentValues cv = new ContentValues();
					cv.put(android.provider.MediaStore.Audio.Media.DATA,
							newFile.getAbsolutePath());
					getContentResolver().update(Uri.parse(data.getDataString()),
							cv, null, null);
					file.delete();
				} catch (IOException e) {

					// When the copy fails, the original file and its row stay as they were.
					e.printStackTrace();
				}

				// A recording added to an empty expression makes this a sound-only card (CARD_SOUND).
				// A null type is passed in every other case.
				boolean isSoundCard = extractText(editExpression).equals("") && mCoose == EXPR;

				// The column to update is chosen by mCoose, and the recorder's URI is stored in
				// it.
				WrappersActionDB.updateCard(idCard, Uri.parse(data
						.getDataString()), ((mCoose == DEF) ? "definition_sound_uri" : "expression_sound_uri"),
						(isSoundCard) ? Integer.valueOf(CardFact.CARD_SOUND) : null);
				showToast();
				mState = STATE_EDIT;
			}
			break;

		case INSET_LOOKUP:
			if (resultCode == Activity.RESULT_OK) {
				setResult(RESULT_OK, intent);
				if (data != null) {
					String wordExpr = data.getStringExtra("wordExpr");
					Uri soundExpr = Uri.parse(data.getStringExtra("soundExpr"));
					Uri wordDef = Uri.parse(data.getStringExtra("wordDef"));
					Uri soundDef = Uri.parse(data.getStringExtra("soundDef"));

					// If an identical dictionary card already exists, a toast is shown and this
					// card is left as it was, although RESULT_OK is already set.
					if (WrappersActionDB.findInCards(new CardFact(
							new CardFact.EntryItem(wordExpr, soundExpr),
							new CardFact.EntryItem(wordDef, soundDef),
							CardFact.CARD_FROM_DICT))) {
						if (resource != null)
							resource.showToast(
									getString(R.string.shdd_flash_cards_same),
									Resource.TOAST_CARD_ADD);
						break;
					}

					WrappersActionDB.updateCard(idCard, new CardFact.EntryItem(
							wordExpr, soundExpr), new CardFact.EntryItem(
							wordDef, soundDef), CardFact.CARD_FROM_DICT);
					// After the looked-up word replaces the card, the baselines and edit flags are
					// reset before it is redrawn, so the redrawn text becomes the new unedited state.
					CardsTitleScreen.putWordToTagDictionary(idCard);
					saveExpr = null;
					saveDef = null;
					showCard();
					// The flags are cleared after redrawing, so any change the redraw reports does
					// not count as an edit.
					editCardExpr = false;
					editCardDef = false;
					showToast();
					mState = STATE_EDIT;
				}
			}
			break;
		case INSERT_IMAGE:
			if ((resultCode == RESULT_OK) && (data != null)) {
				Uri uri = data.getData();
				// The picked image's file path is read from the first row of the media store DATA
				// column.
				Cursor cur = getContentResolver().query(uri,
						new String[] { android.provider.MediaStore.Images.Media.DATA }, null, null, null);
				cur.moveToFirst();
				cur.getString(0);
				try {
					copyFile(new File(cur.getString(0)), new File(
							"/sdcard/", "11.jpg"));
				} catch (IOException e) {
				}
				// The bitmap is scaled to exactly 130 by 100 pixels with filtering, whatever its
				// aspect ratio.
				Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory
						.decodeFile("/sdcard/11.jpg"), 130, 100, true);
				// The trailing space after the trimmed expression is the character that carries
				// the ImageSpan.
				SpannableStringBuilder text = new SpannableStringBuilder(
						extractText(editExpression) + " ");

				text.setSpan(new ImageSpan(bitmap),
						extractText(editExpression).length(), editExpression
								.getCardViewText().getText().length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				editExpression.getCardViewText().setText(text);
				showToast();
			}
			break;
		}

	}

	/**
	 * Resolves a media URI to a file through the audio DATA column of its first row. The cursor is
	 * closed whether or not a row was found.
	 */
	private File getFileFromUri(Uri mUri) {
		Cursor cursor = null;
		File f = null;
		if (mUri != null) {
			String[] filePathColumn = { android.provider.MediaStore.Audio.Media.DATA };
			cursor = getContentResolver().query(mUri, filePathColumn, null,
					null, null);
			// This returns null when the URI is null or the query gives no usable row; callers
			// treat null as there being no file.
			if (cursor != null && cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
				f = new File(cursor.getString(0));
			}
			if (cursor != null)
				cursor.close();
		}
		return f;
	}

	@Override
	public void onClick(View button) {
		// Clicks on disabled buttons are ignored. mCoose is set before each action because the
		// action and the later recording result both read it.
		if (button.isEnabled()) {
			switch (button.getId()) {
			case R.id.recordExpr:
				mCoose = EXPR;
				recordMedia();
				break;
			case R.id.speakExpr:
				mCoose = EXPR;
				speakMedia();
				break;
			case R.id.recordDef:
				mCoose = DEF;
				recordMedia();
				break;
			case R.id.speakDef:
				mCoose = DEF;
				speakMedia();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * mAction keeps onStop from finishing the card while the system sound recorder is open. The
	 * texts are saved first because the screen may be rebuilt before the result arrives.
	 */
	private void recordMedia() {
		mAction = true;
		saveConfig(this);
		final Intent intent = new Intent(
				android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		startActivityForResult(intent, RECORD_SOUND);
	}

	/**
	 * Plays the stored sound of the chosen side from the database copy of the card. Any exception
	 * from playback is dropped, so a missing sound does nothing.
	 */
	private void speakMedia() {
		Uri speak = null;
		CardFact card = WrappersActionDB.getFactId(idCard);
		if (mCoose == EXPR)
			speak = card.getExpr().getSoundUri();
		else
			speak = card.getDefinition().getSoundUri();
		try {
			Resource.play(speak);
		} catch (Exception e) {

		}

	}

	/**
	 * Opens an image picker, whose result is handled under INSERT_IMAGE.
	 */
	private void insertImage() {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, INSERT_IMAGE);
	}

	/**
	 * Does nothing when the source is missing. Otherwise it overwrites the destination in 8 KB
	 * chunks. A read or write failure is rethrown with both paths, and failures while closing are
	 * only logged.
	 */
	public void copyFile(File oldLocation, File newLocation) throws IOException {
		if (oldLocation.exists()) {
			BufferedInputStream reader = new BufferedInputStream(
					new FileInputStream(oldLocation));
			BufferedOutputStream writer = null;
			try {
				writer = new BufferedOutputStream(
						new FileOutputStream(newLocation, false));
				byte[] buff = new byte[8192];
				int numChars;
				while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
					writer.write(buff, 0, numChars);
				}
			} catch (IOException ex) {
				throw new IOException("IOException when transferring "
						+ oldLocation.getPath() + " to "
						+ newLocation.getPath());
			} finally {
				if (reader != null) {
					try {
						if (writer != null)
							writer.close();
						reader.close();
					} catch (IOException ex) {
						Log.e(getClass().getName(),
								"Error closing files when transferring "
										+ oldLocation.getPath() + " to "
										+ newLocation.getPath());
					}
				}
			}
		}
	}

}
