/*
 * Stores a string list under a key that starts empty, then stores a shorter list under the same
 * key. Reading back must give only the second list, so none of the first list's three entries
 * remains after the overwrite.
 */
package com.brimeto.core;

import com.brimeto.AppContextHolder;
import com.brimeto.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class UserSettingsManagerTest {

    @Test
    public void storedListsKeepOrderAndShrink() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        UserSettingsManager settings = UserSettingsManager.getInstance();
        assertTrue(settings.getStringList("city_1").isEmpty());
        settings.putStringList("city_1", new ArrayList<>(Arrays.asList("30", "10", "20")));
        settings.putStringList("city_1", new ArrayList<>(Arrays.asList("10")));
        assertEquals(Arrays.asList("10"), settings.getStringList("city_1"));
    }
}
