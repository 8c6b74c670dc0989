/*
 * Turns a content, file or document Uri into a filesystem path, returning null when it cannot.
 * Plain content Uris, and all Uris before KitKat, are looked up in the provider's _data column
 * through getDataColumn, while file Uris use their own path. Document Uris are handled by provider
 * authority. External storage ids map onto the primary storage root, downloads ids are looked up
 * by number, and media ids are matched against the MediaStore table for their type.
 */
package com.huawei.perrier.ota.base.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathResolver {
    public static String getPathFromUri(Context context, Uri uri) {
        String path = null;
        // On pre-KitKat devices the document branches are skipped entirely. Other schemes, such as
        // http, leave the path null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                path = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        } else if (isExternalStorageDocument(uri)) {
            // A document id has the form type:relative path, so primary:Download/a.bin becomes
            // <external storage>/Download/a.bin. A non-primary volume yields null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            if ("primary".equalsIgnoreCase(type)) {
                path = Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (isDownloadsDocument(uri)) {
            try {
                // Only a numeric document id works. A non-numeric id throws NumberFormatException,
                // which is caught so the method shows a toast and returns null.
                long id = Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue();
                path = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id), null, null);
            } catch (Exception e) {
                ToastUtils.showShort("请将文件放在文件管理器下，不支持DownloadsProvider");
                return null;
            }
        } else if (isMediaDocument(uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            // Types other than image, video or audio fall back to the images table.
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // The part after the colon is bound to the _id=? selection, so image:42 queries the
            // images row whose _id is 42.
            String[] selectionArgs = {split[1]};
            if (contentUri != null) {
                path = getDataColumn(context, contentUri, "_id=?", selectionArgs);
            }
        }
        return path;
    }

    /**
     * Queries only the _data column and returns its value from the first row, or null when the
     * cursor is null or empty. Every path closes the cursor. Any Exception, including a missing
     * _data column, shows a toast and yields null, while other Throwables are rethrown after
     * closing.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String value = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                if (cursor != null) {
                    cursor.close();
                }
                return value;
            } else if (cursor != null) {
                cursor.close();
                return null;
            } else {
                return null;
            }
        } catch (Exception e) {
            ToastUtils.showLong("didn't have fileChooser!");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Matches the system provider authority with equals, so a Uri with a null authority gives
     * false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
