/*
 * Holds one static helper that forwards to EnumValues.ordinal; the class cannot be instantiated.
 */
package common.enums.util;

import util.enums.helper.EnumValues;

public final class OptionMapper {

    private OptionMapper() {
    }

    /** Same as EnumValues.ordinal: option numbers from 1 to indexes from 0. */
    public static int toIndex(int value) {
        return EnumValues.ordinal(value);
    }
}
