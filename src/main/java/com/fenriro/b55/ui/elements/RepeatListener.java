package com.fenriro.b55.ui.elements;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener repeating a click while the view is held: after initialDelay ms the click
 * listener is called, then again every repeatInterval ms until the finger lifts. A short tap is
 * left to the view, so its own click listener still gets it; after a hold that repeated, the
 * release is consumed so no extra click follows.
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialDelay;
    private final int repeatInterval;
    private final View.OnClickListener clickListener;

    private View touchedView;
    private boolean hasRepeated;

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchedView == null) {
                return;
            }
            hasRepeated = true;
            clickListener.onClick(touchedView);
            handler.postDelayed(this, repeatInterval);
        }
    };

    public RepeatListener(int initialDelay, int repeatInterval, View.OnClickListener clickListener) {
        this.initialDelay = initialDelay;
        this.repeatInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(repeatRunnable);
                touchedView = view;
                hasRepeated = false;
                handler.postDelayed(repeatRunnable, initialDelay);
                return false;
            case MotionEvent.ACTION_UP:
                stopRepeating();
                if (hasRepeated) {
                    hasRepeated = false;
                    view.setPressed(false);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                stopRepeating();
                hasRepeated = false;
                return false;
            default:
                return false;
        }
    }

    private void stopRepeating() {
        handler.removeCallbacks(repeatRunnable);
        touchedView = null;
    }
}
