/*
 * Checks the About screen's video. Either the play button or turning the phone opens
 * VideoActivity, and the screen returns to About when the video ends.
 */
package com.fenriro.b55.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void playShowsTheVideoFullScreenUntilItEnds() {
        host.launch();
        host.tap("About");
        assertEquals(AboutActivity.class, host.top().getClass());

        host.tap("button_play");
        assertEquals(VideoActivity.class, host.top().getClass());
        // The video address reaches VideoActivity as the intent's data.
        assertEquals("http://app.example/about_racing.mp4", host.top().getIntent().getDataString());
        View container = host.find("container");
        // After 1.5 s the view is expected to hide the system UI in full screen, and a tap on the
        // container brings the bars back.
        host.idle(1500);
        assertTrue((container.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        host.tap("container");
        assertEquals(0, container.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        host.videoEnds();
        assertEquals(AboutActivity.class, host.top().getClass());
        // From About, this button leads on to the welcome screen.
        host.tap("welcome_button_about");
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }

    @Test
    public void turningThePhoneOnItsSideStartsTheVideo() {
        host.launch();
        host.tap("About");
        // Play is not tapped here, so the turn alone must open the video.
        host.turn();
        assertEquals(VideoActivity.class, host.top().getClass());
        host.videoEnds();
        assertEquals(AboutActivity.class, host.top().getClass());
    }
}
