/*
 * Loads drawable resources by name and memoizes them in one process-wide LruCache, so repeated
 * lookups of a name return the same Drawable while it stays cached. The string constants are
 * resource names under the app's drawable folder and act as both lookup and cache keys. Three
 * pairs share a value (BUTTON_BACK_DOWN_COPY with BUTTON_BACK_DOWN, BUTTON_BACK_COPY with
 * BUTTON_BACK, SHIP_3_ALT with SHIP_3), so each pair resolves to one cache entry. roundBitmap is a
 * standalone static helper that clips a bitmap to rounded corners and never uses the cache.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.ralnovio.battleshipsworld.AppConstants;

public final class DrawableCache {
    /**
     * Shown by BitmapCache.loadImageIntoLayout when no cached bitmap exists for a user image.
     */
    public static final String USER ="user";
    public static final String BUTTON_BACK ="button_back";
    public static final String BUTTON_BACK_DOWN ="button_back_down";
    public static final String BUTTON_TOPMENU_PLAY ="buttons_topmenu_play";
    public static final String BUTTON_TOPMENU_RANKINGS ="buttons_topmenu_rankings";
    public static final String BUTTON_TOPMENU_SETTINGS ="buttons_topmenu_settings";
    public static final String BUTTON_TOPMENU_UPGRADE ="buttons_topmenu_upgrade";
    public static final String HELP ="help";
    public static final String FACEBOOK_ICON ="facebook_icon";
    public static final String FACEBOOK_SMALLER_ICON ="facebook_smaller_icon";
    public static final String TWITTER ="twitter";
    /**
     * Lookups use the string value, which differs from the constant's name.
     */
    public static final String OTHER_GAME_ICON ="yatzyworldcom";
    public static final String TROPHY ="trophy";
    public static final String CHECK ="check";
    public static final String CHECK_SQUARE ="check_square";
    public static final String BLOCKED_USER ="blocked_user";
    public static final String SETTINGS_ACCOUNT ="settings_account";
    public static final String SETTINGS_FRIENDS ="settings_friends";
    public static final String SETTINGS_OTHER ="settings_other";
    public static final String FIND_PLAYER ="find_player";
    public static final String INVITE_PLAYER ="invite_player";
    public static final String RANDOM_PLAYER ="random_player";
    public static final String WORLD ="world";
    public static final String USER_INFO ="user_info";
    public static final String BUTTON_MYFLEET_DOWN ="button_myfleet_down";
    public static final String MESSAGE_INDICATOR ="message_indicator";
    public static final String BACKGROUND ="background";
    public static final String TABLE_MORE_ARROW ="table_more_arrow";
    public static final String MORE_GAMES ="more_games";
    public static final String LOGO_NEW ="logo_new";
    public static final String COUNTDOWN_1 ="countdown_1";
    public static final String COUNTDOWN_2 ="countdown_2";
    public static final String COUNTDOWN_3 ="countdown_3";
    public static final String COUNTDOWN_4 ="countdown_4";
    public static final String COUNTDOWN_5 ="countdown_5";
    public static final String NEWGAME_1 ="newgame_1";
    public static final String NEWGAME_2 ="newgame_2";
    public static final String NEWGAME_3 ="newgame_3";
    public static final String NEWGAME_4 ="newgame_4";
    public static final String NEWGAME_5 ="newgame_5";
    public static final String NEWGAME_6 ="newgame_6";
    public static final String NEWGAME_7 ="newgame_7";
    public static final String NEWSTAR ="newstar";
    public static final String NOTIFICATION_ONE ="notification_one";
    public static final String INFO_ICON ="info_icon";

    private final static String DRAWABLE_PREFIX = "drawable/";
    private final static String DRAWABLE_TYPE = "drawable";
    

    public static final String BUTTON_MYFLEET ="button_myfleet";

    public static final String BUTTON_CHAT_DOWN ="button_chat_down";

    public static final String BUTTON_CHAT ="button_chat";

    public static final String BUTTON_MENU_DOWN ="button_menu_down";

    public static final String BUTTON_MENU ="button_menu";

    public static final String CANNONBALL ="cannonball";

    public static final String WRECKAGE ="wreckage";

    public static final String MISS ="miss";

    public static final String BUTTON_BACK_DOWN_COPY ="button_back_down";

    public static final String BUTTON_BACK_COPY ="button_back";

    public static final String GAMEBOARD_LOGO_LARGE ="gameboard_logo_large";

    public static final String GAMEBOARD_LOGO ="gameboard_logo";

    public static final String WATER ="water";

    public static final String DECK_SHADOW ="deck_shadow";

    public static final String DECK ="deck";

    public static final String CANNON ="cannon";

    public static final String FIRE_CANNONBALL ="firecannonball";

    public static final String CANNONBALL_SCORE ="cannonball_score";

    public static final String AIM ="aim";

    public static final String REDCROSS ="redcross";

    public static final String SHIP_5 ="ship_5";

    public static final String SHIP_4 ="ship_4";

    public static final String SHIP_3 ="ship_3";

    public static final String SHIP_3_ALT ="ship_3";

    public static final String SHIP_2 ="ship_2";

    private static final DrawableCache INSTANCE = new DrawableCache();
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * No sizeOf override is given, so LruCache counts each entry as 1 and this value acts as a
     * maximum number of drawables: a 64 MB heap limit allows 65536 / 6 = 10922 entries.
     */
    final int cacheSize = maxMemoryKb / 6;
    /**
     * Static but assigned by the constructor when INSTANCE is created, so every caller shares it.
     */
    private static LruCache<String, Drawable> drawableCache;

    private DrawableCache() {
        drawableCache = new LruCache<String, Drawable>(cacheSize);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size whose corners outside radius are
     * transparent, leaving the input unchanged. Returns null if an Exception is thrown while
     * drawing.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, int radius) {
        Bitmap im = null;

        try {
            im = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(im);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            float roundPx = radius;

            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent so areas outside the rounded rectangle
            // stay empty.
            canvas.drawARGB(0, 0, 0, 0);
            // The mask colour is opaque; once SRC_IN is applied only its alpha matters.
            paint.setColor(0xff424242);

            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps source pixels only where the destination already has alpha, so the
            // bitmap shows only inside the rounded rectangle drawn above; the mask must be drawn
            // first.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception e) {
            if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
        }
        return im;

    }

    public static DrawableCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the cached drawable for name d, loading and caching it on a miss. If no resource has
     * that name, getIdentifier yields 0 and getDrawable throws; the exception is caught and null
     * is returned without caching, so the next call tries the load again.
     */
    public Drawable getDrawable2(Context ctx, String d) {
        Drawable drawable = drawableCache.get(d);
        if (drawable == null) {
            try {
                Resources resources = ctx.getResources();
                // Resolved against the app's own package; d must be a drawable resource name.
                int resourceId = resources.getIdentifier("drawable/" + d, DRAWABLE_TYPE, ctx.getPackageName());
                drawable = resources.getDrawable(resourceId);

                drawableCache.put(d,drawable);

            } catch (Exception e) {
                if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
            } catch (java.lang.OutOfMemoryError o) {
                if (AppConstants.DEBUG_ENABLED) o.printStackTrace();
            }

        }
        return drawable;
    }

    public void removeDrawable(String resourceName) {
        // Removing a name that is not cached does nothing; once removed, a later getDrawable2
        // reloads the drawable from resources.
        if(drawableCache.get(resourceName) != null) {
            drawableCache.remove(resourceName);
        }
    }

    public void clearCache() {
        // Drops every cached drawable; later lookups reload from resources.
        drawableCache.evictAll();
    }

}
