package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.data.item.ColorVariant;
import com.brimeto.core.data.item.ItemCard;
import com.brimeto.core.data.item.ItemDetail;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.BenefitsView;
import com.brimeto.ui.customViews.MMItemImageView;
import com.brimeto.ui.customViews.StandardButton;
import com.brimeto.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * First tab of the item page on the tablet: benefits, color variants and the characteristics button
 */

public class CharacteristicTabFragment extends BaseFragment {

    private static final String TAG = CharacteristicTabFragment.class.getSimpleName();

    private TextView colorVariantsLabel;   //label "All color variants"
    private FlexboxLayout colorsFlexboxLayout; //FlexboxLayout for all color variants
    private ScrollView characteristicsTabScrollView;  //ScrollView
    private BenefitsView benefitsView;      //view for benefit of item
    private TextView emptyStateMessage;     //empty state message on the fragment, when we don't have benefits of product
    private LinearLayout mainColorContainer; //title and color variants in one linear container
    private StandardButton showCharacteristicsButton;   //button which Open fragment with all characteristic of Item. Visible is only on the tablet
    private ArrayList<String> benefits;     //benefits for current item
    private Collection<ColorVariant> colors;     //all color variant object for article
    private ItemCard itemCardToShow; //model card  of the current product
    private ItemDetail itemDetail;   // detail data object for current item

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.characteristics_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //init labels color  variant
        colorVariantsLabel = (TextView) getSelfLayout().findViewById(R.id.color_variants_label);
        colorVariantsLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        //init flexbox with view which we should to build programmatically
        colorsFlexboxLayout = (FlexboxLayout) getSelfLayout().findViewById(R.id.colors_flexbox_layout);

        //init Scrollview for characteristic
        characteristicsTabScrollView = (ScrollView) getSelfLayout().findViewById(R.id.benefits_scroll);
        // Stops the enclosing container from taking over touches that start in this scroll view,
        // so vertical scrolling of the benefits keeps working. Returning false still lets the
        // ScrollView handle the event itself.
        characteristicsTabScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        //custom view for build benefits values
        benefitsView = (BenefitsView) getSelfLayout().findViewById(R.id.benefits_view);
        benefitsView.setMainTextColor(Color.BLACK);
        benefitsView.setMainTextSize(16);
        benefitsView.setBulletColor(getResources().getColor(R.color.standard_pink_color));
        benefitsView.setBulletSize(14);
        benefitsView.setParagraphMargin(CoreUtils.dpToPx(18.0));
        benefitsView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), 1);
        benefitsView.setParagraphMargin(CoreUtils.dpToPx(18.0));

        emptyStateMessage = (TextView) getSelfLayout().findViewById(R.id.characteristics_tab_fragment_empty_message);
        emptyStateMessage.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        mainColorContainer = (LinearLayout) getSelfLayout().findViewById(R.id.color_container);

        //for init first launch we use data which was set before the view was created
        //if benefits have data
        if (benefits != null && !benefits.isEmpty()) {
            benefitsView.setParagraphs(benefits, ' ');
            benefitsView.setVisibility(View.VISIBLE);
            emptyStateMessage.setVisibility(View.GONE);
        } else {
            benefitsView.setVisibility(View.GONE);
            emptyStateMessage.setVisibility(View.VISIBLE);
        }

        //we set color variant when we have it in data object
        if (colors == null || colors.isEmpty()) {
            mainColorContainer.setVisibility(View.GONE);
        } else {
            mainColorContainer.setVisibility(View.VISIBLE);
            ArrayList<String> colorVariants = new ArrayList<>();

            //fill array from all colors objects for current item
            for (ColorVariant singleColorVariant : colors) {
                // Each article string is later read with Integer.parseInt, so it must hold a
                // decimal integer or NumberFormatException is thrown.
                colorVariants.add(singleColorVariant.article);
            }

            //call this method after filling arraList for build all variatns programmatically
            buildColorVariants(colorVariants);
        }

        //Open fragment with all characteristic of Item. Visible is only on the tablet
        showCharacteristicsButton = (StandardButton) getSelfLayout().findViewById(R.id.show_characteristics_button);
        showCharacteristicsButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        showCharacteristicsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationActivity.getInstance().showItemDetail(itemCardToShow, itemDetail);
            }
        });

        //Button should be visible only when we have non zero value in feauture group
        //otherwise make button invisible
        if (itemCardToShow != null && itemDetail != null && itemDetail.featureGroups != null &&
                !itemDetail.featureGroups.isEmpty()) {
            //if we have color variatn - we will manipulate gravity for that button
            if (colors != null && !colors.isEmpty()) {
                // This cast requires the button's parent in the layout to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) showCharacteristicsButton.getLayoutParams();
                // With color swatches present the button is aligned left; when it is alone it is
                // centered.
                params.gravity = Gravity.LEFT;
                showCharacteristicsButton.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) showCharacteristicsButton.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                showCharacteristicsButton.setLayoutParams(params);
            }
            showCharacteristicsButton.setVisibility(View.VISIBLE);
        } else {
            showCharacteristicsButton.setVisibility(View.INVISIBLE);
        }
    }

    /*
    * When the fragment's view is destroyed
    * We should clear resources which can be leaked
    * */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These fields stay null if onViewCreated never ran.
        if (colorsFlexboxLayout != null) {
            colorsFlexboxLayout.removeAllViews();
        }

        if (showCharacteristicsButton != null) {
            showCharacteristicsButton.setOnClickListener(null);
        }
    }

    /*
    * Set benefits data and Colors variants data for First Page
    * */
    public void setDataForFirstPage(ArrayList<String> benefits, Collection<ColorVariant> colors) {
        this.benefits = benefits;
        this.colors = colors;
    }

    /*set Object for Characteristics Button*/
    public void setDataForCharacteristicsButton(ItemCard itemCardToShow, ItemDetail itemDetail) {
        this.itemCardToShow = itemCardToShow;
        this.itemDetail = itemDetail;
    }

    /*
    * get array of article for all color variatn, and build custom view with color border
    * */
    private void buildColorVariants(@NonNull ArrayList<String> colorVariants) {
        if (colorsFlexboxLayout != null) {
            if (colorsFlexboxLayout.getChildCount() > 0) {
                colorsFlexboxLayout.removeAllViews();
            }

            for (int i = 0; i < colorVariants.size(); i++) {
                MMItemImageView variatnImage = new MMItemImageView(AppContextHolder.context);
                variatnImage.setLayoutParams(new RelativeLayout.LayoutParams(CoreUtils.dpToPx(44.0), CoreUtils.dpToPx(44.0)));
                variatnImage.loadImage(Integer.parseInt(colorVariants.get(i)), CoreUtils.dpToPx(44.0), CoreUtils.dpToPx(44.0), false);
                variatnImage.setOnClickListener(new ColorVariantClickListener(Integer.parseInt(colorVariants.get(i))));

                RelativeLayout item = new RelativeLayout(AppContextHolder.context);
                item.setLayoutParams(new LinearLayout.LayoutParams(CoreUtils.dpToPx(50.0), CoreUtils.dpToPx(50.0)));
                item.setGravity(Gravity.CENTER);
                item.setBackgroundResource(R.drawable.color_variants);
                item.addView(variatnImage);

                colorsFlexboxLayout.addView(item);
            }
        }
    }

    /**
     * Holds the article of one swatch, so each swatch opens its own variant.
     */
    private class ColorVariantClickListener implements View.OnClickListener {
        private int articleForOpen;

        ColorVariantClickListener(int article) {
            articleForOpen = article;
        }

        @Override
        public void onClick(View view) {

            // A null title is passed, since only the article is known for a color variant here.
            NavigationActivity.getInstance().showItemMinimal(articleForOpen, null,
                    0, "\u041a\u0430\u0440\u0442\u043e\u0447\u043a\u0430 \u0442\u043e\u0432\u0430\u0440\u0430 \u0441 \u0434\u0440\u0443\u0433\u0438\u043c \u0446\u0432\u0435\u0442\u043e\u043c", "ProductPage");
        }
    }
}
