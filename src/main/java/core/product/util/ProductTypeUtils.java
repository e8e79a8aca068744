/*
 * Converts between numeric product types and storage context ids.
 */
package core.product.util;

/**
 * Product types of the brochure service and the storage contexts their downloads go to:
 * 1 catalogue ("catalog"), 2 brochure ("brochure").
 */
public class ProductTypeUtils {

    public static String getContextId(int productType) {
        // Any type other than 1, even 0 or 3, maps to brochure, so getProductType(getContextId(3))
        // is 2.
        return productType == 1 ? "catalog" : "brochure";
    }

    /** The product type of a storage context; 0 for an unknown one. */
    public static int getProductType(String contextId) {
        return "catalog".equals(contextId) ? 1 : "brochure".equals(contextId) ? 2 : 0;
    }
}
