/*
 * Robolectric tests of CameraHandler that register a fake camera activity answering the
 * image-capture action, build a ManagedPermissionActivity, and drive openCamera,
 * createFileChooserIntent, handleFileChooserActivityResult, getImage and openCameraFileAsBitmap.
 * The openCamera helper stores the intent the callback receives in resolved and counts calls, so a
 * test can tell "never called" from "called with null". takeSidewaysPhoto reuses that helper to
 * get the capture intent's output URI and writes a JPEG there, as a camera app would. setUp grants
 * nothing, so each test sets the permission state it needs before opening the camera.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;

import java.io.File;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

    /**
     * Granted or denied together; the denial result below passes them in this order with one
     * result per permission.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Registered in setUp so that a capture activity resolves; removing it later shows how the
     * chooser changes when no camera exists.
     */
    private static final ComponentName CAMERA = new ComponentName("com.example.camera", "com.example.camera.Capture");

    private final Application application = RuntimeEnvironment.getApplication();
    private ManagedPermissionActivity activity;
    /**
     * A one-element array lets the lambda write to it; it holds the last intent handed to the
     * callback, which is null after a denial.
     */
    private final Intent[] resolved = new Intent[1];
    /**
     * Counts callbacks, since a null in resolved alone cannot show whether the callback ran.
     */
    private int calls;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit-intent resolution only matches activities whose filter carries the DEFAULT
        // category, so without it the camera would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(CAMERA);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(CAMERA, filter);
        // setup() runs the activity through create, start and resume, so it can request
        // permissions.
        activity = Robolectric.buildActivity(ManagedPermissionActivity.class).setup().get();
    }

    private void openCamera(Activity on) {
        CameraHandler.openCamera(on, intent -> {
            resolved[0] = intent;
            calls++;
        });
    }

    /** Takes a photo through the handed chooser: the camera app writes a sideways JPEG to its output URI. */
    private Uri takeSidewaysPhoto(int width, int height) throws Exception {
        openCamera(activity);
        // Needs granted permissions first: on denial resolved[0] is null and this line throws.
        Intent capture = (Intent) resolved[0].getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes through the content resolver to the provider URI, so the bytes land in the file
        // the handler created.
        try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
            // A blank bitmap compressed at quality 90; its width and height are what the later
            // size checks trace.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return output;
    }

    @Test
    public void grantedOpenCameraHandsTheChooserWithACaptureIntoANewTempJpeg() throws Exception {
        shadowOf(application).grantPermissions(PERMISSIONS);
        openCamera(activity);

        Intent chooser = resolved[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose a photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelnenix.appfgC8F4l5kI.image.provider", output.getAuthority());
        // Name shape is JPEG_, an 8-digit date, a 6-digit time, any suffix, then .jpg.
        assertTrue(output.getLastPathSegment().matches("JPEG_\\d{8}_\\d{6}_.*\\.jpg"));
        // The file already exists before any camera writes to it, under the external Pictures
        // directory.
        assertTrue(new File(application.getExternalFilesDir("Pictures"), output.getLastPathSegment()).exists());
        // The write grant lets the camera app write to the provider URI.
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        shadowOf(application.getPackageManager()).removeActivity(CAMERA);
        // With the camera gone the initial-intents array is empty rather than missing, so the
        // chooser still offers the gallery pick.
        assertEquals(0, CameraHandler.createFileChooserIntent(activity).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void deniedPermissionsGiveNullAndOtherActivitiesNothing() {
        // A plain Activity is not a ManagedPermissionActivity, and the callback is never called,
        // even before any permission state is set.
        openCamera(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(0, calls);

        shadowOf(application).denyPermissions(PERMISSIONS);
        openCamera(activity);
        assertEquals(0, calls);
        // Until this result arrives, openCamera leaves the callback uncalled; the result then
        // gives exactly one call with null and a toast.
        activity.onRequestPermissionsResult(34, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, calls);
        assertNull(resolved[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserResultTurnsTheCaptureUprightWithinBounds() throws Exception {
        shadowOf(application).grantPermissions(PERMISSIONS);
        Uri output = takeSidewaysPhoto(2400, 600);
        Uri photo = Uri.fromFile(new File(application.getExternalFilesDir("Pictures"), output.getLastPathSegment()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF rotation of 90 degrees marks the 2400x600 capture as sideways.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Uri[][] delivered = new Uri[1][];
        // Request code 100 with null data makes the handler use the capture file itself.
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, uris -> delivered[0] = uris));
        assertEquals(photo, delivered[0][0]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // Rotating swaps the image to 600x2400, and scaling both sides by 0.64 gives 384x1536, so
        // the longer side ends at 1536.
        assertEquals(384, bounds.outWidth);
        assertEquals(1536, bounds.outHeight);

        // Preset to a non-null array so that the assertion below proves the cancel delivered null;
        // the call still returns true.
        delivered[0] = new Uri[0];
        assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, null, uris -> delivered[0] = uris));
        assertNull(delivered[0]);
    }

    @Test
    public void getImageResolvesAGalleryPickAndACaptureToDecodablePaths() throws Exception {
        shadowOf(application).grantPermissions(PERMISSIONS);
        Uri content = takeSidewaysPhoto(300, 200);

        // A gallery pick with a content URI is copied into the cache directory, and the copy
        // decodes at the full 300 width.
        Uri picked = CameraHandler.getImage(application, Activity.RESULT_OK, new Intent().setData(content));
        assertTrue(picked.getPath().startsWith(application.getCacheDir().getPath()));
        assertEquals(300, CameraHandler.openCameraFileAsBitmap(picked).getWidth());

        // A second capture makes a new file, and getImage with null data resolves to this latest
        // one.
        takeSidewaysPhoto(4096, 100);
        Uri captured = CameraHandler.getImage(application, Activity.RESULT_OK, null);
        // A capture comes back as a bare file path with no scheme.
        assertNull(captured.getScheme());
        Bitmap bitmap = CameraHandler.openCameraFileAsBitmap(captured);
        // The 4096-pixel width decodes to 2048, half the original.
        assertEquals(2048, bitmap.getWidth());
    }
}
