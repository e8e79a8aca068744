/*
 * Example: ordinal(3) gives 2. Both arrays are newly allocated on each call, so a caller may
 * change one without affecting others.
 */
package util.enums.helper;

/** The TMGS filter's options are numbered from 1; ordinal gives their index from 0. */
public final class EnumValues {

    private EnumValues() {
    }

    public static int ordinal(int value) {
        return value - 1;
    }

    /** All, bought, downloaded issues. */
    public static int[] selectedOptionValues() {
        return new int[]{1, 2, 3};
    }

    /** All, PDF, HTML issues. */
    public static int[] selectedContentTypeValues() {
        return new int[]{1, 2, 3};
    }
}
