/*
 * Dialog with a title and message given either as resource ids or as plain strings, a close image
 * button, and ok and cancel buttons the caller configures. setPositiveButton and setNegativeButton
 * store text and listener in fields that onCreateView applies, and when the dialog is already
 * visible they also update the live button. The close button dismisses the dialog and forwards the
 * click to the host activity if it implements OnDialogEventListener. Both public factories make
 * the dialog cancelable.
 */
package com.fenriro.b55.ui.dialogs;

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
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenriro.b55.R;

import timber.log.Timber;

/**
 * A dialog with title and message and custom buttons
 * Use {@link SimpleDialogFragment#setPositiveButton(String, android.view.View.OnClickListener)},
 * {@link SimpleDialogFragment#setNegativeButton(String, android.view.View.OnClickListener)} to apply Button actions
 */
public class SimpleDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Resource ids and plain strings use separate keys so onCreateView can tell which form was
     * supplied.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MSG = "msg";
    private static final String KEY_TITLE_S = "title_s";
    private static final String KEY_MSG_S = "msg_s";
    private static final String KEY_CLOSE = "close";

    private OnDialogEventListener mDialogEventListener;

    private Button mOkButton;
    private Button mCancelButton;
    private String mTextOkButton;
    private String mTextCancelButton;
    private View.OnClickListener mOnOkClickListener;
    private View.OnClickListener mOnCancelClickListener;

    /**
     * Resource-id form, always cancelable.
     */
    public static SimpleDialogFragment newInstance(int title, int msg) {
        return newInstance(title, msg, true);
    }

    /**
     * Plain-string form, always cancelable.
     */
    public static SimpleDialogFragment newInstance(String title, String msg) {
        return newInstance(title, msg, true);
    }

    private static SimpleDialogFragment newInstance(int title, int msg, boolean close) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MSG, msg);
        args.putBoolean(KEY_CLOSE, close);
        fragment.setArguments(args);
        return fragment;
    }

    private static SimpleDialogFragment newInstance(String title, String msg, boolean close) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE_S, title);
        args.putString(KEY_MSG_S, msg);
        args.putBoolean(KEY_CLOSE, close);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so instances have to come from a newInstance factory.
        setCancelable(getArguments().getBoolean(KEY_CLOSE));
        setStyle(STYLE_NO_FRAME, R.style.Fenriro_Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog, container);
        //Enable transparent background
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleTextView = (TextView) view.findViewById(R.id.textView_title);
        // getInt returns 0 for a missing key, so a string-built dialog falls through to
        // KEY_TITLE_S. For example, newInstance("Error", "...") leaves titleId at 0 and shows
        // "Error".
        int titleId = getArguments().getInt(KEY_TITLE);
        if (titleId == 0) {
            titleTextView.setText(getArguments().getString(KEY_TITLE_S));
        } else {
            titleTextView.setText(titleId);
        }

        TextView messageTextView = (TextView) view.findViewById(R.id.textView_message);
        // Same fallback as the title: a message id of 0 selects the string stored under KEY_MSG_S.
        int msgId = getArguments().getInt(KEY_MSG);
        if (msgId == 0) {
            messageTextView.setText(getArguments().getString(KEY_MSG_S));
        } else {
            messageTextView.setText(msgId);
        }


        ImageButton buttonClose = (ImageButton) view.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(this);

        mOkButton = (Button) view.findViewById(R.id.button_ok);
        mCancelButton = (Button) view.findViewById(R.id.button_cancel);

        // Applies configuration stored before the view existed. If a setter was never called, the
        // text and listener are null and the button's container keeps its layout visibility.
        setButton(mOkButton, mTextOkButton, mOnOkClickListener);
        setButton(mCancelButton, mTextCancelButton, mOnCancelClickListener);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only logged; the close button then just dismisses.
            mDialogEventListener = (OnDialogEventListener) activity;
        } catch (ClassCastException e) {
            Timber.w(getClass().getSimpleName() + ": Parent activity should implement OnDialogEventListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the host is notified of the close click.
        dismiss();
        if (mDialogEventListener != null) {
            mDialogEventListener.onDialogClick(getTag(), v);
        }
    }

    /**
     * Fluent setter, so it can be chained after newInstance. The values are stored for
     * onCreateView and applied immediately only while visible. The given listener replaces any
     * click handling, so it must dismiss the dialog itself if needed.
     */
    public SimpleDialogFragment setPositiveButton(String text, final View.OnClickListener onClickListener) {
        this.mTextOkButton = text;
        this.mOnOkClickListener = onClickListener;
        if (isVisible()) {
            setButton(mOkButton, text, onClickListener);
        }
        return this;
    }

    /**
     * Same storage and live-update rules as setPositiveButton, for the cancel button.
     */
    public SimpleDialogFragment setNegativeButton(String text, final View.OnClickListener onClickListener) {
        this.mTextCancelButton = text;
        this.mOnCancelClickListener = onClickListener;
        if (isVisible()) {
            setButton(mCancelButton, text, onClickListener);
        }
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener onClickListener) {
        // The button is null before onCreateView has run; the stored fields cover that case.
        if (button == null) {
            return;
        }
        // The listener is set even when null, which removes any earlier handler from the button.
        button.setOnClickListener(onClickListener);
        button.setText(text);
        // A null text leaves the button's parent container as the layout declares it; non-null
        // text reveals it. The parent must be a ViewGroup for this cast.
        if (text != null) {
            ((ViewGroup) button.getParent()).setVisibility(View.VISIBLE);
        }
    }
}
