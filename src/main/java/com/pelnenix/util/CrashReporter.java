/*
 * Writes a throwable's stack trace with app and build identifiers to one report file in internal
 * storage, and later offers that file as an email attachment. saveCrashReportToFile replaces any
 * earlier report, crashReportExists tells callers whether one is waiting, and
 * sendCrashReportViaEmail attaches it through a FileProvider URI when the file is there. The
 * recipient depends on whether the current user is an app-level admin.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Used to save a crash report file and email it.
 */
public class CrashReporter {

    private static CrashReporter instance;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Write a crash report into a file.
     *
     * @param throwable The error to write to the file.
     */
    public void saveCrashReportToFile(Throwable throwable) {
        // Formatted in UTC, with the "z" pattern printing the zone so the reader knows the time is
        // not local.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(utc);
        String gmtTimeStamp = "CC App Crash Date: " + dateFormat.format(Calendar.getInstance(utc).getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected, but written only when the selected event oid is
        // non-empty.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File file = getCrashFile();

        // Only one report is kept, so an earlier one is deleted before writing.
        if (file.exists()) {
            file.delete();
        }

        // Creates the files directory if it is missing so createNewFile does not fail.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            file.createNewFile();
            PrintWriter writer = new PrintWriter(file);
            writer.println(gmtTimeStamp);
            writer.println(appOid);
            writer.println(buildEnvironment);
            writer.println(buildSha);
            writer.println(releaseVersion);
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                writer.println(eventOid);
            }
            // println of "\n\n" writes three line breaks, leaving blank lines between the header
            // and the stack trace.
            writer.println("\n\n");
            // The full stack trace, including causes, goes after the header lines.
            throwable.printStackTrace(writer);
            writer.close();
        } catch (IOException ignored) { }
    }

    /**
     * @return boolean True if the crash report file exists on disk.
     */
    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    /**
     * A File object containing the crash report.
     *
     * @return The crash report file.
     */
    @NonNull
    private File getCrashFile() {
        // All three methods build the same path, crash_report.txt in the app's internal files
        // directory, so they always refer to one report.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * Sends the crash report via email.
     */
    @SuppressWarnings("deprecation")
    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();
        // Compose the email with the crash report attached
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the chosen email app open the attached FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = getCrashFile();
        if (file.exists()) {
            // Without a saved report the email is still sent, just without an attachment.
            Uri fileUri = FileProvider.getUriForFile(context, "com.pelnenix.appfgC8F4l5kI.file.provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        }

        // Let the user pick an app to send the email with
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.universal_action_chooser)));
        } catch (ActivityNotFoundException activityNotFoundException) {
            // Shown when no app can handle the send intent.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins get the report at their own display email; every other user sends it to
        // the fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        }

        return "support@mail.example";
    }

    /**
     * @return String representing the email subject line.
     */
    protected String getCrashReportEmailSubject() {
        String applicationName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The app's display name is the format argument of the subject string; the body below uses
        // it the same way.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, applicationName);
    }

    /**
     * @return String representing the email body.
     */
    protected String getCrashReportEmailBody() {
        String applicationName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, applicationName);
    }
}
