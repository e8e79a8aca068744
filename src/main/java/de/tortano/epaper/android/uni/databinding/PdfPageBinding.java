/*
 * Typed view binding for the pdf_page resource, a layout made of a single AppCompatImageView. The
 * root and the image field refer to that same view, so anything set through image changes the view
 * returned by getRoot.
 */
package de.tortano.epaper.android.uni.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import de.tortano.epaper.android.uni.R;

public final class PdfPageBinding implements ViewBinding {
    @NonNull
    public final AppCompatImageView image;

    @NonNull
    private final AppCompatImageView rootView;

    private PdfPageBinding( @NonNull AppCompatImageView rootView, @NonNull AppCompatImageView image) {
        this.rootView = rootView;
        this.image = image;
    }

    @Override
    @NonNull
    public AppCompatImageView getRoot() {
        return rootView;
    }

    @NonNull
    public static PdfPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PdfPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached, so parent only provides layout params. With attachToParent true,
        // parent must not be null or addView throws.
        View root = inflater.inflate(R.layout.pdf_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PdfPageBinding bind(@NonNull View rootView) {
        // Kept although the parameter is @NonNull, because the annotation is not checked at
        // runtime.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        AppCompatImageView image = (AppCompatImageView) rootView;

        return new PdfPageBinding((AppCompatImageView) rootView, image
        );
    }
}
