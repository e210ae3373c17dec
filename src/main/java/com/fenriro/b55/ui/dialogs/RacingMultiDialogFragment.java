/*
 * Dialog whose title and message are string resource ids, with a close image button and an
 * optional row of borderless buttons built at runtime from an array of string ids. A generated
 * button reports its zero-based array position through onButtonClicked; the close button reports
 * onDialogCanceled. Both dismiss first. The host context must implement
 * OnFragmentInteractionListener or attaching throws, and the listener reference is cleared on
 * detach.
 */
package com.fenriro.b55.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenriro.b55.R;

public class RacingMultiDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MSG = "msg";
    private static final String KEY_CLOSE = "close";
    private static final String KEY_BUTTONS = "buttons";

    private OnFragmentInteractionListener mListener;

    /**
     * Shorthand with no extra buttons and a cancelable dialog.
     */
    public static RacingMultiDialogFragment newInstance(int title, int msg) {
        return newInstance(title, msg, null, true);
    }

    /**
     * buttonTitleIds may be null. Its order fixes the indexes later reported to onButtonClicked.
     */
    public static RacingMultiDialogFragment newInstance(int title, int msg, int[] buttonTitleIds, boolean cancelable) {
        RacingMultiDialogFragment fragment = new RacingMultiDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MSG, msg);
        args.putBoolean(KEY_CLOSE, cancelable);
        args.putIntArray(KEY_BUTTONS, buttonTitleIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the cancelable setting keeps the DialogFragment default.
        if (getArguments()!=null) {
            setCancelable(getArguments().getBoolean(KEY_CLOSE));
        }
        setStyle(STYLE_NO_FRAME, R.style.Fenriro_Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_racing_multi_dialog, container);
        //Enable transparent background
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) view.findViewById(R.id.textView_title)).setText(getArguments().getInt(KEY_TITLE));
        ((TextView) view.findViewById(R.id.textView_message)).setText(getArguments().getInt(KEY_MSG));


        // Always wired, so closing always reaches onDialogCanceled through onClick.
        ImageButton buttonClose = (ImageButton) view.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(this);

        int[] buttons = getArguments().getIntArray(KEY_BUTTONS);

        // A null or empty array leaves the button row as the layout declares it.
        if (buttons != null && buttons.length > 0) {
            LinearLayout layoutButtons = (LinearLayout) view.findViewById(R.id.layout_buttons);
            layoutButtons.setVisibility(View.VISIBLE);

            // The font is loaded once per view creation and shared by every generated button.
            final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf");

            for (int i = 0; i < buttons.length; i++) {
                // The context is wrapped with FenriroBorderlessButton so buttons created in code
                // take that style.
                Button button = new Button(new ContextThemeWrapper(getContext(), R.style
                        .FenriroBorderlessButton), null, R.style.FenriroBorderlessButton);
                button.setText(buttons[i]);
                button.setTypeface(typeface);
                layoutButtons.addView(button);
                // The listener captures a final copy of the loop index; with three ids, tapping
                // the third button reports 2.
                final int buttonIndex = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonPressed(buttonIndex);
                    }
                });
            }
        }
        
        return view;
    }

    /**
     * Also callable directly; it closes the dialog exactly as a tap on generated button
     * buttonIndex would.
     */
    public void onButtonPressed(int buttonIndex) {
        dismiss();
        if (mListener != null) {
            mListener.onButtonClicked(buttonIndex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Unlike the other dialogs, which only log, a missing interface fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached context; the null checks in both click paths
        // depend on this.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Handles the close image button only; generated buttons use their own listeners.
        dismiss();
        if (mListener != null) {
            mListener.onDialogCanceled();
        }
    }

    /**
     * Implemented by the host context to learn which generated button was pressed or that the
     * dialog was closed.
     */
    public interface OnFragmentInteractionListener {
        void onButtonClicked(int buttonIndex);

        void onDialogCanceled();
    }
}
