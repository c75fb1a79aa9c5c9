package com.brimeto.ui.fragments.basket;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.AppStart;
import com.brimeto.AppTestRunner;
import com.brimeto.R;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.PriceView;
import com.brimeto.ui.customViews.UpdatedBasketListItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Two items in the basket show with their sum; a count change and a removal update it. */
@RunWith(AppTestRunner.class)
public class BasketTest {

    @Test
    public void basketShowsItemsAndFollowsCountChangeAndRemoval() throws Exception {
        AppStart.navigation();
        BuyingFlow.addFromCard(10001);
        BuyingFlow.addFromCard(10005);
        NavigationActivity.getInstance().showBasket();
        BuyingFlow.settle(40);

        List<UpdatedBasketListItem> lines = lines();
        assertEquals(2, lines.size());
        assertEquals("Nova Смартфон Nova X5 128GB Black", title(lines.get(0)));
        assertEquals("Sonic Наушники беспроводные Sonic Buds", title(lines.get(1)));
        // The two prices add up to 29 980.
        assertEquals(24990 + 4990, total());

        swipeOpen(lines.get(0));
        lines.get(0).findViewById(R.id.updated_basket_list_item_increase_button).performClick();
        BuyingFlow.settle(40);
        // Rows are looked up again so the check reads the row now shown, not the one clicked; the
        // second unit raises the sum to 54 970.
        assertEquals("2 шт.", ((TextView) lines().get(0).findViewById(R.id.updated_basket_list_item_count)).getText().toString());
        assertEquals(2 * 24990 + 4990, total());

        swipeOpen(lines().get(1));
        lines().get(1).findViewById(R.id.updated_basket_list_item_remove_button).performClick();
        BuyingFlow.settle(5);
        Fragment basket = (Fragment) NavigationActivity.getCurrentFragment();
        // The removal asks first, and the confirm dialog is the basket fragment's first child
        // fragment.
        DialogFragment confirm = (DialogFragment) basket.getChildFragmentManager().getFragments().get(0);
        confirm.getDialog().findViewById(R.id.positive_button).performClick();
        BuyingFlow.settle(40);
        assertEquals(1, lines().size());
        // Only the two units of 10001 remain, making 49 980.
        assertEquals(2 * 24990, total());
    }

    /**
     * Only direct children of the order container that are basket rows count, taken in on-screen
     * order.
     */
    private static List<UpdatedBasketListItem> lines() {
        ViewGroup order = BuyingFlow.view("new_basket_fragment_order_container");
        List<UpdatedBasketListItem> lines = new ArrayList<>();
        for (int i = 0; i < order.getChildCount(); i++) {
            if (order.getChildAt(i) instanceof UpdatedBasketListItem) {
                lines.add((UpdatedBasketListItem) order.getChildAt(i));
            }
        }
        return lines;
    }

    private static String title(UpdatedBasketListItem line) {
        return ((TextView) line.findViewById(R.id.updated_basket_list_item_title)).getText().toString();
    }

    private static int total() {
        return ((PriceView) BuyingFlow.view("new_basket_fragment_total_price_view")).getPrice();
    }

    /** Drags the row's surface to the left, as a finger does, to show its action buttons. */
    private static void swipeOpen(UpdatedBasketListItem line) throws InterruptedException {
        View row = line.findViewById(R.id.updated_basket_list_item_swipable_view);
        int y = row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // The finger goes down 20 px from the right edge, moves left in 40 px steps and lifts at
        // 20 px. With a 400 px row that is down at 380, moves at 360 through 40, and up at 20.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 20, y, 0));
        for (int x = row.getWidth() - 40; x > 20; x -= 40) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, y, 0));
        // Half a second of looper runs lets the row settle open before a button is clicked.
        BuyingFlow.settle(5);
    }
}
