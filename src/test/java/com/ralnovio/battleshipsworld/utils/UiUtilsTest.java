package com.ralnovio.battleshipsworld.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the account screens and the battle screen rest on: the input checks, the image key
 * ImageLoader and BitmapCache share, and three resigns a day.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {

    @Test
    public void inputChecksFollowTheLengthsAndCharactersTheScreensName() {
        assertTrue(UiUtils.isValidEmail("anna@example.com"));
        assertFalse(UiUtils.isValidEmail("anna.example.com"));
        assertFalse(UiUtils.isValidEmail(""));

        assertFalse(UiUtils.isValidPassword("abcd"));
        assertTrue(UiUtils.isValidPassword("abcde"));
        assertTrue(UiUtils.isValidPassword("a!~@#$^-_.12345678901234567890ab"));
        assertFalse(UiUtils.isValidPassword("a!~@#$^-_.12345678901234567890abc"));
        assertFalse(UiUtils.isValidPassword("secret 1"));

        assertFalse(UiUtils.isValidNickname(""));
        assertTrue(UiUtils.isValidNickname("A"));
        assertTrue(UiUtils.isValidNickname("Captain_Nemo-123"));
        assertFalse(UiUtils.isValidNickname("Captain_Nemo-1234"));
        assertFalse(UiUtils.isValidNickname("Åsa"));
    }

    @Test
    public void imageKeyKeepsEmailsAndFlattensUrls() {
        assertEquals("anna+games@example.com", UiUtils.fileNameFromUrl("anna+games@example.com"));
        String key = UiUtils.fileNameFromUrl("https://game.host.example/wbg/img/icon.png?v=2");
        assertFalse(key.contains("/"));
        assertEquals(key, UiUtils.fileNameFromUrl(key));
    }

    @Test
    public void threeResignsADayThenTheNextDayStartsAgain() {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            assertTrue(UiUtils.canResignToday(context));
            UiUtils.recordResign(context);
        }
        assertFalse(UiUtils.canResignToday(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("resign_date", "2000-01-01").commit();
        assertTrue(UiUtils.canResignToday(context));
        UiUtils.recordResign(context);
        assertTrue(UiUtils.canResignToday(context));
    }
}
