/*
 * An ImageView that decodes a file through ImageLoader and fits it centred in the view.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.ImageLoader;

/** Shows a picture file, fitted into the view. */
public class PictureView extends ImageView {

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** A file path or file:// URI; an unreadable file leaves the view empty. */
    public void loadPicture(String fileUri) {
        // A fresh loader has target width 0, so the picture keeps its natural size. A null bitmap
        // leaves the view without an image.
        Bitmap bitmap = new ImageLoader().load(fileUri);
        setImageBitmap(bitmap);
    }
}
