package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

/**
 * EventBased ContentProvider for HttpRetry
 */
public final class HttpRetryContentProvider extends EventBasedContentProvider {

    private static final String AUTHORITY = "com.pelnenix.appfgC8F4l5kI.httpretry.provider";

    /**
     * Returns a content uri builder for the given event.
     */
    public static Uri.Builder getUri(@NonNull String eventOid) {
        // Builds a URI scoped to one event, with the "httpRetry" segment under this provider's
        // authority. Callers may append more segments to the returned builder.
        return EventBasedContentProvider.getUri(AUTHORITY, eventOid, "httpRetry");
    }

    /**
     * Get the table name for our HttpRetry entities.
     */
    @Override
    public String getTableName() {
        return "http_retry";
    }

    /**
     * Get the OID column name override.
     */
    @Override
    public String getOidColumn() {
        return "oid";
    }
}
