/*
 * Loads images through ImageLoader and watches the results on NotificationCenter. load() registers
 * a Handler observer, asks for the image, waits until a notification with that URL and a bitmap
 * arrives, then removes the observer. The tests check the decoded width, the file written to disk
 * and that a repeat request returns the same drawable.
 */
package com.brimeto;

import android.os.Handler;
import android.os.Message;

import com.brimeto.core.AppPaths;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.imageCacheManager.ImageLoader;
import com.brimeto.core.notificationObjects.ImageNotificationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Images decode from files as the start's native graphics do (java.io opened to the app's reflection). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Test
    public void anImageComesFromTheServerThroughTheDiskCache() throws Exception {
        AppStart.navigation();
        final String url = System.getProperty("images.url") + "30001/2020/120x80.jpg";
        ImageNotificationData loaded = load(url, 120, 80);
        assertEquals(120, loaded.bitmapDrawable.getBitmap().getWidth());
        // The disk copy is looked up with the same size and flag as the request.
        assertTrue(new File(AppPaths.getPngPath(url, 120, 80, false)).exists());
    }

    @Test
    public void anImageAskedForAgainComesFromTheMemoryCache() throws Exception {
        AppStart.navigation();
        String url = System.getProperty("images.url") + "30001/2020/90x60.jpg";
        // The second load must return the very same drawable object, not an equal one.
        assertSame(load(url, 90, 60).bitmapDrawable, load(url, 90, 60).bitmapDrawable);
    }

    private static ImageNotificationData load(final String url, int width, int height) throws Exception {
        // One-element array so the anonymous handler can hand its result back.
        final ImageNotificationData[] loaded = new ImageNotificationData[1];
        Handler observer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ImageNotificationData data = (ImageNotificationData) ((HashMap) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);
                // Notifications for other URLs or without a bitmap are ignored.
                if (url.equals(data.imageURL) && data.bitmapDrawable != null) {
                    loaded[0] = data;
                }
            }
        };
        NotificationCenter.getInstance().addObserver(observer, 1);
        ImageLoader.getInstance().loadImageFromUrl(url, width, height, 0, 0, false);
        AppStart.await(() -> loaded[0]);
        NotificationCenter.getInstance().removeHandler(observer);
        return loaded[0];
    }
}
