package uilib.res.attrs;

import de.tortano.epaper.android.uni.R;

/** Attributes of TintableImageView (index 0: the tint colour list). */
public final class StyleableAttrs {
    public static final int[] TINTABLE_IMAGE_VIEW = R.styleable.TintableImageView;

    private StyleableAttrs() {
    }
}
