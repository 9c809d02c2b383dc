package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.internal.install.InstallFileProvider;

import java.io.File;
import java.io.IOException;

public class ContentUriUtils {

    /**
     * A content URI that the SDK's file provider serves; a file URI without a context (below
     * Android N). A file outside the provider's folders throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, File file) throws IOException {
        // Without a context there is no package name to build the authority from, so this falls
        // back to a plain file URI.
        if (context == null) {
            return Uri.fromFile(file);
        }
        // The authority is the app's package name plus the provider suffix, so every host app gets
        // its own authority.
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + InstallFileProvider.AUTHORITY_SUFFIX)
                .path(InstallFileProvider.servedPath(context, file)).build();
    }

    /**
     * The read grant lets the installer open the content URI, and the MIME type marks the data as
     * an APK.
     */
    public static Intent getInstallIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
