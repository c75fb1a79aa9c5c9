/*
 * Holds a shop's main-screen promo payload: banners, collections, hero cards and popular
 * categories, with an updated flag and a server timestamp. sortBanners reorders the banners in
 * place.
 */
package com.brimeto.core.data.support;

import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.promo.ItemCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Main screen promo answer of a shop: banners, flyers, hits, item heroes and popular categories. */
public class PromoInfo {
    public ArrayList<BannerInfo> banners;
    public ItemCollection flyers;
    public ItemCollection hits;
    public ArrayList<ItemCard> itemHeroes;
    public ArrayList<Category> popularCats;
    public boolean updated;
    public String timestamp;

    /**
     * Does nothing when banners is null. Otherwise it sorts the same list in place.
     */
    public void sortBanners() {
        if (banners == null) {
            return;
        }
        Collections.sort(banners, new Comparator<BannerInfo>() {
            @Override
            public int compare(BannerInfo a, BannerInfo b) {
                // Orders by rank, highest first: ranks 1, 5, 3 become 5, 3, 1. Collections.sort is
                // stable, so equal ranks keep their order.
                return b.rank - a.rank;
            }
        });
    }
}
