/*
 * A composite button that shows a label, an icon and four separators, and reports clicks to one
 * stored listener from both touch and key events. Text, icon and enabled state come from XML
 * attributes, and setEnabled repaints colours, icon tint and separator visibility, so it needs the
 * child views that init looks up. startAnimation dims a caller-supplied overlay, makes it swallow
 * touches and spins the icon. stopAnimation undoes this and disables the button. If stopAnimation
 * has not run within ten seconds, a delayed runnable calls it itself, re-enables the button and
 * shows a connection error.
 */
package com.fenriro.b55.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.utils.Utils;

import timber.log.Timber;

public class SynchronizeButton extends RelativeLayout {

    private Context context;
    private ImageView synchronizeImageView;
    private TextView synchronizeTextView;
    /**
     * Stored here instead of being passed to the base class, so only dispatchTouchEvent and
     * dispatchKeyEvent call it.
     */
    private OnClickListener listener;
    /**
     * The view's bounds in parent coordinates, captured on each ACTION_DOWN and later used to
     * check whether the finger was released inside the button.
     */
    private Rect targetRect;
    /**
     * Holds the pending ten-second timeout so that stopAnimation can cancel it.
     */
    private Handler closeHandler;
    private View separator1;
    private View separator2;
    private View separator3;
    private View separator4;

    public SynchronizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SynchronizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SynchronizeButton(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {

        this.context = context;

        // Inflated without a parent and added as the child of this layout once the attributes have
        // been applied.
        View rootView = inflate(getContext(), R.layout.button_synchronization, null);
        synchronizeTextView = (TextView) rootView.findViewById(R.id.button_synchronization_textview);
        synchronizeImageView = (ImageView) rootView.findViewById(R.id.button_synchronization_imageview);
        separator1 = rootView.findViewById(R.id.synchronize_separator_1);
        separator2 = rootView.findViewById(R.id.synchronize_separator_2);
        separator3 = rootView.findViewById(R.id.synchronize_separator_3);
        separator4 = rootView.findViewById(R.id.synchronize_separator_4);

        // Enabled defaults to true when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SynchronizeButton, 0, 0);

        synchronizeTextView.setText(typedArray.getString(R.styleable.SynchronizeButton_android_text));
        synchronizeImageView.setImageDrawable(typedArray.getDrawable(R.styleable.SynchronizeButton_android_src));

        // Goes through the overridden setEnabled, which needs the text, image and separator fields
        // found above; without the attribute the button starts enabled.
        setEnabled(typedArray.getBoolean(R.styleable.SynchronizeButton_android_enabled, true));

        // The attribute values have all been read, so the array can be released.
        typedArray.recycle();
        addView(rootView);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {

        // While disabled the event is reported as unhandled and never reaches the children, so
        // nothing inside reacts.
        if (!isEnabled())
            return false;

        // On ACTION_UP the touch position, which is relative to this view, is shifted by left and
        // top into parent coordinates and checked against the rectangle. Example: bounds
        // (100,50)-(300,120) and a release at x=150, y=30 give (250,80), which lies inside, so the
        // listener fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            targetRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        } else if (event.getAction() == MotionEvent.ACTION_UP)
            if (listener != null)
                if (targetRect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
                    listener.onClick(this);

        // The event still goes to the base class, so the children keep their normal touch
        // handling.
        return super.dispatchTouchEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts only to key release of the D-pad centre or Enter key, so one press gives one
        // click; key-down events just pass through.
        if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (listener != null && isEnabled())
                listener.onClick(this);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Keeps the listener only in this class's field, without registering it with the base View.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void startAnimation(final FrameLayout loadingOverlay) {

        // Besides dimming, the 0.7 alpha acts as the marker that stopAnimation checks before it
        // resets anything.
        loadingOverlay.setAlpha(0.7F);
        // A listener that always returns true consumes every touch on the overlay, which blocks
        // the views underneath while syncing.
        loadingOverlay.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Turns from 0 to 359 degrees about the icon's centre, once every 500 ms and without end;
        // the linear interpolator keeps the speed even.
        RotateAnimation rotateAnimation = new RotateAnimation(0F, 359F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

        rotateAnimation.setDuration(500L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(getContext(), android.R.anim.linear_interpolator);
        synchronizeImageView.startAnimation(rotateAnimation);

        closeHandler = new Handler();
        closeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // An attached animation means stopAnimation has not cleared it yet, so the
                    // timeout applies. stopAnimation also removes this runnable from the handler.
                    if (synchronizeImageView.getAnimation() != null) {
                        stopAnimation(loadingOverlay);
                        // stopAnimation leaves the button disabled, so it is enabled again here to
                        // let the user retry after the error message.
                        setEnabled(true);
                        Utils.displayConnectionErrorMessage(context);
                    }
                } catch (Exception e) {
                    // Any failure in the timeout path is only logged and does not propagate out of
                    // the handler.
                    Timber.e("SynchronizeButton: " + e.getMessage());
                }
            }
        }, 10000L);
    }

    public void stopAnimation(FrameLayout loadingOverlay) {
        // Acts only on an overlay that startAnimation has dimmed, so repeated calls, or a call
        // after the timeout already fired, do nothing.
        if (loadingOverlay.getAlpha() == 0.7F) {
            loadingOverlay.setAlpha(0F);
            loadingOverlay.setOnTouchListener(null);
            synchronizeImageView.clearAnimation();

            if (closeHandler != null)
                closeHandler.removeCallbacksAndMessages(null);

            // After a normal stop the button stays disabled. Only the timeout path enables it
            // again.
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled uses the main text and background colours; disabled uses gray text and icon tint
        // on a dark gray background and hides all four separators.
        synchronizeTextView.setTextColor(ContextCompat.getColor(context, enabled ? R.color.main_text_color : R.color.gray));
        Utils.tintImageView(context, synchronizeImageView, enabled ? R.color.main_text_color : R.color.gray);
        setBackgroundColor(ContextCompat.getColor(context, enabled ? R.color.main_color : R.color.gray_dark));
        separator1.setVisibility(enabled ? View.VISIBLE : View.GONE);
        separator2.setVisibility(enabled ? View.VISIBLE : View.GONE);
        separator3.setVisibility(enabled ? View.VISIBLE : View.GONE);
        separator4.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Called last so the base enabled flag changes only after the visuals have been updated.
        super.setEnabled(enabled);
    }
}
