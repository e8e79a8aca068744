/*
 * Decodes a picture file in two passes: the first reads only the image size, the second decodes
 * the pixels. The bitmap is then scaled to exactly the target width, keeping its aspect ratio.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads a picture file scaled to a target width (0 = natural size). Null when the file cannot be
 * decoded.
 */
public class ImageLoader {

    protected int targetWidth;

    public void setTargetWidth(int width) {
        this.targetWidth = width;
    }

    public Bitmap load(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A zero size means the first pass could not read the file as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        while (targetWidth > 0 && bounds.outWidth / (options.inSampleSize * 2) >= targetWidth) {
            options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || targetWidth <= 0 || bitmap.getWidth() == targetWidth) {
            return bitmap;
        }
        // The height follows the width ratio: 800 x 600 at target 400 gives 400 x 300. It is at
        // least 1, so the scaled bitmap is never empty.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) targetWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true);
    }
}
