/*
 * Walks the product card from a cold start. openHeroCard launches StartActivity from the launcher
 * intent, answers the region question if it appears and taps a hero item on the main screen. Steps
 * click shown texts with clickText, which finds a TextView by exact text, climbs to the nearest
 * clickable ancestor and idles. Checks read the window's shown texts, visible fragments found
 * through nested fragment managers, and private fields by reflection. idle() follows each action
 * that starts a server request, since answers are handled only while the main looper runs.
 */
package com.brimeto;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.activities.StartActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.items.currentItem.gallery.PhotoGalleryFragment;
import com.brimeto.ui.fragments.items.currentItem.itemDetails.ItemDescriptionFragment;
import com.brimeto.ui.fragments.items.currentItem.phone.AccesuarsListFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemFragmentPhone;
import com.brimeto.ui.fragments.items.currentItem.phone.ItemVideoFragment;
import com.brimeto.ui.fragments.items.currentItem.tablet.ItemFragmentTablet;

import com.google.android.youtube.player.YouTubePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The product card and what hangs off it, from the app's start against the stand-in shop server. */
@RunWith(AppTestRunner.class)
public class ItemCardScreensTest {

    /**
     * Hero names as shown on the main screen; openHeroCard taps the TextView with exactly this
     * text.
     */
    private static final String PHONE = "Polar Смартфон Polar S10 Silver";
    private static final String COFFEE = "Aqua Кофемашина Aqua Barista";

    @Test
    public void itemFromTheHeroesListShowsPricePhotosCharacteristicsDescriptionAndStock() throws Exception {
        NavigationActivity a = openHeroCard(COFFEE);
        assertEquals(34990, ((PriceView) a.findViewById(R.id.newHeaderPrice)).getPrice());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.galleryList)).getAdapter().getItemCount());
        assertTrue(((TextView) a.findViewById(R.id.benefitsView)).getText().toString().contains("Капучинатор"));

        clickText(a, "Все характеристики");
        assertTrue(texts(a).toString(), texts(a).contains("Давление") && texts(a).contains("15 бар"));
        // goBack leaves the characteristics screen, and idle lets the card return before the tab
        // is switched.
        a.goBack();
        idle();

        ((TabLayout) a.findViewById(R.id.characteristicsPhoneTablayout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals("Автоматическая кофемашина с капучинатором.", ((TextView) a.findViewById(R.id.descriptionText)).getText().toString());

        // A tap on the first gallery cell opens the photo gallery, whose pager must hold all three
        // pages.
        click(((RecyclerView) a.findViewById(R.id.galleryList)).getChildAt(0));
        idle();
        assertEquals(3, ((ViewPager) fragment(a, PhotoGalleryFragment.class).getView().findViewById(R.id.viewpager_photo_gallery)).getAdapter().getCount());
        a.onBackPressed();
        idle();

        clickText(a, "Наличие в магазинах");
        List<String> stock = texts(a);
        // The stock list must show a shop name and the availability text at the same time.
        assertTrue(stock.contains("Магазин на Тверской") && stock.contains("Есть в наличии*"));
    }

    /**
     * On the tablet card the short description is on the card itself; the full text and shop stock
     * open over it, and characteristics after going back.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletCardShowsDescriptionItsFullTextAndStockInShops() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        assertTrue(texts(a).toString().contains("Доступный смартфон с NFC."));
        // Two reflective reads, the fragment's ratingView and then its textPaint; the size must
        // equal 20 dp in pixels exactly.
        TextPaint ratingText = (TextPaint) field(field(fragment(a, ItemFragmentTablet.class), "ratingView"), "textPaint");
        assertEquals(CoreUtils.dpToPx(20.0), ratingText.getTextSize(), 0f);
        clickText(a, "Полное описание");
        TextView full = (TextView) fragment(a, ItemDescriptionFragment.class).getView().findViewById(R.id.description_container);
        assertTrue(full.getText().toString(), full.getText().toString().endsWith("прозрачный чехол."));
        // Closes the full description before stock is opened from the card.
        clickText(a, "Закрыть");
        clickText(a, "Наличие в магазинах");
        assertTrue(texts(a).contains("Магазин в ТЦ Южный"));
        a.goBack();
        idle();
        clickText(a, "Все характеристики");
        assertTrue(texts(a).contains("64 ГБ"));
    }

    /**
     * Records the buy button colour for an item in stock, then opens item 10008 and expects a
     * disabled button with another colour.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletBuyButtonOfAnItemOutOfStockLooksDisabled() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        int inStock = AccountFlow.backgroundColor((View) field(fragment(a, ItemFragmentTablet.class), "buyButton"));
        a.showItemMinimal(10008, "Телевизор Vista 55\" 4K UHD", 49990, null, null);
        idle();
        // The button is read again from whichever tablet card fragment is visible now.
        View outOfStock = (View) field(fragment(a, ItemFragmentTablet.class), "buyButton");
        assertFalse(outOfStock.isEnabled());
        assertNotEquals(inStock, AccountFlow.backgroundColor(outOfStock));
    }

    /**
     * Item 10001 opened directly shows an accessory on the card with no show-all link, and its
     * modifications list another variant.
     */
    @Test
    public void itemWithAVariantListsItsModificationsAndShowsItsFewAccessoriesWithoutAllLink() throws Exception {
        NavigationActivity a = AppStart.navigation();
        a.showItemMinimal(10001, "Смартфон Nova X5 128GB Black", 24990, null, null);
        idle();
        assertTrue(texts(a).contains("Sonic Наушники беспроводные Sonic Buds"));
        assertTrue(!a.findViewById(R.id.accessoriesShowAll).isShown());
        clickText(a, "Модификации");
        assertTrue(texts(a).contains("Nova Смартфон Nova X5 256GB Blue"));
    }

    @Test
    public void cardOpensItsVideoFullDescriptionAndAllAccessories() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        RecyclerView gallery = (RecyclerView) a.findViewById(R.id.galleryList);
        assertEquals(3, gallery.getAdapter().getItemCount());
        // Scrolling first lays out position 2, so findViewHolderForAdapterPosition has a holder to
        // return.
        gallery.scrollToPosition(2);
        idle();
        click(gallery.findViewHolderForAdapterPosition(2).itemView);
        idle();
        // The third gallery entry opens the video fragment.
        assertTrue(fragment(a, ItemVideoFragment.class) != null);
        a.onBackPressed();
        idle();

        ((TabLayout) a.findViewById(R.id.characteristicsPhoneTablayout)).getTabAt(1).select();
        idle();
        clickText(a, "Читать полностью");
        assertTrue(texts(a).toString(), texts(a).toString().contains("прозрачный чехол."));
        a.onBackPressed();
        idle();

        // The full accessories list holds five items, read through BrowsingJobsTest.articles.
        clickText(a, "Все");
        assertEquals("[10004, 10005, 10006, 10009, 10010]", BrowsingJobsTest.articles(fragment(a, AccesuarsListFragmentPhone.class)).toString());
    }

    /**
     * Swipes from the photo gallery to the video page, turns full screen on through the player,
     * and expects back to end full-screen mode.
     */
    @Test
    public void backFromAVideoSwipedToInTheGalleryLeavesFullScreen() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        click(((RecyclerView) a.findViewById(R.id.galleryList)).getChildAt(0));
        idle();
        ((ViewPager) fragment(a, PhotoGalleryFragment.class).getView().findViewById(R.id.viewpager_photo_gallery)).setCurrentItem(2);
        idle();
        ItemVideoFragment video = fragment(a, ItemVideoFragment.class);
        ((YouTubePlayer) field(video, "mYoutubePlayer")).setFullscreen(true);
        a.onBackPressed();
        idle();
        assertFalse((Boolean) field(video, "isFullScreenMode"));
    }

    /**
     * Writes a review with name, e-mail, rating, text and the switch on, sends it, then reopens
     * the review list to find it and vote for it.
     */
    @Test
    public void reviewWrittenOnTheCardIsStoredListedAndItsVoteCounts() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        // The card shown is read from the fragment, so the review list can be opened for it
        // directly.
        ItemCard card = (ItemCard) field(fragment(a, ItemFragmentPhone.class), "cardToShow");
        clickText(a, "Написать отзыв");
        ((MaterialInputField) a.findViewById(R.id.add_comment_screen_name_field)).setText("Ирина");
        ((MaterialInputField) a.findViewById(R.id.add_comment_email_field)).setText("irina@mail.test");
        ((RatingBar) a.findViewById(R.id.add_comment_rating_bar)).setRating(4);
        ((EditText) a.findViewById(R.id.add_comment_screen_comment_field)).setText("Хороший телефон за свои деньги.");
        ((CompoundButton) a.findViewById(R.id.add_comment_screen_switcher)).setChecked(true);
        click(a.findViewById(R.id.add_comment_screen_send_question_button));
        idle();

        a.showComments(card);
        idle();
        assertTrue(texts(a).contains("Хороший телефон за свои деньги."));
        clickText(a, "Да(0)");
        idle();
        // The list is opened again so the vote count comes from a fresh load.
        a.showComments(card);
        idle();
        assertTrue(texts(a).contains("Да(1)"));
    }

    /**
     * Opens the reviews of an item with none; the progress bar must be hidden once the answer is
     * in.
     */
    @Test
    public void reviewsOfAnItemWithoutReviewsStopTheSpinner() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        ItemCard card = (ItemCard) field(fragment(a, ItemFragmentPhone.class), "cardToShow");
        a.showComments(card);
        idle();
        assertFalse(a.findViewById(R.id.commentsProgressBar).isShown());
    }

    /**
     * The same flow for questions, starting from the second tab of the feedback tabs.
     */
    @Test
    public void questionAskedOnTheCardIsStoredAndListed() throws Exception {
        NavigationActivity a = openHeroCard(PHONE);
        ItemCard card = (ItemCard) field(fragment(a, ItemFragmentPhone.class), "cardToShow");
        ((TabLayout) a.findViewById(R.id.feedbackTabLayout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        clickText(a, "Задать вопрос");
        ((MaterialInputField) a.findViewById(R.id.ask_question_screen_name_field)).setText("Олег");
        ((MaterialInputField) a.findViewById(R.id.ask_question_screen_email_field)).setText("oleg@mail.test");
        ((EditText) a.findViewById(R.id.ask_question_screen_input_question_field)).setText("Есть ли NFC для оплаты?");
        ((CompoundButton) a.findViewById(R.id.ask_question_screen_switcher)).setChecked(true);
        click(a.findViewById(R.id.ask_question_screen_send_question_button));
        idle();

        a.showQuestionsList(card);
        idle();
        assertTrue(texts(a).contains("Есть ли NFC для оплаты?"));
    }

    /** Starts the app, chooses the Moscow region when asked and opens a hero item of the main screen. */
    private static NavigationActivity openHeroCard(String hero) throws Exception {
        // The launcher intent from the package manager starts StartActivity as a device would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity shown = AppLauncher.settle(Robolectric.buildActivity(StartActivity.class, launch).setup().get());
        // If the start ends elsewhere, the region dialog is answered with Москва and whichever
        // positive button it shows, and the start is settled again.
        if (!(shown instanceof NavigationActivity)) {
            clickText(shown, "Москва");
            for (Fragment f : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                if (f instanceof CustomDialogFragment) {
                    View ok = f.getView().findViewById(R.id.positive_button_for_iOS_Style);
                    // The styled positive button is used when shown, the plain one otherwise.
                    click(ok.isShown() ? ok : f.getView().findViewById(R.id.positive_button));
                }
            }
            shown = AppLauncher.settle(shown);
        }
        NavigationActivity a = (NavigationActivity) shown;
        clickText(a, hero);
        return a;
    }

    private static void clickText(Activity a, String text) throws InterruptedException {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) {
            // The message lists every shown text, so a failure shows what was on screen.
            throw new AssertionError("not shown: " + text + " in " + texts(a));
        }
        click(v);
        idle();
    }

    /** Lets the main looper run while the app's background requests to the stand-in server answer. */
    private static void idle() throws InterruptedException {
        // Twelve rounds of running queued work with 50 ms of real time between them, about 0.6 s
        // for background requests, then a last round for what arrived meanwhile.
        for (int i = 0; i < 12; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void click(View v) {
        // Climbs to the nearest ancestor with a click listener; one must exist below the window's
        // root, as the parent above the root view is not a View.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        // Only shown TextViews with exactly this text match; the first in pre-order is returned.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown takes every ancestor into account, so a hidden group drops its whole subtree.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static <T extends Fragment> T fragment(NavigationActivity a, Class<T> type) {
        return fragment(a.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Only visible fragments match; otherwise the search descends into each fragment's
            // child manager before moving to the next sibling.
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            // getFragments can hold null entries, which are skipped.
            T child = f == null ? null : fragment(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the field
        // must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
