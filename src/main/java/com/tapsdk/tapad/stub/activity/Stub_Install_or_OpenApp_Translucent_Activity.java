/*
 * Installs an APK for an ad from inside its own translucent activity. getNewIntent packs the file
 * path, the AdInfo and a numeric key for the caller's callback into an intent, and onCreate reads
 * them back. onCreate then finds or adds the headless InstallFragment and starts the install
 * through it. When the result arrives, it passes the result to the caller's callback, if there is
 * one, and finishes. Callbacks wait in a static map between the two steps.
 */
package com.tapsdk.tapad.stub.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tapsdk.tapad.internal.install.InstallFragment;
import com.tapsdk.tapad.internal.install.InstallLauncher;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Translucent activity that installs an ad's APK through an InstallFragment when the caller has no
 * live activity of its own, hands the result to the caller's callback and finishes.
 */
public class Stub_Install_or_OpenApp_Translucent_Activity extends Activity {

    private static final String EXTRA_FILE = "extra_file";
    private static final String EXTRA_AD_INFO = "extra_ad_info";
    private static final String EXTRA_CALLBACK_ID = "extra_callback_id";

    /** Callbacks can't travel in an intent, so the intent carries the key they are kept under. */
    private static final Map<Integer, InstallLauncher.InstallCallback> CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 because incrementAndGet runs before use, so the default 0 read from an intent
     * without the extra never matches a stored callback.
     */
    private static final AtomicInteger NEXT_CALLBACK_ID = new AtomicInteger();

    public static Intent getNewIntent(Context context, File file, AdInfo adInfo, InstallLauncher.InstallCallback callback) {
        int callbackId = NEXT_CALLBACK_ID.incrementAndGet();
        if (callback != null) {
            // A null callback is not stored, so onCreate later gets null for this id and only
            // finishes.
            CALLBACKS.put(callbackId, callback);
        }
        return new Intent(context, Stub_Install_or_OpenApp_Translucent_Activity.class)
                .putExtra(EXTRA_FILE, file == null ? null : file.getAbsolutePath())
                .putExtra(EXTRA_AD_INFO, adInfo)
                .putExtra(EXTRA_CALLBACK_ID, callbackId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String path = intent.getStringExtra(EXTRA_FILE);
        // remove takes the callback out so the static map doesn't keep it. If the activity is
        // created again from the same intent, the second onCreate gets null.
        final InstallLauncher.InstallCallback callback = CALLBACKS.remove(intent.getIntExtra(EXTRA_CALLBACK_ID, 0));

        FragmentManager manager = getFragmentManager();
        // Looks up by tag first, so an InstallFragment the manager already holds is reused rather
        // than added twice.
        InstallFragment installFragment = (InstallFragment) manager.findFragmentByTag(InstallFragment.FRAGMENT_TAG);
        if (installFragment == null) {
            installFragment = new InstallFragment();
            // commitNow adds the fragment synchronously, so it is attached before startInstall is
            // called on the next line.
            manager.beginTransaction().add(installFragment, InstallFragment.FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        installFragment.startInstall(new InstallLauncher.InstallCallback() {
            @Override
            public void onResult(boolean success) {
                if (callback != null) {
                    callback.onResult(success);
                }
                // Finishes after the result whether it is success or failure.
                finish();
            }
        }, path == null ? null : new File(path), intent.<AdInfo>getParcelableExtra(EXTRA_AD_INFO));
    }
}
