/*
 * Keeps the article numbers the user chose to compare, stored as strings under COMPARE_LIST in
 * UserSettingsManager, and reports them grouped by category. Every read goes back to settings.
 * Every save also tells NavigationActivity that the tabs changed. Adding or removing sends a
 * tracking event only when the list actually changed. Grouping looks up each article's categories
 * in the database and picks the one whose id ends in the smallest number. Articles without a
 * category go into a fallback group with id "-1". Groups are sorted by article count, largest
 * first, and ties are ordered by title.
 */
package com.brimeto.core;

import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.database.DatabaseProvider;
import com.brimeto.ui.activities.NavigationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompareManager {

    private final static String tag = CompareManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CompareManager instance;

    public static CompareManager getInstance() {

        if (instance == null) {
            instance = new CompareManager();
        }
        return instance;
    }

    private CompareManager() {
        super();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Keeps stored order, which puts the newest additions first because addToCompare inserts at
     * index 0.
     */
    public ArrayList<Integer> getCompareArticleIds() {
        ArrayList<String> compareList = getCompareListSetting();
        return CoreUtils.parseIntList(compareList);
    }

    public ArrayList<CategoryForCompare> getCategoriesForCompare() {
        ArrayList<CategoryForCompare> categoryForCompares = groupByCategory(getCompareArticleIds());
        // Larger count sorts first, and equal counts fall back to title order; for example two
        // groups of 3 titled "TV" and "Audio" put "Audio" first.
        Collections.sort(categoryForCompares, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareCategories((CategoryForCompare)o1, (CategoryForCompare)o2);
            }
            public int compareCategories(CategoryForCompare cat1, CategoryForCompare cat2) {
                return cat1.count > cat2.count ? -1 : (cat1.count < cat2.count) ? 1 : cat1.title.compareTo(cat2.title);
            }
        });


        return categoryForCompares;
    }

    public boolean containsArticle(int article) {
        return getCompareArticleIds().indexOf(article) != -1;
    }

    /**
     * Rejects any article whose decimal form begins with 2; for example 20513 gives false and 1234
     * gives true.
     */
    public boolean isAllowedArticle(int article) {
        return !String.valueOf(article).startsWith("2");
    }

    /**
     * Adds at the front only when the article is absent, so this path never creates duplicates.
     */
    public void addToCompare(ItemCard card, String compareType) {

        if (!containsArticle(card.article)) {
            ArrayList<String> compareList = getCompareListSetting();
            compareList.add(0, String.valueOf(card.article));
            saveCompareList(compareList);

            trackCompareEvent(card, "add", compareType);
        }
    }
    public void removeFromCompare(ItemCard card, String compareType) {
        ArrayList<String> compareList = getCompareListSetting();
        // Matches on the article's string form, which is the same form addToCompare stores.
        int index = compareList.indexOf(String.valueOf(card.article));
        if (index != -1) {
            compareList.remove(index);
            saveCompareList(compareList);

            trackCompareEvent(card, "remove", compareType);
        }
    }
    /**
     * Rebuilds every group from the database on each call, then returns the first group listing
     * the article, or null.
     */
    public CategoryForCompare getCategoryForArticle(int article) {
        ArrayList<CategoryForCompare> categoryForCompares = getCategoriesForCompare();

        for (CategoryForCompare categoryForCompare : categoryForCompares) {
            if (categoryForCompare.articles.contains(article)) {
                return categoryForCompare;
            }
        }
        return null;
    }
    private ArrayList<String> getCompareListSetting() {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        return settings.getStringList(UserSettingsManager.SettingsKeys.COMPARE_LIST);
    }
    private void saveCompareList(ArrayList<String> list) {
        UserSettingsManager settings = UserSettingsManager.getInstance();
        settings.putStringList(UserSettingsManager.SettingsKeys.COMPARE_LIST, list);
        // NavigationActivity.getInstance() must return an instance whenever the list is saved,
        // because every save refreshes the tabs.
        NavigationActivity.getInstance().onTabsChanged();
    }

    // группировка артикулов по категориям; артикулы без категории попадают в группу «Прочее»
    private ArrayList<CategoryForCompare> groupByCategory(ArrayList<Integer> articleIds) {
        // The result order is unspecified until getCategoriesForCompare sorts it.
        HashSet<CategoryForCompare> categories = new HashSet<>();
        DatabaseProvider provider = DatabaseProvider.getProvider();
        CategoryForCompare category;
        ArrayList<CategoryForCompare> cats;
        ArrayList<Integer> arts;
        int articleId;

        for (int i = 0; i < articleIds.size(); i++) {
            articleId = articleIds.get(i);

            cats = provider.getCategoriesForItem(articleId);

            // Null when the article has no categories, which selects the fallback group below.
            category = findCategoryWithLowestId(cats);

             if (category == null) {
                 arts = new ArrayList<>();
                 arts.add(articleId);

                 category = new CategoryForCompare();
                 category.id = "-1";
                 category.title = "Прочее";
                 category.articles = arts;
                 category.count = 1;

             }
            boolean replaced = false;

            if (!categories.isEmpty()) {
                // ищется для category, и если находится добавляется артикул
                for (CategoryForCompare cat : categories) {
                    // Groups match by id, so all uncategorized articles merge into the single "-1"
                    // group. Adding cat again changes nothing because the set already holds it.
                    if ( cat.id.equals(category.id)) {
                        cat.articles.add(articleId);
                        cat.count++;
                        categories.add(cat);
                        replaced = true;
                        break;
                    }
                }
            }

            // если не нашли, добавляется новая
            if (!replaced) {
                categories.add(category);
            }
        }

        return new ArrayList<>(categories);
    }

    // категория с наименьшим числом в конце id
    private CategoryForCompare findCategoryWithLowestId(ArrayList<CategoryForCompare> categories) {
        // Picks the id with the smallest trailing number; for example "cat45" and "cat7" give
        // "cat7". An id with no trailing digits counts as Integer.MAX_VALUE, and on a tie the
        // earlier entry stays. If parsing throws, the best match found so far is returned.
        CategoryForCompare category = null;
        Pattern pattern;
        try {
            for (int i = 0; i < categories.size(); i++) {
                CategoryForCompare cat = categories.get(i);
                if (category != null) {
                    int catId1 = Integer.MAX_VALUE;
                    pattern = Pattern.compile("\\d+$");
                    Matcher matcher1 = pattern.matcher(category.id);
                    if (matcher1.find()) {
                        catId1 = Integer.parseInt(matcher1.group(matcher1.groupCount()));
                    }
                    int catId2 = Integer.MAX_VALUE;
                    Matcher matcher2 = pattern.matcher(cat.id);
                    if (matcher2.find()) {
                        catId2 = Integer.parseInt(matcher2.group(matcher2.groupCount()));
                    }
                    if (catId2 < catId1) {
                        category = cat;
                    }
                } else {
                    category = cat;
                }
            }
        } catch (Exception ignored) {}

        return category;
    }

    /**
     * Replaces the card with one carrying database category and portal data before the event
     * fields are read from it.
     */
    private void trackCompareEvent(ItemCard card, String action, String compareType) {

        // данные о категории и портале товара берутся из бд
        card = DatabaseProvider.getProvider().getItemCategoryAndPortalInfo(card);

        GoogleTagTracker.getInstance().sendOwoxEvent("Conversions",
                action,
                "compare",
                null,
                null,
                GoogleTagTracker.getPosition(card),
                compareType,
                GoogleTagTracker.getPortalName(card),
                GoogleTagTracker.getCategoryName(card),
                GoogleTagTracker.getCategoryId(card),
                GoogleTagTracker.getProductName(card),
                GoogleTagTracker.getArticleId(card),
                GoogleTagTracker.getPrice(card),
                null);

    }
}
