package com.brimeto;

import android.view.View;

/** The short pulse a compare button gives when its item goes into the compare list. */
public class CompareAnimator {

    public static void animate(final View view) {
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(150);
            }
        });
    }
}
