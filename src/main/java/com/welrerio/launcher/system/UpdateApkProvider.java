/*
 * Read-only content provider that serves one file, update/update.apk under the app's external
 * files directory, and reports the Android package archive MIME type. Query, insert, delete and
 * update do nothing.
 */
package com.welrerio.launcher.system;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class UpdateApkProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The URI and mode are ignored: every request opens the same file read-only, and a missing
        // file or any exception returns null.
        try {
            java.io.File dir = new java.io.File(getContext().getExternalFilesDir(null), "update");
            java.io.File f = new java.io.File(dir, "update.apk");
            if (!f.exists()) return null;
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Throwable t) {
            return null;
        }
    }
}
