/*
 * Turns a text file into a picture. load reads the file, inflates the layout given to the Builder
 * and puts the text in its first TextView. It then measures and lays the tree out off screen and
 * draws it into a new bitmap. It reuses ImageLoader's target width as the drawing width but none
 * of its file decoding.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Renders a layout around a text file (e.g. a photo description): the file's text goes into the
 * layout's first TextView, and the layout is drawn at the target width into the returned bitmap.
 */
public class ViewBuilder extends ImageLoader {

    protected final int layoutId;

    protected ViewBuilder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static Builder from(int layoutId) {
        return new Builder(layoutId);
    }

    public static class Builder {
        private final int layoutId;

        Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public ViewBuilder build() {
            return new ViewBuilder(layoutId);
        }
    }

    /** Null when the file cannot be read. */
    @Override
    public Bitmap load(String path) {
        String text;
        try {
            // The whole file is read as UTF-8; any failure while reading gives null.
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
        // Inflated without a parent, so the root's own layout parameters are not applied and the
        // measure specs below decide its size.
        View root = LayoutInflater.from(App.get()).inflate(layoutId, null, false);
        // The search is depth first, so the first TextView in layout order receives the text.
        TextView textView = findTextView(root);
        if (textView != null) {
            textView.setText(text);
        }
        int widthSpec = targetWidth > 0 ? View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The height is unspecified, so the view grows to fit all of the text.
        root.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout must follow measure before draw, or the children would have no positions.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Both sides are at least 1 because createBitmap rejects zero sizes, as with an empty
        // layout measured at 0 x 0.
        Bitmap out = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(out));
        return out;
    }

    private static TextView findTextView(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findTextView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
