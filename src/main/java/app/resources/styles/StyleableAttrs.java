package app.resources.styles;

import de.tortano.epaper.android.uni.R;

/** Attributes of the custom-font views (R.styleable.CustomFontView; index 2 is the font name). */
public final class StyleableAttrs {
    public static final int[] attrs = R.styleable.CustomFontView;

    private StyleableAttrs() {
    }
}
