/*
 * Content provider used only as an early startup hook. Android creates providers before
 * Application.onCreate, so SdkInitializer starts here first. It serves no data: query, getType and
 * insert return null, and delete and update return 0.
 */
package com.lorrafen.modules;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ModulesInitializer extends ContentProvider {

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            SdkInitializer.initialize(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
