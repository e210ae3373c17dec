/*
 * Shows a full-screen about page whose fragment either closes the screen or plays a remote video
 * in VideoActivity. The video also starts when the device is turned from upright to landscape. The
 * orientation listener is created in onResume and disabled and dropped in onPause, so sensor
 * readings are acted on only while the screen is in front. When offline, the play button shows a
 * dismissible network-error dialog instead of launching the video.
 */
package com.fenriro.b55.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenriro.b55.R;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AboutActivity extends AppCompatActivity {

    private static final String VIDEO_URL = "http://app.example/about_racing.mp4";
    private OrientationEventListener mOrientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        // Runs only on a fresh start: after a configuration change the fragment manager restores
        // the fragment itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            // Dropping the listener lets onResume build a new one, which starts with its isReset
            // flag false again.
            mOrientationEventListener = null;
        }

        // The exit animation is applied only when the activity is really closing, not when
        // VideoActivity merely covers it.
        if (isFinishing()) {
            overridePendingTransition(R.anim.fade_in, R.anim.custom_slide_out_bottom);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rotating to landscape after having been in portrait starts the video
        mOrientationEventListener = new OrientationEventListener(this) {
            // This flag belongs to one listener and is set back to false once the video starts, so
            // each start needs an upright reading before landscape.
            boolean isReset = false;

            @Override
            public void onOrientationChanged(int orientation) {

                // Readings are degrees clockwise from the device's natural orientation; anything
                // within 30 degrees of 0/360 counts as upright and arms the trigger.
                if( orientation > 330 || orientation < 30 ) {
                    isReset = true;
                }

                if( isReset ) {
                    // Two landscape bands of 40 degrees around 270 and 90: a reading of 280 starts
                    // the video, 240 does not. && binds tighter than ||, so each band is checked
                    // as a pair.
                    if (orientation > 250 &&
                            orientation < 290
                            || (orientation > 70 && orientation < 110)) {

                        final Intent intent = new Intent(AboutActivity.this, VideoActivity.class);
                        intent.setData(Uri.parse(VIDEO_URL));
                        AboutActivity.this.startActivity(intent);
                        // Readings that come before onPause must not start the video again.
                        isReset = false;
                    }
                }
            }
        };


        // No readings arrive until the listener is enabled.
        mOrientationEventListener.enable();
    }


    @Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to the views this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.fragment_about, container, false);
            ((Button) rootView.findViewById(R.id.welcome_button_about)).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Closing here goes through onPause with isFinishing true, so the slide-out
                    // animation runs.
                    getActivity().finish();
                }
            });

            ((Button) rootView.findViewById(R.id.button_play)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Connectivity is checked first because the video is loaded from a remote URL.
					if (!Utils.isOnline(getActivity())) {
						final SimpleDialogFragment dfuDialog = SimpleDialogFragment.newInstance(
								getString(R.string.dfu_update_error_network_title),
								getString(R.string.dfu_update_error_network_message));
						dfuDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener() {
							@Override public void onClick(View v) {
								dfuDialog.dismiss();
							}
						});
						dfuDialog.show(getFragmentManager(), null);
					} else {
						final Intent intent = new Intent(getActivity(), VideoActivity.class);
						intent.setData(Uri.parse(VIDEO_URL));
						startActivity(intent);
					}
                }
            });

            return rootView;
        }
    }
}
