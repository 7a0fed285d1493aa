/*
 * Robolectric tests of CrashReporter that call the process's default uncaught-exception handler
 * directly, read crash_report.txt from the app's files directory, and check the share intent built
 * by sendCrashReportViaEmail. The selected event and the signed-in user are static state that
 * changes the report header and the recipient, so tearDown resets both after each test.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The file the tests expect a crash to write and sending to attach.
     */
    private final File report = new File(application.getFilesDir(), "crash_report.txt");

    @After
    public void tearDown() {
        Event.setSelectedEventOid(null);
        User.getInstance().setSignedIn(null, false);
    }

    private void crash(String message) {
        // Calling the handler directly, rather than throwing, keeps the test thread alive to read
        // the report afterwards.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    @Test
    public void anUncaughtExceptionLeavesOneReport() throws Exception {
        assertFalse(CrashReporter.getInstance().crashReportExists());
        Event.setSelectedEventOid("event-7");
        crash("first");
        String first = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The header has a UTC timestamp, fixed app, build and version lines, and an event line
        // when an event is selected, then the stack trace; (?s) lets .* span newlines.
        assertTrue(first, first.matches("(?s)CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
                + "CC App Oid: bearing-app\nCC Build Environment: development\nCC Build Sha: dev\n"
                + "CC Release Version: 1.0\nCC Event Oid: event-7\n.*IllegalStateException: first.*"));
        assertTrue(CrashReporter.getInstance().crashReportExists());

        Event.setSelectedEventOid(null);
        crash("second");
        String second = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The second crash replaces the first report rather than appending, and with no selected
        // event the event line is left out.
        assertFalse(second.contains("CC Event Oid") || second.contains("first"));
        assertTrue(second.contains("IllegalStateException: second"));
    }

    @Test
    public void sendsTheReportByEmailOrShowsTheToastWithNoApp() throws Exception {
        CrashReporter.getInstance().saveCrashReportToFile(new RuntimeException("boom"));
        CrashReporter.getInstance().sendCrashReportViaEmail();

        // The chooser is started on the application, so it is read from the application shadow.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing stopped"));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the file provider authority; reading it through the content
        // resolver returns the saved trace.
        assertEquals("com.pelnenix.appfgC8F4l5kI.file.provider", attachment.getAuthority());
        try (InputStream in = application.getContentResolver().openInputStream(attachment)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("RuntimeException: boom"));
        }

        // A signed-in user becomes the recipient in place of the support address.
        User.getInstance().setSignedIn("admin@mail.example", true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        send = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("admin@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With activity checking on, starting an intent that nothing resolves throws, and the
        // reporter answers with a toast instead of crashing.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
    }
}
