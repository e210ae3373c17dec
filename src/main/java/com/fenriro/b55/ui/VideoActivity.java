package com.fenriro.b55.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenriro.b55.R;
import com.fenriro.b55.utils.SystemUiHider;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Full screen activity used to display the videos to the user
 * 
 */
public class VideoActivity extends AppCompatActivity {
	
	/**
	 * After the system UI is shown, it is hidden again AUTO_HIDE_DELAY_MILLIS (3000 ms) later.
	 */
	private static final boolean AUTO_HIDE = true;
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	private static final boolean TOGGLE_ON_CLICK = true;
	private static final int HIDER_FLAGS = 6;
	private SystemUiHider mSystemUiHider;
	private final Handler mHideHandler = new Handler();
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		
		Uri uri = getIntent().getData();
		
		// The video fragment is added only on first creation and only when the intent carries a
		// URI. Without one the screen stays empty.
		if (savedInstanceState == null && uri != null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, PlaceholderFragment.newFragment(uri)).commit();
		}

		// The container is both the view SystemUiHider controls and the tap target for toggling
		// it.
		final View controlsView = findViewById(R.id.container);

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		mSystemUiHider = SystemUiHider.getInstance(this, controlsView, HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			@Override
			public void onVisibilityChange(boolean visible) {
				if (visible && AUTO_HIDE) {
					// Schedule a hide().
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});

		// Set up the user interaction to manually show or hide the system UI.
		controlsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TOGGLE_ON_CLICK) {
					mSystemUiHider.toggle();
				}
			}
		});
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The first hide is scheduled 1000 ms after the views are set up.
		delayedHide(1000);
	}	

	/**
	 * Hide the system UI after the specified delay
	 * 
	 * @param delayMillis
	 *            the delay in millisecond before hiding the system UI
	 */
	private void delayedHide(int delayMillis) {
		// Pending hides are removed first, so only the latest delay counts and each new show
		// restarts the countdown.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
	
	/**
	 * A placeholder fragment containing a simple VideoView.
	 */
	public static class PlaceholderFragment extends Fragment {
		
		/**
		 * Instantiate the fragment
		 * 
		 * @param uri
		 *            the video uri
		 * @return the fragment created
		 */
		public static PlaceholderFragment newFragment(Uri uri) {
			PlaceholderFragment f = new PlaceholderFragment();
			Bundle args = new Bundle();
			// The URI goes in the arguments so it is still there when the system recreates the
			// fragment.
			args.putParcelable("URI", uri);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_video, container, false);
			
			// Get the video view
			VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
			videoView.setVideoURI((Uri) getArguments().getParcelable("URI"));
			// Keeps the screen on during playback.
			videoView.setKeepScreenOn(true);
			videoView.setMediaController(new MediaController(getActivity()));
			videoView.requestFocus();
			videoView.start();
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The activity closes when the video ends.
					getActivity().finish();
				}
			});
			
			return rootView;
		}
	}
}
