/*
 * Checks CoreUtils helpers with the Robolectric application as context, set before each test. It
 * covers the Russian plural of the day word, strict date parsing, unsigned whole-second gaps,
 * truncation to the day, lenient integer-list parsing, joining and reading gzip-compressed text.
 */
package com.brimeto.core;

import com.brimeto.AppContextHolder;
import com.brimeto.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class CoreUtilsTest {

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dayWordFollowsRussianPlural() {
        // 21 ends in 1 but not in 11, so it takes the singular; 3 takes the form for 2 to 4; 12
        // and 0 fall to the form for many.
        assertEquals("день", CoreUtils.getDayWordForm(21));
        assertEquals("дня", CoreUtils.getDayWordForm(3));
        assertEquals("дней", CoreUtils.getDayWordForm(12));
        assertEquals("дней", CoreUtils.getDayWordForm(0));
    }

    @Test
    public void datesParseStrictlyAndAgeIsUnsigned() {
        Date date = CoreUtils.parseDate("05.03.2021", "dd.MM.yyyy");
        assertEquals("2021-03-05", CoreUtils.formatDate(date, "yyyy-MM-dd"));
        // February 31 gives null instead of rolling over into March.
        assertNull(CoreUtils.parseDate("31.02.2021", "dd.MM.yyyy"));
        assertNull(CoreUtils.parseDate(null, "dd.MM.yyyy"));
        // 90 500 ms apart gives 90 in either order, because fractions are dropped and the sign is
        // ignored.
        Date later = new Date(date.getTime() + 90500);
        assertEquals(90, CoreUtils.secondsBetween(date, later));
        assertEquals(90, CoreUtils.secondsBetween(later, date));
        assertEquals(date, CoreUtils.startOfDay(later));
    }

    @Test
    public void listsAndTextsAreReadAsCallersExpect() throws Exception {
        // "x" is skipped, and " 7" is still read as 7.
        assertEquals(Arrays.asList(12, 7), CoreUtils.parseIntList(Arrays.asList("12", "x", " 7")));
        assertEquals("A, B", CoreUtils.joinStrings(Arrays.asList("A", "B")));
        File svgz = File.createTempFile("icon", ".svgz");
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(svgz));
        out.write("<svg/>".getBytes("UTF-8"));
        out.close();
        assertEquals("<svg/>", CoreUtils.readTextFile(svgz.getPath()));
    }
}
