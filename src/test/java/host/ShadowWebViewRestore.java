/*
 * Only restoreState is overridden, so every other WebView call keeps ShadowWebView's behaviour by
 * inheritance, and a non-null bundle still reaches the parent shadow.
 */
package host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A device's WebView.restoreState(null) restores nothing and answers null; Robolectric's shadow throws. */
@Implements(WebView.class)
public class ShadowWebViewRestore extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
