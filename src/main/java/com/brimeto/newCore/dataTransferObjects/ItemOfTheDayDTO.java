/*
 * Holds an item card together with a promo campaign, with no behavior of its own.
 */
package com.brimeto.newCore.dataTransferObjects;

import com.brimeto.core.data.item.ItemCard;
import com.brimeto.newCore.jsonMirrors.promo.CampaignJM;

public class ItemOfTheDayDTO {

    public ItemCard itemCard;
    public CampaignJM campaignJM;

}
