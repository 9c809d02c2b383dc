package com.umeng.weixin.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the share SDK's WeChat callback activity, which is not served: it takes the
 * callback intent it is started with (or a new one while open), logs it and finishes.
 */
public class WXCallbackActivity extends Activity {

    private static final String TAG = "WXCallbackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        Log.d(TAG, "callback: " + intent);
        finish();
    }
}
