/*
 * Maps a content URI's path to a file and opens it read-only, after servedPath checks that the
 * file's real location lies inside the app's internal or external cache or files folder; every URI
 * reports the APK type, and the provider takes no queries, inserts, deletes or updates.
 */
package com.tapsdk.tapad.internal.install;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the SDK's downloaded APKs read-only to the system installer, by content URI: only files
 * under the app's own cache and files folders.
 */
public class InstallFileProvider extends ContentProvider {

    public static final String AUTHORITY_SUFFIX = ".tapad.fileprovider";

    /** The file's canonical path, if it lies under one of the app's folders that are served. */
    public static String servedPath(Context context, File file) throws IOException {
        // Resolving '..' and symbolic links first means the prefix test compares the file's real
        // location.
        String path = file.getCanonicalPath();
        for (File root : new File[]{context.getCacheDir(), context.getFilesDir(),
                context.getExternalCacheDir(), context.getExternalFilesDir(null)}) {
            // A root that doesn't exist, such as an external folder with no storage mounted, is
            // null and skipped; the added separator stops a sibling like cache2 from matching
            // cache.
            if (root != null && path.startsWith(root.getCanonicalPath() + File.separator)) {
                return path;
            }
        }
        throw new IllegalArgumentException("not served: " + path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = new File(servedPath(getContext(), new File(uri.getPath())));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | IllegalArgumentException e) {
            // Both failures become the one exception type openFile may throw.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
