/*
 * Shows a bonus card as two faces, a barcode card and a balance card, and either flip button
 * leaves exactly one of them visible. onFinishInflate wires the flip buttons.
 * setBonusCardInformation fills the active and inactive balances and draws the card number as a
 * CODE_128 barcode, hiding the image if encoding fails.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.brimeto.core.data.user.UserInfoDescriptor;

/**
 * The bonus card: its barcode on one side and its balance on the other, flipped by the two flip buttons.
 */
public class HitroshopingCardView extends FrameLayout {

    protected CardView barcodeLayout;
    protected TextView flipButton;
    protected ImageView barcodeImage;
    protected CardView balanceLayout;
    protected TextView anotherFlipButton;
    protected TextView cardBalance;
    protected TextView ballLabel;
    protected TextView inactiveCardBalance;
    protected TextView inactiveBalanceLabel;
    protected ImageView backgroundImage;
    protected TextView ableBonuses;
    protected TextView inactiveBalance;

    public HitroshopingCardView(Context context) {
        super(context);
    }

    public HitroshopingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HitroshopingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void init() {
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The view fields must already be set when onFinishInflate runs, or these calls throw
        // NullPointerException.
        flipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeLayout.setVisibility(View.GONE);
                balanceLayout.setVisibility(View.VISIBLE);
            }
        });
        anotherFlipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                balanceLayout.setVisibility(View.GONE);
                barcodeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setBonusCardInformation(UserInfoDescriptor userInfo) {
        // The (int) cast cuts any fraction toward zero before display.
        cardBalance.setText(String.valueOf((int) userInfo.activeCard.activeBalance));
        // The inactive balance is the total minus the active part: a total of 500.5 with 120.9
        // active shows 379.
        inactiveCardBalance.setText(String.valueOf((int) (userInfo.activeCard.balance - userInfo.activeCard.activeBalance)));
        try {
            // Requests a matrix of 600 by 150 pixels for the card number.
            BitMatrix matrix = new MultiFormatWriter().encode(userInfo.activeCard.cardNumber, BarcodeFormat.CODE_128, 600, 150);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Pixels are filled row by row: pixel (x, y) sits at y * width + x and is
                    // black where the matrix bit is set.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            barcodeImage.setImageBitmap(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
            barcodeImage.setVisibility(View.VISIBLE);
        } catch (WriterException | IllegalArgumentException e) {
            barcodeImage.setVisibility(View.GONE);
        }
    }
}
