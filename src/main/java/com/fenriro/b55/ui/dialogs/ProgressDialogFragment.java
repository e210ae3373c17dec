/*
 * Shows a frameless dialog with a transparent background: a title, a message, a progress bar, a
 * percentage text and four pulsing images. newInstance stores title, message and the close flag in
 * the arguments Bundle. onCreate reads the flag to set cancelability, and onCreateView reads all
 * three to fill the views. Callers then push updates through setProgress, which posts to the UI
 * thread only while the fragment is visible, and through setCount, which writes a formatted
 * percentage. If shown, the close button dismisses the dialog and forwards the click to the host
 * activity when it implements OnDialogEventListener.
 */
package com.fenriro.b55.ui.dialogs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.elements.ProgressBarView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import timber.log.Timber;

/**
 * Progress dialog with a progress bar view and a percentage count view.
 * Use {@link ProgressDialogFragment#setCount(float)}, {@link ProgressDialogFragment#setProgress(float)} to change progress states.
 */
public class ProgressDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance and the lifecycle methods that read the arguments back.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MSG = "msg";
    private static final String KEY_CLOSE = "close";

    private OnDialogEventListener mDialogEventListener;
    private ProgressBarView mProgressBarView;
    private TextView mCountView;

    /**
     * The public factory always passes false, so dialogs made through it cannot be cancelled and
     * keep the close button hidden.
     */
    public static ProgressDialogFragment newInstance(String title, String message) {
        return newInstance(title, message, false);
    }

    private static ProgressDialogFragment newInstance(String title, String message, boolean close) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MSG, message);
        args.putBoolean(KEY_CLOSE, close);
        // Values go through setArguments rather than fields so they are restored when the fragment
        // manager recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public void setProgress(final float progress) {
        // While the fragment is not visible (not added, hidden or without a window), the update is
        // dropped, not queued. Callers must resend progress once it is visible.
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The fragment may detach between posting and running, so the activity is
                    // checked again on the UI thread.
                    if (getActivity() == null) {
                        return;
                    }
                    if (mProgressBarView != null) {
                        mProgressBarView.setProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Sets the current progress.
     *
     * @param progress The new absolute progress value.
     */
    public void setProgress(final int progress) {
        // Same path as the float overload: dropped when not visible, posted to the UI thread
        // otherwise.
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    if (mProgressBarView != null) {
                        mProgressBarView.setProgress(progress);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so instances have to come from newInstance.
        setCancelable(getArguments().getBoolean(KEY_CLOSE));
        setStyle(STYLE_NO_FRAME, R.style.Fenriro_Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progressdialog, container);
        //Enable transparent background
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The button is made visible and wired only for the close flag; otherwise its visibility
        // is whatever the layout declares.
        if (getArguments().getBoolean(KEY_CLOSE)) {
            Button buttonClose = (Button) view.findViewById(R.id.button_close);
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setOnClickListener(this);
        }

        ((TextView) view.findViewById(R.id.textView_title)).setText(getArguments().getString(KEY_TITLE));
        ((TextView) view.findViewById(R.id.textView_message)).setText(getArguments().getString(KEY_MSG));
        // Kept for setCount, which therefore must not run before this view has been created.
        mCountView = (TextView) view.findViewById(R.id.textView_count);

        mProgressBarView = (ProgressBarView) view.findViewById(R.id.progressBar);
        // Gives the bar a reference back to this fragment.
        mProgressBarView.mParent = this;

        ImageView imageViewA1 = (ImageView) view.findViewById(R.id.imageView_a1);
        final ImageView imageViewA2 = (ImageView) view.findViewById(R.id.imageView_a2);
        final ImageView imageViewA3 = (ImageView) view.findViewById(R.id.imageView_a3);
        final ImageView imageViewA4 = (ImageView) view.findViewById(R.id.imageView_a4);

        //animate
        ValueAnimator animatorA1 = ObjectAnimator.ofFloat(imageViewA1, "alpha", 1f, 0.2f);
        // Each image fades alpha from 1 to 0.2 over 500 ms and repeats forever. The start delays
        // of 0, 125, 250 and 375 ms offset each image by a quarter cycle, so the pulse travels
        // across the four images.
        animatorA1.setRepeatCount(ValueAnimator.INFINITE);
        animatorA1.setDuration(500);
        animatorA1.start();
        ValueAnimator animatorA2 = ObjectAnimator.ofFloat(imageViewA2, "alpha", 1f, 0.2f);
        animatorA2.setRepeatCount(ValueAnimator.INFINITE);
        animatorA2.setStartDelay(125);
        animatorA2.setDuration(500);
        animatorA2.start();
        ValueAnimator animatorA3 = ObjectAnimator.ofFloat(imageViewA3, "alpha", 1f, 0.2f);
        animatorA3.setRepeatCount(ValueAnimator.INFINITE);
        animatorA3.setStartDelay(250);
        animatorA3.setDuration(500);
        animatorA3.start();
        ValueAnimator animatorA4 = ObjectAnimator.ofFloat(imageViewA4, "alpha", 1f, 0.2f);
        animatorA4.setRepeatCount(ValueAnimator.INFINITE);
        animatorA4.setStartDelay(375);
        animatorA4.setDuration(500);
        animatorA4.start();

        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface only causes a warning; the listener
            // stays null and clicks then just dismiss.
            mDialogEventListener = (OnDialogEventListener) activity;
        } catch (ClassCastException e) {
            Timber.w(getActivity() + " should implement OnDialogEventListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the host is notified, so the callback sees it already
        // closing.
        dismiss();
        if (mDialogEventListener != null) {
            mDialogEventListener.onDialogClick(getTag(), v);
        }
    }


    /**
     * Formats with the default locale and exactly two decimals, e.g. 42.5f gives "42.50%" in
     * English and "42,50%" in German. The text is only set when the formatter is a DecimalFormat.
     * Unlike setProgress there is no visibility check or UI-thread post, so the caller must
     * already be on the UI thread.
     */
    public void setCount(float count) {
        NumberFormat formatter = NumberFormat.getInstance();
        if (formatter instanceof DecimalFormat) {
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            mCountView.setText(formatter.format(count) + "%");
        }
    }
}
