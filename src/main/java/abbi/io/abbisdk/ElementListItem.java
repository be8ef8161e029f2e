/*
 * Wraps a possibly null CampaignRecord in a PowerModeItem, the item type ElementListAdapter takes,
 * and returns the record unchanged through getElement.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

/**
 * A list item that wraps an element.
 */
public class ElementListItem extends PowerModeItem {

    @Nullable
    private CampaignRecord element;

    public ElementListItem(@Nullable CampaignRecord element) {
        this.element = element;
    }

    @Nullable
    public CampaignRecord getElement() { return element; }
}
