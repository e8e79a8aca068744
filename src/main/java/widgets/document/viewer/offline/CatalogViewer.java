/*
 * Only the product type given to the constructor differs, so show() looks in the catalogue's
 * storage context instead of the brochure one.
 */
package widgets.document.viewer.offline;

/** Shows a downloaded catalogue (product type 1) as BrochureViewer shows a brochure. */
public class CatalogViewer extends BrochureViewer {

    private static final CatalogViewer instance = new CatalogViewer();

    protected CatalogViewer() {
        super(1);
    }

    public static CatalogViewer getInstance() {
        return instance;
    }
}
