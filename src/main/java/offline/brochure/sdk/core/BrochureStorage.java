/*
 * Maps the product type to its storage context, locates the document folder through DownloadStore
 * and has ContentStore clear it. Nothing is checked before clearing.
 */
package offline.brochure.sdk.core;

import android.content.Context;

import com.obnomex.util.storage.content.ContentStore;

import core.product.util.ProductTypeUtils;
import widgets.document.viewer.offline.DownloadStore;

/** Removes downloaded documents. */
public class BrochureStorage {

    public static void delete(Context context, int productType, int id) {
        new ContentStore(DownloadStore.getDocumentDir(context, ProductTypeUtils.getContextId(productType), id)).clear();
    }
}
