/*
 * Returns a known product type code unchanged and turns any other code into 0, so callers only
 * ever get 1, 2 or 0.
 */
package brochure.viewer.sdk;

/** The product type codes of the brochure viewer: 1 catalogue, 2 brochure (see ProductTypeUtils). */
public class ProductTypes {

    /** The product type with this code; 0 for an unknown code. */
    public static int fromCode(int code) {
        return code == 1 || code == 2 ? code : 0;
    }
}
