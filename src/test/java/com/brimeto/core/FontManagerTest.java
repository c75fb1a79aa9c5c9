/*
 * Every Font constant must yield a Typeface from the application's assets. getTypeface and
 * loadTypeface must also hand back the very same object for Bold, so a font is built once and then
 * reused.
 */
package com.brimeto.core;

import com.brimeto.AppContextHolder;
import com.brimeto.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(AppTestRunner.class)
public class FontManagerTest {

    @Test
    public void everyFontLoadsFromAssetsOnce() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        for (FontManager.Font font : FontManager.Font.values()) {
            assertNotNull(font.toString(), FontManager.getTypeface(font));
        }
        assertSame(FontManager.getTypeface(FontManager.Font.Bold), FontManager.loadTypeface(FontManager.Font.Bold));
    }
}
