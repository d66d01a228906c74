/*
 * Shows every tag as a group of an expandable list, with that tag's cards as its children, and
 * switches to a single-card review pane when a card is clicked. init creates or reuses the
 * Resource singleton, binds its service under the BROWSE key and sets the intent's data URI if
 * none was given. It then builds the adapter from a tags cursor; the adapter queries a separate
 * children cursor for each group. The fields mMode and pressChildId are shared by the click
 * handlers, the options menu, the back key and onActivityResult, so each of these acts differently
 * in list mode and review mode. Context-menu actions change tags and cards through
 * WrappersActionDB and then requery the group cursor, and finish unbinds the service that init
 * bound.
 */
package com.torvibex.flash.reg;

import android.app.ExpandableListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

public class CardsBrowse extends ExpandableListActivity
{
    /**
     * Request codes for startActivityForResult. In this class only RESULT_CODE_TAG_REVIEW and
     * RESULT_CODE_CARDS_EDIT are passed to startActivityForResult and handled in onActivityResult.
     */
    public static final int RESULT_CODE_TAG_REVIEW = 44;
    public static final int RESULT_CODE_CARDS_EDIT = 45;
    public static final int RESULT_CODE_RECORD_SOUND = 46;
    public static final int RESULT_CODE_LOOKUP = 47;
    public static final int RESULT_CODE_INSERT_IMAGE = 48;
    public static final int RESULT_CODE_BROWSE = 49;
    public static final int RESULT_CODE_CARDS_ADD = 50;
    public static final int RESULT_CODE_LOOKUP2 = 51;

    /**
     * Extra key for the card id sent to TagReview. onActivityResult reads the same key back from
     * the returned intent, with 1 as the default.
     */
    public static final String ID_CHILD = "id_child";

    /**
     * browseReview is the single-card pane and expandList holds the tag list. setReviewMode and
     * setListMode always show one of them and hide the other.
     */
    private LinearLayout browseReview;
    private LinearLayout expandList;
    private TextView tag;
    private CardQuestions expr;
    private CardView def;
    private TitleCardsReview title;

    /**
     * Obtained in init from the Resource singleton. It is used to bind and unbind the service and
     * to show toasts.
     */
    Resource resource;
    CardViewProvider provider;

    // Идентификатор нажатой строки в списке просмотра или повторения карточек
    private long pressChildId;

    // Номер текущего режима отображения карточек
    private int mMode;

    private LinearLayout mainLayout;

    private HashMap<String, Long> list_tag;

    // Cursor с набором всех тэгов и идентификатором фрагмента
    private Cursor groupCursor;

    // Cursor с набором данных в текущем фрагменте, переданном по запросу
    private Cursor child;

    /**
     * Built once in init. Context-menu handlers call its changeCursor override to requery the tag
     * list after tags or cards change.
     */
    private CursorExpandableListAdapter mAdapter;

    // /////////////////////////////////////////////////////////////////////
    // Константы

    // Режимы показа объектов на экране
    //	* List	- показ списка тэгов с карточками
    //	* Review- показ выбранной карточки
    private static final int MODE_LIST = 0;
    private static final int MODE_REVIEW = 1;

    // Виды контекстных меню, дополнительных пунктов основного меню
    // в зависимости от режима просмотра
    private static final int CONTEXT_MENU_REMOVE_TAG = Menu.FIRST + 0;
    private static final int CONTEXT_MENU_SET_ACTIVE = Menu.FIRST + 1;
    private static final int CONTEXT_MENU_ADD_TAG = Menu.FIRST + 2;
    private static final int CONTEXT_MENU_ADD_TO_ACTIVE = Menu.FIRST + 3;
    private static final int CONTEXT_MENU_EDIT_FACT = Menu.FIRST + 4;
    private static final int CONTEXT_MENU_DELETE_FACT = Menu.FIRST + 5;
    private static final int CONTEXT_MENU_REMOVE_FROM_TAG = Menu.FIRST + 6;
    private static final int CONTEXT_MENU_REMOVE_ALL_CARDS = Menu.FIRST + 7;

    /**
     * Item id for the list-mode options menu. It is handled only in onOptionsItemSelected, apart
     * from the context-menu ids that onContextItemSelected dispatches.
     */
    private static final int DELETE_ALL = Menu.FIRST + 1;

    // Слушатель, отвечающий на "Клик" по пункту
    private ExpandableListView.OnChildClickListener childClick = new ExpandableListView.OnChildClickListener() {
        // id is the child row id that the adapter reads from the children cursor, which is the
        // card id that setReviewMode displays. Returning false leaves the click unmarked as
        // handled.
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            setReviewMode(id);

            return false;
        }
    };

    // /////////////////////////////////////////////////////////////////////
    // Основные методы жизненного цыкла акивити

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cards_browse_rewiew);

        init();
    }

    private void init() {
        // The result of the constructor is discarded and getInstance is read again, so this relies
        // on the constructor registering the singleton.
        if(Resource.getInstance() == null){
			new Resource(this);
		}
		resource = Resource.getInstance();
		provider = CardViewProvider.getInstance(this);
        // The binding callback is empty, so nothing in this activity waits for the service to
        // connect.
        resource.bindServise(this, Resource.BROWSE, new IBinding() {

			@Override
			public void onBing() {
			}
		});

        title = new TitleCardsReview( this );
        title.setTitleCenterText(this.getString(R.string.shdd_flash_cards_menu_browse));

        // A default data URI is needed because goFactEdit appends card ids to
        // getIntent().getData().
        Intent intent = getIntent( );
        if (intent.getData() == null) {
            intent.setData( FlashCardsDB.CardsDB.CONTENT_URI );
        }

        // Инициализация элементов интерфейса
        mainLayout = (LinearLayout) findViewById(R.id.flashCards);
        tag = (TextView) findViewById(R.id.TagTextView);
        expandList = (LinearLayout) findViewById(R.id.ExpandableList);
        browseReview = (LinearLayout) findViewById(R.id.browse_review);

        // The review-pane views must exist before setListMode, which calls loadData on both of
        // them.
        expr = new CardQuestions( this );
        def = new CardView( this, R.id.definition, CardView.ANSWER );

        setListMode();

        // Enable context menu for ListView
        registerForContextMenu(getExpandableListView());
        getExpandableListView().setOnChildClickListener(childClick);

        // Получить Cursor с набором тэгов и идентификаторов
        groupCursor = managedQuery(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI,
                null, null, null, null);

        // Создание адаптера и определение форм показа экранных представлений
        mAdapter = new CursorExpandableListAdapter(groupCursor, this,
                android.R.layout.simple_expandable_list_item_1,
                android.R.layout.simple_expandable_list_item_1, new String[] { "name" },
                new int[] { android.R.id.text1 }, new String[] { "expression" },
                new int[] { android.R.id.text1 });
        setListAdapter(mAdapter);

        // Фокус для TextView тэгов перед передачей касания его обработчику
        tag.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	        	if(!tag.isFocused())
	        		tag.requestFocus();
	        	return tag.onTouchEvent(event);
			}
		});

    }

    // /////////////////////////////////////////////////////////////////////
    // Работа с контекстными меню
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu info is cast to the expandable-list type; a packed position encodes both the
        // group index and whether a group row or a child row was long-pressed.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        // получение позиции заголовка (вместе с типом позиции)
        int groupPosition = ExpandableListView
                .getPackedPositionGroup(info.packedPosition);
        switch (ExpandableListView.getPackedPositionType(info.packedPosition)) {
            // Создание контекстного вспомогательное меню заголовка
            // (список тэгов)
            case ExpandableListView.PACKED_POSITION_TYPE_GROUP: {
                // оcновной тэг (вcе карточки) неудаляется и неактивируется
                if (groupPosition != 0) {
                    menu.add(0, CONTEXT_MENU_REMOVE_TAG, 0,
                        R.string.shdd_flash_cards_menu_delete_tag);
                    // Activating a tag is offered only when this group is not already the active
                    // tag.
                    if (WrappersActionDB.ActiveTag.getActiveIdTag()
                            != this.getExpandableListAdapter().getGroupId(groupPosition))
                        menu.add(0, CONTEXT_MENU_SET_ACTIVE, 0,
                            R.string.shdd_flash_cards_browse_context_menu_activate_tag);
                }
                // Removing all cards is offered for every group, including group 0.
                menu.add(0, CONTEXT_MENU_REMOVE_ALL_CARDS, 0,
                        R.string.shdd_flash_cards_browse_context_menu_remove_all_cards);
                break;
            }
            // Создание контекстное вспомогательного меню для сотавляющих
            // (список факт и действия над ними)
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD: {
                menu.add(0, CONTEXT_MENU_ADD_TAG, 0, R.string.shdd_flash_cards_menu_add_tag);
                // Adding to the active tag is offered only when the active tag id is nonzero and
                // differs from this child's group. For example, with active tag 5, a card listed
                // under the group with id 5 gets no such item.
                if (WrappersActionDB.ActiveTag.getActiveIdTag() != 0
                        && WrappersActionDB.ActiveTag.getActiveIdTag() != this
                                .getExpandableListAdapter().getGroupId(groupPosition))
                    menu.add(0, CONTEXT_MENU_ADD_TO_ACTIVE, 0,
                            this.getString(R.string.shdd_flash_cards_browse_context_menu_add_to_active,
                                "\"" + WrappersActionDB.ActiveTag.getActiveNameTag() + "\""));
                // Removing a card from a tag is hidden in group 0, which has no tag of its own to
                // leave.
                if (groupPosition != 0)
                    menu.add(0, CONTEXT_MENU_REMOVE_FROM_TAG, 0,
                            R.string.shdd_flash_cards_browse_context_menu_remove_from_tag);
                menu.add(0, CONTEXT_MENU_EDIT_FACT, 0, R.string.shdd_flash_cards_menu_edit_fact);
                menu.add(0, CONTEXT_MENU_DELETE_FACT, 0, R.string.shdd_flash_cards_menu_delete_fact);
                break;
            }
        }
        menu.setHeaderTitle(this.getString(R.string.shdd_flash_cards_choose_action));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
                .getMenuInfo();
        int groupPosition = ExpandableListView
                .getPackedPositionGroup(info.packedPosition);
        // info.id is the tag id when the menu came from a group row and the card id when it came
        // from a child row. Each case below uses the kind that its menu item was created for.
        long id = info.id;

        switch (item.getItemId()) {
            case CONTEXT_MENU_ADD_TAG: {
                goTagReview(id);
                break;
            }
            case CONTEXT_MENU_EDIT_FACT: {
                goFactEdit(id);
                break;
            }
            case CONTEXT_MENU_SET_ACTIVE: {
                TextView txtGroup = (TextView) info.targetView
                       .findViewById(R.id.groupName);
                // The tag's name comes from the displayed group label, so it matches what
                // getGroupView put there.
                WrappersActionDB.ActiveTag.setActiveTag(
                		this.getExpandableListAdapter().getGroupId(groupPosition), 
                		(String) txtGroup.getText( ));
                break;
            }
            case CONTEXT_MENU_ADD_TO_ACTIVE: {
                // The card is linked to the active tag, and notifyDataSetChanged redraws the list
                // without running a new group query.
                WrappersActionDB.insertFact2TagRecord(id, WrappersActionDB.ActiveTag.getActiveIdTag());
                mAdapter.notifyDataSetChanged();
                break;
            }
            case CONTEXT_MENU_REMOVE_TAG: {
                // Deleting the active tag first resets the active tag to the default, so no active
                // id is left pointing at a deleted tag.
                if (id == WrappersActionDB.ActiveTag.getActiveIdTag())
                    WrappersActionDB.ActiveTag.setDefaultTag();
                WrappersActionDB.deleteTag(id);
                // The argument is ignored by the override, which runs a fresh tag query, so the
                // deleted tag disappears from the groups.
                mAdapter.changeCursor(groupCursor);
                mAdapter.notifyDataSetChanged();
                break;
            }
            case CONTEXT_MENU_DELETE_FACT: {
                deleteFact(id);
                mAdapter.notifyDataSetChanged();
                break;
            }
            case CONTEXT_MENU_REMOVE_FROM_TAG: {
                // The tag to leave is the group id of the row the card was long-pressed in.
                WrappersActionDB.removeTag(id, this.getExpandableListAdapter().getGroupId(groupPosition));
                mAdapter.changeCursor(groupCursor);
                mAdapter.notifyDataSetChanged();
                break;
            }
            case CONTEXT_MENU_REMOVE_ALL_CARDS: {
                // id here is the group's tag id. deleteAllFact refreshes the adapter only when the
                // deletion reports success.
                deleteAllFact(id);
                break;
            }
        }
        // Returns false in every case.
        return false;
    }

    private void goFactEdit(long id) {
        // The card id is appended to the intent's data URI. For example, a data URI ending in
        // /cards with id 42 becomes /cards/42. The edit screen is then started by action string.
        Uri uri = ContentUris.withAppendedId( getIntent( ).getData( ), id );
        startActivityForResult(new Intent(
                CardsTitleScreen.Actions.EDIT.toString( ), uri),
                RESULT_CODE_CARDS_EDIT);
    }

    /**
     * Переход на экран редактирования тегов для факта
     *
     */
    private void goTagReview(long childId) {
        Intent intent = new Intent(this, TagReview.class);
        intent.putExtra(ID_CHILD, childId);
        // The result comes back to onActivityResult with RESULT_CODE_TAG_REVIEW.
        startActivityForResult( intent, RESULT_CODE_TAG_REVIEW );
    }

    /**
     * Удалить фрагмент
     *
     */
    private void deleteFact(long id) {
    	// The toast appears only when the deletion reports success. The list is not refreshed
    	// here; each caller calls notifyDataSetChanged itself.
    	if(WrappersActionDB.deleteFact(id))
    		resource.showToast(getString(R.string.shdd_flash_cards_toast_card_delete), 
    				Resource.TOAST_CARD_DELETE);
    }

    /**
     * Удалить все фрагменты
     *
     */
    private void deleteAllFact(long id) {
    	// On success the group cursor is requeried, so the groups and their counts reflect the
    	// deletion. The options menu passes 0, the same id that getChildrenCursor treats as the
    	// all-cards group.
    	if(WrappersActionDB.deleteAllFact(id)) {
    		resource.showToast(getString(R.string.shdd_flash_cards_toast_card_delete_all), 
    				Resource.TOAST_CARD_DELETE);
    		mAdapter.changeCursor( groupCursor );
    		mAdapter.notifyDataSetChanged( );
    	}
    }

    // /////////////////////////////////////////////////////////////////////
    // Обработка событий, перехваченных от операционной системы

    @Override
    protected void onDestroy(){
        // Only def is closed, and only when both review views were created.
        if ( expr != null && def != null)
           def.close( );
       // child holds the last children cursor fetched in getChildView, so it is closed here along
       // with the tag cursor.
       WrappersActionDB.closeCursor( groupCursor );
       WrappersActionDB.closeCursor( child );

        super.onDestroy();
    }

    public void finish( ) {
    	// The service is bound in init with BROWSE and unbound here with the same key.
    	resource.unbindService( Resource.BROWSE );
        super.finish( );
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // /////////////////////////////////////////////////////////////////////
    // Реакция на вызов штатного меню вывода данных



    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Whatever is inflated here is replaced, because onPrepareOptionsMenu clears and rebuilds
		// the menu each time it opens.
		getMenuInflater().inflate(R.menu.menu_flash_browse, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared and rebuilt on every opening, so its items follow the current mode.
        // List mode gets add and delete-all, and review mode inflates menu_flash_browse.
        menu.clear();
        switch (mMode) {
        case MODE_LIST: {
            menu.add(0, R.id.menu_add, 0, R.string.shdd_flash_cards_menu_add_fact).setShortcut('1', 'a').setIcon(
                    android.R.drawable.ic_menu_add);
            menu.add(0, DELETE_ALL, 0, R.string.shdd_flash_cards_menu_delete_all_cards).setShortcut('1', 'd').setIcon(
                    android.R.drawable.ic_menu_delete);
            break;
        }
        case MODE_REVIEW: {
        	MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_flash_browse, menu);
            break;
        }
        }
        // Returning true lets the menu be shown.
        return true;
    }

    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        super.onOptionsItemSelected(item);
        
        switch(item.getItemId( )) {
        case DELETE_ALL:{
            // Deleting all cards from the options menu passes id 0, which is the all-cards group.
            deleteAllFact(0);
            break;
        }
        case R.id.menu_edit: {
            // pressChildId is the card currently shown in review mode, set by setReviewMode.
            goFactEdit( pressChildId );
            break;
        }
        case R.id.menu_delete: {
            deleteFact( pressChildId );
            // The deleted card can no longer be reviewed, so the view returns to the list.
            setListMode( );
            mAdapter.notifyDataSetChanged( );
            break;
        }
        case R.id.menu_manage: {
            goTagReview( pressChildId );
            break;
        }
        case R.id.menu_add: {
        	// Opens the card-adding screen through Resource. No request code is handled here for
        	// it.
        	Resource.goAddEmptyCard(this);
            break;
        }
        }
         return false;
    }

    /**
     * Действия при завершении работы Activity, вызванной с помощью метода startActivityForResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case RESULT_CODE_TAG_REVIEW: {
            // Tag changes are applied only when the tag screen returns RESULT_CANCELED, and only
            // in review mode, where the tag line of the shown card is redrawn.
            if (resultCode == RESULT_CANCELED) {
                // Отображение тегов для данной карточки
                switch (mMode) {
                case MODE_REVIEW:
                    provider.showTags(
                            data.getLongExtra(ID_CHILD, 1), tag);
                    break;
                }
            }
            break;
        }
        case RESULT_CODE_CARDS_EDIT: {
            if (resultCode == RESULT_OK) {
                switch (mMode) {
                case MODE_REVIEW: {
                    // Path segment 1 of the returned URI is taken as the card id. For example, a
                    // path of /cards/42 gives the segments [cards, 42], so the id is 42.
                    // Integer.valueOf requires the segment to fit in an int.
                    long _id = Integer.valueOf(
                            data.getData().getPathSegments().get(1)).intValue();
                    // If the edited card no longer exists, the view falls back to the list.
                    // Otherwise it is redisplayed with its new content.
                    if (WrappersActionDB.getFactId( _id ) == null) {
                        setListMode( );
                        break;
                    }
                    setReviewMode( _id );
                    break;
                }
                case MODE_LIST: {
                    break;
                }
                }
            }
            break;
        }
        }
    }

    // /////////////////////////////////////////////////////////////////////
    // Методы переключения режима

    private void setReviewMode(long id) {
        // Shows the review pane, records the card id for the options menu and fills the question,
        // answer and tag views for that card.
        browseReview.setVisibility(View.VISIBLE);
        expandList.setVisibility(View.GONE);
        mMode = MODE_REVIEW;

        this.pressChildId = id;
        provider.showCard( pressChildId, expr, def, true, this );
		provider.showTags(pressChildId, tag);
    }

    /**
     * Shows the list, gives it focus and blanks both card views, so no old card content remains in
     * the hidden pane.
     */
    private void setListMode() {
        browseReview.setVisibility(View.GONE);
        expandList.setVisibility(View.VISIBLE);
        this.getExpandableListView( ).requestFocus( );
        mMode = MODE_LIST;

        expr.loadData("");
        def.loadData("");
    }

    @Override
     public boolean onKeyDown( final int keyCode, final KeyEvent msg ) {
         // In review mode, Back returns to the list and consumes the key. Otherwise the default
         // handling runs.
         if ( keyCode == KeyEvent.KEYCODE_BACK && mMode == MODE_REVIEW ) {
            setListMode();
            return true;
         }
         return super.onKeyDown( keyCode, msg );
     }
    
//---------------------------------------------------------------------------------------

    // Адаптер списка тэгов (группы) и их карточек (дочерние элементы) на основе курсоров

    public class CursorExpandableListAdapter extends SimpleCursorTreeAdapter {

        /**
         * Used to inflate the custom group and child layouts in getGroupView and getChildView.
         */
        private LayoutInflater mInflater;

        public CursorExpandableListAdapter(Cursor cursor, Context context,
                int groupLayout, int childLayout, String[] groupFrom,
                int[] groupTo, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
            mInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The argument is ignored and a new managed tags query is always run, so callers passing
         * groupCursor still get fresh rows.
         */
        public void changeCursor(Cursor cursor) {
            super.changeCursor( managedQuery(FlashCardsDB.CardsDB.CONTENT_CARD_TAGS_URI,
                    null, null, null, null) );
        }

        protected Cursor getChildrenCursor(Cursor groupCursor) {
        	// Group id 0 queries the tag-cards URI with no id, while any other group appends its
        	// tag id. For example, tag 7 queries CONTENT_TAG_CARDS_URI/7.
        	long id = getGroupId(groupCursor.getPosition());
            Uri myUri = id == 0 ? FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI :
                ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_TAG_CARDS_URI, id);
            return managedQuery( myUri, null, null, null, null );
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag, which avoids repeated
            // findViewById calls.
            ViewGroupItem holder;
            // Получаем Объект
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cards_browse_parent_items, null);
                holder = new ViewGroupItem();
                holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                convertView.setTag(holder);
            } else {
                holder = (ViewGroupItem) convertView.getTag();
            }

            // The label comes from the group cursor's name column, which the SET_ACTIVE handler
            // later reads back from the view.
            String name = WrappersActionDB.getString(getGroup( groupPosition ), "name");
            holder.groupName.setText(name);

            return convertView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ViewChild holder;

            // Получаем Объект
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cards_browse_children_item, null);
                holder = new ViewChild();
                holder.text = (TextView) convertView.findViewById(R.id.textChild);
                holder.icon = (ImageView) convertView.findViewById( R.id.iconChild );
                holder.textUnter = (TextView) convertView.findViewById(R.id.textChildUnter);
                convertView.setTag(holder);
            } else {
                holder = (ViewChild) convertView.getTag();
            }

            // The icon is hidden on each bind because a recycled row may still have it visible
            // from another card.
            holder.icon.setVisibility(View.GONE);
            // getChild returns the children cursor moved to childPosition. It is kept in the field
            // so that onDestroy can close it.
            child =  getChild(groupPosition, childPosition);
            CardFact.EntryItem childExpr = WrappersActionDB.getEntry(child, "expression");
    		int type = WrappersActionDB.getInt(child, "type");
            // The row is filled only when the children cursor has rows.
            if (child.getCount()>0) {
                SpannableStringBuilder expression = new SpannableStringBuilder( );

                // A sound card is shown as a grey placeholder label instead of its expression text, and
                // always gets the sound icon.
                if(type == CardFact.CARD_SOUND){
                    expression.append( getString(R.string.shdd_flash_cards_empty_audio_card) );
                    expression.setSpan(new ForegroundColorSpan(Color.GRAY), 0, expression.length(), 0);
                }
                else if(childExpr.isPlainText( ))
                	expression.append(Html.fromHtml( childExpr.getText( )));
                else
                	expression.append(provider.getText( childExpr.getTextUri( ), false));

                holder.text.setText(expression);

                // The builder is emptied and reused for the second line, which shows only the due
                // state.
                expression.clear( );
                CharSequence txt;
                // The due line is chosen by these rules: null gives not scheduled; a due date
                // before now gives overdue; a due date after the end of today gives the date;
                // otherwise it gives the time. For example, at 10:00 a card due at 15:00 today
                // shows the time 15:00 in the locale's format.
                Date due = WrappersActionDB.getDue( child );
                Date now = new Date( );
                if ( due == null )
                   txt = getText( R.string.shdd_flash_cards_card_not_scheduled );
                else {
                   if ( due.before( now ) )
                      txt = getText( R.string.shdd_flash_cards_card_overdue );
                   else {
                      if ( due.after( new Date( WrappersActionDB.getEndOfDay( ) ) ) )
                         txt = DateFormat.getDateFormat( getApplicationContext( ) ).format( due );
                      else
                         txt = DateFormat.getTimeFormat( getApplicationContext( ) ).format( due );
                   }
                }
                
                // Because the builder was cleared, start is 0, so both spans cover the whole due
                // line and make it grey and half-size.
                int start = expression.length( );
                expression.append( txt );
                expression.setSpan(new ForegroundColorSpan(Color.GRAY), start, expression.length( ), 0);
                expression.setSpan(new RelativeSizeSpan(0.5f), start, expression.length( ), 0);
                holder.textUnter.setText(expression);

                // The sound icon is shown when the entry has sound or the card is a sound card.
                // The image resource is set on every bind whether or not the icon is visible.
                if(childExpr.hasSound() || type == CardFact.CARD_SOUND)
                    holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            }
            return convertView;
        }

        /**
         * View holder for group rows, stored as the row view's tag.
         */
        private class ViewGroupItem {
            TextView groupName;
        }

        /**
         * View holder for child rows: the expression line, the smaller due line and the sound
         * icon.
         */
        private class ViewChild {
            TextView text;
            TextView textUnter;
            ImageView icon;
        }
    }
}
