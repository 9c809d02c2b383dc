/*
 * Checks FacebookShare.ShareUrl on an emulated device. With the expected share app registered, it
 * must start a chooser that wraps a text/plain SEND intent aimed at that app's package and
 * carrying the URL. With only another SEND app present, it must start nothing. Each test builds a
 * fresh activity and stores it in UnityPlayer.currentActivity before sharing.
 */
package com.welmetia.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void sharesUrlThroughChooserForFacebookApp() {
        // An unrelated app that also takes text/plain SEND is added first, so the test shows the
        // share names one package rather than going to whichever app resolves.
        Example.installSendApp(activity, "org.example.notes");
        Example.installSendApp(activity, "com.facebook.katana");

        FacebookShare.ShareUrl("https://snake.example/score/42");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("text/plain", share.getType());
        assertEquals("https://snake.example/score/42", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startsNothingWithoutFacebookApp() {
        Example.installSendApp(activity, "org.example.notes");

        FacebookShare.ShareUrl("https://snake.example/score/42");

        // null means no activity was started, not even a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
