/*
 * Builds the flash-card app's start screen. It shows one of three panels: a demo notice, a tips
 * wizard or the main review summary, and routes buttons and menu items to review, cram, add, help
 * and purchase actions. Every refresh goes through setPreferensToLayout, which runs from onResume,
 * after configuration changes, after the wizard choice and after a successful registration. The
 * flags firstLaunch, firstShowTips, registred and demoZuEnde are shared state. They decide which
 * panel appears and whether the options menu opens. Dictionary lookups come back through
 * onActivityResult, which stores a new card and tags it.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CardsTitleScreen extends Activity {
	private DeckImpl deck;
	private int mState;
	private boolean registred, firstLaunch, firstShowTips, demoZuEnde;
	private AlertDialog registerDialog;
	private EditText editDialog;
	private LayoutInflater factory;
	private View textEntryView, viewWrong;
	public static final int REGISTER_WRONG = 2;
	/**
	 * Menu ids start at Menu.FIRST. ADD_CARD_ID is also reused as the request code for the review,
	 * learn and cram activities, so their results reach the default branch of onActivityResult,
	 * and the counts are redrawn by onResume instead.
	 */
	private static final int STATE_TUTORIAL = 2, STATE_DEMO = 1,
			STATE_LAUNCH = 3, SETTING_ID = Menu.FIRST,
			STATISTIC_ID = Menu.FIRST + 1, BROWSE_ID = Menu.FIRST + 2,
			ADD_CARD_ID = Menu.FIRST + 3, REGISTRATION = Menu.FIRST + 4,
			HELP = Menu.FIRST + 5, BUY_MARKET = Menu.FIRST + 6;
	/**
	 * Group 1 holds only the registration item, so onPrepareOptionsMenu can hide it once
	 * registration succeeds.
	 */
	private static final int MENU_GROUP_0 = 0, MENU_GROUP_1 = 1;
	LinearLayout registerLayout, demoLayout, wizard;
	Resource res;
	private TitleCardsReview title;
	boolean review;
	private static final int REGISTER_DIALOG = 1;
	public static final int SHOW_WIZARD = 3;
	public TextView tipsCounter;
	FlipView flipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cards_main);
		init();
	}

	/**
	 * Builds the cram tag picker. Each tag id is narrowed with intValue, which drops the high bits
	 * of values outside int range. An empty selection launches nothing.
	 */
	protected Dialog getCramDialog() {
		return WrappersActionDB.getCramDialog(this, new IDialog() {
			public void ok_button(List<Long> tagId) {
				if (!tagId.isEmpty()) {
					ArrayList<Integer> list = new ArrayList<Integer>();
					for (Long id : tagId) {
						list.add(id.intValue());
					}
					Intent intent = new Intent(
							Actions.CRAM.toString(),
							FlashCardsDB.CardsDB.CONTENT_URI);
					intent.putIntegerArrayListExtra("tagId", list);
					startActivityForResult(intent, ADD_CARD_ID);
				}
			}

			public DialogInterface.OnKeyListener onKeyListener() {
				return null;
			}
		});
	}

	/**
	 * Request code passed to CardsEdit.goToLookup and matched in onActivityResult to import the
	 * looked-up word.
	 */
	private static final int IMPORT_CARDS_FROM_DICT = 51;

	/**
	 * Builds an unsaved card with fact id 0 from four string extras. The expression text is kept
	 * as text, and the sound and definition values are parsed into Uris.
	 */
	private CardFact getLookupCard(Intent data) {
		String wordExpr = data.getStringExtra("wordExpr");
		Uri soundExpr = Uri.parse(data.getStringExtra("soundExpr"));
		Uri wordDef = Uri.parse(data.getStringExtra("wordDef"));
		Uri soundDef = Uri.parse(data.getStringExtra("soundDef"));
		return new CardFact(new CardFact.EntryItem(wordExpr, soundExpr), new CardFact.EntryItem(
				wordDef, soundDef), CardFact.CARD_FROM_DICT);
	}

	/**
	 * Inserts a tag record named "Dictionary words" and links the fact to it. The returned id
	 * string goes through Long.parseLong, so a non-numeric id throws NumberFormatException.
	 */
	public static void putWordToTagDictionary(long factId) {
		String id_tag = WrappersActionDB
				.getAppendedId(WrappersActionDB.insertTagRecord("Dictionary words"));
		WrappersActionDB.insertFact2TagRecord(factId, Long.parseLong(id_tag));
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case IMPORT_CARDS_FROM_DICT:
			if (resultCode == Activity.RESULT_OK && data != null) {
				CardFact cf = getLookupCard(data);
				// A card that findInCards reports as already present only shows a toast and is not
				// inserted again.
				if (WrappersActionDB.findInCards(cf)) {
					res.showToast(
							getString(R.string.shdd_flash_cards_same),
							Resource.TOAST_CARD_ADD);
				} else {
					// The fact id is the second path segment of the insert URI. A URI with path
					// /x/42 gives segments [x, 42], so the id is 42. A shorter path throws
					// IndexOutOfBoundsException.
					cf.factId = Long.valueOf(WrappersActionDB
							.insertFactRecord(cf).getPathSegments().get(1));
					// The card is updated only after its factId is set, and then tagged with that
					// id.
					WrappersActionDB.updateCard(cf);
					putWordToTagDictionary(cf.factId);
					res.showToast(
							getString(R.string.shdd_flash_cards_toast_card_add),
							Resource.TOAST_CARD_ADD);
				}
			}
			break;

		default:
			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		// Android calls this once per dialog id until removeDialog discards it. That is why the
		// registration paths call removeDialog before showDialog, which forces a fresh inflate.
		factory = LayoutInflater.from(this);
		switch (id) {
		case REGISTER_DIALOG:
			// Only ROTATION_90 selects the landscape registration layout. Every other rotation,
			// including 270, gets the portrait layout.
			if (android.view.Surface.ROTATION_90 == getWindowManager()
					.getDefaultDisplay().getOrientation()) {
				textEntryView = factory.inflate(R.layout.register_dialog, null);
			} else {
				textEntryView = factory.inflate(R.layout.register_dialog_port,
						null);
			}
			WindowRegister.init(textEntryView);
			editDialog = (EditText) textEntryView.findViewById(R.id.part1);
			editDialog.setText(WindowRegister.getPrefix(this));
			WindowRegister.restoreSerial();
			registerDialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.shdd_register)
					.setView(textEntryView)
					.setPositiveButton(R.string.shdd_register_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Registration succeeds only when getOkButton returns true.
									// The screen is then rebuilt, and with registred now true it
									// shows the register panel instead of the demo.
									if (WindowRegister.getOkButton(CardsTitleScreen.this)) {
										registred = true;
										setPreferensToLayout();
									}
								}
							})
					.setNegativeButton(R.string.shdd_register_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									WindowRegister.clearRegistrWindow();
									removeDialog(REGISTER_DIALOG);
								}
							})
					.setNeutralButton(R.string.shdd_buy,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									buyFromInet();
								}
							}).create();
			return registerDialog;
		case REGISTER_WRONG:
			viewWrong = factory.inflate(R.layout.register_dialog_wrong, null);
			TextView text_wrong = (TextView) viewWrong
					.findViewById(R.id.partWrong);
			text_wrong.setTextColor(Color.RED);
			return new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.shdd_register_wrong)
					.setView(viewWrong)
					.setPositiveButton(R.string.shdd_register_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Dropping the stored registration dialog before showing it
									// again makes the user start over with a newly inflated form.
									removeDialog(REGISTER_DIALOG);
									showDialog(REGISTER_DIALOG);
								}
							})
					.setNegativeButton(R.string.shdd_register_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(REGISTER_DIALOG);
								}
							}).create();
		case SHOW_WIZARD:
			return new AlertDialog.Builder(this)
					.setNegativeButton(
							R.string.shdd_flash_cards_help_continue_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									goLaunchApp(false);
								}
							})
					.setPositiveButton(
							R.string.shdd_flash_cards_help_continue_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									goLaunchApp(true);
								}
							})
					.setMessage(R.string.shdd_flash_cards_help_title)
					.setIcon(android.R.drawable.ic_dialog_info).create();
		// Unknown ids return the last registration dialog built, which is null if none has been
		// created yet.
		default:
			return registerDialog;
		}
	}

	private void buyFromInet() {
		WindowBuy.getInetAdres(this, WindowBuy.getBuyLink(this));
	}

	/**
	 * Saves the wizard choice as the show-tips preference. Clearing firstShowTips makes the
	 * rebuilt screen skip the wizard and enables the options menu.
	 */
	private void goLaunchApp(boolean flag) {
		dismissDialog(SHOW_WIZARD);
		Resource.setPreferenceShowTips(this, flag);
		firstShowTips = false;
		setPreferensToLayout();
	}

	private void init() {
		// Both flags start true. The screen therefore opens on the demo panel when unregistered,
		// or on the wizard when tips are enabled, and the menu stays closed until both are
		// cleared.
		firstLaunch = true;
		firstShowTips = true;
		if (null == Resource.getInstance()) {
			// The new object is not kept. The code reads getInstance right after, both here and in
			// onResume and onDestroy.
			new Resource(this);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		res = Resource.getInstance();
		registred = res.isRegistred();
		// demoZuEnde is set only when unregistered, to the inverse of isDemo. Registered users
		// keep it false.
		if (!registred) {
			demoZuEnde = !registred && !res.isDemo();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP_0, BROWSE_ID, 0, R.string.shdd_flash_cards_menu_browse)
				.setShortcut('1', 'b')
				.setIcon(android.R.drawable.ic_menu_search);
		menu.add(
				MENU_GROUP_0,
				STATISTIC_ID,
				0,
				R.string.shdd_flash_cards_menu_statistics)
				.setShortcut('1', 's')
				.setIcon(R.drawable.ic_menu_duration);
		menu.add(MENU_GROUP_0, SETTING_ID, 0, R.string.shdd_flash_cards_menu_settings)
				.setShortcut('0', 'p')
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(MENU_GROUP_0, ADD_CARD_ID, 0, R.string.shdd_flash_cards_menu_add_fact)
				.setShortcut('1', 'a')
				.setIcon(android.R.drawable.ic_menu_add);
		// A trial build offers a purchase item. Other builds offer registration in group 1
		// instead.
		if (isTrialMode()) {
			menu.add(MENU_GROUP_0, BUY_MARKET, 0, R.string.shdd_buy)
					.setIcon(R.drawable.ic_menu_market);
		} else {
			menu.add(MENU_GROUP_1, REGISTRATION, 0, R.string.shdd_register)
					.setShortcut('1', 'r')
					.setIcon(R.drawable.android48_reg);
		}
		menu.add(MENU_GROUP_0, HELP, 0, R.string.shdd_flash_cards_menu_help)
				.setShortcut('1', 'h')
				.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/**
	 * Boolean.valueOf is true only for the text "true" in any letter case. Any other resource
	 * value, "yes" for example, means not trial.
	 */
	public boolean isTrialMode() {
		return Boolean
				.valueOf(getString(R.string.shdd_trial));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from opening while the demo or wizard panel is still
		// pending.
		if (!firstLaunch && !firstShowTips) {
			menu.setGroupVisible(MENU_GROUP_1, !Resource.getInstance()
					.isRegistred());
			return super.onPrepareOptionsMenu(menu);
		} else {
			return false;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SETTING_ID:
			Resource.goPreferences(this);
			break;
		case STATISTIC_ID:
			Resource.goStatistic(this);
			break;
		case BROWSE_ID:
			Resource.goBrowseCards(this);
			break;
		case ADD_CARD_ID:
			Resource.goAddEmptyCard(this);
			break;
		case REGISTRATION:
			showDialog(REGISTER_DIALOG);
			break;
		case HELP:
			Resource.goHelp(this);
			break;
		case BUY_MARKET:
			buyFromMarket();
			break;
		}
		// Every item, handled or not, is also passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	private void buyFromMarket() {
		startActivity(new Intent(
				Intent.ACTION_VIEW, getUrlForFullVersionMarket()));
	}

	/**
	 * Swaps ".trial" for ".noreg" in the package name. For example, a.b.trial becomes a.b.noreg. A
	 * name without ".trial" is used unchanged.
	 */
	public Uri getUrlForFullVersionMarket() {
		return Uri.parse("http://market.android.com/search?q=pname:"
				+ getPackageName().replace(".trial", ".noreg"));
	}

	/**
	 * Sets literal text. Counts must be turned into Strings before this call, because the int
	 * overload below treats its argument as a string resource id.
	 */
	private void preferensToText(int id, String string) {
		TextView text = (TextView) findViewById(id);
		text.setText(string);
	}

	private void preferensToText(int id, int string) {
		TextView text = (TextView) findViewById(id);
		text.setText(string);
	}

	/**
	 * Preferences are reloaded before any panel reads Preferences fields. All three panels are
	 * hidden first, so exactly one is made visible by the demo or register view.
	 */
	private void setPreferensToLayout() {
		Resource.loadPreferenceValue(this);
		title = new TitleCardsReview(this);
		registerLayout = (LinearLayout) findViewById(R.id.Registred_main);
		demoLayout = (LinearLayout) findViewById(R.id.Demo_main);
		wizard = (LinearLayout) findViewById(R.id.Wisard_main);
		registerLayout.setVisibility(View.GONE);
		demoLayout.setVisibility(View.GONE);
		wizard.setVisibility(View.GONE);
		title.setTitleCenterText(this
				.getString(R.string.shdd_flash_cards_title_main));
		int[] intArray = new int[] { R.id.btn_start_review,
				R.id.btn_start_cram, R.id.btn_learn_more, R.id.btn_add_cards,
				R.id.btn_add_cards_from_dict, R.id.btn_start_early_review,
				R.id.btn_demo_left, R.id.btn_demo_centr, R.id.btn_demo_right,
				R.id.btn_help_continue };
		for (int i : intArray) {
			findViewById(i).setOnClickListener(buttonListener);
		}
		// Trial builds hide the centre demo button, which opens the registration dialog. Purchase
		// then goes through the right button.
		if (isTrialMode()) {
			findViewById(R.id.btn_demo_centr).setVisibility(View.GONE);
		}
		// The demo panel appears only on the first build of an unregistered session. Once a panel
		// choice is made, firstLaunch becomes false and later refreshes go to setRegisterView.
		if (firstLaunch && !registred) {
			setDemoView();
		} else {
			setRegisterView();
		}
	}

	private void setDemoView() {
		registerLayout.setVisibility(View.GONE);
		demoLayout.setVisibility(View.VISIBLE);
		// When demoZuEnde is set, the text is the out message, in its trial variant when in trial
		// mode. Otherwise the demo message is formatted with res.getLastDay().
		preferensToText(
				R.id.demoText,
				demoZuEnde ? isTrialMode() ? getString(
						R.string.shdd_flash_cards_demo_out_msg_trial)
						: getString(R.string.shdd_flash_cards_demo_out_msg)
						: getString(R.string.shdd_flash_cards_demo_msg,
								res.getLastDay()));
		Button firstBtn = (Button) findViewById(R.id.btn_demo_left);
		// The left button's label matches its click handling: it is exit when demoZuEnde is set,
		// and next otherwise.
		firstBtn.setText(demoZuEnde ? R.string.shdd_flash_cards_demo_bnt_exit
				: R.string.shdd_flash_cards_demo_bnt_next);
	}

	private void setRegisterView() {
		// The wizard shows only while the show-tips preference is on and firstShowTips is still
		// true. It clears firstLaunch but leaves firstShowTips set, so the menu stays closed until
		// goLaunchApp runs.
		if (Preferences.prefsShowTips && firstShowTips) {
			wizard.setVisibility(View.VISIBLE);
			demoLayout.setVisibility(View.GONE);
			flipView = (FlipView) findViewById(R.id.flipView);
			tipsCounter = (TextView) findViewById(R.id.counter);
			Button left = (Button) findViewById(R.id.tips_left);
			Button right = (Button) findViewById(R.id.tips_right);
			left.setOnClickListener(buttonListener);
			right.setOnClickListener(buttonListener);
			flipView.setButtonResource(left, right);
			flipView.setTextCounter(tipsCounter);
			// The tips counter and arrow buttons start at page 0.
			flipView.setCounterToText(0);
			flipView.setVisibleButton(0);
			Spanned tips = Html.fromHtml(getString(R.string.shdd_flash_cards_tips1));
			TextView tipsText = (TextView) findViewById(R.id.tips1);
			tipsText.setText(tips);
					tips = Html
					.fromHtml(getString(R.string.shdd_flash_cards_tips2));
			tipsText = (TextView) findViewById(R.id.tips2);
			tipsText.setText(tips);
					tips = Html
					.fromHtml(getString(R.string.shdd_flash_cards_tips3));
			tipsText = (TextView) findViewById(R.id.tips3);
			tipsText.setText(tips);
					tips = Html
					.fromHtml(getString(R.string.shdd_flash_cards_tips4));
			tipsText = (TextView) findViewById(R.id.tips4);
			tipsText.setText(tips);
					tips = Html
					.fromHtml(getString(R.string.shdd_flash_cards_tips5));
			tipsText = (TextView) findViewById(R.id.tips5);
			tipsText.setText(tips);
					tips = Html
					.fromHtml(getString(R.string.shdd_flash_cards_tips6));
			tipsText = (TextView) findViewById(R.id.tips6);
			tipsText.setText(tips);
			firstLaunch = false;
		} else {
			registerLayout.setVisibility(View.VISIBLE);
			demoLayout.setVisibility(View.GONE);
			wizard.setVisibility(View.GONE);
			// Both flags are cleared here, so later refreshes stay on this panel and the menu
			// opens.
			firstLaunch = false;
			firstShowTips = false;
			preferensToText(R.id.cards_per_day,
					String.valueOf(Preferences.prefsNewCardPerDay));
			preferensToText(R.id.session_limit_min,
					String.valueOf(Preferences.prefsSessionMinute));
			preferensToText(R.id.session_limit_quest,
					String.valueOf(Preferences.prefsSessionQuestion));
			// The deck is created once and reused. startReview runs on every refresh before
			// canReviewEarly is asked.
			if (null == deck) {
				deck = new DeckImpl(this.getContentResolver(), this);
			}
			deck.startReview();
			long count_card_review_due = WrappersActionDB.getCountCardReviewsDue();
			long count_card_new_today = WrappersActionDB.getCountCardNewToday();
			long count_card_new_total = WrappersActionDB.getCountCardNewTotal();
			long count_fact = WrappersActionDB.getCountFact();
			preferensToText(R.id.review_due,
					String.valueOf(count_card_review_due));
			preferensToText(R.id.new_today,
					String.valueOf(count_card_new_today));
			preferensToText(R.id.new_total,
					String.valueOf(count_card_new_total));
			// Visibility is reset first because refreshes repeat. Without it, a button hidden
			// under earlier counts would stay hidden after they change.
			showAll();
			// With no facts, all four study buttons are hidden and review keeps its previous
			// value.
			if (count_fact == 0) {
				hide(R.id.btn_learn_more);
				hide(R.id.btn_start_cram);
				hide(R.id.btn_start_early_review);
				hide(R.id.btn_start_review);
			} else {
				// Say there are 10 facts, 0 due, 0 new today and 5 new in total. Start review is
				// hidden and review is false. Learn more stays visible because total is nonzero.
				// Early review shows if canReviewEarly allows it. With 3 due, review is true and
				// both learn more and early review are hidden.
				if ((count_card_review_due + count_card_new_today) == 0) {
					hide(R.id.btn_start_review);
					review = false;
				} else {
					review = true;
				}
				if (count_card_review_due > 0 || count_card_new_today > 0
						|| count_card_new_total == 0) {
					hide(R.id.btn_learn_more);
				}
				if (!deck.canReviewEarly() || review) {
					hide(R.id.btn_start_early_review);
				}
			}
		}
	}

	private void hide(int id) {
		findViewById(id).setVisibility(View.GONE);
	}

	private void showAll() {
		int[] intArray = new int[] { R.id.btn_start_review, R.id.btn_start_cram,
				R.id.btn_learn_more, R.id.btn_start_early_review };
		for (int i : intArray) {
			findViewById(i).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds service slot TITLE with an empty callback. It then rebuilds the screen so that counts
	 * changed by the activities started from here are shown on return.
	 */
	protected void onResume() {
		if (null == Resource.getInstance()) {
			new Resource(this);
		}
		res = Resource.getInstance();
		res.bindServise(this, Resource.TITLE, new IBinding() {
			public void onBing() {
			}
		});
		setPreferensToLayout();
		super.onResume();
	}

	protected void onDestroy() {
		super.onDestroy();
		// The singleton is recreated if missing, so the unbind of slot TITLE and close always have an
		// instance to act on.
		if (null == Resource.getInstance()) {
			new Resource(this);
		}
		res = Resource.getInstance();
		res.unbindService(Resource.TITLE);
		res.close();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// An open registration dialog is rebuilt so that onCreateDialog picks the layout for the
		// new rotation.
		if (null != registerDialog && registerDialog.isShowing()) {
			registerDialog.cancel();
			removeDialog(REGISTER_DIALOG);
			showDialog(REGISTER_DIALOG);
		}
		// Replacing the content view discards every view reference and listener, so
		// setPreferensToLayout must run again to rebind them.
		setContentView(R.layout.cards_main);
		setPreferensToLayout();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Initialized with the object, so it already exists when setPreferensToLayout first attaches
	 * it.
	 */
	private android.view.View.OnClickListener buttonListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_add_cards:
				Resource.goAddEmptyCard(CardsTitleScreen.this);
				break;
			case R.id.btn_add_cards_from_dict:
				CardsEdit.goToLookup(CardsTitleScreen.this,
						IMPORT_CARDS_FROM_DICT);
				break;
			case R.id.btn_learn_more:
				startActivityForResult(new Intent(Actions.LEARN.toString(),
						FlashCardsDB.CardsDB.CONTENT_URI), ADD_CARD_ID);
				break;
			case R.id.btn_start_early_review:
				startActivityForResult(new Intent(
						Actions.REVIEW_EARLY.toString(), FlashCardsDB.CardsDB.CONTENT_URI),
						ADD_CARD_ID);
				break;
			case R.id.btn_start_review:
				startActivityForResult(new Intent(Actions.REVIEW.toString(),
						FlashCardsDB.CardsDB.CONTENT_URI), ADD_CARD_ID);
				break;
			case R.id.btn_start_cram:
				getCramDialog().show();
				break;
			case R.id.btn_demo_left:
				// Next moves from the demo to the normal screen only for an unregistered user
				// whose demo has not ended. In every other case the button closes the activity.
				if (!registred && !demoZuEnde) {
					setRegisterView();
				} else {
					finish();
				}
				break;
			case R.id.btn_demo_centr:
				showDialog(REGISTER_DIALOG);
				break;
			case R.id.btn_demo_right:
				// Trial builds buy through the store search URL. Other builds use the link from
				// WindowBuy.
				if (isTrialMode()) {
					buyFromMarket();
				} else {
					buyFromInet();
				}
				break;
			case R.id.tips_left:
				flipView.moveLeft();
				break;
			case R.id.tips_right:
				flipView.moveRight();
				break;
			case R.id.btn_help_continue:
				showDialog(SHOW_WIZARD);
			}
		}
	};

	String tipsHtml = "<html><b><p align=\"center\">\nWelcome to Flash cards!\n</p></b>This program  gg</html>";

	public static enum Actions {
		REVIEW, REVIEW_EARLY, LEARN, CRAM, LOOKUP, LOOKUP_RESULT, RESOLVE, EDIT, INSERT, VIEW;
		@Override
		public String toString() {
			return "com.torvibex.flash.reg.action." + name();
		}

		/**
		 * This is the inverse of toString. Text without the prefix throws
		 * IllegalArgumentException, and so does an unknown suffix, through valueOf. Null input
		 * throws NullPointerException at startsWith.
		 */
		public static Actions parse(String s) {
			if (!s.startsWith("com.torvibex.flash.reg.action."))
				throw new IllegalArgumentException();
			return valueOf(s
					.substring("com.torvibex.flash.reg.action.".length()));
		}
	}
}
