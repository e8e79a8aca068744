/*
 * Decides read access in order: free issues pass. Otherwise a valid session must hold an
 * entitlement for one of the ids from App.getAppIds, or for a product id of the issue's content
 * item.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.issues.Product;
import com.obnomex.p4p.model.Issue;

/**
 * Whether the account may read an issue: free issues, or an entitlement of the session for one of
 * the app ids of the issue or one of its content item's products.
 */
public class AccessManager {

    public boolean hasAccess(Issue issue) {
        if (issue.isFree()) {
            return true;
        }
        App app = App.get();
        Session session = app.getSession();
        if (session == null || !session.isValid()) {
            return false;
        }
        // The first matching entitlement ends the search; app ids are tried before product ids.
        for (String appId : app.getAppIds(issue)) {
            if (session.getEntitlements().find(appId) != null) {
                return true;
            }
        }
        for (Product product : issue.getContentItem().getProducts()) {
            if (session.getEntitlements().find(product.getId()) != null) {
                return true;
            }
        }
        return false;
    }
}
