/*
 * Exercises the game content provider through the application's ContentResolver, so each call
 * reaches the provider registered in the manifest. It covers insert and query on all seven tables
 * with observer notice, and updates through the base URI, the update URI and a row-id URI. It also
 * covers deletes, all-or-nothing bulk insert, and refusal of unknown URIs and of calls from
 * another package.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    /**
     * Resolver of the application Robolectric creates; every test call goes through it.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * name is left out when null, so the row holds only its oid and its name column stays NULL.
     */
    private static ContentValues row(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        if (name != null) {
            values.put("name", name);
        }
        return values;
    }

    /**
     * Sorts by oid, so names for p1 come before p2.
     */
    private String[] names(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"name"}, null, null, "oid")) {
            String[] names = new String[cursor.getCount()];
            // The cursor starts before the first row, so moveToNext visits each row once and i
            // matches its slot in the array.
            for (int i = 0; cursor.moveToNext(); i++) {
                names[i] = cursor.getString(0);
            }
            return names;
        }
    }

    @Test
    public void everyTableStoresAndReturnsRowsAndTellsObservers() {
        // A one-slot array lets the anonymous observer set a flag the test can read afterwards.
        boolean[] changed = {false};
        resolver.registerContentObserver(GameContentProvider.getUri("player_actions"), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // Matches the seven tables that GameDatabaseHelper creates.
        String[] tables = {"achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"};
        for (String table : tables) {
            Uri uri = GameContentProvider.getUri(table);
            Uri inserted = resolver.insert(uri, row("a", null));
            // The provider is expected to return the table URI with the new row id appended, and
            // each table's first row gets id 1.
            assertEquals(uri + "1", inserted.toString());
            try (Cursor cursor = resolver.query(uri, null, "oid = ?", new String[]{"a"}, null)) {
                assertEquals(table, 1, cursor.getCount());
            }
        }
        // Only player_actions is observed, so this proves an insert there notifies;
        // notifyForDescendants also covers its row URIs.
        assertTrue(changed[0]);
    }

    @Test
    public void updatesThroughBaseAndUpdatePathsAndDeletes() {
        Uri players = GameContentProvider.getUri("player");
        // A second URI for the same table; updates through it must change the same rows as the
        // base URI.
        Uri update = GameContentProvider.getUpdateUri("player");
        resolver.insert(players, row("p1", "Ann"));
        resolver.insert(players, row("p2", "Bob"));

        assertEquals(1, resolver.update(players, row("p1", "Amy"), "oid = ?", new String[]{"p1"}));
        assertEquals(1, resolver.update(update, row("p2", "Ben"), "oid = ?", new String[]{"p2"}));
        assertEquals("[Amy, Ben]", Arrays.toString(names(players)));
        // getType is expected to name a type per table for update URIs and to return null for the
        // plain table URI.
        assertEquals("playerUpdateType", resolver.getType(update));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(players));
        Uri first = Uri.withAppendedPath(players, "1");
        // Row id 1 is p1, inserted first; with no selection the update changes just that row, and
        // names(first) then reads it alone.
        assertEquals(1, resolver.update(first, row("p1", "Ann"), null, null));
        assertEquals("[Ann]", Arrays.toString(names(first)));

        assertEquals(1, resolver.delete(players, "oid = ?", new String[]{"p1"}));
        // p1 was deleted just above, so its row-id URI now matches nothing and the count is 0.
        assertEquals(0, resolver.delete(first, null, null));
        assertEquals("[Ben]", Arrays.toString(names(players)));
    }

    @Test
    public void bulkInsertStoresTheWholeBatchOrNoneOfIt() {
        Uri categories = GameContentProvider.getUri("categories");
        // Both oids are new, so bulkInsert stores both and returns 2.
        assertEquals(2, resolver.bulkInsert(categories, new ContentValues[]{row("c1", "A"), row("c2", "B")}));
        // c1 already exists, so the second row breaks the UNIQUE oid; the failure must also undo
        // c3.
        assertThrows(RuntimeException.class,
                () -> resolver.bulkInsert(categories, new ContentValues[]{row("c3", "C"), row("c1", "dup")}));
        // Still only A and B, so the failed batch left no row behind.
        assertEquals("[A, B]", Arrays.toString(names(categories)));
    }

    @Test
    public void refusesUnknownUrisAndOtherPackages() {
        // A path the provider does not know must raise IllegalArgumentException rather than return
        // an empty result.
        Uri unknown = Uri.parse("content://com.pelnenix.appfgC8F4l5kI.game.provider/game/unknown/");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));

        Uri players = GameContentProvider.getUri("player");
        try (ContentProviderClient client = resolver.acquireContentProviderClient(players)) {
            GameContentProvider provider = (GameContentProvider) client.getLocalContentProvider();
            // Called directly on the local provider object, so any package other than the app's
            // own is refused.
            assertFalse(provider.verifyPackageIsAllowed("com.example.other", "tag", "query"));
            // From here on, Robolectric reports this foreign package as the caller of each call to
            // the provider.
            shadowOf(provider).setCallingPackage("com.example.other");
        }
        // With a foreign caller, insert and query return null and bulkInsert stores nothing and
        // returns 0, rather than throwing.
        assertNull(resolver.insert(players, row("p", "Eve")));
        assertNull(resolver.query(players, null, null, null, null));
        assertEquals(0, resolver.bulkInsert(players, new ContentValues[]{row("q", "Q")}));
    }
}
