/*
 * Shares an item by opening a mail composer prefilled with a recommendation subject and a body
 * carrying the item's link, built from item.article. PUBLISH_SUCCESS goes to ShareManager before
 * any intent is started, so the share is tracked whichever path follows. If no app handles the
 * mailto intent, a generic plain-text chooser is offered instead.
 */
package com.brimeto.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brimeto.newCore.dataTransferObjects.ItemToShareDTO;
import com.brimeto.ui.activities.NavigationActivity;

public class EmailHelper extends SocialHelper {
    private static EmailHelper instance;
    private static final String TAG = EmailHelper.class.getSimpleName();
    private static final Object LOCK = new Object();

    private EmailHelper() {
    }

    /**
     * Lazily creates the single instance under LOCK, so concurrent callers get the same helper.
     */
    public static EmailHelper getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new EmailHelper();
            }
            return instance;
        }
    }

    @Override
    public String getName() {
        return "E-mail";
    }

    public void share(ItemToShareDTO item, boolean purchase) {
        ShareManager.getInstance().onStatusChanged(this, SocialStatus.PUBLISH_SUCCESS, new ShareData(item, purchase));
        // NavigationActivity.getInstance() supplies the context used to start either intent.
        Context mContext = NavigationActivity.getInstance();
        try {
            String link = "http://www.shop.example/item/" + item.article;

            StringBuilder uri = new StringBuilder("mailto:");
            // Subject and body are URI-encoded before being appended as mailto query parameters,
            // so spaces, the newlines and Cyrillic text survive parsing; a space, for example,
            // becomes %20.
            uri.append("?subject=").append(Uri.encode("Рекомендую " + item.buildTitle() + " в ExampleShop"));
            uri.append("&body=").append(Uri.encode("Привет, \n\nМне понравился " + item.buildTitle() + " в ExampleShop. " + link));

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.setData(Uri.parse(uri.toString()));

            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no mail client: fall back to a generic share chooser
            try {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Заголовок\nСсылка");
                mContext.startActivity(Intent.createChooser(emailIntent, "Отправить через"));
            } catch (Exception e) {
            }
        }
    }
}
