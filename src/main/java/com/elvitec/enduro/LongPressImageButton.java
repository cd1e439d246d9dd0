/*
 * Image view that fires performLongClick only after a finger stays down for 2000 ms without
 * drifting beyond the slop. Down selects the view, starts the tick vibration, disables the views
 * given to setOtherViews and posts a delayed check; moving past the slop, or releasing, stops the
 * vibration and blocks that check.
 */
package com.elvitec.enduro;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LongPressImageButton extends AppCompatImageView {

    /**
     * Per-axis drift limit, in pixels, from the down point.
     */
    private static final int TOUCH_SLOP = 80; // 灵敏度

    private int mLastMotionX, mLastMotionY;

    private int mCounter;
    private boolean isReleased; //是否松手
    private boolean isMoved;

    /**
     * Each down posts one check, and only the check that brings mCounter to 0 fires. Example: down
     * at 0 ms, up at 500 ms and down again at 1000 ms leave a count of 2. The check at 2000 ms
     * drops it to 1 and does nothing. The check at 3000 ms fires only if the finger is still down
     * and unmoved.
     */
    private Runnable mLongPressRunnable = () -> {
        // 这里是2000ms过去后要执行的代码
        mCounter--;
        if (mCounter <= 0 && !isReleased && !LongPressImageButton.this.isMoved) {
            performLongClick();
        }
    };

    List<View> otherViews = new ArrayList<>();

    public void setOtherViews(List<View> views) {
        this.otherViews = views;
    }

    public LongPressImageButton(Context context) {
        super(context);
    }

    public LongPressImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LongPressImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return true;
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                mCounter += 1;
                isReleased = false;
                this.isMoved = false;
                setSelected(true);
                postDelayed(mLongPressRunnable, 2000L);
                VibrateManager.INSTANCE.startTicktock();
                for (View v : otherViews) {
                    v.setEnabled(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.isMoved && (Math.abs(this.mLastMotionX - x) > TOUCH_SLOP || Math.abs(this.mLastMotionY - y) > TOUCH_SLOP)) {
                    this.isMoved = true;
                    VibrateManager.INSTANCE.stopTicktock();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setSelected(false);
                isReleased = true;
                VibrateManager.INSTANCE.stopTicktock();
                break;
        }
        // Always consuming the event without calling super skips the normal touch and click
        // handling.
        return true;
    }
}
