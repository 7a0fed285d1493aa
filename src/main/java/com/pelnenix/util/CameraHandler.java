/*
 * Builds the intents that let the user pick an existing image or take a new photo, and turns the
 * activity result back into a URI for the image. openCamera requests camera and storage
 * permissions through the hosting ManagedPermissionActivity and hands its listener either the
 * chooser intent or null. Building the capture option makes createImageFile record the temp file
 * in the static cameraFilePath, which the result handlers read when the result carries no data
 * URI. The capture intent must therefore be built before its result is handled, and building
 * another one replaces the remembered path.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generic Handler class to deal with Camera related tasks.
 */
public class CameraHandler {

    /**
     * Absolute path of the last temp file made for the camera; handleActivityResult clears it when
     * a result brings a data URI or no image at all.
     */
    private static String cameraFilePath;

    /**
     * Create a new file that can be populated by the Camera.
     */
    protected static File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix is "JPEG_", the timestamp and an underscore; File.createTempFile then adds
        // random characters and the ".jpg" suffix so names stay unique.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir may return null; that passes the check below and File.createTempFile
        // then uses the system default temporary directory.
        File storageDir = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Returns null only when the directory is missing and mkdir, which creates just the last
        // level, fails.
        if (storageDir != null && !storageDir.exists() && !storageDir.mkdir()) {
            //could not create the directory
            return null;
        }

        // Remember the file path for handling the activity result
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Stored before returning so a later activity result can find the photo even though the
        // camera returns no data URI.
        cameraFilePath = image.getAbsolutePath();
        return image;
    }

    public interface CameraIntentListener {
        void onIntentResolved(@Nullable Intent intent);
    }

    public static void openCamera(@Nullable Activity activity, @NonNull final CameraIntentListener intentListener) {

        // A null activity or one that cannot manage permissions returns at once, and the listener
        // is never called.
        if (!(activity instanceof ManagedPermissionActivity)) {
            return;
        }
        ManagedPermissionActivity managedPermissionActivity = (ManagedPermissionActivity) activity;

        final String[] permissionsNeeded = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        PermissionDelegate delegate = new PermissionDelegate(activity, permissionsNeeded) {

            @Override
            public void onPermissionGranted() {
                // Built from the application context rather than the activity.
                Intent resolvedIntent = createFileChooserIntent(ApplicationDelegate.getContext());
                intentListener.onIntentResolved(resolvedIntent);
            }

            @Override
            public void onPermissionDenied() {
                super.onPermissionDenied();
                intentListener.onIntentResolved(null);
            }
        };
        managedPermissionActivity.getPermissionManager().requestPermissions(34, permissionsNeeded, delegate, null);
    }

    /**
     * Create an intent that takes a new picture with the camera into a temp file.
     */
    protected static Intent createTakePictureIntent(Context context) {
        // With no context there is no package manager to ask, so no capture intent.
        if (context == null) {
            return null;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
            // No installed app handles image capture, so the chooser offers only picking an
            // existing image.
            return null;
        }

        // Create the File where the photo should go
        File photoFile;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
            return null;
        }

        if (photoFile != null) {
            // A FileProvider URI lets the camera app write the file; the clip data carries the URI
            // so the read and write grant flags apply to whichever app receives the intent.
            Uri photoURI = FileProvider.getUriForFile(context, "com.pelnenix.appfgC8F4l5kI.image.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return takePictureIntent;
        } else {
            // Reached when createImageFile returned null because the pictures directory could not
            // be made.
            CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());
        }

        return null;
    }

    public static Intent createFileChooserIntent(Context context) {
        // The chooser offers picking an existing image and adds the camera capture as an extra
        // option when createTakePictureIntent returns one.
        Intent takePictureIntent = createTakePictureIntent(context);
        // With no capture intent, EXTRA_INITIAL_INTENTS is an empty array, so the chooser lists
        // only the get-content targets.
        return Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo))
             .putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent == null ? new Intent[0] : new Intent[]{takePictureIntent});
    }

    private static Intent createOpenableIntent() {
        // Limits picking to local images of any image type.
        return new Intent(Intent.ACTION_GET_CONTENT)
             .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
             .setType("image/*");
    }

    public static Bitmap openCameraFileAsBitmap(Uri cameraFileUri) {
        if (cameraFileUri != null) {
            // Only the path part of the URI is passed on, so this expects a URI wrapping a file
            // path, such as those getImage returns.
            return BitmapTransformer.getSizedBitmap(cameraFileUri.getPath());
        }

        return null;
    }

    /**
     * Traced cases: a non-OK result gives null and keeps cameraFilePath; a data URI is returned
     * and the path cleared; with no data URI but a remembered path, the file URI is returned (or
     * the bare path if the file is gone) and the path is kept; with neither, null and the path
     * cleared.
     */
    private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
        //if resultcode is not OK, don't show them the picture
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        //the returned data is the intent and Uri (as provided by data.getData())
        Uri imageUri = (data == null) ? null : data.getData();

        //if there is no image, but we took a picture...
        if (imageUri == null && cameraFilePath != null) {
            //grab the pic we took in the temp file
            imageUri = Uri.parse(cameraFilePath);
            //let the media scanner add the saved file to the gallery
            File f = new File(cameraFilePath);
            if (f.exists()) {
                Uri contentUri = Uri.fromFile(f);
                imageUri = contentUri;
                // Asks the media scanner to index the photo so it shows up in the gallery.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                context.sendBroadcast(mediaScanIntent);
            }
            return imageUri;
        }

        cameraFilePath = null;

        return imageUri;
    }

    public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data, ValueCallback<Uri[]> uploadMessage) {
        // A cancelled or failed result still answers the callback with null; true tells the caller
        // the result was consumed.
        if (resultCode != Activity.RESULT_OK) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }
            return true;
        }

        if (uploadMessage == null) {
            // false means the result was not consumed here, as there is no callback to deliver to.
            return false;
        }

        Uri result = null;
        // Only request code 100 is turned into an image; any other code delivers null to the
        // callback.
        if (requestCode == 100) {
            result = handleActivityResult(activity, resultCode, data);
            if (result != null) {
                // Rewrites the image file so its rotation is normalized, with the limits 2048 and
                // 1536 passed on to BitmapTransformer.
                BitmapTransformer.normalizeImageRotation(result.getPath(), 2048, 1536);
            }
        }

        // The callback gets a one-element array holding the image URI, or null when none was
        // found.
        uploadMessage.onReceiveValue((result != null) ? new Uri[]{result} : null);

        return true;
    }

    public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
        Uri result;
        // A result with a data URI came from the gallery: the remembered camera path is dropped
        // and the image's file path is resolved through BitmapTransformer.
        if (data != null && data.getData() != null) {
            cameraFilePath = null;
            String path = BitmapTransformer.getPathForGalleryImage(context, data.getData());
            result = Uri.parse(path);
        } else {
            result = handleActivityResult(context, resultCode, data);
            // Camera results come back as file URIs, so the scheme is removed to leave a plain
            // path URI.
            result = stripFileProtocol(result);
        }

        return result;
    }

    protected static Uri stripFileProtocol(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme())) {
            return new Uri.Builder().path(uri.toString().replace("file://", "")).build();
        }
        return uri;
    }

}
