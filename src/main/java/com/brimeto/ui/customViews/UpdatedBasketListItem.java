/*
 * Renders one basket or checkout line as a swipeable Android row: the constructor inflates the
 * layout and looks up its views, then setData picks a bind method by the runtime type of the
 * BasketLineDTO and the current Mode. Each bind method sets title, annotation, price, count, image
 * and which action buttons are visible, and then resizes the hidden button strip. The buttons stay
 * disabled while the row is closed; opening the swipe enables them through refreshButtons, and
 * closing it disables them again. Taps on buttons and text are forwarded to a weakly held
 * BasketActionListener, except coupon and discount taps, which open a campaign dialog directly.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataProviders.FavoritesDataProvider;
import com.brimeto.newCore.dataTransferObjects.BasketCouponDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDeliveryDTO;
import com.brimeto.newCore.dataTransferObjects.BasketDiscountDTO;
import com.brimeto.newCore.dataTransferObjects.BasketItemDTO;
import com.brimeto.newCore.dataTransferObjects.BasketLineDTO;
import com.brimeto.newCore.dataTransferObjects.BasketServiceDTO;
import com.brimeto.newCore.dataTransferObjects.BasketWarrantyDTO;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;

import java.lang.ref.WeakReference;

/**
 * Rows built with the data constructors get a fresh id from CoreUtils.nextCounter(), also stored
 * as the tag. Rows built with the plain view constructors have no data until setData is called.
 */
public class UpdatedBasketListItem extends LinearLayout {

    // Log tag
    private static final String TAG = UpdatedBasketListItem.class.getSimpleName();

    // Delegate
    public interface BasketActionListener {
        /**
         * Called when the swipe finishes opening, not on a tap, with this row as the argument.
         */
        void onViewClick(View listItem);
        void onItemClick(BasketItemDTO basketItem);
        void onItemIncrease(BasketItemDTO basketItem);
        void onWarrantyIncrease(BasketWarrantyDTO basketWarranty);
        void onServiceIncrease(BasketServiceDTO basketService);
        void onItemDecrease(BasketItemDTO basketItem);
        void onWarrantyDecrease(BasketWarrantyDTO basketWarranty);
        void onServiceDecrease(BasketServiceDTO basketService);
        void onItemRemove(BasketItemDTO basketItem);
        void onWarrantyRemove(BasketWarrantyDTO basketWarranty);
        void onServiceRemove(BasketServiceDTO basketService);
        void onDeliveryRemove(BasketDeliveryDTO basketDelivery);
        void onCouponRemove(BasketCouponDTO basketCoupon);
        void onItemAddFavorite(BasketItemDTO basketItem);
        void onItemRemoveFavorite(BasketItemDTO basketItem);
    }

    /**
     * Mode changes layout only inside the bind and price methods: CHECKOUT hides the image and
     * pads the content, CHECK and PREORDER_CHECK load the image, CHECKOUT_DELIVERY switches prices
     * to the rub format, and PREORDER modes change the delivery titles.
     */
    public enum Mode{
        BASKET,
        CHECKOUT_DELIVERY,
        CHECKOUT,
        PREORDER,
        PREORDER_CHECK,
        CHECK
    }

    /**
     * It starts as a reference to null, so delegate.get() can be called before setDelegate without
     * a null check on the reference itself. While it holds null, every handler that needs a
     * listener returns without doing anything.
     */
    private WeakReference<BasketActionListener> delegate = new WeakReference<BasketActionListener>(null);

    /**
     * The bound line, read by every click handler and by the update methods that enable or disable
     * buttons; null until setData runs.
     */
    private BasketLineDTO data;
    private Mode mode = Mode.BASKET;
    private boolean showPinkLine = false;
    /**
     * Set only through setDataWithOldPrice, and a later plain setData call keeps the last value.
     */
    private boolean showOldPrice = false;

    private View pinkLine;
    private RelativeLayout contentContainer;
    private MMItemImageView imageView;
    private TextView titleView;
    private TextView annotationView;
    private TextView priceView;
    private TextView oldPriceView;
    private TextView countView;
    private SwipeLayout swipeLayout;

    private ImageView favoritesButton;
    private ImageView decreaseButton;
    private ImageView increaseButton;
    private ImageView removeButton;

    // region Constructors
    public UpdatedBasketListItem(Context context) {
        // Goes through the three-argument constructor, so initViews runs for every way of
        // constructing the row.
        this(context, null);
    }

    public UpdatedBasketListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpdatedBasketListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflation and view lookup must finish here, because every other method assumes the view
        // fields are non-null.
        initViews();
    }

    public UpdatedBasketListItem(Context context, BasketLineDTO data, Mode mode, boolean needEnableSwipe) {
        this(context, data, mode, needEnableSwipe, false);
    }

    /**
     * this(context) runs initViews first, so the views exist before setData binds into them.
     */
    public UpdatedBasketListItem(Context context, BasketLineDTO data, Mode mode, boolean needEnableSwipe, boolean showPinkLine) {
        this(context);

        final int itemId = CoreUtils.nextCounter();
        this.setId(itemId);
        this.setTag(itemId);

        setData(data, mode, showPinkLine);
        // This runs after initViews has already turned swipe on, so needEnableSwipe is the value
        // that counts. bindDiscount, called inside setData, can still have turned it off just
        // before.
        setSwipeEnabled(needEnableSwipe);
    }

    // endregion


    // region Init views
    private void initViews(){
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls in the init methods below
        // can find its children. They must run after this line.
        layoutInflater.inflate(R.layout.updated_basket_list_item, this, true);

        initSwipeLayout();
        initPinkLine();
        initImageView();
        initTitleView();
        initAnnotationView();
        initPriceView();
        initCountView();
        initOldPriceView();
        initButtons();

        // The default is swipe on. The data constructors and bindDiscount may override it later.
        setSwipeEnabled(true);
        setClickable(true);
    }

    private void initOldPriceView() {
        oldPriceView = (TextView) findViewById(R.id.updated_basket_list_item_price_old);
    }

    private void initSwipeLayout(){
        swipeLayout = (SwipeLayout) findViewById(R.id.updated_basket_list_item_swipable_view);
        // LayDown leaves the action buttons fixed underneath while the content slides off them.
        // With click-to-close, a tap on the open row closes it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.setClickToClose(true);
        // This listener is what ties the enabled state of the buttons to whether the row is open.
        swipeLayout.addSwipeListener(new SwipeCallback());

        contentContainer = (RelativeLayout) findViewById(R.id.updated_basket_list_item_content_container);
    }

    private void initPinkLine(){
        pinkLine = findViewById(R.id.updated_basket_list_item_pink_line);
    }

    private void initImageView(){
        imageView = (MMItemImageView) findViewById(R.id.updated_basket_list_item_image);
        // A tap on the image is treated like a tap on the line. onImageClick decides by data type
        // whether to notify the delegate or open a dialog.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
    }

    private void initTitleView(){
        titleView = (TextView) findViewById(R.id.updated_basket_list_item_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        // The title, annotation, price and count views all send taps to the same onImageClick
        // handler as the image, so the whole text area reacts as one tap target.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
    }

    private void initAnnotationView() {
        annotationView = (TextView) findViewById(R.id.updated_basket_list_item_annotation);
        annotationView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        annotationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
    }

    private void initPriceView() {
        priceView = (TextView) findViewById(R.id.updated_basket_list_item_price);
        priceView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        priceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
    }

    private void initCountView(){
        countView = (TextView) findViewById(R.id.updated_basket_list_item_count);
        countView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        countView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
    }

    private void initButtons(){
        initFavoritesButton();
        initDecreaseButton();
        initIncreaseButton();
        initRemoveButton();
    }

    private void initFavoritesButton(){
        favoritesButton = (ImageView) findViewById(R.id.updated_basket_list_item_favorites_button);
        // On the constructor path data is still null here, so the button starts unselected. The
        // real favorite state is read later, when updateButtonsWidth or refreshButtons calls this
        // again.
        updateFavoritesButton();
    }

    private void initDecreaseButton(){
        decreaseButton = (ImageView) findViewById(R.id.updated_basket_list_item_decrease_button);
        decreaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecreaseClick();
            }
        });

        // With data still null, the decrease button starts disabled with the light background.
        updateDecreaseButton();
    }

    private void initIncreaseButton(){
        increaseButton = (ImageView) findViewById(R.id.updated_basket_list_item_increase_button);
        increaseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncreaseClick();
            }
        });

        updateIncreaseButton();
    }

    private void initRemoveButton(){
        removeButton = (ImageView) findViewById(R.id.updated_basket_list_item_remove_button);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRemoveClick();
            }
        });
    }

    // endregion

    // region Getters setters
    public void setDelegate(BasketActionListener delegate){
        // Each call wraps the new listener in a new weak reference. If nothing else holds the
        // listener strongly, it can be collected, and taps are then silently dropped.
        this.delegate = new WeakReference<BasketActionListener>(delegate);
    }

    /**
     * Binding is not a reset. Views a given bind method does not touch keep whatever an earlier
     * bind on this row left in them.
     */
    public void setData(BasketLineDTO basketLine, Mode mode, boolean showPinkLine){
        data = basketLine;
        this.mode = mode;
        this.showPinkLine = showPinkLine;
        bindLine(data);
    }

    public void setDataWithOldPrice(BasketLineDTO basketLine, Mode mode, boolean showPinkLine, boolean showOldPrice){
        // The flag must be set before setData, because bindItem reads it while binding.
        this.showOldPrice = showOldPrice;

        setData(basketLine, mode, showPinkLine);
    }

    public BasketLineDTO getData(){
        return data;
    }

    public void setSwipeEnabled(boolean enabled){
        // The setting applies to the whole row. bindDiscount calls this with false, and only an
        // explicit call can turn swipe on again.
        swipeLayout.setSwipeEnabled(enabled);
    }

    public void closeSwipe(){
        swipeLayout.close(true);
    }

    public void updateButtonsWidth(){
        // Only GONE is excluded from the count. An INVISIBLE button still takes up a slot.
        int visibleButtonsCount = 0;
        if(favoritesButton.getVisibility() != View.GONE) visibleButtonsCount++;
        if(decreaseButton.getVisibility() != View.GONE) visibleButtonsCount++;
        if(increaseButton.getVisibility() != View.GONE) visibleButtonsCount++;
        if(removeButton.getVisibility() != View.GONE) visibleButtonsCount++;

        // Each slot is 50dp plus one pixel for the divider. For example, if dpToPx(50.0) returns
        // 150, three visible buttons give 3 * 151 = 453 px, and a discount with all four buttons
        // gone gives 0.
        int newButtonsWidth = visibleButtonsCount * (CoreUtils.dpToPx(50.0) + 1);

        // This reloads the favorite, increase and decrease states from the current data, so a
        // rebind also picks up changes in the favorites store.
        updateFavoritesButton();
        updateIncreaseButton();
        updateDecreaseButton();

        LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.updated_basket_list_item_action_buttons);
        // The cast requires the buttons container to sit inside a FrameLayout in the inflated
        // layout. Otherwise this throws a ClassCastException.
        FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) buttonsContainer.getLayoutParams();
        lineParams.width = newButtonsWidth;
        buttonsContainer.setLayoutParams(lineParams);
        buttonsContainer.invalidate();

        // This ends by disabling every button, including those just enabled above. A freshly bound
        // row is therefore inert until onOpen calls refreshButtons.
        disableButtons();
    }

    /**
     * Picks a bind method by runtime type, checked from most to least specific. A line of any
     * other type, or null, matches no branch and leaves the views unchanged.
     */
    private void bindLine(BasketLineDTO basketLine){
        if(basketLine instanceof BasketItemDTO) {
            // An item marked as a gift goes to bindGift even if it is also a gift item. Only items
            // that are not gifts reach bindGiftItem.
            if (((BasketItemDTO) basketLine).isGift()) {
                bindGift((BasketItemDTO) basketLine);
            } else if (((BasketItemDTO) basketLine).isGiftItem()) {
                bindGiftItem((BasketItemDTO) basketLine);
            } else {
                bindItem((BasketItemDTO) basketLine);
            }
        }
        else if (basketLine instanceof BasketWarrantyDTO) {
            bindWarranty((BasketWarrantyDTO) basketLine);
        }
        else if (basketLine instanceof BasketServiceDTO) {
            // A service whose virtualType is exactly "service_margin" gets the margin layout. All
            // other services, including those with a null virtualType, use bindService.
            if(((BasketServiceDTO) basketLine).virtualType != null &&
                    "service_margin".equals(((BasketServiceDTO) basketLine).virtualType)){
                bindServiceMargin((BasketServiceDTO) basketLine);
            }
            else{
                bindService((BasketServiceDTO) basketLine);
            }
        }
        else if (basketLine instanceof BasketDeliveryDTO) {
            bindDelivery((BasketDeliveryDTO) basketLine);
        }
        else if (basketLine instanceof BasketCouponDTO) {
            bindCoupon((BasketCouponDTO) basketLine);
        }
        else if (basketLine instanceof BasketDiscountDTO) {
            bindDiscount((BasketDiscountDTO) basketLine);
        }
    }

    /**
     * Items whose virtualType is "gift" return at once and keep whatever an earlier bind left.
     * Otherwise the price is written before the old price, and any custom motiv override comes
     * after both, so later steps win.
     */
    private void bindItem(BasketItemDTO basketItem){
        // exit
        if(basketItem.virtualType != null && basketItem.virtualType.equals("gift")) return;

        // prepare image / favorites
        if(mode == Mode.CHECKOUT){
            // CHECKOUT drops the image and uses 16dp of left padding instead, so the text does not
            // start at the edge. Favorites are only offered outside checkout.
            imageView.setVisibility(GONE);

            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            setFavoritesActionButtonVisibility(GONE);
        }
        else{
            // The article number is unboxed, so a null article here throws a NullPointerException.
            imageView.loadImage(basketItem.article.intValue(), true);
            imageView.setVisibility(VISIBLE);

            setFavoritesActionButtonVisibility(VISIBLE);
        }

        // prepare title
        String title = basketItem.buildTitle();
        // An empty or null title keeps the previous title text rather than clearing it.
        if(title != null && !title.equals("")) setTitle(title);

        // prepare price
        if(basketItem.price >= 0) setPrice(basketItem.price);

        // setPrice has just hidden the old price, so the old price must be set after it to become
        // visible. It only shows when it is above zero and the row was bound with showOldPrice.
        if(basketItem.oldPrice > 0 && showOldPrice){
            setOldPrice(basketItem.oldPrice);
        }

        // prepare custom motiv line
        if("custom_motiv_line".equals(basketItem.type)){
            // For custom motiv lines the raw title replaces the built one, and the brand title
            // takes the place of the price.
            setTitle(basketItem.title);

            setPriceText(basketItem.brandTitle);

            imageView.setVisibility(GONE);
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
        }

        // prepare count
        setCount(basketItem.count);

        // add pink vertical line
        setPinkVerticalLineVisibility(mode == Mode.BASKET && showPinkLine ? VISIBLE : GONE);

        // if unavailable, show info
        if(basketItem.maxCount < basketItem.count){
            // The warning appears when the basket count exceeds the available maximum, for example
            // count 3 with maxCount 2. An equal count hides the annotation.
            setWarning("* Нет в наличии");
        }
        else{
            hideAnnotation();
        }

        // prepare buttons
        setDecreaseButtonVisibility(VISIBLE);
        // Regular items always get decrease, increase and remove. Whether increase and decrease
        // can actually be pressed is decided later by the update methods.
        setIncreaseButtonVisibility(VISIBLE);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * Warranties never offer favorites or the pink line. Their annotation is always hidden.
     */
    private void bindWarranty(BasketWarrantyDTO basketWarranty){
        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // Check modes show the warranty's own image. Modes other than CHECK, PREORDER_CHECK
            // and CHECKOUT make it INVISIBLE, which keeps its space so the text lines up with item
            // rows.
            imageView.loadImage(basketWarranty.article, true);
            imageView.setVisibility(VISIBLE);
        }
        else if(mode == Mode.CHECKOUT){
            // CHECKOUT instead removes the image entirely and pads the content by 16dp.
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }
        else{
            imageView.setVisibility(INVISIBLE);
        }

        // prepare title
        String title = basketWarranty.buildTitle();
        if(title != null) setTitle(title);

        // prepare annotation
        hideAnnotation();

        // prepare price
        if(basketWarranty.price >= 0) setPrice(basketWarranty.price);

        // prepare favorites
        setFavoritesActionButtonVisibility(GONE);

        // prepare count
        setCount(basketWarranty.count);

        // hide pink vertical line
        setPinkVerticalLineVisibility(GONE);

        // prepare buttons
        int buttonsVisibility = basketWarranty.maxCount > 1 ? VISIBLE : GONE;
        // Quantity controls appear only when more than one can be bought. With maxCount 1 only the
        // remove button shows, and updateButtonsWidth sizes the strip for one slot.
        setDecreaseButtonVisibility(buttonsVisibility);
        setIncreaseButtonVisibility(buttonsVisibility);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * Gift items are shown with the gift annotation and allow removal only. The pink line is
     * turned on in BASKET mode but never turned off here, so a reused row keeps its earlier line
     * state in other modes.
     */
    private void bindGiftItem(BasketItemDTO basketItem){
        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // Outside CHECKOUT the image is loaded in every mode, check or not.
            imageView.loadImage(basketItem.article.intValue(), true);
            imageView.setVisibility(VISIBLE);
        } else if(mode == Mode.CHECKOUT){
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }
        else {
            imageView.loadImage(basketItem.article.intValue(), true);
            imageView.setVisibility(VISIBLE);
        }

        // prepare title
        String title = basketItem.buildTitle();
        if(title != null) setTitle(title);

        // prepare gift annotation
        setGiftAnnotation();

        // prepare price
        if(basketItem.price >= 0) setPrice(basketItem.price);

        // prepare count
        setCount(basketItem.count);

        // add pink vertical line
        if(mode == Mode.BASKET) setPinkVerticalLineVisibility(VISIBLE);

        // prepare buttons
        setFavoritesActionButtonVisibility(GONE);
        // Favorites and quantity controls are hidden, leaving one button slot.
        setDecreaseButtonVisibility(GONE);
        setIncreaseButtonVisibility(GONE);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * A gift only sets image, title, price and count. It does not change the annotation, the pink
     * line, the buttons or the button strip width.
     */
    private void bindGift(BasketItemDTO basketItem){
        String title = basketItem.brandTitle + " " + basketItem.title;
        if(title.isEmpty()) return;

        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // As in bindGiftItem, every mode except CHECKOUT loads the image.
            imageView.loadImage(basketItem.article.intValue(), true);
            imageView.setVisibility(VISIBLE);
        }
        else if(mode == Mode.CHECKOUT){
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }
        else{
            imageView.loadImage(basketItem.article.intValue(), true);
            imageView.setVisibility(VISIBLE);
        }

        // prepare title
        if(title != null) setTitle(title);

        // prepare price
        if(basketItem.price >= 0) setPrice(basketItem.price);

        // prepare count
        setCount(basketItem.count);
    }

    /**
     * Services may carry an address. The address decides both the annotation and whether the price
     * is shown as a minimum.
     */
    private void bindService(BasketServiceDTO basketService){
        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // CHECKOUT_DELIVERY joins CHECKOUT here in hiding the image, unlike for warranties and
            // items.
            imageView.loadImage(basketService.article, true);
            imageView.setVisibility(VISIBLE);
        }
        else if(mode == Mode.CHECKOUT || mode == Mode.CHECKOUT_DELIVERY){
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }
        else{
            imageView.setVisibility(INVISIBLE);
        }

        // prepare title
        String title = basketService.buildTitle();
        if(title != null) setTitle(title);

        // prepare address
        if(basketService.address != null &&
                !basketService.address.equals("") &&
                (mode == Mode.CHECKOUT || mode == Mode.CHECK) &&
                mode != Mode.CHECKOUT_DELIVERY) setAnnotation(basketService.address);
        else hideAnnotation();

        // prepare price
        if(basketService.price >= 0){
            // Without an address in BASKET or CHECKOUT_DELIVERY, the price is shown as a lower
            // bound. For example, 200 in BASKET becomes "от 200.-" and 0 becomes the free label.
            // With an address, or in any other mode, the exact price is shown.
            if((mode == Mode.BASKET || mode == Mode.CHECKOUT_DELIVERY) && basketService.address == null) setMinimalPrice(basketService.price); // цена корзина - если нет адреса всегда, если адрес есть то другая цена
            else  setPrice(basketService.price);
        }

        // prepare count
        setCount(basketService.count);

        // prepare pink vertical line visibility
        setPinkVerticalLineVisibility(mode == Mode.BASKET && showPinkLine ? VISIBLE : GONE);

        // prepare buttons
        int buttonsVisibility = basketService.maxCount > 1 ? VISIBLE : GONE;
        // Same button rule as warranties: quantity controls only when maxCount is above 1, and
        // remove is always shown.
        setFavoritesActionButtonVisibility(GONE);
        setDecreaseButtonVisibility(buttonsVisibility);
        setIncreaseButtonVisibility(buttonsVisibility);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * Margin services show nothing in BASKET mode. PREORDER matches no image branch, so the image
     * keeps its earlier state there.
     */
    private void bindServiceMargin(BasketServiceDTO basketService){
        // prepare image
        if(mode == Mode.BASKET){
            // Returning here leaves every view as it was, including buttons and the strip width.
            return;
        }
        else if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // Check modes load the service image.
            imageView.loadImage(basketService.article, true);
            imageView.setVisibility(VISIBLE);
        }
        else if(mode == Mode.CHECKOUT || mode == Mode.CHECKOUT_DELIVERY){
            // Checkout modes drop the image and pad the content by 16dp.
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }

        // prepare title
        String title = basketService.buildTitle();
        if(title != null) setTitle(title);

        // prepare address
        hideAnnotation();


        // prepare price
        if(basketService.price >= 0) setPrice(basketService.price);

        // prepare count
        setCount(basketService.count);

        // prepare pink vertical line visibility
        setPinkVerticalLineVisibility(mode == Mode.BASKET && showPinkLine ? VISIBLE : GONE);

        // prepare buttons
        int buttonsVisibility = basketService.maxCount > 1 ? VISIBLE : GONE;
        // The buttons follow bindService: quantity controls only when maxCount is above 1, and
        // remove always.
        setFavoritesActionButtonVisibility(GONE);
        setDecreaseButtonVisibility(buttonsVisibility);
        setIncreaseButtonVisibility(buttonsVisibility);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * A delivery without a type is not drawn at all. Otherwise the title comes from the type and
     * mode, the address becomes the annotation, and the count is always treated as 1.
     */
    private void bindDelivery(BasketDeliveryDTO basketDelivery){
        // exit
        if(basketDelivery.deliveryType == null) return;

        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // Check modes show the delivery image.
            imageView.loadImage(basketDelivery.article, true);
            imageView.setVisibility(VISIBLE);
        }
        else if(mode == Mode.CHECKOUT || mode == Mode.PREORDER){
            // Here PREORDER, not CHECKOUT_DELIVERY, joins CHECKOUT in hiding the image.
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
            imageView.setVisibility(GONE);
        }
        else {
            // Other modes keep the image's space empty so the text stays aligned.
            imageView.setVisibility(INVISIBLE);
        }

        // prepare title
        switch (basketDelivery.deliveryType) {
            case DELIVERY:
                // Preorder modes get a longer title that marks the delivery price as provisional.
                if(mode == Mode.PREORDER || mode == Mode.PREORDER_CHECK) setTitle("Предварительная стоимость доставки");
                else setTitle("Доставка");
                break;
            case PICKUP:
                // The same preorder distinction applies to pickup.
                if(mode == Mode.PREORDER || mode == Mode.PREORDER_CHECK) setTitle("Предварительная стоимость самовывоза");
                else setTitle("Самовывоз");
                break;
            // A delivery type other than these two keeps the previous title.
            default:
                break;
        }

        // prepare annotation
        String address = basketDelivery.getAddress();
        // Without an address the annotation is hidden, so text from an earlier bind does not
        // linger.
        if(address != null) setAnnotation(address);
        else hideAnnotation();

        // prepare price
        if(basketDelivery.price >= 0) setPrice(basketDelivery.price);

        // prepare count
        setCount(1);

        // only the remove button stays visible
        setFavoritesActionButtonVisibility(GONE);
        // Only remove is offered, so the strip is sized for one slot.
        setDecreaseButtonVisibility(GONE);
        setIncreaseButtonVisibility(GONE);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * Coupons reuse the image view as a small 20dp info icon drawn from a drawable rather than
     * loaded by article. Their amount is shown as a pink benefit instead of a price.
     */
    private void bindCoupon(BasketCouponDTO basketCoupon){
        // prepare icon input
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // These changes modify the shared layout params of the image view and stay in effect if
        // the row is later rebound to another type.
        lineParams.width = CoreUtils.dpToPx(20.0);
        lineParams.height = CoreUtils.dpToPx(20.0);
        lineParams.rightMargin += CoreUtils.dpToPx(10.0);
        imageView.setLayoutParams(lineParams);
        // The icon is always set to visible, whatever the mode.
        imageView.setDrawableToDraw(R.drawable.info_source_2);
        imageView.setVisibility(VISIBLE);

        // coupon title
        String title = basketCoupon.buildTitle();
        // A null built title keeps the previous title.
        if(title != null) setTitle(title);

        // coupon annotation
        String annotation = basketCoupon.getAnnotation();
        if(annotation != null) {
            // This exact annotation text, compared ignoring case, is shown in the red warning
            // color. Any other annotation is shown in the normal gray.
            if("Не выполнены условия".equalsIgnoreCase(annotation)){
                setWarning(annotation);
            }
            else {
                setAnnotation(annotation);
            }
        } else {
            hideAnnotation();
        }

        // prepare benefit
        setDiscountBenefit(basketCoupon.benefit);

        // coupon count always 1
        setCount(1);

        // only the remove button stays visible
        setFavoritesActionButtonVisibility(GONE);
        // Coupons can only be removed, so one button slot.
        setDecreaseButtonVisibility(GONE);
        setIncreaseButtonVisibility(GONE);
        setRemoveButtonVisibility(VISIBLE);

        // update buttons width
        updateButtonsWidth();
    }

    /**
     * Discounts are read-only rows: no swipe, no buttons, and the benefit shown in place of a
     * price.
     */
    private void bindDiscount(BasketDiscountDTO basketDiscount){
        // prepare image
        if(mode == Mode.CHECK || mode == Mode.PREORDER_CHECK){
            // Check modes keep the image's space so the text lines up with the item rows around
            // it.
            imageView.setVisibility(INVISIBLE);
        }
        else {
            // All other modes remove the image and pad the content by 16dp.
            imageView.setVisibility(GONE);

            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
        }

        // prepare title
        String title = basketDiscount.buildTitle();
        // A null built title keeps the previous title.
        if(title != null) setTitle(title);

        // Unlike coupons, a discount annotation is never shown as a warning.
        if(basketDiscount.annotation != null) setAnnotation(basketDiscount.annotation);
        else hideAnnotation();

        // prepare discount
        setDiscountBenefit(basketDiscount.benefit);

        // exit (discount has no buttons)
        setSwipeEnabled(false);
        // Swipe is off here, so onOpen never runs and the buttons, hidden anyway, stay disabled.
        setFavoritesActionButtonVisibility(GONE);
        setDecreaseButtonVisibility(GONE);
        setIncreaseButtonVisibility(GONE);
        setRemoveButtonVisibility(GONE);
        // With all four buttons GONE, the strip width becomes 0.
        updateButtonsWidth();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    private void setAnnotation(String annotation){
        // The gray color is set on every call, because setWarning and setGiftAnnotation leave
        // other colors on the same view.
        annotationView.setTextColor(ContextCompat.getColor(App.context, R.color.text_gray_color));
        annotationView.setText(annotation);
        annotationView.setVisibility(View.VISIBLE);
    }

    private void setGiftAnnotation() {
        // The gift drawable is wrapped as an image span for the leading character of the label.
        ImageSpan is = new ImageSpan(App.context, R.drawable.gift_image);
        // Only the first character is replaced by the image span, so the rest of the text shows
        // after the gift icon.
        final String arrow = "X ВАШ ПОДАРОК";
        SpannableString ss = new SpannableString(arrow);
        // the leading "X" is replaced by the gift image
        ss.setSpan(is, 0, 1, 1);

        annotationView.setTextColor(ContextCompat.getColor(App.context, R.color.text_dark_gray_color));
        // Gift rows show the label in bold dark gray, unlike the gray used by plain annotations.
        annotationView.setTypeface(FontManager.loadTypeface(FontManager.Font.Bold));
        annotationView.setText(ss);
        annotationView.setVisibility(View.VISIBLE);
    }

    /**
     * Warnings share the annotation view and differ only in the red text color.
     */
    private void setWarning(String warning){
        annotationView.setTextColor(ContextCompat.getColor(App.context, R.color.light_red_color));
        annotationView.setText(warning);
        annotationView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows free text in place of the price and hides any struck-through old price.
     */
    public void setPriceText(String text){
        priceView.setText(text);
        oldPriceView.setVisibility(GONE);
    }

    public void setPriceWithOldPrice(String price, String oldPrice){
        priceView.setText(price);

        // The strike-through flag is added to the existing paint flags rather than replacing them,
        // so other paint settings stay.
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        oldPriceView.setText(oldPrice);
        oldPriceView.setVisibility(VISIBLE);
    }

    public void hideAnnotation() {
        annotationView.setVisibility(View.GONE);
    }

    /**
     * A negative price hides the price view but keeps its space. Otherwise the format depends on
     * mode.
     */
    private void setPrice(int price){
        // exit
        if(price < 0){
            priceView.setVisibility(INVISIBLE);
            return;
        }

        // prepare
        if(mode == Mode.CHECKOUT_DELIVERY) {
            // In CHECKOUT_DELIVERY, 0 becomes the free label and 350 becomes "350 руб". Every
            // other mode writes 350 as "350.-", and 0 as "0.-".
            if(price == 0) priceView.setText("бесплатно");
            else priceView.setText(price + " руб");
        }
        else priceView.setText(price + ".-");

        // The color is reset to black here because setDiscountBenefit and setPriceColor may have
        // changed it on this row earlier.
        priceView.setTextColor(Color.BLACK);
        priceView.setVisibility(VISIBLE);

        // Every exact price hides the old price. Callers that want both must call setOldPrice
        // afterwards.
        oldPriceView.setVisibility(GONE);
    }

    /**
     * Uses the same formatting rules as setPrice, but writes to the old price view and strikes the
     * text through.
     */
    private void setOldPrice(int price){
        // exit
        if(price < 0){
            oldPriceView.setVisibility(INVISIBLE);
            return;
        }

        // prepare
        if(mode == Mode.CHECKOUT_DELIVERY) {
            if(price == 0) oldPriceView.setText("бесплатно");
            else oldPriceView.setText(price + " руб");
        }
        else oldPriceView.setText(price + ".-");

        // The old price is only struck through and shown. The regular price view is not changed.
        oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        oldPriceView.setVisibility(VISIBLE);
    }

    /**
     * Zero shows the free label in every mode. A positive price gets the "от" prefix and the
     * mode's currency suffix, for example 120 in CHECKOUT_DELIVERY becomes "от 120 руб".
     */
    private void setMinimalPrice(int price){
        // exit
        if(price < 0){
            priceView.setVisibility(INVISIBLE);
            return;
        }

        // prepare price
        if(price == 0) priceView.setText("бесплатно");
        else priceView.setText("от " + price + (mode == Mode.CHECKOUT_DELIVERY ? " руб" : ".-"));
        priceView.setTextColor(Color.BLACK);
        priceView.setVisibility(VISIBLE);
    }

    /**
     * A positive benefit is shown in pink as a subtraction, for example 150 becomes " - 150.-".
     * Zero or negative hides the price view but keeps its space.
     */
    private void setDiscountBenefit(int benefit){
        if(benefit > 0){
            priceView.setTextColor(ContextCompat.getColor(App.context, R.color.standard_pink_color));
            priceView.setText(" - " + benefit + ".-");
            priceView.setVisibility(VISIBLE);
        }
        else{
            priceView.setVisibility(INVISIBLE);
        }
    }

    /**
     * A count is shown only from 2 up, for example 3 becomes "3 шт.". A count of 0 or 1 removes
     * the view.
     */
    private void setCount(int count){
        if(count > 1){
            countView.setText(count + " шт.");
            countView.setVisibility(VISIBLE);
        }
        else{
            countView.setVisibility(GONE);
        }
    }

    // endregion

    // region Appearance
    public void setPriceColor(int color) {
        // The color lasts only until the next setPrice, setMinimalPrice or setDiscountBenefit,
        // which each set their own color.
        priceView.setTextColor(color);
    }

    /**
     * Only the title and price change. The annotation and count keep the typeface set during init.
     */
    public void setTypeface(Typeface typeface){
        titleView.setTypeface(typeface);
        priceView.setTypeface(typeface);
    }

    public void setImageVisibility(int visibility){
        imageView.setVisibility(visibility);
        // Hiding the image through this method also applies the 16dp left padding the bind methods
        // use.
        if(visibility == GONE){
            contentContainer.setPadding(CoreUtils.dpToPx(16.0), 0, 0, 0);
        }
    }

    //endregion

    // region Getters Setters
    private void setPinkVerticalLineVisibility(int visibility){
        // The pink line only appears when a bind method turns it on, mostly in BASKET mode with
        // showPinkLine.
        pinkLine.setVisibility(visibility);
    }

    private void setFavoritesActionButtonVisibility(int visibility){
        favoritesButton.setVisibility(visibility);
    }

    private void setDecreaseButtonVisibility(int visibility){
        decreaseButton.setVisibility(visibility);
    }

    private void setIncreaseButtonVisibility(int visibility){
        increaseButton.setVisibility(visibility);
    }

    private void setRemoveButtonVisibility(int visibility){
        removeButton.setVisibility(visibility);
    }
    // endregion

    // region Button actions update
    public void updateFavoritesButton(){
        // Re-enabled on every call. updateButtonsWidth calls this and then disables the button
        // again right after.
        favoritesButton.setEnabled(true);
        if(data != null && data instanceof BasketItemDTO){
            BasketItemDTO basketItem = (BasketItemDTO) data;
            // Favorite state comes from the FavoritesDataProvider singleton, keyed by the unboxed
            // article number. An item with no article counts as not a favorite.
            boolean isFavorite = (basketItem.article != null) ? FavoritesDataProvider.getInstance().isFavorite(basketItem.article.intValue()) : false;

            if(isFavorite){
                favoritesButton.setSelected(true);
                // The click listener is swapped on each call, so a tap removes when selected and
                // adds when not. The button only changes after the next refresh re-reads the
                // provider.
                favoritesButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRemoveFromFavorites();
                    }
                });
            }
            else{
                favoritesButton.setSelected(false);
                favoritesButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAddToFavorites();
                    }
                });
            }
        }
        else{
            // Lines that are not items show the button unselected and keep whatever listener was
            // set before.
            favoritesButton.setSelected(false);
        }
    }

    private void updateDecreaseButton(){
        // Decrease is active only above 1. At count 1 it stays disabled, and a null data line
        // counts as inactive.
        boolean isActive = (data != null && data.count > 1);
        if(isActive){
            decreaseButton.setEnabled(true);
            decreaseButton.setBackgroundColor(Color.WHITE);
        }
        else{
            decreaseButton.setEnabled(false);
            decreaseButton.setBackgroundColor(ContextCompat.getColor(App.context, R.color.updated_light_color));
        }
    }

    private void updateIncreaseButton(){
        boolean isActive = false;
        if(data != null){
            if(data instanceof BasketItemDTO){
                BasketItemDTO basketItem = (BasketItemDTO) data;
                // Items that are not gift items are always increasable. Gift items are increasable
                // only below their maxCount, for example count 1 with maxCount 2 enables it.
                isActive = !basketItem.isGiftItem() || basketItem.count < basketItem.maxCount;
            }
            else{
                // Other line types follow the same count below maxCount rule. A delivery or coupon
                // with count 1 and maxCount 1 stays disabled.
                isActive = data.count < data.maxCount;
            }
        }
        if(isActive){
            increaseButton.setEnabled(true);
            increaseButton.setBackgroundColor(Color.WHITE);
        }
        else{
            increaseButton.setEnabled(false);
            increaseButton.setBackgroundColor(ContextCompat.getColor(App.context, R.color.updated_light_color));
        }
    }

    // endregion

    // region Handle button actions
    private void onImageClick(){
        // The check on data runs first; items additionally need a live delegate.
        if(data == null) return;

        // Item taps go to the delegate. Without a delegate, an item tap falls through the
        // remaining branches and does nothing.
        if(data instanceof BasketItemDTO && delegate.get() != null){
            delegate.get().onItemClick((BasketItemDTO) data);
        }
        else if(data instanceof BasketCouponDTO){
            BasketCouponDTO basketCoupon = (BasketCouponDTO) data;

            // Coupon and discount taps open the campaign dialog without the delegate, using the
            // NavigationActivity singleton's fragment manager. The dialog has neither positive nor
            // negative button.
            CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setShowNegativeButton(false);
            dialog.setShowPositiveButton(false);
            dialog.setCampaignId(basketCoupon.promoCampaignId);
            dialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
        }
        else if(data instanceof BasketDiscountDTO){
            BasketDiscountDTO
                    basketDiscount = (BasketDiscountDTO) data;

            CustomDialogFragment dialog = new CustomDialogFragment();
            dialog.setShowNegativeButton(false);
            dialog.setShowPositiveButton(false);
            // The dialog is tied to the discount's promoCampaignId, the same way as for coupons.
            dialog.setCampaignId(basketDiscount.promoCampaignId);
            dialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
        }
    }

    // Increase button

    private void onIncreaseClick(){
        // Only items, warranties and services can be increased. Deliveries, coupons and discounts
        // fall through silently.
        if(data == null || delegate.get() == null) return;

        // cart item
        if(data instanceof BasketItemDTO){
            delegate.get().onItemIncrease((BasketItemDTO) data);
        }
        // warranty
        else if(data instanceof BasketWarrantyDTO){
            delegate.get().onWarrantyIncrease((BasketWarrantyDTO) data);
        }
        // service
        else if(data instanceof BasketServiceDTO){
            delegate.get().onServiceIncrease((BasketServiceDTO) data);
        }
    }

    // Decrease button

    private void onDecreaseClick(){
        // The delegate must be set, or the tap is dropped before the count is checked.
        if(data == null || delegate.get() == null) return;

        // Above 1 the decrease goes to the delegate by type. At 1 or below it is treated as a
        // removal instead.
        if(data.count > 1){
            // cart item
            if(data instanceof BasketItemDTO){
                delegate.get().onItemDecrease((BasketItemDTO) data);
            }
            // warranty
            else if(data instanceof BasketWarrantyDTO){
                delegate.get().onWarrantyDecrease((BasketWarrantyDTO) data);
            }
            // service
            else if(data instanceof BasketServiceDTO){
                delegate.get().onServiceDecrease((BasketServiceDTO) data);
            }
        }
        // decreasing the last piece removes the line
        else{
            onRemoveClick();
        }
    }

    // Remove button
    private void onRemoveClick(){
        // Discounts have no remove callback and fall through. All other bindable types map to
        // their own remove method.
        if(data == null || delegate.get() == null) return;

        // cart item
        if(data instanceof BasketItemDTO){
            delegate.get().onItemRemove((BasketItemDTO) data);
        }
        // warranty
        else if(data instanceof BasketWarrantyDTO) {
            delegate.get().onWarrantyRemove((BasketWarrantyDTO) data);
        }
        // service
        else if(data instanceof BasketServiceDTO){
            delegate.get().onServiceRemove((BasketServiceDTO) data);
        }
        // delivery
        else if(data instanceof BasketDeliveryDTO){
            delegate.get().onDeliveryRemove((BasketDeliveryDTO) data);
        }
        // coupon
        else if(data instanceof BasketCouponDTO){
            // Coupon removal is reported with the coupon line itself.
            delegate.get().onCouponRemove((BasketCouponDTO) data);
        }
    }

    // Favorites button

    private void onAddToFavorites(){
        // Favorites apply only to items, and the delegate decides how to change the store.
        if(data == null || delegate.get() == null || !(data instanceof BasketItemDTO)) return;

        delegate.get().onItemAddFavorite((BasketItemDTO) data);
    }

    /**
     * Same checks as onAddToFavorites, so non-item lines or a missing delegate do nothing.
     */
    private void onRemoveFromFavorites(){
        if(data == null || delegate.get() == null || !(data instanceof BasketItemDTO)) return;

        delegate.get().onItemRemoveFavorite((BasketItemDTO) data);
    }

    /**
     * Restores the enabled state of each button from the current data, after updateButtonsWidth or
     * onClose disabled them. Remove is re-enabled unconditionally.
     */
    public void refreshButtons(){
        updateDecreaseButton();
        updateIncreaseButton();
        updateFavoritesButton();

        // Remove has no state rule, so it is simply enabled whenever the row is open.
        removeButton.setEnabled(true);
    }

    /**
     * Disabled buttons ignore taps, so nothing reaches the delegate while the row is closed, even
     * if a button is visible under a partly open swipe.
     */
    public void disableButtons(){
        increaseButton.setEnabled(false);
        decreaseButton.setEnabled(false);
        removeButton.setEnabled(false);

        favoritesButton.setEnabled(false);
    }

    //endregion

    // region Classes
    private class SwipeCallback implements SwipeLayout.SwipeListener {

        /**
         * Only onOpen and onClose do anything; the other callbacks are left empty.
         */
        @Override
        public void onUpdate(SwipeLayout swipeLayout, int i, int i2) {

        }

        @Override
        public void onHandRelease(SwipeLayout swipeLayout, float v, float v2) {

        }

        @Override
        public void onStartOpen(SwipeLayout swipeLayout) {

        }

        @Override
        public void onOpen(SwipeLayout swipeLayout) {
            // Notifying the delegate first lets it react to this row being opened, for example by
            // closing other rows through closeSwipe.
            if(delegate.get() != null){
                delegate.get().onViewClick(UpdatedBasketListItem.this);
            }

            // The buttons become usable only once the swipe is fully open.
            refreshButtons();
        }

        @Override
        public void onStartClose(SwipeLayout swipeLayout) {

        }

        @Override
        public void onClose(SwipeLayout swipeLayout) {
            // Closing re-disables every button, which mirrors the state updateButtonsWidth leaves
            // after a bind.
            disableButtons();
        }
    }
    // endregion
}
