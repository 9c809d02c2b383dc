/*
 * Checks that WXEntryActivity, started with a callback intent whose _wxapi_command_type extra is
 * 2, has finished itself by the end of setup.
 */
package com.welmetia.snake.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void finishesOnCallbackIntent() {
        Intent callback = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 2);

        // setup runs create, start and resume, so the activity may finish in any of them and still
        // pass.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get();

        assertTrue(activity.isFinishing());
    }
}
