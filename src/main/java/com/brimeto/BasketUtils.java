/*
 * Builds Russian phrases for counts of products, answers, bonuses, points, seconds, minutes, shops
 * and reviews, picking each word form from the last one or two digits of the count. It also
 * formats, normalizes and checks phones, emails, names, bank details and video links. Basket
 * errors become dialogs on a CustomDialogFragment, and the add-to-basket animation flies a
 * temporary image from a tapped view toward the basket tab. The animation and the settings-based
 * helpers read global app state through AppContextHolder, NavigationActivity.getInstance(),
 * UserSettingsManager and SaleLocationHolder, so those must be set up before the helpers run. The
 * class keeps one piece of state of its own: the last contacts record built by storeContactsData.
 */
package com.brimeto;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.SaleLocationHolder;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemPrice;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.Item;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.newCore.dataTransferObjects.BasketDTO;
import com.brimeto.newCore.dataTransferObjects.ContactsDataDTO;
import com.brimeto.newCore.exceptions.IncompatibleBasketStateException;
import com.brimeto.newCore.exceptions.MultiChannelException;
import com.brimeto.newCore.exceptions.UnauthorizedUserException;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, and the class is used without instances.
 */
public class BasketUtils {
    /**
     * Holds the ContactsDataDTO built by the most recent storeContactsData call; each call
     * replaces it.
     */
    private static ContactsDataDTO contactsData;

    //Анимация добавления в корзину
    public static void animateAddToBasket(final View item,
                                          boolean additionalLeft,
                                          boolean additionalRight){

        //Делаем bitmap из одной из имеющихся картинок
        Bitmap original = BitmapFactory.decodeResource(AppContextHolder.context.getResources() , R.drawable.buy_animation_image);

        // Adds a temporary ImageView to main_container and flies it to the basket in one
        // AnimatorSet with a single shared duration. Scale X and Y go from 1 to coof, alpha from
        // 0.5 to 1, rotation from 0 to -180 degrees, and translation runs from the tapped view to
        // the basket slot. When the vertical move ends, a second alpha animation fades the image
        // out and then removes it, so the effect lasts two durations. The parent must already be
        // laid out, because its measured height sets the phone target.
        final ViewGroup parent = (ViewGroup) NavigationActivity.getInstance().findViewById(R.id.main_container);

        //Позиционируем imageview на экран
        final ImageView image = new ImageView(AppContextHolder.context);
        // The bitmap is decoded from a resource on each call. Its pixel size, not the view's size,
        // is used below as startWidth and startHeight.
        image.setImageBitmap(original);

        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The image is attached before any geometry is computed, and it stays in the parent until
        // the fade-out ends.
        parent.addView(image);

        //Находим вью иконки корзины в таббаре и запоминаем его геометрию
        int basketPosition = 0;
        int offsetHeight = 0;

        // This is the tab bar height in pixels. On phones it sets both the target row and the
        // vertical centring of the image inside that row.
        int viewHeightOffset = (int) AppContextHolder.context.getResources().getDimension(R.dimen.tab_bar_height);
        if (!CoreUtils.isTablet()){
            // On phones the vertical target is the top of the tab bar, taken as parent height
            // minus tab bar height. A half-difference added later centres the image inside the
            // bar.
            offsetHeight = parent.getMeasuredHeight() - viewHeightOffset;
            // The horizontal target starts 0.4 of the screen width, which is two fifths, to the
            // right of the tab bar's left edge within the parent. The screenWidth / 5 term below
            // then centres the image in a slot one fifth of the screen wide.
            basketPosition = CoreUtils.getLeftOffset(NavigationActivity.getInstance().tabBar, parent) + (int)(CoreUtils.getScreenWidth() * 0.4);
        } else {
            // On tablets the target is a quarter of the navigation view height above the parent's
            // top, and 75dp in from the right screen edge. No centring is added later on tablets.
            offsetHeight = (-NavigationActivity.getInstance().navigationView.getHeight() / 4);
            basketPosition = CoreUtils.getScreenWidth() - CoreUtils.dpToPx(75.0);
        }

        //Находим вью добавляемой в корзину картинки и запоминаем ее геометрию
        int [] imageLocation = new int [2];
        // These are window coordinates. startX always comes from them; startY comes from them only
        // on tablets and in the phone branch with an additional flag set.
        item.getLocationInWindow(imageLocation);

        int startX = (int) (imageLocation[0] + item.getTranslationX());
        int startY = imageLocation[1];
        int startWidth = original.getWidth();
        int startHeight = original.getHeight();

        // Centres the bitmap horizontally over the tapped view. For a 300px wide view and a 100px
        // bitmap, startX moves right by 100.
        startX += (item.getMeasuredWidth() - startWidth)/2;


        if (!CoreUtils.isTablet()) {
            // If additionalLeft or additionalRight is set, the window y is kept, and only the
            // view's translation and the vertical centring are added. Otherwise the offset is
            // measured from the parent through CoreUtils.getTopOffset.
            if (additionalLeft || additionalRight) {
                startY = (int) (imageLocation[1] + item.getTranslationY() + (item.getMeasuredHeight() - startHeight) / 2);
            } else {
                startY = (int) (CoreUtils.getTopOffset(item, parent) + item.getTranslationY() + (item.getMeasuredHeight() - startHeight) / 2);
            }
        }

        //Вычисляем новые размеры
        int newWidth = CoreUtils.dpToPx(20.0);
        int newHeight = CoreUtils.dpToPx(20.0);

        //Определяем коофициент масштабирования для сохранения пропорций
        float yCoof = (float)newHeight / (float)startHeight;
        float xCoof = (float)newWidth / (float)startWidth;

        // Taking the smaller ratio keeps the aspect ratio inside that box. For a 100x50 px bitmap
        // with 20dp = 40px, xCoof is 0.4 and yCoof is 0.8, so coof is 0.4 and the image ends at
        // 40x20 px.
        float coof = Math.min(xCoof, yCoof);

        //Запускаем анимацию с помощью Animatior API
        int duration = AppContextHolder.context.getResources().getInteger(R.integer.item_move_to_basket_animation_duration);
        ArrayList<Animator> animators = new ArrayList<>();

        // This animator scales X and the next one scales Y, whatever their names say; both go to
        // the same coof.
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(image, "scaleX", 1f, coof);
        scaleDownY.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleDownY.setDuration(duration);
        animators.add(scaleDownY);

        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(image, "scaleY", 1f, coof);
        scaleDownX.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleDownX.setDuration(duration);
        animators.add(scaleDownX);

        // Fades the image in from half to full opacity while it moves.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(image, "alpha", 0.5f, 1f);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.setDuration(duration);
        animators.add(rotate);

        // On tablets the end size stays the unscaled size, but these values are used only in the
        // phone-only adjustments below.
        int newEndWidth = CoreUtils.isTablet() ? startWidth : (int)(startWidth * coof);
        int newEndHeight = CoreUtils.isTablet() ? startHeight : (int)(startHeight * coof);

        if (!CoreUtils.isTablet()){
            // The newEndWidth terms cancel, leaving (screenWidth / 5 - startWidth) / 2. Because a
            // view scales around its centre pivot by default, this puts the scaled image's centre
            // in the middle of a slot one fifth of the screen wide. Example: a 1080px screen and a
            // 100px bitmap add (216 - 100) / 2 = 58.
            basketPosition += ((CoreUtils.getScreenWidth() / 5) - newEndWidth - (startWidth - newEndWidth)) / 2;
        }

        // Both ends are translation values, that is, offsets from where the parent laid out the
        // image.
        ObjectAnimator translateX = ObjectAnimator.ofFloat(image, "translationX", startX, basketPosition);
        translateX.setInterpolator(new AccelerateDecelerateInterpolator());
        translateX.setDuration(duration);
        animators.add(translateX);

        // Turns the image half a revolution counter-clockwise during the flight.
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(image, "rotation", 0, -180);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setDuration(duration);
        animators.add(rotateAnimation);

        final ObjectAnimator hide = ObjectAnimator.ofFloat(image, "alpha", 1, 0);
        hide.setInterpolator(new AccelerateDecelerateInterpolator());
        hide.setDuration(duration);
        // The fade-out is not in the AnimatorSet; it starts only when translateY finishes.
        // Removing the image in its onAnimationEnd is the cleanup of the added view.
        hide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                parent.removeView(image);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        if (!CoreUtils.isTablet()){
            // The same cancellation as for X applies here: the term reduces to (tabBarHeight -
            // startHeight) / 2, which centres the image vertically in the tab bar. For a 56px bar
            // and a 50px bitmap it adds 3.
            offsetHeight += ((viewHeightOffset - newEndHeight - (startHeight - newEndHeight)) / 2);
        }
        ObjectAnimator translateY = ObjectAnimator.ofFloat(image, "translationY", startY, offsetHeight);
        translateY.setInterpolator(new AccelerateDecelerateInterpolator());
        translateY.setDuration(duration);
        // This listener starts hide after the move, so the image reaches the basket before it
        // disappears.
        translateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hide.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animators.add(translateY);

        AnimatorSet set = new AnimatorSet();
        // All six animators in the list start together; hide is started separately by the
        // translateY listener.
        set.playTogether(animators);
        set.start();
    }


    /**
     * Returns only the word, without the number, chosen from the last two digits. 21 gives товар,
     * 104 gives товара, and 112 and 25 give товаров. Negative counts keep a negative remainder, so
     * -1 or -3 fall through to товаров.
     */
    public static String declineProducts(int itemsCount){
        int modHundred = itemsCount % 100;
        int modTen = modHundred % 10;
        String itemsWord;

        //Правило склонения: *1 - товар, *2...*4 - товара,
        //*11...*19, *0 и *5...*9 - товаров

        if (modHundred > 10 && modHundred < 20){
            itemsWord = "товаров";
        } else if (modTen > 1 && modTen < 5){
            itemsWord = "товара";
        } else if (modTen == 1){
            itemsWord = "товар";
        } else {
            itemsWord = "товаров";
        }

        return itemsWord;
    }

    /**
     * Uses the same rule as declineProducts for "answer". 31 gives ответ, 43 gives ответа, and 13
     * and 50 give ответов. Negative counts end in ответов.
     */
    public static String declineAnswers(int count){
        int modHundred = count % 100;
        int modTen = modHundred % 10;
        String itemsWord;

        //Правило склонения: *1 - ответ, *2...*4 - ответа,
        //*11...*19, *0 и *5...*9 - ответов

        if (modHundred > 10 && modHundred < 20){
            itemsWord = "ответов";
        } else if (modTen > 1 && modTen < 5){
            itemsWord = "ответа";
        } else if (modTen == 1){
            itemsWord = "ответ";
        } else {
            itemsWord = "ответов";
        }

        return itemsWord;
    }

    /**
     * Declines the word "bonus" for the given count
     *
     * @param points bonuses
     * @return declined word
     */
    public static String declineBonuses(int points){
        // Taking the absolute value first makes negative balances decline like positive ones: -21
        // gives бонус and -3 gives бонуса.
        int modHundred = Math.abs(points) % 100;
        int modTen = modHundred % 10;
        String pointsWord;

        //Правило склонения: *1 - бонус, *2...*4 - бонуса,
        //*11...*19, *0 и *5...*9 - бонусов

        if (modHundred > 10 && modHundred < 20){
            pointsWord = "бонусов";
        } else if (modTen > 1 && modTen < 5){
            pointsWord = "бонуса";
        } else if (modTen == 1){
            pointsWord = "бонус";
        } else {
            pointsWord = "бонусов";
        }

        return pointsWord;
    }

    /**
     * Returns the count followed by the word form. 1 gives "1 пункт", 22 gives "22 пункта", and
     * 111 gives "111 пунктов". Negative counts get the пунктов form.
     */
    public static String formatPointCount(int itemsCount){
        int modHundred = itemsCount % 100;
        int modTen = modHundred % 10;
        String pointWord;

        //Правило склонения: *1 - пункт, *2...*4 - пункта,
        //*11...*19, *0 и *5...*9 - пунктов

        if (modHundred > 10 && modHundred < 20){
            pointWord = String.valueOf(itemsCount) + " пунктов";
        } else if (modTen > 1 && modTen < 5){
            pointWord = String.valueOf(itemsCount) + " пункта";
        } else if (modTen == 1){
            pointWord = String.valueOf(itemsCount) + " пункт";
        } else {
            pointWord = String.valueOf(itemsCount) + " пунктов";
        }

        return pointWord;
    }

    /**
     * Values below 10 get a leading zero, so 5 gives "05 секунд " and 1 gives "01 секунду"; 23
     * gives "23 секунды". The 11..14 check uses the raw count, not its last two digits. The секунд
     * forms end with a trailing space.
     */
    public static String formatSeconds(int count){
        StringBuilder builder = new StringBuilder();
        if (count < 10)  {
            builder.append("0" + count);
        } else {
            builder.append(count);
        }

        if (count > 10 && count < 15){
            builder.append(" секунд ");
        } else {
            switch (count % 10) {
                case 1: //1, 21, 31, 41, 51...
                    builder.append(" секунду");
                    break;

                case 2: case 3: case 4: //2, 3, 4, 22, 23, 24, 32, 33, 34...
                    builder.append(" секунды");
                    break;

                case 0: case 5: case 6: case 7: case 8: case 9: //0, 5, 6, 7, 8, 9, 10, 25, 26...
                default:
                    builder.append(" секунд ");
                    break;
            }
        }

        return builder.toString();
    }
    /**
     * Only numbers ending in 1 but not in 11 take the singular. So 1 and 21 give "в 1 магазине"
     * and "в 21 магазине", while 5, 11 and 111 take the магазинах form.
     */
    public static String formatShopCount(int count){
        int modTen = count % 10;

        return  (modTen == 1 && count % 100 != 11) ?  ("в " + count + " магазине") : ("в " + count + " магазинах");
    }

    /**
     * Shows a two-button dialog titled with the exception message, carrying the basket item from
     * the exception. The negative button reads Очистить and the positive one Оформить, and the
     * listener is passed to the dialog. All three dialog methods use the tag "ContentValues".
     */
    public static void showIncompatibleBasketDialog(IncompatibleBasketStateException e, FragmentManager manager, CustomDialogFragment.CustomDialogListener listener) {
        ItemCard itemCard = e.getBasketItem();
        String title = e.getMessage();
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.setTitle(title);
        newFragment.setShowNegativeButton(true);
        newFragment.setShowPositiveButton(true);
        newFragment.setNegativeButtonText("Очистить");
        newFragment.setPositiveButtonText("Оформить");
        newFragment.setItemCard(itemCard);
        newFragment.setListener(listener);
        newFragment.show(manager, "ContentValues");
    }

    /**
     * The button texts depend on the exception type. UNAUTHORIZED_USER offers Авторизоваться and
     * Отмена; every other type offers На сайт and Закрыть. The title, item card and listener are
     * set as in showIncompatibleBasketDialog.
     */
    public static void showUnauthorizedDialog(UnauthorizedUserException e, FragmentManager manager, CustomDialogFragment.CustomDialogListener listener) {
        ItemCard itemCard = e.getItem();
        String title = e.getMessage();
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.setTitle(title);
        newFragment.setShowPositiveButton(true);
        newFragment.setShowNegativeButton(true);
        if(e.getExceptionType() == UnauthorizedUserException.UnauthorizedExceptionType.UNAUTHORIZED_USER){
            newFragment.setPositiveButtonText("Авторизоваться");
            newFragment.setNegativeButtonText("Отмена");
        }else {
            newFragment.setPositiveButtonText("На сайт");
            newFragment.setNegativeButtonText("Закрыть");
        }
        newFragment.setItemCard(itemCard);
        newFragment.setListener(listener);
        newFragment.show(manager, "ContentValues");
    }

    /**
     * Has a single Ок button and is not cancelable, so the back key or a tap outside cannot
     * dismiss it. The basket is handed to the dialog instead of an item card.
     */
    public static void showMultiChannelDialog(MultiChannelException e, FragmentManager manager, CustomDialogFragment.CustomDialogListener listener, BasketDTO basket) {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.setBasket(basket);
        String title = e.getMessage();
        newFragment.setTitle(title);
        newFragment.setShowPositiveButton(true);
        newFragment.setShowNegativeButton(false);
        newFragment.setPositiveButtonText("Ок");
        newFragment.setCancelable(false);
        newFragment.setListener(listener);
        newFragment.show(manager, "ContentValues");
    }

    /**
     * Gives the same forms as declineBonuses, but the teen check covers only 11..14; 15..19 still
     * reach бонусов through the switch. Examples: 112 gives бонусов, 21 gives бонус, 3 gives
     * бонуса. Negative counts fall to default and get бонусов.
     */
    public static String declineBonus(int count){
        String bonusWord = "";

        if (count % 100 > 10 && count % 100 < 15){
            bonusWord = "бонусов";
        } else {
            switch (count % 10){
                case 1: //1, 21, 31, 41, 51...
                    bonusWord = "бонус";
                    break;

                case 2: case 3: case 4: //2, 3, 4, 22, 23, 24, 32, 33, 34...
                    bonusWord = "бонуса";
                    break;

                case 0: case 5: case 6: case 7: case 8: case 9: //0, 5, 6, 7, 8, 9, 10, 25, 26...
                default:
                    bonusWord = "бонусов";
                    break;
            }
        }

        return bonusWord;
    }

    /**
     * Appends genitive forms after "не больше". Numbers ending in 1 but not in 11 take бонуса; all
     * others take бонусов. Example: 21 gives "...не больше 21 бонуса" and 3 gives "...не больше 3
     * бонусов".
     */
    public static String bonusLimitMessage(int maxBonus){
        StringBuilder message = new StringBuilder();
        message.append("Для оплаты этой покупки можно использовать не больше ");
        message.append(maxBonus);

        if (maxBonus % 100 > 10 && maxBonus % 100 < 15){
            message.append(" бонусов");
        } else {
            switch (maxBonus % 10){
                case 1: //1, 21, 31, 41, 51...
                    message.append(" бонуса");
                    break;

                case 2: case 3: case 4: //2, 3, 4, 22, 23, 24, 32, 33, 34...
                    message.append(" бонусов");
                    break;

                case 0: case 5: case 6: case 7: case 8: case 9: //0, 5, 6, 7, 8, 9, 10, 25, 26...
                default:
                    message.append(" бонусов");
                    break;
            }
        }
        return message.toString();
    }

    /**
     * Joins the balance with its word from declineBonus, so 2 gives "У вас на счету 2 бонуса".
     */
    public static String bonusBalanceMessage(int balanceBonus){
        StringBuilder message = new StringBuilder();
        message.append("У вас на счету ").append(balanceBonus + " ").append(declineBonus(balanceBonus));

        return message.toString();
    }

    /**
     * Splits the seconds into whole minutes and a remainder, declines the minute word, then
     * appends formatSeconds for the remainder. Example: 125 gives minutes 2 and restSeconds 5,
     * producing "Код будет активен еще 2 минуты 05 секунд ".
     */
    public static String codeExpiryMessage(int seconds){
        int minutes = seconds / 60;
        int restSeconds = seconds % 60;
        StringBuilder builder = new StringBuilder();
        builder.append("Код будет активен еще ").append(String.valueOf(minutes));

        if (minutes % 100 > 10 && minutes % 100 < 15){
            builder.append(" минут");
        } else {
            switch (minutes % 10){
                case 1: //1, 21, 31, 41, 51...
                    builder.append(" минуту");
                    break;

                case 2: case 3: case 4: //2, 3, 4, 22, 23, 24, 32, 33, 34...
                    builder.append(" минуты");
                    break;

                case 0: case 5: case 6: case 7: case 8: case 9: //0, 5, 6, 7, 8, 9, 10, 25, 26...
                    builder.append(" минут");
                    break;

                // Reached only when minutes are negative; the remainder is then negative and no
                // minute word is added.
                default:
                    break;
            }
        }

        builder.append(" ").append(BasketUtils.formatSeconds(restSeconds));

        return builder.toString();
    }

    /**
     * Подсчитывает количество отзывов.
     * 1 отзыв, 2 отзыва, 5 отзывов.
     *
     * @param reviewCount кол-во. отзывов
     * @return количество со словом "отзыв"
     */
    public static String formatReviewCount(int reviewCount){
        // Examples: 1 gives "1 отзыв", 34 gives "34 отзыва", and 15 and 212 take the отзывов form.
        int modHundred = reviewCount % 100;
        int modTen = modHundred % 10;
        String itemsWord;

        if (modHundred > 10 && modHundred < 20){
            itemsWord = String.valueOf(reviewCount) + " отзывов";
        } else if (modTen > 1 && modTen < 5){
            itemsWord = String.valueOf(reviewCount) + " отзыва";
        } else if (modTen == 1){
            itemsWord = String.valueOf(reviewCount) + " отзыв";
        } else {
            itemsWord = String.valueOf(reviewCount) + " отзывов";
        }

        return  itemsWord;
    }

    /**
     * Подсчитывает количество отзывов в родительном падеже.
     * 1 отзыва, иначе отзывов.
     *
     * @param reviewCountSimple кол-во. отзывов
     * @return количество со словом "отзыв"
     */
    public static String formatReviewCountSimple(int reviewCountSimple){
        // Only the exact value 1 takes отзыва; any other value, 21 included, takes отзывов.
        return reviewCountSimple == 1? String.valueOf(reviewCountSimple) + " отзыва" : String.valueOf(reviewCountSimple) + " отзывов";
    }

    /**
     * Формат телефона
     *
     * @param tel номер
     * @param shortVariant разделять группы цифр дефисом вместо пробела
     * @return телефон
     */
    public static String formatPhone(String tel, boolean shortVariant){
        // Expects at least ten characters and uses only the first ten, grouped 3-3-2-2 after a
        // fixed +7. "1234567890" gives "+7 (123) 456 78 90", or "+7 (123) 456-78-90" with
        // shortVariant. A shorter or null input throws inside the try, and the method prints the
        // trace and returns an empty string rather than a partial number.
        StringBuilder builder = new StringBuilder();
        String formated = "";
        try {
            builder.append("+7 (");
            builder.append(tel.substring(0, 3)).append(") ");
            builder.append(tel.substring(3, 6)).append(shortVariant ? "-" : " ");
            builder.append(tel.substring(6, 8)).append(shortVariant ? "-" : " ");
            builder.append(tel.substring(8, 10));
            formated = builder.toString();
        } catch (Exception e){
            e.printStackTrace();
        }

        return formated;
    }

    /**
     * Strips a leading 8, "+7", spaces, brackets and dashes from phone
     *
     * @param phone phone
     * @return normalized phone
     */
    public static String normalizePhone(String phone) {
        // A leading 8 is dropped first; then spaces, brackets, dashes and every "+7" are removed.
        // So "8 (123) 456-78-90" and "+7 123 456 78 90" both become "1234567890". The input must
        // not be null.
        String normalizedPhone = phone.startsWith("8") ? phone.replaceFirst("8", "") : phone;
        return normalizedPhone.replaceAll(" ", "").replace("(", "").replace(")", "").replace("+7", "").replaceAll("-", "");
    }

    /**
     * validate email
     * @param email email
     * @return isValid
     */
    public static boolean isValidEmail(String email){
        return Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}").matcher(email).matches();

    }
    /**
     * Build UserInfoDescriptor from BasketDTO:
     *
     * @param basket
     * @return UserInfoDescriptor from basket data
     */
    public static UserInfoDescriptor toUserInfoDescriptor(BasketDTO basket){
        // The phone is normalized, so customerPhone must not be null. Name and surname are joined
        // with one space, and a lone one is used by itself; if both are null, the descriptor's
        // name stays as constructed. Email and user id are assigned directly.
        UserInfoDescriptor descriptor = new UserInfoDescriptor();

        descriptor.mobilePhone = normalizePhone(basket.customerPhone);
        if (basket.customerName != null){
            descriptor.name = basket.customerName;
        }
        if (basket.customerSurname != null){
            if (basket.customerName != null) {
                descriptor.name = descriptor.name.concat(" " + basket.customerSurname);
            } else {
                descriptor.name = basket.customerSurname;
            }
        }
        descriptor.email = basket.customerEmail;
        descriptor.userId = basket.customerUserId;

        return descriptor;
    }

    /**
     * Stores contacts data from basket
     * @param basket
     * @return ContactsDataDTO
     */
    public static ContactsDataDTO storeContactsData(BasketDTO basket){
        // Builds the record with the normalized phone and stores it in contactsData, replacing the
        // record from any earlier call, then returns that same instance.
        contactsData = new ContactsDataDTO(basket.customerEmail,
                basket.customerName,
                basket.customerSurname,
                normalizePhone(basket.customerPhone),
                basket.customerUserId);
        return contactsData;
    }
    //Validate cyrillic name
    public static boolean isValidCyrillicName(String name){
        Pattern pattern;
        Matcher matcher;

        // The escapes span the Cyrillic capital and small letter ranges. The pattern needs at
        // least two letters: one letter, then one or more letters, each optionally after a single
        // space or hyphen. "Анна-Мария" and "Ли" pass; "А", "-Анна" and "Анна--Мария" fail.
        String CRYLLIC_NAME_PATTERN = "[\u0410-\u042f\u0430-\u044f](([\\ \\-]?[\u0410-\u042f\u0430-\u044f])+)$";
        pattern = Pattern.compile(CRYLLIC_NAME_PATTERN);
        matcher = pattern.matcher(name);
        return matcher.matches();
    }
    /**
     * True only for a non-null string of exactly ten characters with no underscore; the characters
     * are not checked to be digits.
     */
    public static boolean isCompleteNumber(String mobilePhone){
        return mobilePhone != null && mobilePhone.length() == 10 && !mobilePhone.contains("_");
    }

    public static boolean isValidAccountNumber(String accountNumber) {
        // Accepts exactly 20 ASCII digits and nothing else; the pattern is compiled on each call.
        return Pattern.compile("^" + "\\d" + "{20}$").matcher(accountNumber).matches();
    }

    public static boolean isValidBankCode(String bankCode) {
        // The same check, with exactly 9 digits.
        return Pattern.compile("^" + "\\d" + "{9}$").matcher(bankCode).matches();
    }

    public static String extractYoutubeId(String url){
        String id = null;
        try{
            // find() takes the first run of nine or more word characters or hyphens that follows
            // "v=" or a slash and ends at a non-word character or at the end. For text ending in
            // "watch?v=abcdefghijk&t=5" the id is "abcdefghijk", and shorter runs after a slash
            // are skipped. A null url throws inside the try and, like no match, yields null.
            Matcher matcher = Pattern.compile("(?:v=|\\/)([\\w-]{9,})(?:\\W|$)").matcher(url);
            if (matcher.find()){
                id =  matcher.group(1);
            }
        } catch (Exception ex){
        }

        return id;
    }

    public static String buildImageUrl(int mediaId, int productId,int width, int heigth){
        // Appends the ids and size to the configured images base with no separator before them.
        // Ids 12 and 345 at 200x300 give base + "12/345/200x300.jpg".
        return UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.IMAGES_SERVER_URL) + mediaId + "/" + productId + "/" + width + "x" + heigth + ".jpg";
    }

    public static Item applyStockPrice(Item item){
        // Any missing link in the chain returns the input unchanged, including null.
        if (item == null || item.stockInfo == null || item.card == null || item.card.price == null){
            return item;
        }

        // The price comes from getMaxPrice. A negative value marks the item not in stock but is
        // still written as the price.
        float min = item.stockInfo.getMaxPrice();
        if (min < 0){
            item.card.price.stockStatus = ItemPrice.StockStatus.NOT_IN_STOCK;
        }
        item.card.price.price = min;

        // Example: an oldPrice of 900 against a new price of 1000 resets oldPrice to 0 and
        // oldPriceDifference to empty, while an equal or higher old price is kept. The item is
        // changed in place and the same reference is returned.
        if (item.card.price.oldPrice < item.card.price.price){
            item.card.price.oldPrice = 0;
            item.card.price.oldPriceDifference = "";
        }

        return item;
    }

    public static boolean hasSaleLocation(String provideFlag){
        // Returns false when the global group info or its list is null or empty. Otherwise
        // provideFlag must not be null, because equals is called on it against each location id.
        if(SaleLocationHolder.saleLocationGroupInfo == null || SaleLocationHolder.saleLocationGroupInfo.saleLocations == null || SaleLocationHolder.saleLocationGroupInfo.saleLocations.isEmpty()){
            return false;
        }
        for(SaleLocation location : SaleLocationHolder.saleLocationGroupInfo.saleLocations){
            if(provideFlag.equals(location.id)){
                return true;
            }
        }
        return false;
    }


    public static boolean isPriceShownInShop(String provideFlag){
        try {
            // Reads the SHOW_PRICE_IN_SHOP string list from settings. A null list, null flag,
            // empty list or any exception gives false.
            final ArrayList<String> list = UserSettingsManager.getInstance().getStringList("SHOW_PRICE_IN_SHOP");
            if(list == null){
                return false;
            }
            if(provideFlag == null){
                return false;
            }
            if(list.isEmpty()){
                return  false;
            }
            for (String s : list) {
                // Matching is by substring, not equality: an entry "AB,CD" contains the flag "CD"
                // and returns true. Null entries are skipped.
                if (s != null && s.contains(provideFlag)) {
                    return true;
                }
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

}
