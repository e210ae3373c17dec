package com.fenriro.b55.utils;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status bar, navigation bar) through the anchor view's system UI
 * visibility flags, and reports each change to an OnVisibilityChangeListener.
 */
public class SystemUiHider {

    /**
     * Bits of the flags given to getInstance: 2 hides the status bar, 4 (with 2) also the
     * navigation bar. VideoActivity passes 6.
     */
    private static final int FLAG_FULLSCREEN = 0x2;
    private static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private final Activity activity;
    private final View anchorView;
    private int showFlags;
    private int hideFlags;
    /**
     * The visibility bit whose absence means the system UI is shown again.
     */
    private int testFlags;
    private boolean visible = true;
    private OnVisibilityChangeListener onVisibilityChangeListener;

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(activity, anchorView, flags);
    }

    private SystemUiHider(Activity activity, View anchorView, int flags) {
        this.activity = activity;
        this.anchorView = anchorView;

        showFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        testFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if ((flags & FLAG_FULLSCREEN) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            testFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((flags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            testFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Lays the content out as if the system UI were hidden, and follows the system's own changes
     * (a touch brings the bars back while the navigation is hidden).
     */
    public void setup() {
        anchorView.setSystemUiVisibility(showFlags);
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                setVisible((vis & testFlags) == 0);
            }
        });
    }

    public void hide() {
        if (activity.isFinishing()) {
            return;
        }
        anchorView.setSystemUiVisibility(hideFlags);
        setVisible(false);
    }

    public void toggle() {
        if (visible) {
            hide();
        } else {
            anchorView.setSystemUiVisibility(showFlags);
            setVisible(true);
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        onVisibilityChangeListener = listener;
    }

    /**
     * Reports only real changes, whether they come from hide/toggle or from the system.
     */
    private void setVisible(boolean isVisible) {
        if (visible == isVisible) {
            return;
        }
        visible = isVisible;
        if (onVisibilityChangeListener != null) {
            onVisibilityChangeListener.onVisibilityChange(isVisible);
        }
    }
}
