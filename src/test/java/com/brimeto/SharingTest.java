/*
 * Shares an item by email and checks the subject and item link of the mail intent it starts.
 */
package com.brimeto;

import android.content.Intent;
import android.net.Uri;

import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.social.EmailHelper;
import com.brimeto.ui.activities.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SharingTest {

    @Test
    public void anItemSharedByEmailCarriesItsLink() throws Exception {
        NavigationActivity navigation = AppStart.navigation();
        ItemToShareDTO item = new ItemToShareDTO();
        item.article = 20001;
        item.brand = "Acme";
        item.title = "Чайник";
        EmailHelper.getInstance().share(item, false);
        Intent mail = shadowOf(navigation).getNextStartedActivity();
        // Other activities may have started before, so the queue is read until the SENDTO intent;
        // if it runs out, getNextStartedActivity gives null and the test fails.
        while (!Intent.ACTION_SENDTO.equals(mail.getAction())) {
            mail = shadowOf(navigation).getNextStartedActivity();
        }
        // The mailto data is percent-encoded, so it is decoded before its subject and item link
        // are matched.
        String text = Uri.decode(mail.getDataString());
        assertTrue(text, text.startsWith("mailto:?subject=Рекомендую Acme Чайник"));
        assertTrue(text, text.endsWith("http://www.shop.example/item/20001"));
    }
}
