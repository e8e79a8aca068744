package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnomex.p4p.App;

/**
 * Renders a layout around a picture: the picture goes into the layout's first ImageView, and the
 * layout is drawn at the target width into the returned bitmap. A layout without an ImageView
 * gives the scaled picture alone.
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

    @Override
    public Bitmap load(String path) {
        Bitmap picture = super.load(path);
        if (picture == null) {
            return null;
        }
        View root = LayoutInflater.from(App.get()).inflate(layoutId, null, false);
        ImageView imageView = findImageView(root);
        if (imageView == null) {
            return picture;
        }
        imageView.setImageBitmap(picture);
        int width = targetWidth > 0 ? targetWidth : picture.getWidth();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap out = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(out));
        return out;
    }

    private static ImageView findImageView(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView found = findImageView(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
