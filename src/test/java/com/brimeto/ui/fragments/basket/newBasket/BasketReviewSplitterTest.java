/*
 * Steps one BasketReviewSplitter through a split. prepare clears the basket id. Finishing a part
 * basket drops the first review and moves the index to 2. clearSplit then makes the split id the
 * basket id and clears the split id. Once the source basket has finished and the check is shown,
 * the basket id is null again.
 */
package com.brimeto.ui.fragments.basket.newBasket;

import com.brimeto.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class BasketReviewSplitterTest {

    @Test
    public void splitPartsAreWorkedOffAndTheSourceBasketComesLast() {
        BasketReviewSplitter splitter = new BasketReviewSplitter();
        splitter.setBasketId("old");
        splitter.setReviews(new ArrayList<>(Arrays.asList("p1", "p2")));
        splitter.prepare();
        assertNull(splitter.getBasketId());

        splitter.setBasketId("part");
        splitter.setSplitId("source");
        splitter.onBasketFinished();
        assertEquals(Collections.singletonList("p2"), splitter.getReviews());
        assertEquals(2, splitter.getCurrentIndex());

        splitter.clearSplit();
        assertEquals("source", splitter.getBasketId());
        assertNull(splitter.getSplitId());

        splitter.onBasketFinished();
        splitter.onCheckShown();
        assertNull(splitter.getBasketId());
    }
}
