/*
 * Wraps a non-cancelable, indeterminate ProgressDialog in a timeout that starts with show(). If
 * the dialog is still up after secondTimeout seconds, the timeout closes it, finishes the host
 * activity unless that activity is exactly DashboardActivity, and then tells the optional
 * LoadingListener. Calling dismiss() first removes the pending timeout, so none of that happens.
 */
package com.fenriro.b55.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.interfaces.LoadingListener;

import timber.log.Timber;

public class MyProgressDialog {
    private final Activity activity;
    private final ProgressDialog progressDialog;
    private final int secondTimeout;
    private final LoadingListener listener;
    /**
     * Created in show(), so it stays null until then; dismiss() checks for that.
     */
    private Handler closeHandler;

    public MyProgressDialog(Activity activity, int messageId, int secondTimeout) {
        progressDialog = new ProgressDialog(activity, R.style.FenriroDialogStyle);
        progressDialog.setMessage(activity.getString(messageId));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        this.activity = activity;
        this.secondTimeout = secondTimeout;
        this.listener = null;
    }

    public MyProgressDialog(Activity activity, int messageId, int secondTimeout, LoadingListener listener) {
        progressDialog = new ProgressDialog(activity, R.style.FenriroDialogStyle);
        progressDialog.setMessage(activity.getString(messageId));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        this.activity = activity;
        this.secondTimeout = secondTimeout;
        this.listener = listener;
    }

    public void show() {
        progressDialog.show();
        // A Handler created this way binds to the calling thread's Looper, so show() must run on a
        // thread that has one, normally the UI thread.
        closeHandler = new Handler();
        // Fires only if the dialog is still showing, so a dialog already dismissed by other means
        // triggers neither finish() nor the listener.
        closeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity == null) {
                        return;
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // equals compares the exact class, so a subclass of DashboardActivity is
                        // still finished.
                        if (!activity.getClass().equals(DashboardActivity.class)) {
                            activity.finish();
                        }
                        if (listener != null) {
                            listener.onLoadingFinished();
                        }
                    }
                } catch (Exception e) {
                    // Errors in the timeout path are logged and swallowed rather than rethrown on
                    // the UI thread.
                    Timber.e("ProgressDialog: " + e.getMessage());
                }
            }

        }, secondTimeout * 1000);
    }

    public void setMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void dismiss() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (closeHandler != null) {
            // Passing null removes every callback on this handler, so a manual dismiss also
            // cancels the timeout, finish() and listener notification.
            closeHandler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isShowing() {
        return progressDialog.isShowing();
    }
}
