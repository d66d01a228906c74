/*
 * Runs one flashcard review session as an Android activity. init builds the deck, title and views,
 * then binds the DECK service; the chosen mode (review, review early, learn or cram) starts either
 * in the bind callback or right away, and showCard loads a question while the definition's
 * translation is cached. The answer button shows the definition, either at once through
 * ProgressHandler or behind a progress dialog while translation is still pending. The grade
 * buttons record a grade and load the next card. A chronometer, plus optional session time and
 * question limits, end the session through dialogs, and finish unbinds the service.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Deck extends Activity {

	/**
	 * Progress dialog messages.
	 */
	public static final int SHOW_TRANSLATION_PROGRESS = 1;
	public static final int TRANSLATION_FINISHED = 2;
	/**
	 * These are message codes read by ProgressHandler.handleMessage. LOAD_ANSWER has no case
	 * there, so it reaches the default branch.
	 */
	public static final int HIDE_TRANSLATION_PROGRESS = 3;
	public static final int SHOW_ANSWER = 4;
	public static final int LOAD_ANSWER = 5;
	public static final int SHOW_BINDING_PROGRESS = 6;
	public static final int HIDE_TBINDING_PROGRESS = 7;
	
	
	public static final String ENCODING = "UTF-8";
	public static final String PTR_INDEX = "index://";
	public static final String PTR_FILE = "file://";
	public static final String MIME_TYPE = "text/html";
	
	public static final int REQUEST_CODE = 4;

	/**
	 * handleMessage waits this many milliseconds (500) after TRANSLATION_FINISHED before posting
	 * SHOW_TRANSLATION_PROGRESS.
	 */
	public static final long MAX_WAIT_WITH_NO_ANIMATION_TIME = 500L;

	/**
	 * Both static fields are set in init, so getInstance and getHandler return the most recently
	 * initialised activity and null before any init.
	 */
	private static Deck myDeck;
	private static ProgressHandler handler;
	private CardView def;
	private CardQuestions expr;
	CardViewProvider provider;
	CardFact currentCard;
	Resource resource;
	private DeckImpl deck;
	CardsTitleScreen.Actions action;
	Chronometer mTimer;
	/**
	 * While true, showCard refreshes the deck counters and redraws the title after each card.
	 */
	private boolean isShowTitle;
	/**
	 * Set by startTimer and cleared by stopTimer, so stopTimer only acts once per start.
	 */
	private boolean isTimer = false;
	private LinearLayout buttonLayoutAnswer;
	private LinearLayout buttonLayoutFoo;

	Handler mHandler = new Handler();

	/**
	 * startTimer posts this when a session minute limit is set, and stopTimer removes it again.
	 */
	Runnable timeOutRunnable = new Runnable() {

		@Override
		public void run() {
			showDialog(END_TIME_DIALOG);
		}
	};

	/**
	 * Dialog ids for showDialog; END_DIALOG keeps the default finish text and title.
	 */
	public static final int END_DIALOG = 1;
	public static final int END_TIME_DIALOG = 2;
	public static final int END_QUEST_DIALOG = 3;

	private TitleCardsReview title;
	private Stats mStats;
	/**
	 * Holds bindServise's result. When true, testing starts in the onBing callback, and a
	 * successful edit does not reload the card.
	 */
	private boolean reBind;
	
	/**
	 * A non-plain entry marks translation unfinished and asks the provider to cache its
	 * translation; plain text is marked finished so showAnswer can display it at once.
	 */
	private void cacheTranslate(CardFact.EntryItem expr) {
		
		if(!expr.isPlainText()) {
			Resource.getStateTranslation().setFinish(false);
			provider.translateCache(expr);			
		} else {
			Resource.getStateTranslation().setFinish(true);
		}
	}
	
	public static ProgressHandler getHandler() {
		return handler;
	}
	
	public static Deck getInstance() {
		return myDeck;
	}
	
	public void setEnableButton(boolean isEnable) {
		buttonLayoutFoo.setEnabled(isEnable);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides any translation progress dialog before the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			handler.sendMessage(handler.obtainMessage(HIDE_TRANSLATION_PROGRESS));
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Built in init during onCreate, so it is tied to that thread's looper and shows dialogs on
	 * the activity passed in.
	 */
	public class ProgressHandler extends Handler {
		
		ProgressDialog myProgress;
		ProgressDialog waitBinding;
		Activity app;
		
		public ProgressHandler(Activity app) {
			this.app = app;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case SHOW_TRANSLATION_PROGRESS:
					// Opens a new dialog only if none is showing, so repeated show messages do not
					// stack dialogs.
					if(myProgress == null || !myProgress.isShowing()) {
						myProgress = ProgressDialog.show(app, null, app.getString(R.string.shdd_direction_weit_title), true);
					}
					
					break;
				case TRANSLATION_FINISHED:
					sendMessageDelayed(obtainMessage(SHOW_TRANSLATION_PROGRESS), MAX_WAIT_WITH_NO_ANIMATION_TIME);
					break;
				case HIDE_TRANSLATION_PROGRESS:
					if(myProgress != null && myProgress.isShowing()) myProgress.dismiss();
					break;
				case SHOW_ANSWER:
					loadAnswer();
					break;
				case SHOW_BINDING_PROGRESS:
					if(waitBinding == null || !waitBinding.isShowing()) {
						waitBinding = ProgressDialog.show(app, null, app.getString(R.string.shdd_direction_weit_title), true);
					}
				break;
				case HIDE_TBINDING_PROGRESS:
					if(waitBinding != null && waitBinding.isShowing()) waitBinding.dismiss();
				break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
	
	private void init() {
		// Creates the Resource singleton on first use; later activities reuse it.
		if(Resource.getInstance() == null) Resource.createInstanse(this);
		resource = Resource.getInstance();
		provider = CardViewProvider.getInstance(this);
		
		String str = getIntent().getAction();
		// The intent action selects the mode in startTesting and decides whether startTimer
		// applies session limits.
		action = CardsTitleScreen.Actions.parse(str);
		
		// The deck must exist before setTitleText, showTitle and startTimer read its counters.
		deck = new DeckImpl(getContentResolver(), this);
		
		myDeck = this;
		mStats = new Stats(this);
		title = new TitleCardsReview(this);
		
		setTitleText();
		
		mTimer = (Chronometer)findViewById(R.id.card_time);
		mTimer.setVisibility(View.GONE);
		
		buttonLayoutAnswer = (LinearLayout)findViewById(R.id.LinearLayoutAnswer);
		buttonLayoutFoo = (LinearLayout)findViewById(R.id.LinearLayoutFooButton);
		buttonLayoutFoo.setVisibility(View.GONE);
		
		expr = new CardQuestions(this);
		def = new CardView(this, R.id.definition, CardView.ANSWER);
		
		handler = new ProgressHandler(this);
		
		findViewById(R.id.btn_answer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAnswer();
			}
		});
		
		findViewById(R.id.btn_again).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each grade button records the grade for currentCard, then showCard(null) asks
				// the deck for the next card.
				deck.answer(currentCard, DeckImpl.AGAIN);
				showCard(null);
				
			}
		});
		
		findViewById(R.id.btn_easy).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deck.answer(currentCard, DeckImpl.EASY);
				showCard(null);
				
			}
		});
		
		findViewById(R.id.btn_good).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deck.answer(currentCard, DeckImpl.GOOD);
				showCard(null);
				
			}
		});
		
		findViewById(R.id.btn_hard).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deck.answer(currentCard, DeckImpl.HARD);
				showCard(null);
				
			}
		});
		
		showTitle();
		startTimer(action);
		
		// If binding returns true, the mode starts when onBing fires; otherwise it starts
		// immediately below.
		reBind = resource.bindServise(this, Resource.DECK, new IBinding() {

			@Override
			public void onBing() {
				startTesting(action);
			}
		});
		
		if(!reBind) {
			startTesting(action);
		}
	}
		
	private void startTesting(CardsTitleScreen.Actions action) {
		switch(action) {
			case REVIEW:
				runSartLearningTest();
			break;
			case REVIEW_EARLY:
				runReviewEarlyTest();
			break;
			case LEARN:
				runLearnMoreTest();
			break;
			case CRAM:
				// Cram reads the "tagId" integer list from the intent and widens each id to long
				// for startCram.
				List<Integer> tagsIds = getIntent().getIntegerArrayListExtra("tagId");
				List<Long> ids = new ArrayList<Long>();
				for(Integer id : tagsIds) {
					ids.add((long)id);
				}
				runCramTest(ids);
			break;
		}
	}

	private boolean isTimerShow() {
		return isTimer;
	}
	
	private void loadAnswer() {
		// Posts TRANSLATION_FINISHED first, then loads the definition into the answer view.
		handler.sendMessage(handler.obtainMessage(Deck.TRANSLATION_FINISHED));
		provider.loadCardItem(def, currentCard.getDefinition(), true, false, currentCard, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case CardsBrowse.RESULT_CODE_CARDS_EDIT:
				// The edit screen started from the menu returns here. The card is reloaded
				// only after a successful edit and only when no rebinding was pending.
				if(resultCode == Activity.RESULT_OK && !reBind) showCard(null);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cards_review);
		// Stays RESULT_CANCELED unless something later changes it.
		setResult(Activity.RESULT_CANCELED);
		init();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Runs each time a dialog is prepared, so the end dialogs stop the clock, the pending
		// timeout and the question limit.
		stopTimer();
	}

	
	@Override
	protected Dialog onCreateDialog(final int idDialog) {

		String finish = getString(R.string.shdd_flash_cards_title_text_finish);
		String dialog_title = getString(R.string.shdd_flash_cards_dialog_title_finish);
		// Unknown ids and END_DIALOG keep the default texts; END_TIME_DIALOG uses a blank " "
		// title.
		switch(idDialog) {
			case END_TIME_DIALOG:
				finish = getString(R.string.shdd_flash_cards_title_text_finish_time);
				dialog_title = " ";
				break;
			case END_QUEST_DIALOG:
				finish = getString(R.string.shdd_flash_cards_title_text_finish_quest);
			break;
			default:
			break;
		}
		
		return new AlertDialog.Builder(Deck.this).
			setTitle(dialog_title).
			setPositiveButton(getString(R.string.shdd_register_dialog_ok), 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel call finish, so every end dialog closes the activity and
					// unbinds the service.
					dismissDialog(idDialog);
					Deck.this.finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Deck.this.finish();					
				}
			}).setMessage(Html.fromHtml(finish)).
			create();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_review, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void finish() {
		// Unbinds the same DECK slot that init binds, on every finish path.
		resource.unbindService(Resource.DECK);
		super.finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		stopTimer();
		// The definition view is closed only when both card views were created.
		if(expr != null && def != null) {
			def.close();
		}
		if(deck != null) deck.closeReviewEarlyCursor();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for every item, including the ones handled here.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
			case R.id.menu_stats:
				Resource.goStatistic(this);
			break;
			case R.id.menu_edit:
				// With no card shown there is nothing to edit.
				if(currentCard == null) break;
				// The edit URI is CONTENT_URI with the card's factId appended; for example, factId
				// 12 gives ".../12".
				Uri uri = ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, currentCard.factId);
				Intent intent = new Intent(CardsTitleScreen.Actions.EDIT.toString(), uri);
				startActivityForResult(intent, CardsBrowse.RESULT_CODE_CARDS_EDIT);
			break;
			case R.id.menu_browse:
				Resource.goBrowseCards(this);
			break;
		}
		
		return false;
	}
	
	private void removeTitle() {
		title.titleStatisticVisible(false);
		isShowTitle = false;
	}
	
	private void runCramTest(List<Long> tagId) {
		// Each run method shows the first card only if the deck reports that the mode started.
		if(deck.startCram(tagId)) {
			showCard(null);
		}
	}
	
	private void runLearnMoreTest() {
		if(deck.startLearnMore()) {
			showCard(null);
		}
	}

	private void runReviewEarlyTest() {
		if(deck.startReviewEarly()) {
			showCard(null);
		}
	}
	
	private void runSartLearningTest() {
		if(deck.startReview()) {
			showCard(null);
		}
	}

	private void setTitleText() {
		title.setTitleLeftText(getString(R.string.shdd_flash_cards_title_left));
		// The centre text shows the failed-card and new-today counts. The right text shows
		// getCorrect truncated to int, so 87.6 becomes 87.
		title.setTitleCenterText
		(getString
			(
				R.string.shdd_flash_cards_title_center, 
				deck.getCounterFailedCards(), 
				deck.getCounterNewCardToDay()
			)
		);
		title.setTitleRightText(getString(R.string.shdd_flash_cards_title_right, (int)deck.getCorrect()));
	}
	
	private synchronized void showAnswer() {
		// While translation is unfinished, this shows progress and sets the state's show-answer
		// flag instead of loading the answer. Either way, the answer button row is swapped for the
		// grade row.
		if(!Resource.getStateTranslation().isFiniched()) {
			handler.sendMessage(handler.obtainMessage(SHOW_TRANSLATION_PROGRESS));
			Resource.getStateTranslation().setShowAnswer(true);
		} else {
			handler.sendMessage(handler.obtainMessage(SHOW_ANSWER));
		}
		buttonLayoutAnswer.setVisibility(View.GONE);
		buttonLayoutFoo.setVisibility(View.VISIBLE);
	}
	
	private void showCard(CardFact card) {
		// Both views are cleared before the next step, so they stay blank if the session ends or
		// no card is returned.
		expr.loadData("");
		def.loadData("");
		// The question limit is checked before any card is fetched.
		if(deck.isQuestionInterrupt()){
			showDialog(END_QUEST_DIALOG);
		} else {
			// A null argument fetches the next card from the deck; every call here passes null.
			currentCard = card == null ? deck.getCard() : card;
			if(currentCard != null) {
				provider.loadCardItem(expr, currentCard.getExpr(), true, true, currentCard, this);
				cacheTranslate(currentCard.getDefinition());
				buttonLayoutFoo.setVisibility(View.GONE);
				buttonLayoutAnswer.setVisibility(View.VISIBLE);
				if(isShowTitle) {
					deck.refreshCount();
					setTitleText();
				}
			}
		}
	}
	private void showTitle() {
		
		title.titleStatisticVisible(true);
		// The counters are reset before the title is drawn, so the session title starts from reset
		// values.
		deck.resetCounter();
		setTitleText();
		isShowTitle = true;
	}
	private void startTimer(CardsTitleScreen.Actions action) {

			mTimer.setVisibility(View.VISIBLE);
			// Setting the base to now makes the chronometer count from zero.
			mTimer.setBase(SystemClock.elapsedRealtime());
			mTimer.start();
			
			if(action == CardsTitleScreen.Actions.REVIEW || action == CardsTitleScreen.Actions.CRAM) {
				if(Preferences.prefsSessionMinute > 0) {
					// Converts minutes to milliseconds; for example, 15 minutes gives 15*60*1000 =
					// 900000 ms.
					mHandler.postDelayed(timeOutRunnable, Preferences.prefsSessionMinute * 60 * 1000);
				}
				
				// Only REVIEW and CRAM get limits, and the question limit is on only when
				// prefsSessionQuestion is above zero.
				deck.setQuestInterrupt(Preferences.prefsSessionQuestion > 0);
			}
			isTimer = true;
	}

	private void stopTimer() {
		// The guard makes a second call, such as from onDestroy after a dialog, do nothing.
		if(isTimerShow()) {
			isTimer = false;
			mTimer.stop();
			mHandler.removeCallbacks(timeOutRunnable);
			deck.setQuestInterrupt(false);
		}
	}
}
