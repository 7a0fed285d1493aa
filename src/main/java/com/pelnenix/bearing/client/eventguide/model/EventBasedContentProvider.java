/*
 * Stores rows that belong to one event in one shared SQLite database and serves them through the
 * standard ContentProvider calls. Each URI carries the event oid as its first path segment and the
 * row path second, and an optional third segment names one row by its oid. select and selectArgs
 * turn those segments into a where clause and arguments in matching order. query, update and
 * delete join these with the caller's own selection. Changes notify observers of the request URI,
 * and subclasses supply the table name and may replace the oid column.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.util.db.database.SchemaOpenHelper;

import java.util.List;

/**
 * ContentProvider for rows that belong to one event. URIs are
 * content://&lt;authority&gt;/&lt;eventOid&gt;/&lt;path&gt;, optionally followed by a row's oid.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    /**
     * Ties each row to its event; insert fills it from the URI and overwrites any value the caller
     * put in.
     */
    private static final String EVENT_OID_COLUMN = "event_oid";

    /**
     * The tables of all event-based providers, in one database.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE http_retry (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT NOT NULL, "
                    + "oid TEXT NOT NULL UNIQUE, url TEXT NOT NULL, method TEXT, body TEXT)"
    };

    /**
     * Created in onCreate; every other call assumes onCreate has already run.
     */
    private SQLiteOpenHelper openHelper;

    public static Uri.Builder getUri(@NonNull String authority, @NonNull String eventOid, @NonNull String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(eventOid).appendPath(path);
    }

    public abstract String getTableName();

    public String getOidColumn() {
        return "oid";
    }

    @Override
    public boolean onCreate() {
        // Every subclass opens the same event.db with the same SCHEMA, so a subclass's table has
        // to be among those statements.
        openHelper = new SchemaOpenHelper(getContext(), "event.db", SCHEMA);
        return true;
    }

    /**
     * Keeps the selection to the URI's event, and to the URI's row when it ends in an oid.
     */
    private String select(Uri uri, String selection) {
        String where = EVENT_OID_COLUMN + " = ?";
        // A third segment means the URI ends in a row's oid, so the row key is added; its argument
        // comes second in selectArgs.
        if (uri.getPathSegments().size() > 2) {
            where += " AND " + getOidColumn() + " = ?";
        }
        // concatenateWhere wraps each part in parentheses and joins them with AND, so the caller's
        // selection can only narrow the URI's scope.
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private String[] selectArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String[] keys = segments.size() > 2
                ? new String[]{segments.get(0), segments.get(2)} : new String[]{segments.get(0)};
        // The URI's keys go before the caller's arguments because select puts its placeholders
        // first.
        return selectionArgs == null ? keys : DatabaseUtils.appendSelectionArgs(keys, selectionArgs);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                select(uri, selection), selectArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor learn of later notifyChange calls for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String kind = uri.getPathSegments().size() > 2 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/";
        return kind + "vnd." + uri.getAuthority() + "." + getTableName();
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Working on a copy leaves the caller's ContentValues unchanged while the URI's event oid
        // is forced in.
        row.put(EVENT_OID_COLUMN, uri.getPathSegments().get(0));
        // SQLiteDatabase.insert returns -1 when the row cannot be stored, for example a duplicate
        // oid against the UNIQUE column; then null is returned and no observer is told.
        if (openHelper.getWritableDatabase().insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return uri.buildUpon().appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notifyChange(uri, openHelper.getWritableDatabase().update(getTableName(), values,
                select(uri, selection), selectArgs(uri, selectionArgs)));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return notifyChange(uri, openHelper.getWritableDatabase().delete(getTableName(),
                select(uri, selection), selectArgs(uri, selectionArgs)));
    }

    private int notifyChange(Uri uri, int rowsAffected) {
        // Observers hear of update and delete only when at least one row changed.
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
