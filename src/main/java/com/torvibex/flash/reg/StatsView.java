/*
 * Shows three bar charts of flash-card statistics, one per screen, in a full-screen custom view
 * with prev/next buttons laid over it from a layout. onCreate loads all three tables from
 * WrappersActionDB into mList once, and setSettings picks the table for the current screen and
 * sets up the axes of GraphicsView. GraphicsView reads the activity's fields (addCard, plot size,
 * margins, mCurrentScreen) directly while drawing, so they must be set before the view is
 * invalidated. The buttons show on any touch or click, and a Handler hides them again two seconds
 * later.
 */
package com.torvibex.flash.reg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Hashtable;

public class StatsView extends Activity {
	private final static int ADD_CARD_PER_DAY=0;
	private final static int NEXT_DUE_PER_MONATE=1;
	private final static int CARD_PER_INTERVAL=2;
	private final static int MAX_SCREEN=3;
	/**
	 * Number of X units on the two day charts; initSize gives it a step of 5, so the grid has 6
	 * columns.
	 */
	private final static int COUNT_DAY=30;
	private final static int SNAP_VELOCITY = 1000;
	/**
	 * Pixels of the display kept outside the plot for labels; setConst scales them by density, and
	 * onCreate subtracts them from the display size to get screenWidth and screenHeight.
	 */
	public int SCREEN_DX=90;
	public int SCREEN_DY=120;
	/**
	 * Offset of the plot's top-left corner from the view origin, also scaled by density.
	 */
	private int DX=60;
	private int DY=20;
	
	
	private float density;
	private int mCurrentScreen;
	private int mStatus;
	Button btLeft;
	Button btRight;
	/**
	 * One table per screen, indexed by the screen constants; each table maps a bar index, starting
	 * at 0, to a count.
	 */
	ArrayList<Hashtable<Integer, Long>> mList=new ArrayList<Hashtable<Integer, Long>>();
	/**
	 * Table of the screen now shown; the drawing code reads it on every draw.
	 */
	Hashtable<Integer, Long> addCard;
	public int screenHeight;
	public int screenWidth;
	GraphicsView graph;
	int mLastDelta;
	VelocityTracker mVelocityTracker;
	float mLastMotionX;
	private int scrollX=0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density=getResources().getDisplayMetrics().density;
		
		//Adjust SCREEN_DX, SCREEN_DY, DX, DY to the screen density
		setConst();
		
		graph=new GraphicsView( this );
		setContentView(graph);
		
		// find the buttons that switch between the graphs
		LayoutInflater mInflater = (LayoutInflater) 
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fv=mInflater.inflate(R.layout.stat_view, null);
		Button.OnClickListener mButtonF = new Button.OnClickListener() {
			public void onClick(android.view.View v) {
				// Removing the pending hide before posting a new one restarts the two-second
				// timer, so only one hide is queued.
				handler.removeCallbacks(runable);
				runHandler();
				switch (v.getId()) {
				case R.id.prev_image:
					snapToScreen(mCurrentScreen-1);
					break;
				case R.id.next_image:
					snapToScreen(mCurrentScreen+1);
					break;
				default:
					break;
				}
				visibleButton();
			}
		};
		btRight=(Button)fv.findViewById(R.id.next_image);
		btLeft=(Button)fv.findViewById(R.id.prev_image);
		btLeft.setOnClickListener(mButtonF);
		btRight.setOnClickListener(mButtonF);
		// Added after the chart view, so the button layout sits on top of it at full size.
		addContentView(fv,new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		// Added in the order 0, 1, 2, so mList.get(screen constant) returns that screen's table.
		mList.add(WrappersActionDB.getStatsAddCard());
		mList.add(WrappersActionDB.getStatsCardReviewToMonathe(false));
		mList.add(WrappersActionDB.getStatsCardPerInterval());
		// Computed before setSettings, because initSize divides these sizes into grid spacing and
		// pixel scales.
		screenHeight=getWindowManager().getDefaultDisplay().getHeight()-SCREEN_DY;
		screenWidth=getWindowManager().getDefaultDisplay().getWidth()-SCREEN_DX;
		mStatus=ADD_CARD_PER_DAY;
		setSettings(mStatus);
		mCurrentScreen=ADD_CARD_PER_DAY;
		visibleButton();
		// Starts the first timer, so the buttons hide two seconds after the screen opens.
		runHandler();
	}

	private void setConst(){
		// The float product is narrowed back to int: at density 1.5, 90 becomes 135 and 20 becomes
		// 30. A second call would scale the values again.
		SCREEN_DX*=density;
		SCREEN_DY*=density;
		DX*=density;
		DY*=density;
	}

	private void runHandler(){
		handler.postDelayed(runable, 2000);
	}
	/**
	 * Prev is hidden on the first screen and next on the last, matching the range that
	 * snapToScreen clamps to.
	 */
	private void visibleButton() {
		boolean isVisiblePrev=true;
		boolean isVisibleNext=true;
		if(mCurrentScreen==ADD_CARD_PER_DAY)
			isVisiblePrev=false;
		if(mCurrentScreen==CARD_PER_INTERVAL)
			isVisibleNext=false;
		btLeft.setVisibility(isVisiblePrev?View.VISIBLE:View.INVISIBLE);
		btRight.setVisibility(isVisibleNext?View.VISIBLE:View.INVISIBLE);
	}
	Handler handler=new Handler();
	Runnable runable=new Runnable() {
		public void run() {
			hideButton();
		}
	};
	private void hideButton() {
		btLeft.setVisibility(View.INVISIBLE);
		btRight.setVisibility(View.INVISIBLE);
	}
	/**
	 * Within each case, initSize must run before setPerInterval, because setPerInterval reads the
	 * pxDayX that initSize computes. A status outside the three constants leaves the chart as it
	 * was.
	 */
	private void setSettings(int status){
		switch (status) {
		case ADD_CARD_PER_DAY:	
			setTitle(R.string.shdd_flash_cards_stats_add_cards);
			addCard=mList.get(ADD_CARD_PER_DAY);
			// The largest count sets the Y scale; reversiv makes the day axis count back from the
			// right edge.
			graph.initSize((int)getMax(addCard), COUNT_DAY);// last cards;
			graph.setReversiv(true);
			graph.setPerInterval(ADD_CARD_PER_DAY);
			graph.setColorGraph(Color.BLUE);
			break;
		case NEXT_DUE_PER_MONATE:	
			setTitle(R.string.shdd_flash_cards_stats_due_per_monate);
			addCard=mList.get(NEXT_DUE_PER_MONATE);
			graph.initSize((int)getMax(addCard), COUNT_DAY);// (количество дней в месяце)
			graph.setReversiv(false);
			graph.setPerInterval(ADD_CARD_PER_DAY);
			graph.setColorGraph(Color.BLUE);
			break;
		case CARD_PER_INTERVAL:	
			setTitle(R.string.shdd_flash_cards_stats_cards_per_interval);
			addCard=mList.get(CARD_PER_INTERVAL);
			// Five X units give four answer bars with half a unit of margin on each side.
			graph.initSize((int)getMax(addCard), 5);
			graph.setReversiv(false);
			// The constant is passed only for its value 1, which GraphicsView takes as the
			// interval layout: centred labels and drawPointInterval.
			graph.setPerInterval(NEXT_DUE_PER_MONATE);
			graph.setColorGraph(Color.BLUE);
			break;

		default:
			break;
		}
		// The offset goes back to 0, so a newly loaded chart is drawn unshifted.
		scrollX=0;
	}
	/**
	 * Returns the largest value, or 0 for an empty table; 0 makes initSize use a Y step of 1 and a
	 * single grid row.
	 */
	private long getMax(Hashtable<Integer, Long> card){
		long max=0;
		for(long l:card.values()){
			if(l>max)
				max=l;
		}
		return max;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the buttons allowed on this screen and restarts the hide timer;
		// returning true consumes the event.
		handler.removeCallbacks(runable);
		visibleButton();
		runHandler();
		return true;
	}

	private void snapToDestination(int direction) {
		int whichScreen = mCurrentScreen;
		if (direction > 0) {
			if(scrollX>100)
				whichScreen++;
		} else if (direction < 0){
			if(Math.abs(scrollX)>100)
				whichScreen--;
		}

		snapToScreen(whichScreen);
	}

	private void snapToScreen(int whichScreen) {
		// get the valid layout page
		whichScreen = Math.max(0, Math.min(whichScreen, MAX_SCREEN - 1));
		boolean changingScreens = whichScreen != mCurrentScreen;
		if(changingScreens){
			scrollX=((mCurrentScreen-whichScreen>0)?(screenWidth+SCREEN_DX)*-1:(screenWidth+SCREEN_DX));
			graph.invalidate();
			mCurrentScreen=whichScreen;
			setSettings(mCurrentScreen);
		}else 
			scrollX=0;
		graph.invalidate();
	}
	/**
	 * Draws the current screen's chart from the enclosing activity's fields; initSize and
	 * setPerInterval must set its scale fields before it draws.
	 */
	public class GraphicsView extends View {
		private Paint 	mFramePaint,
						mPaintText,
						mPaintGraph,
						mPaintLastGraph,
						mPaintFill,
						mPaintSumbol;
		/**
		 * Steps are units per grid line, counts are numbers of grid cells, and deltas are the
		 * pixel spacing between grid lines.
		 */
		private int stepX,deltaX,countLineX;
		private int stepY,deltaY,countLineY;
		/**
		 * Pixels per X unit and per card, used to place bar edges and heights.
		 */
		private double pxDayX;
		private double pxCardY;
		/**
		 * When true, X labels and bars run leftwards from the right edge of the plot.
		 */
		private boolean reversiv;
		/**
		 * per_interval 1 marks the interval chart; delt is that chart's half-unit X offset.
		 */
		private int per_interval,delt;
		private String[] textUnter;
		private String day,cards,answer;
		
		public GraphicsView(Context context) {
			super(context);
			day=context.getString(R.string.shdd_flash_cards_X_day);
			answer=context.getString(R.string.shdd_flash_cards_X_answer);
			cards=context.getString(R.string.shdd_flash_cards_Y_cards);
	        textUnter=new String[4];
	        textUnter[0]=context.getString(R.string.shdd_flash_cards_menu_again);
	        textUnter[1]=context.getString(R.string.shdd_flash_cards_menu_hard);
	        textUnter[2]=context.getString(R.string.shdd_flash_cards_menu_good);
	        textUnter[3]=context.getString(R.string.shdd_flash_cards_menu_easy);
	        mFramePaint=new Paint();
			mFramePaint.setAntiAlias(true);
			mFramePaint.setStyle(Style.STROKE);
			mFramePaint.setStrokeWidth(3);
			mFramePaint.setColor(Color.BLACK);
			
			
			mPaintText=new Paint();
			mPaintText.setAntiAlias(true);
			mPaintText.setStrokeWidth(6);
			mPaintText.setTextSize(16*density);
			mPaintText.setTextAlign(Align.RIGHT);
			mPaintText.setColor(Color.BLACK);
			
			
			mPaintGraph=new Paint();
			mPaintGraph.setStyle(Style.FILL);
			mPaintGraph.setAntiAlias(true);
			mPaintGraph.setColor(Color.RED);
			mPaintGraph.setStrokeWidth(2);
			
			
			// Copies mPaintGraph as it is now, so later setColorGraph calls leave this paint blue.
			mPaintLastGraph=new Paint(mPaintGraph);
			mPaintLastGraph.setStrokeWidth(2);
			mPaintLastGraph.setColor(Color.BLUE);
			
			
			mPaintFill=new Paint();
			mPaintFill.setStyle(Style.FILL);
			mPaintFill.setAntiAlias(true);
			mPaintFill.setColor(Color.RED);
			mPaintFill.setStrokeWidth(1);
			// The alpha is set after setColor, because the colour value carries its own alpha.
			mPaintFill.setAlpha(100);
			
			mPaintSumbol=new Paint();
			mPaintSumbol.setAntiAlias(true);
			mPaintSumbol.setStrokeWidth(10);
			mPaintSumbol.setTextSize(16*density);
			mPaintSumbol.setTextAlign(Align.CENTER);
			mPaintSumbol.setColor(Color.WHITE);
		}
		public void setReversiv(boolean r){
			reversiv=r;
		}
		public void setPerInterval(int i){
			per_interval=i;
			// For example, pxDayX 100 gives delt 50 on the interval chart and 0 on the others.
			delt=(per_interval==1)?(int)(pxDayX/2):0;
		}
		public void setColorGraph(int c){
			mPaintGraph.setColor(c);
		}
		

		/**
		 * For a largest count of 10 or less, each Y step is 1 card; above that it is 10 plus 10
		 * for each full 80 cards, using integer division: a largest count of 95 gives stepY 20 and
		 * countLineY 95/20+1 = 5, which leaves a spare row on top. X steps are 5 for 11 to 30
		 * units and 1 for up to 10. A screenHeight of 600 then gives 600/(5*20) = 6 px per card.
		 */
		private void initSize(int sizeDate, int sizeLine){
			//init stepY, stepX
			if(sizeDate<=10)
				stepY=1;
			else
				stepY=Math.round(sizeDate/80)*10+10;
			countLineY=Math.round(sizeDate/stepY)+1;
			if(sizeLine<=30&&sizeLine>10)
				stepX=5;
			else if(sizeLine<=10)
				stepX=1;
			countLineX=Math.round(sizeLine/stepX);
			
			deltaY=screenHeight/countLineY;
			deltaX=screenWidth/countLineX;
			
			pxCardY=(double)(screenHeight)/(countLineY*stepY);
			pxDayX=(double)(screenWidth)/(countLineX*stepX); 

		}

		/**
		 * The Y caption is drawn rotated -90 degrees about (20dp, 80dp), so it reads upwards along
		 * the left edge; after the restore, the X caption is centred on the full display width
		 * near the bottom.
		 */
		private void drawDay(Canvas canvas, String day,String cards) {
			
			canvas.save();
			canvas.rotate(-90, 20*density, 80*density);
			canvas.drawText(cards, -20*density, 80*density, mPaintSumbol);
			canvas.restore();
			canvas.drawText(day, (screenWidth+SCREEN_DX)/2, screenHeight+SCREEN_DY-60*density, mPaintSumbol);
			
		}

		/**
		 * Translates and clips to the plot so the grid stays inside it; save and restore keep the
		 * translation from reaching later drawing.
		 */
		private void drawXY(Canvas canvas){
			canvas.save();
			canvas.translate(DX, DY);
			canvas.clipRect(0, 0, screenWidth, screenHeight);
			canvas.drawColor(Color.WHITE);
			canvas.drawRect(0, 0, screenWidth, screenHeight, mFramePaint);
			// The grid lines use a hairline width; the frame's width is restored after them.
			mFramePaint.setStrokeWidth(0);
			// Draws the countLineY-1 inner horizontal lines, one every deltaY up from the bottom;
			// the frame gives the outer edges.
			for(int i=countLineY-1;i>0;i--){
				canvas.drawLine(0, screenHeight-i*deltaY, screenWidth, screenHeight-i*deltaY, mFramePaint);
			}
			// The interval chart gets no vertical grid lines.
			if(mCurrentScreen!=CARD_PER_INTERVAL){
				for(int i=1;i<countLineX;i++)
					canvas.drawLine(i*deltaX, 0, i*deltaX, screenHeight, mFramePaint);
			}
			mFramePaint.setStrokeWidth(3);
			canvas.restore();
		}
		/**
		 * Y labels: i runs from countLineY down to 0 and the label is stepY*(countLineY-i), so
		 * stepY 20 and countLineY 5 give 0 at the bottom up to 100 at the top.
		 */
		private void drawNumber(Canvas canvas,boolean reversiv,int per_interval){
			mPaintText.setTextAlign(Align.RIGHT);
			for(int i=countLineY;i>=0;i--){
				canvas.drawText(String.valueOf(stepY*(countLineY-i)), DX-density*10, DY+i*deltaY+screenHeight*10/screenWidth*density, mPaintText);
			}
			// Only the alignment depends on the screen; the loop below runs on every screen.
			if(mCurrentScreen==CARD_PER_INTERVAL)mPaintText.setTextAlign(Align.CENTER);
				// On the interval chart, per_interval 1 and countLineX 5 give i from 1 to 4, for
				// textUnter[0..3]. On a reversed day chart with countLineX 6 and stepX 5, the
				// labels run from -30 at the left to 0 at the right; otherwise they run from 0 to
				// 30.
				for(int i=0+per_interval;i<=countLineX-per_interval;i++){
					canvas.drawText(mCurrentScreen==CARD_PER_INTERVAL?textUnter[i-1]:String.valueOf(stepX*(((reversiv)?countLineX:0) - i)*-1), 
												i*deltaX+DX+density*10, screenHeight+40*density, mPaintText);
				}
		}
		/**
		 * For each value i, j = i and i+1 give the bar's two X edges, with the top line at value
		 * i; the drop to the baseline and the oldY reset make each bar rise from the baseline. The
		 * table must hold keys 0 to size-1, since a missing key returns null and unboxing it
		 * throws NullPointerException.
		 */
		private void drawPoint(Canvas canvas,boolean reversiv){
			//draw rect card (stat cards above)
			canvas.save();
			canvas.translate(DX, DY);
			int oldX,oldY;
			// Green for the reversed chart and magenta otherwise; the alpha is reapplied because
			// setColor replaced it.
			mPaintFill.setColor((reversiv)?Color.GREEN:Color.MAGENTA);
			mPaintFill.setAlpha(100);
			// The first segment starts at the edge where the axis begins, at the height of the
			// first value.
			oldX=(reversiv)?screenWidth:0;
			oldY=screenHeight-(int)(pxCardY*addCard.get(0));
			int x = 0,y = 0;
			int sizeList=addCard.size();
			int mDelta=(int)(pxDayX/2); 
			Rect mRect=new Rect();
			int oldStaticX=0;
			for(int i=0;i<=sizeList-1;i++){
				for(int j=i;j<i+2;j++){
					// Inner edges are shifted by half a unit so bar i is centred on unit i: with
					// pxDayX 10 on a 300 px reversed plot, bar 0 spans 300 to 295 and bar 1 spans
					// 295 to 285.
					if(reversiv){
						x=screenWidth-(int)(pxDayX*j);
						if(j>0&&j<sizeList)
							x+=mDelta;
						else if(j==sizeList)
							x+=mDelta*2;
					}else {
						x=(int)(pxDayX*j);
						if(j>0&&j<sizeList)
							x-=mDelta;
						else if(j==sizeList)
							x-=mDelta*2;
					}
			        y=screenHeight-(int)(pxCardY*addCard.get(i));
					canvas.drawLine(x, y, oldX, oldY, mPaintGraph);
					// Keeps the edge for j = i, which the fill rectangle needs once x has moved
					// on.
					if(j==i+1)
						oldStaticX=oldX;
			        oldX=x;
			        oldY=y;
				}
				canvas.drawLine(oldX, screenHeight, oldX, oldY, mPaintGraph);
				oldY=screenHeight;
				// The corners are swapped when reversed, because the edges then decrease, so the
				// Rect's left stays below its right.
				if(reversiv) 
					mRect.set(x, y, oldStaticX, screenHeight);
				else
					mRect.set(oldStaticX, y, x, screenHeight);
				canvas.drawRect(mRect, mPaintFill);
			}
			canvas.restore();
		}
		/**
		 * Bar i spans from pxDayX*i+delt to pxDayX*(i+1)+delt: on a 500 px plot, pxDayX is 100 and
		 * delt 50, so bar 0 runs from 50 to 150, centred at deltaX, near where drawNumber puts
		 * textUnter[0].
		 */
		private void drawPointInterval(Canvas canvas){
			//draw rect card (stat cards above)
			canvas.save();
			canvas.translate(DX, DY);
			int oldX=0,oldY,x = 0,y = 0;
			mPaintFill.setColor((Color.RED));
			mPaintFill.setAlpha(100);
			oldX=delt;
			oldY=screenHeight;
			int sizeList=addCard.size();
			for(int i=0;i<sizeList;i++){
				for(int j=i;j<i+2;j++){
						x=(int)(pxDayX*j);
						x+=delt;
						
			        y=screenHeight-(int)(pxCardY*addCard.get(i));
					canvas.drawLine(x, y, oldX, oldY, mPaintLastGraph);
			        oldX=x;
			        oldY=y;
				}
				canvas.drawLine(oldX, screenHeight, oldX, oldY, mPaintLastGraph);
				oldY=screenHeight;
				canvas.drawRect(new Rect(x-(int)pxDayX, y, x,screenHeight), mPaintFill);
			}
			canvas.restore();
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(Color.GRAY);
			// The shift by scrollX applies to everything drawn after it, labels and plot alike.
			canvas.translate(-scrollX, 0);
			// X,Y number
			drawNumber(canvas,reversiv,per_interval);
			//draw XY
			drawXY(canvas);
			//draw Day(number)
			switch (mCurrentScreen) {
			case ADD_CARD_PER_DAY:case NEXT_DUE_PER_MONATE:
				drawDay(canvas,day,cards);
				break;
			case CARD_PER_INTERVAL:
				drawDay(canvas,answer,cards);
				break;

			default:
				break;
			}
			// per_interval 1 picks the centred interval bars; the other charts use the day-bar
			// renderer.
			if(per_interval==1)
				drawPointInterval(canvas);
			else
				drawPoint(canvas,reversiv);
		}
	}
}
