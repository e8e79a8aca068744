/*
 * An abstract source of content items, which SearchBarHelper lists in its issues choice.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.ContentItem;

import java.util.List;

/** The content items a filter can select. */
public abstract class ItemsProvider {
    public abstract List<ContentItem> getItems();
}
