/*
 * Hands a downloaded update package to the system installer: only content URIs of the form
 * <code>.apk, served read-only from UpdateCleanup.directory.
 */
package com.syritix.helm.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class UpdateProvider extends ContentProvider {
    private static final String AUTHORITY = "com.syritix.helm.preview.updates";

    static Uri uri(long code) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(code + ".apk").build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // Only read mode and a single segment named like UpdateCleanup.clean's kept files: a first
        // digit 1 to 9, at most ten digits, then ".apk". The pattern allows no slash or dot
        // segment, so the file stays inside the updates folder.
        if (!"r".equals(mode) || !AUTHORITY.equals(uri.getAuthority()) || path.size() != 1
            || !path.get(0).matches("[1-9][0-9]{0,9}\\.apk")) throw new FileNotFoundException();
        File apk = new File(UpdateCleanup.directory(getContext()), path.get(0));
        // A package that is not there makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Same type for every URI, even one openFile would refuse.
        return "application/vnd.android.package-archive";
    }

    /**
     * query, insert, delete and update do nothing, so openFile is the only way content leaves this
     * provider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
