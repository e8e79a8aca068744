/*
 * Typed view binding for the launch_screen resource, exposing only its RelativeLayout root and no
 * child views. inflate builds the view tree, optionally adds it to a parent, and passes it to
 * bind, which wraps it.
 */
package de.tortano.epaper.android.uni.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.tortano.epaper.android.uni.R;

public final class LaunchScreenBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    private LaunchScreenBinding( @NonNull RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is done by hand below, so parent only supplies layout params here.
        // attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.launch_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LaunchScreenBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the root isn't a RelativeLayout.
        return new LaunchScreenBinding((RelativeLayout) rootView
        );
    }
}
