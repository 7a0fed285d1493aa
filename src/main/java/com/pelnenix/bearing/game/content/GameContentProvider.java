/*
 * Exposes seven SQLite tables through one content authority, mapping each incoming URI to a table
 * by its UriMatcher code and passing query, insert, update, delete and bulk insert to the database
 * from GameDatabaseHelper. Codes 1xx match a whole-table path, 2xx the same path followed by a
 * numeric row id, and 3xx the separate update path registered only for the progress and player
 * tables. Each data method first asks verifyPackageIsAllowed about the calling package and returns
 * null or 0 when refused. Writes call notifyChange on the request URI, and query registers that
 * same URI on its cursor, so observers learn of changes. onCreate must run first, since it sets
 * the static helper every method uses.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * ContentProvider for game data.
 */
@Instrumented
public class GameContentProvider extends SecureContentProvider {

    /**
     * Log tag, also passed to verifyPackageIsAllowed together with the operation name.
     */
    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Any URI not added below matches as NO_MATCH (-1), which getTableName turns into an
     * IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String  AUTHORITY = "com.pelnenix.appfgC8F4l5kI.game.provider";

    private static final String GAME_ACHIEVEMENT_TABLE = "achievements";
    private static final String GAME_CATEGORY_TABLE = "categories";
    private static final String GAME_INFO_TABLE = "game_info";
    private static final String RULE_ACTIONS_TABLE = "rule_actions";
    private static final String PROGRESS_TABLE = "player_progress";
    private static final String PLAYER_TABLE = "player";
    private static final String PLAYER_ACTION_TABLE = "player_actions";

    static {
        // For example "game/achievements/" gets 100 and "game/achievements/#" gets 200, where "#"
        // matches one numeric segment such as 42; each table keeps the same last digit across its
        // 1xx, 2xx and 3xx codes.
        uriMatcher.addURI(AUTHORITY, getBasePath(GAME_ACHIEVEMENT_TABLE), 100);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(GAME_ACHIEVEMENT_TABLE), 200);

        uriMatcher.addURI(AUTHORITY, getBasePath(GAME_CATEGORY_TABLE), 101);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(GAME_CATEGORY_TABLE), 201);

        uriMatcher.addURI(AUTHORITY, getBasePath(GAME_INFO_TABLE), 102);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(GAME_INFO_TABLE), 202);

        uriMatcher.addURI(AUTHORITY, getBasePath(RULE_ACTIONS_TABLE), 103);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(RULE_ACTIONS_TABLE), 203);

        uriMatcher.addURI(AUTHORITY, getBasePath(PROGRESS_TABLE), 104);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(PROGRESS_TABLE), 204);
        // The update path sits under "game/update/" rather than "game/", so it is a distinct URI
        // that getTableName still maps to the progress table.
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath(PROGRESS_TABLE), 304);

        uriMatcher.addURI(AUTHORITY, getBasePath(PLAYER_TABLE), 105);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(PLAYER_TABLE), 205);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath(PLAYER_TABLE), 305);

        uriMatcher.addURI(AUTHORITY, getBasePath(PLAYER_ACTION_TABLE), 106);
        uriMatcher.addURI(AUTHORITY, getItemBasePath(PLAYER_ACTION_TABLE), 206);
    }

    /**
     * Static, so it is shared by every instance of this provider; it stays null until onCreate
     * runs.
     */
    private static GameDatabaseHelper database;

    private static String getBasePath(String name) {
        return "game/" + name + "/";
    }

    private static String getItemBasePath(String name) {
        return getBasePath(name) + "#";
    }

    private static String getUpdateBasePath(String name) {
        return "game/update/" + name + "/";
    }

    public static Uri getUri(String tableName) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri(String tableName) {
        // Only the progress and player tables have an update path registered, so for any other
        // table this URI is not matched and getTableName throws.
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" +  AUTHORITY + "/" + getUpdateBasePath(tableName));
    }

    /**
     * onCreate is called when a client first calls ContentResolver.
     *
     * @return Always false.
     */
    @Override
    public boolean onCreate() {
        // Replaces the static helper on each onCreate; all later calls open their database through
        // it.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @SuppressWarnings("deprecated")
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A refused caller gets a null cursor and the database is never opened.
        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
            return null;
        }
        // Throws IllegalArgumentException for an unregistered URI before the database is touched.
        // An item URI also keeps the rows to the one whose _id is its id segment.
        String tableName = getTableName(uri);
        // For an item URI such as .../game/player/7 with selection "name = ?" and args {"x"}, this
        // gives args {"7","x"} and selection "(_id = ?) AND (name = ?)", so the id lines up with
        // the first placeholder.
        selectionArgs = getRowSelectionArgs(uri, selectionArgs);
        selection = getRowSelection(uri, selection);
        // The writable database is used even for reads.
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor;
        // Casting through Object keeps the compiler from rejecting the check and cast; a real
        // SQLiteDatabase goes through the SQLiteInstrumentation wrapper, any other holder is
        // called directly.
        if (!((Object) db instanceof SQLiteDatabase)) {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (cursor != null) {
            ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                // Ties the cursor to the request URI, so a later notifyChange on that URI marks
                // the cursor's data as changed.
                cursor.setNotificationUri(resolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update URIs have a type string; every other URI, matched or not, gets null.
        int matchedCode = uriMatcher.match(uri);

        switch (matchedCode) {
            case 304:
                return "playerProgressUpdateType";
            case 305:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues cv) {

        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return null;
        }

        // Item and update URIs map to the same table as the base URI, so inserting through them
        // writes to that table as well.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        long id;
        if (!((Object) db instanceof SQLiteDatabase)) {
            id = db.insert(tableName, null, cv);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, cv);
        }

        // A failed insert (id -1) returns Uri.EMPTY and sends no notification; null is returned
        // only to a refused caller.
        Uri retUri = Uri.EMPTY;

        if (id >= 0) {
            // The new row id is appended to the table URI, e.g. id 7 gives the player table URI
            // plus "7", which matches the table's 2xx code.
            retUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }

        return retUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "delete")) {
            return 0;
        }

        int rowsAffected = 0;
        String tableName = getTableName(uri);
        selectionArgs = getRowSelectionArgs(uri, selectionArgs);
        selection = getRowSelection(uri, selection);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Any exception from the delete is logged and swallowed, leaving rowsAffected at 0, so the
        // caller gets 0 and no notification is sent.
        try {
            if (!((Object) db instanceof SQLiteDatabase)) {
                rowsAffected = db.delete(tableName, selection, selectionArgs);
            } else {
                rowsAffected = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if (rowsAffected > 0) {
            notifyChange(uri);
        }

        return rowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues cv, String selection,
                      String[] selectionArgs) {

        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "update")) {
            return 0;
        }

        int rowsAffected;
        String tableName = getTableName(uri);
        selectionArgs = getRowSelectionArgs(uri, selectionArgs);
        selection = getRowSelection(uri, selection);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Unlike delete, exceptions from the update reach the caller.
        if (!((Object) db instanceof SQLiteDatabase)) {
            rowsAffected = db.update(tableName, cv, selection, selectionArgs);
        } else {
            rowsAffected = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, cv, selection, selectionArgs);
        }

        if (rowsAffected > 0) {
            notifyChange(uri);
        }

        return rowsAffected;
    }

    /**
     * Do a bulk insert of ContentValues.
     *
     * @param uri    The URI for the insert.
     * @param values An array of ContentValues.
     * @return The number of items inserted from values.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {

        if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
            return 0;
        }

        long id;
        int rowsSuccessfullyInserted = 0;

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder db = database.getWritableDatabase();
        // All inserts share one transaction: if insertOrThrow throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back every row of the batch, and the exception reaches the
        // caller.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (!((Object) db instanceof SQLiteDatabase)) {
                    id = db.insertOrThrow(tableName, null, cv);
                } else {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, cv);
                }
                // A negative id ends the loop early; the rows already inserted are still committed
                // below.
                if (id < 0) {
                    break;
                }
                rowsSuccessfullyInserted++;
            }

            if (rowsSuccessfullyInserted >= 0) {
                // Marks the rows inserted so far for commit and notifies observers of the request
                // URI.
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            // Commits if the transaction was marked successful, otherwise rolls it back.
            db.endTransaction();
        }
        return rowsSuccessfullyInserted;
    }

    /**
     * We can identify which table to use by the Uri and
     * its corresponding URI match code.
     *
     * @return The table name.
     */
    private String getTableName(Uri uri) {
        // The 1xx, 2xx and 3xx codes of one table return the same name, e.g. 104, 204 and 304 all
        // give the progress table.
        switch (uriMatcher.match(uri)) {
            case 100:
            case 200:
                return GAME_ACHIEVEMENT_TABLE;

            case 101:
            case 201:
                return GAME_CATEGORY_TABLE;

            case 102:
            case 202:
                return GAME_INFO_TABLE;

            case 103:
            case 203:
                return RULE_ACTIONS_TABLE;

            case 104:
            case 204:
            case 304:
                return PROGRESS_TABLE;

            case 105:
            case 205:
            case 305:
                return PLAYER_TABLE;

            case 106:
            case 206:
                return PLAYER_ACTION_TABLE;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * For an item URI (2xx), the selection kept to the row whose _id is the URI's id segment.
     */
    private static String getRowSelection(Uri uri, String selection) {
        // Integer division picks the hundreds digit: 205 gives 2 (an item URI), 105 gives 1, 304
        // gives 3 and -1 gives 0, so only item URIs get the id clause.
        if (uriMatcher.match(uri) / 100 != 2) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private static String[] getRowSelectionArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) / 100 != 2) {
            return selectionArgs;
        }
        // The last segment of an item URI is its numeric id, e.g. "7" for .../game/player/7.
        String[] id = {uri.getLastPathSegment()};
        // The id goes first because the "_id = ?" clause comes first in the selection built by
        // getRowSelection.
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    /**
     * Get the ContentResolver from the Context if not null.
     *
     * @return The ContentResolver, or null if it is null.
     */
    @Nullable
    private ContentResolver getContentResolver() {
        // getContext returns null until the provider is attached, so callers must handle a null
        // resolver.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    /**
     * Notify that a change has occurred.
     *
     * @param uri The URI that has changed.
     */
    private void notifyChange(@NonNull Uri uri) {

        ContentResolver contentResolver = getContentResolver();

        if (contentResolver != null) {

            try {
                // A null observer means no observer is skipped; every observer registered on the
                // URI is told.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException e) {
                // Ignore this exception and don't crash the app
            }
        }
    }

    /**
     * Method for verifying if the given package is allowed to access this provider.
     * @return true if the calling package is allowed.
     */
    @Override
    public boolean verifyPackageIsAllowed(String packageName, String tagName, String functionName) {
        // Delegates unchanged to SecureContentProvider.
        return super.verifyPackageIsAllowed(packageName, tagName, functionName);
    }
}
