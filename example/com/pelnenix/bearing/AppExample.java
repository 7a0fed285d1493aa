/*
 * Runs one pass through the app's main parts inside Robolectric and prints what each call returns.
 * It writes and reads a player row through the game provider, and it queues and reads an HTTP
 * retry under one event through the retry provider. It then grants the camera and storage
 * permissions and opens the camera flow from a permission-managed activity. Last, it saves, checks
 * and mails a crash report. Every step uses the one application that Robolectric built from the
 * manifest, so the providers and the activity it reaches all share that application.
 */
package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, which creates it from the manifest, and calls each part as the
 * app's screens would: mvn -B -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        ContentValues player = new ContentValues();
        player.put("oid", "player-1");
        player.put("name", "Ann");
        // GameContentProvider.getUri takes a table name, while HttpRetryContentProvider.getUri
        // below takes an event oid and returns a builder that must be built before use.
        Uri players = GameContentProvider.getUri("player");
        System.out.println("Game insert: " + app.getContentResolver().insert(players, player));
        try (Cursor cursor = app.getContentResolver().query(players, null, null, null, null)) {
            System.out.println("Game query: " + DatabaseUtils.dumpCursorToString(cursor));
        }

        ContentValues retry = new ContentValues();
        retry.put("oid", "retry-1");
        retry.put("url", "https://api.example/checkin");
        retry.put("method", "POST");
        Uri retries = HttpRetryContentProvider.getUri("event-1").build();
        System.out.println("Retry queued: " + app.getContentResolver().insert(retries, retry));
        try (Cursor cursor = app.getContentResolver().query(retries, null, null, null, null)) {
            System.out.println("Retries of event-1: " + DatabaseUtils.dumpCursorToString(cursor));
        }

        // The host grants the permissions, as the user would on a device.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() drives the activity through create, start and resume, so its PermissionManager
        // exists before openCamera asks for permissions.
        ManagedPermissionActivity activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
        // The callback receives the chooser intent, and the intent it offers travels in its
        // EXTRA_INTENT extra.
        CameraHandler.openCamera(activity, intent -> System.out.println("Photo chooser: " + intent
                + " picking " + intent.getParcelableExtra(Intent.EXTRA_INTENT)));

        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("example crash"));
        System.out.println("Crash report exists: " + CrashReporter.getInstance().crashReportExists());
        CrashReporter.getInstance().sendCrashReportViaEmail();
        // Robolectric records started activities instead of launching them, so this reads back the
        // chooser that sendCrashReportViaEmail started and unwraps the email intent from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        System.out.println("Crash email: " + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras());
    }
}
