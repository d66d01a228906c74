/*
 * Swipes and d-pad keys page a ViewAnimator through its child views, with a slide animation that
 * matches each direction. Touch events reach onInterceptTouchEvent first, and again through
 * onTouchEvent when no child takes them; that method turns a quick enough, long enough move into a
 * call to one of the four move methods. Horizontal moves also refresh an external counter TextView
 * and hide the left or right Button at the ends, so setButtonResource and setTextCounter must be
 * called before any horizontal move. The circle flag lets moves wrap from the last child to the
 * first and back.
 */
package com.torvibex.flash.reg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

class FlipView extends ViewAnimator {
    /**
     * Only horizontal paging is on by default; vertical flings and up/down keys are ignored until
     * flipVertical is set.
     */
    public boolean flipHorizontal;
    public boolean flipVertical;
    //  Distance and speed limits
    public float motionSpeed;
    /**
     * motionSpeed is a minimum in pixels per second and motionDistance a minimum travel in pixels
     * along the dominant axis, while motionInterval is the longest down-to-up time in ms that
     * still counts.
     */
    public float motionDistance;
    //  Time limits
    public long motionInterval;

    /**
     * When true, stepping past either end lets setDisplayedChild wrap to the other end instead of
     * stopping.
     */
    public boolean circle;
    protected Animation leftInAnim;
    protected Animation leftOutAnim;
    protected Animation rightInAnim;
    protected Animation rightOutAnim;
    protected Animation upInAnim;
    protected Animation upOutAnim;
    protected Animation downInAnim;
    protected Animation downOutAnim;
    //  To detect the scrolling
    MotionEvent motionDown;
    /**
     * motionDown is a copy made with obtain because the framework reuses event objects after
     * dispatch, and its time and position are still needed at the up event.
     */
    MotionEvent motionPrev;
    //  State
    boolean motionCanceled;
    Context mContex;
    private Button btnLeft;
    private Button btnRight;
    private TextView textViewCounter;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContex = context;
        flipHorizontal = true;
        flipVertical = false;

        this.motionSpeed = 100.0f;
        this.motionDistance = 100.0f;
        this.motionInterval = 500;

        this.circle = false;

        leftInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
        leftOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_left_out);
        rightInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_in);
        rightOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_right_out);
        upInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_in);
        upOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_up_out);
        downInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_in);
        downOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.push_down_out);
        // Default pair; each move method swaps in the pair for its own direction.
        setInAnimation(rightInAnim);
        setOutAnimation(rightOutAnim);
    }

    public void setButtonResource(Button bL, Button bR) {
        btnLeft = bL;
        btnRight = bR;
    }

    public void setVisibleButton(int disChild) {
        // Left hides on the first child and right on the last: with 5 children, index 4 > 3 hides
        // right, and with a single child both hide.
        btnLeft.setVisibility((disChild < 1) ? View.GONE : View.VISIBLE);
        btnRight.setVisibility((disChild > this.getChildCount() - 2) ? View.GONE : View.VISIBLE);
    }

    public void setTextCounter(TextView textCounter) {
        textViewCounter = textCounter;
    }

    public void setCounterToText(int disChild) {
        // Shows a 1-based position, so displayed index 2 of 5 children passes 3 and 5 to the
        // format string.
        textViewCounter.setText(mContex.getString(R.string.shdd_flash_cards_tipsCounter, disChild + 1, getChildCount()));
    }

    public boolean moveLeft() {
        int count = getChildCount();
        int curr = getDisplayedChild();

        if (count == 0) {
            return false;
        }

        //Already First
        curr--;
        // Without circle, stepping back from index 0 is refused and returns false, so key handling
        // reports the key as unhandled.
        if (curr < 0 && !circle) {
            return false;
        }

        setInAnimation(leftInAnim);
        setOutAnimation(leftOutAnim);
        setDisplayedChild(curr);
        // With wrap-around the shown child is the wrapped index, not curr.
        setCounterToText(getDisplayedChild());
        setVisibleButton(getDisplayedChild());
        return true;
    }

    public boolean moveRight() {
        int count = getChildCount();
        int curr = getDisplayedChild();

        if (count == 0) {
            return false;
        }

        //Already Last
        curr++;
        if (curr >= count && !circle) {
            return false;
        }

        setInAnimation(rightInAnim);
        setOutAnimation(rightOutAnim);
        setDisplayedChild(curr);
        // With wrap-around the shown child is the wrapped index, not curr.
        setCounterToText(getDisplayedChild());
        setVisibleButton(getDisplayedChild());
        return true;
    }

    public boolean moveUp() {
        int count = getChildCount();
        int curr = getDisplayedChild();

        if (count == 0) {
            return false;
        }
        //Already First
        curr--;
        if (curr < 0 && !circle) {
            return false;
        }
        // Vertical moves change only the child and the animations; the counter and buttons keep
        // their state.
        setInAnimation(upInAnim);
        setOutAnimation(upOutAnim);
        setDisplayedChild(curr);
        return true;
    }

    public boolean moveDown() {
        int count = getChildCount();
        int curr = getDisplayedChild();


        if (count == 0) {
            return false;
        }
        //Already Last
        curr++;
        if (curr >= count && !circle) {
            return false;
        }
        setInAnimation(downInAnim);
        setOutAnimation(downOutAnim);
        setDisplayedChild(curr);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sized from the displayed child alone plus padding, or 10 by 10 with no children, so the
        // view follows the current card's size; other children are not measured here.
        int maxWidth = 10;
        int maxHeight = 10;

        if (getChildCount() > 0) {
            View child = getCurrentView();
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = child.getMeasuredWidth();
            maxHeight = child.getMeasuredHeight();
        }

        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new gesture starts: keep a copy of the down event and clear any earlier fling flag.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            motionDown = MotionEvent.obtain(ev);
            motionPrev = ev;
            motionCanceled = false;
        } else if (motionCanceled) {
            // Once a fling in this gesture has been handled, motionCanceled makes every later
            // event of it intercepted so children do not act on them.
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            motionPrev = ev;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // ==== detect fling:
            if (motionDown == null || motionPrev == null)
                return false;    //< if there was no 'down' message - ignore fling
            // 1) so first of all calculate fling time
            long flingTime = ev.getEventTime() - motionDown.getEventTime();
            // A gesture that takes too long, e.g. 700 ms against the 500 ms default, is no fling
            // and goes on to children as usual.
            if (flingTime > this.motionInterval)
                return false;
            // 2) then calculate fling distance
            float dx = ev.getRawX() - motionDown.getRawX();
            float adx = Math.abs(dx);
            float dy = ev.getRawY() - motionDown.getRawY();
            float ady = Math.abs(dy);
            // The larger axis counts: down at x 300 and up at x 120 with y moving 40 gives dist
            // 180, past the 100-pixel default, and done in 200 ms that is 900 px/s, above the
            // speed limit.
            float dist = Math.max(adx, ady);
            if (dist < this.motionDistance) {
                return false;
            }
            // 3) fling velocity...
            float vel = Math.abs(dist) * 1000 / flingTime;
            // check the limitations of speed (if any)
            if (vel < this.motionSpeed) {
                motionPrev = ev;
                return false;
            }
            // Well... Get ready to move
            // 1) Reset the states
            motionDown = null;
            motionPrev = null;
            motionCanceled = true;
            // 2) try to move
            boolean rv = false;
            // Ties count as horizontal; in the example dx is -180, a leftward swipe, so moveRight
            // shows the next child, and a true result intercepts the gesture.
            if (dist == adx) {
                // ---- left/right fling
                if (!flipHorizontal) {
                    // A horizontal fling does nothing while horizontal paging is off, even when
                    // flipVertical is set.
                    return false;
                }
                if (dx < 0)
                    rv = moveRight();
                else
                    rv = moveLeft();
            } else {
                // ---- up/down fling
                if (!flipVertical) {
                    return false;
                }
                if (dy < 0)
                    rv = moveDown();
                else
                    rv = moveUp();
            }
            return rv;
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Cancel drops the stored down event, so the next up is ignored until a new down
            // arrives.
            motionDown = null;
            motionPrev = null;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super still passes the event to children and to onTouchEvent; returning true keeps this
        // view receiving the rest of the gesture.
        super.dispatchTouchEvent(ev);
        return true; // always consume the event
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // reuse the fling detection
        onInterceptTouchEvent(evt);
        return true; // always consume the event
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left/right keys act only with horizontal paging on and up/down only with vertical; the
        // move result is returned, so a key pressed at an end is reported unhandled.
        if (flipHorizontal) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return moveLeft();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return moveRight();
            }
        }
        if (flipVertical) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return moveUp();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return moveDown();
            }
        }
        return false;
    }
}
