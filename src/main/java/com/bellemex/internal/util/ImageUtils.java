package com.bellemex.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Locale;

/**
 * The SDK's own images (close, play, pause, browser and video controls), looked up by name and
 * drawn as plain placeholders: a solid square whose colour tells the state (normal or active,
 * pressed, disabled or inactive) with the control's word on it, or a plain dark strip for a
 * control bar background.
 */
public final class ImageUtils {

    private static final int ICON_SIZE = 48;
    private static final int BAR_WIDTH = 8;
    private static final String[] STATE_PREFIXES = {"normal", "active", "pressed", "disabled", "inactive", "new"};

    private ImageUtils() {
    }

    /**
     * The control's word: the name without its state prefix, "Browser" and "icon"
     * (e.g. "pressedBrowserBack" gives "Back", "newplayicon" gives "play").
     */
    private static String getLabel(String name) {
        String label = name;
        for (String prefix : STATE_PREFIXES) {
            if (label.startsWith(prefix)) {
                label = label.substring(prefix.length());
                break;
            }
        }
        return label.replace("Browser", "").replace("icon", "");
    }

    private static int getStateColor(String name) {
        if (name.startsWith("pressed")) {
            return Color.rgb(0x11, 0x44, 0x88);
        } else if (name.startsWith("disabled") || name.startsWith("inactive")) {
            return Color.rgb(0x88, 0x88, 0x88);
        }
        return Color.rgb(0x22, 0x77, 0xcc);
    }

    public static Bitmap getImageBitMapData(String name) {
        if (name.toLowerCase(Locale.ENGLISH).endsWith("background")) {
            Bitmap bar = Bitmap.createBitmap(BAR_WIDTH, ICON_SIZE, Bitmap.Config.ARGB_8888);
            bar.eraseColor(Color.rgb(0x22, 0x22, 0x22));
            return bar;
        }
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(getStateColor(name));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(11);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(getLabel(name), ICON_SIZE / 2f, ICON_SIZE / 2f + 4, paint);
        return icon;
    }

    /**
     * A drawable that shows the pressed image while pressed, the disabled image while disabled
     * and the normal image otherwise.
     */
    public static Drawable getSelector(Context context, String normal, String pressed, String disabled) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), getImageBitMapData(pressed)));
        selector.addState(new int[]{-android.R.attr.state_enabled}, new BitmapDrawable(context.getResources(), getImageBitMapData(disabled)));
        selector.addState(new int[]{}, new BitmapDrawable(context.getResources(), getImageBitMapData(normal)));
        return selector;
    }
}
