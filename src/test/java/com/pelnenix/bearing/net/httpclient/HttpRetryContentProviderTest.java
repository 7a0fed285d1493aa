/*
 * Checks through the application's ContentResolver that the retry provider keeps each queued
 * request under its own event. Rows are queued under two events, then read for one event or one
 * row, updated through a row URI and deleted by oid. A row's oid under the wrong event must reach
 * nothing. An observer on one event's URI confirms that inserts notify.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queues one POST with a fixed body under eventOid and returns the row URI that the provider
     * gives back.
     */
    private Uri queue(String eventOid, String oid, String url) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", url);
        values.put("method", "POST");
        values.put("body", "{}");
        return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    /**
     * Joins the url column, sorted by url, with single spaces; the trailing space is trimmed, and
     * no rows give an empty string.
     */
    private String urls(Uri uri) {
        StringBuilder urls = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, "url")) {
            while (cursor.moveToNext()) {
                urls.append(cursor.getString(0)).append(' ');
            }
        }
        return urls.toString().trim();
    }

    @Test
    public void retriesStayWithTheirEventAndAreReadUpdatedAndDeletedByOid() {
        boolean[] changed = {false};
        resolver.registerContentObserver(HttpRetryContentProvider.getUri("e1").build(), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        // first is r1's own URI under e1, used later to read, update and address that single row.
        Uri first = queue("e1", "r1", "https://a.example/1");
        queue("e1", "r2", "https://a.example/2");
        queue("e2", "r3", "https://b.example/3");
        // The observer watches e1 with descendants, so the insert under e1 sets the flag.
        assertTrue(changed[0]);
        // The returned URI is the event URI with the row's oid appended.
        assertEquals(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), first);

        Uri e1 = HttpRetryContentProvider.getUri("e1").build();
        // e1 returns only its own two rows; r3 under e2 stays out.
        assertEquals("https://a.example/1 https://a.example/2", urls(e1));
        assertEquals("https://b.example/3", urls(HttpRetryContentProvider.getUri("e2").build()));
        // A URI ending in an oid narrows the query to that one row.
        assertEquals("https://a.example/1", urls(first));
        // A row's oid does not reach it under another event.
        assertEquals(0, resolver.delete(HttpRetryContentProvider.getUri("e2").appendPath("r1").build(), null, null));

        ContentValues moved = new ContentValues();
        moved.put("url", "https://a.example/moved");
        // Updating through the row URI changes only r1, and the url sort then puts the moved url
        // after the one ending in 2.
        assertEquals(1, resolver.update(first, moved, null, null));
        assertEquals("https://a.example/2 https://a.example/moved", urls(e1));

        // Deleting r2 under e1 removes one row and leaves e2's row untouched.
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r2").build(), null, null));
        assertEquals("https://a.example/moved", urls(e1));
        assertEquals("https://b.example/3", urls(HttpRetryContentProvider.getUri("e2").build()));
    }
}
