package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes, scales and turns images upright.
 */
public final class BitmapTransformer {

    private static final String TAG = "BitmapTransformer";
    private static final int MAX_SIZE = 2048;

    private BitmapTransformer() {
    }

    /**
     * Decodes the file, scaled down by a power of two until it fits within MAX_SIZE on each side.
     */
    public static Bitmap getSizedBitmap(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the image back upright, as its EXIF orientation tells, and scaled down to fit within
     * maxWidth x maxHeight. An image that is upright and fits already is left as it is.
     */
    public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
        try {
            int rotation;
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            BitmapFactory.Options bounds = decodeBounds(path);
            int width = rotation % 180 == 0 ? bounds.outWidth : bounds.outHeight;
            int height = rotation % 180 == 0 ? bounds.outHeight : bounds.outWidth;
            float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
            if (rotation == 0 && scale == 1f) {
                return;
            }
            Bitmap source = BitmapFactory.decodeFile(path);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // The new file carries no EXIF data, so no orientation turns it again.
            try (OutputStream out = new FileOutputStream(path)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "normalizeImageRotation", "Could not rewrite " + path, e);
        }
    }

    /**
     * @return A readable local path for a picked image: a file URI's own path, else a copy of its
     * content in the app's cache; null when it cannot be read.
     */
    public static String getPathForGalleryImage(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            File copy = File.createTempFile("gallery_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            CCLogger.error(TAG, "getPathForGalleryImage", "Could not copy " + uri, e);
            return null;
        }
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
