/*
 * Generates ORMLite's table configuration file for the app's persisted entity classes. It runs as
 * a standalone Java program during development, not inside the app. main hands the fixed class
 * array to the inherited writeConfigFile, which reads each class's ORMLite annotations and writes
 * a table entry for it into database_config.txt under res/raw. ORMLite's Android helpers can load
 * that resource to build DAOs without scanning annotations at runtime. The file must therefore be
 * regenerated whenever an entity or its annotated fields change.
 */
package com.brimeto.core.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.core.data.blog.BlogItem;
import com.brimeto.core.data.blog.CategoryBlogAccessoryTable;
import com.brimeto.core.data.catalog.Catalog;
import com.brimeto.core.data.catalog.CategoryInCatalog;
import com.brimeto.core.data.catalog.CategoryInfo;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.core.data.filter.FilterSelector;
import com.brimeto.core.data.filter.FilterValue;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.Feature;
import com.brimeto.core.data.item.FeatureGroup;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.core.data.item.ItemFilter;
import com.brimeto.core.data.item.ItemInfo;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.item.ItemPromo;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.data.item.ItemViewed;
import com.brimeto.core.data.item.PromoRule;
import com.brimeto.core.data.item.RelationGroup;
import com.brimeto.core.data.item.StockAvailability;
import com.brimeto.core.data.item.StockInfo;
import com.brimeto.core.data.promo.BannerInfo;
import com.brimeto.core.data.salelocation.Location;
import com.brimeto.core.data.salelocation.Manager;
import com.brimeto.core.data.salelocation.PickupLocation;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.salelocation.SaleLocationGallery;
import com.brimeto.core.data.salelocation.SaleLocationGroup;
import com.brimeto.core.data.support.ItemCardInList;
import com.brimeto.core.data.support.ItemCardList;
import com.brimeto.core.data.support.PickupInSaleLocation;
import com.brimeto.core.data.support.StringInDatabase;
import com.brimeto.core.data.support.Timestamp;
import com.brimeto.newCore.jsonMirrors.salelocation.PickupLocationAllShortJM;

import java.io.File;

/**
 * Extends OrmLiteConfigUtil only to reach its static writeConfigFile helper; no instance of this
 * class is ever created here.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Each class listed here gets its own table entry in the generated file, and a persisted class
     * left out has none. A new entity must be added to this array before the file is regenerated.
     * The list mixes catalog, item, filter, sale location, support, promo and blog types with one
     * class from the newCore jsonMirrors package.
     */
    private static final Class[] classes = new Class[] {
            CategoryInCatalog.class,
            CategoryInfo.class,
            Catalog.class,
            ItemCard.class,
            ItemFilter.class,
            ItemInfo.class,
            ItemDetail.class,
            Feature.class,
            FeatureGroup.class,
            ItemPrice.class,
            ItemPromo.class,
            PromoRule.class,
            ItemRating.class,
            RelationGroup.class,
            ColorVariant.class,
            FilterSelector.class,
            FilterGroup.class,
            FilterValue.class,
            Location.class,
            Manager.class,
            PickupLocation.class,
            SaleLocation.class,
            SaleLocationGroup.class,
            SaleLocationGallery.class,
            ItemCardList.class,
            ItemCardInList.class,
            Timestamp.class,
            StringInDatabase.class,
            PickupInSaleLocation.class,
            StockInfo.class,
            StockAvailability.class,
            PickupLocationAllShortJM.class,
            BannerInfo.class,
            ItemViewed.class,
            BlogItem.class,
            BlogCategoryTable.class,
            CategoryBlogAccessoryTable.class
    };

    // Writes the ORMLite table config for the entity classes above into the raw resources.
    public static void main(String[] args) throws Exception {
        // The relative path resolves against the current working directory. The program must be
        // launched from the project root that holds the app module, or the file is written
        // elsewhere or cannot be opened.
        File file = new File("app/src/main/res/raw/database_config.txt");
        // Replaces the file's previous contents with entries for every class in the array.
        writeConfigFile(file, classes);
    }
}
