/*
 * Typed view binding for the cmp_layout resource, whose root is itself a RelativeLayout that also
 * serves as cmpContainer. Both inflate overloads end in bind, which only casts the given view. Any
 * view passed to bind directly must therefore already be that RelativeLayout, or a
 * ClassCastException follows.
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

public final class CmpLayoutBinding implements ViewBinding {
    /**
     * Same object as rootView, since the container is the layout's root.
     */
    @NonNull
    public final RelativeLayout cmpContainer;

    @NonNull
    private final RelativeLayout rootView;

    private CmpLayoutBinding( @NonNull RelativeLayout rootView, @NonNull RelativeLayout cmpContainer) {
        this.rootView = rootView;
        this.cmpContainer = cmpContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CmpLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CmpLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false still lets parent supply layout params. A true flag
        // with a null parent fails at addView.
        View root = inflater.inflate(R.layout.cmp_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CmpLayoutBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        RelativeLayout cmpContainer = (RelativeLayout) rootView;

        return new CmpLayoutBinding((RelativeLayout) rootView, cmpContainer
        );
    }
}
