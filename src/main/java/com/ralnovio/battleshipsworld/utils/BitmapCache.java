/*
 * Keeps decoded bitmaps in one process-wide LruCache whose budget is an eighth of the heap limit
 * in kilobytes, with each entry weighed by its pixel bytes. Callers store images with putBitmap or
 * saveBitmap, which also writes a JPEG into app-private storage, and read them back with
 * getBitmap. loadImageIntoLayout uses that lookup to fill a sized ImageView and falls back to a
 * drawable from DrawableCache on a miss. The decode helpers read files directly and never touch
 * the cache, so a caller must put their results in itself.
 */
package com.ralnovio.battleshipsworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnovio.battleshipsworld.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCache {
    /**
     * Edge in pixels: the target for the sampled decode and the exact width and height of every
     * thumbnail from loadThumbnail.
     */
    private static final int THUMBNAIL_SIZE = 100;
    private static final String JPG_EXTENSION = ".jpg";
    /**
     * Static but assigned by the constructor, which runs once when INSTANCE is created, so every
     * caller shares this one cache.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private static final BitmapCache INSTANCE = new BitmapCache();
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * Budget in kilobytes to match sizeOf; a 64 MB heap limit gives 65536 / 8 = 8192 KB.
     */
    final int cacheSize = maxMemoryKb / 8;

    private BitmapCache() {
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            // entries are measured in kilobytes
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
                // Integer division, so a bitmap under 1024 bytes weighs 0; a 100x100 ARGB_8888
                // bitmap has 400 row bytes, 40000 bytes in all, and weighs 39.
                return bitmapSize / 1024;
            }
        };
    }

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public static Bitmap decodeSampledBitmap(File f) {
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass fills only the dimensions in o and allocates no pixels, so the stream
            // is reopened for the real decode.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > THUMBNAIL_SIZE || o.outWidth > THUMBNAIL_SIZE) {
                // Rounds log2 of the ratio between the larger side and THUMBNAIL_SIZE to the
                // nearest whole number: 800x600 gives log2(8) = 3 and scale 8, a 100x75 result. A
                // 300-pixel side gives 1.58, rounded to 2, scale 4, a 75-pixel result, so output
                // can fall below 100.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(THUMBNAIL_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the data cannot be decoded or an IOException was thrown.
        return b;
    }

    /**
     * Decodes at reduced size, then stretches the result to exactly THUMBNAIL_SIZE square without
     * keeping the aspect ratio: a 100x75 sample is scaled by 1.0 horizontally and about 1.33
     * vertically. Returns null if decoding failed.
     */
    public Bitmap loadThumbnail(Context ctx, String folder, String filename) {
        File f = new File(filename);

        Bitmap bitmapStorage = decodeSampledBitmap(f);  // decodes image and scales it to reduce memory consumption
        if (bitmapStorage == null) {
            return null;
        }
        int width = bitmapStorage.getWidth();
        int height = bitmapStorage.getHeight();
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postScale(((float) THUMBNAIL_SIZE) / width, ((float) THUMBNAIL_SIZE) / height);
        //resize the bitmap
        bitmap = Bitmap.createBitmap(bitmapStorage, 0, 0, width, height, matrix, true);
        return bitmap;
    }

    /**
     * Full-resolution decode with default options, so a large image costs far more memory than
     * through decodeSampledBitmap; null if the file cannot be opened or decoded.
     */
    public Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis, null, null);
            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Sizes and fills the image of the first child whose tag equals key; does nothing if layout is
     * null or no child matches. Every child tag must be a String or null, since it is cast.
     */
    public void loadImageIntoLayout(Activity activity, LinearLayout layout, String key) {
        DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(activity);

        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                String tag = (String) child.getTag();
                if (tag != null && tag.equals(key)) {

                    ImageView imageView = (ImageView) child.findViewById(R.id.image);
                    if (imageView != null) {
                        // 60dp image, enlarged on bigger screens
                        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                        double screenScale = 1.0;
                        if (UiUtils.isTablet(activity)) {
                            screenScale = 1.2;
                        } else if (UiUtils.isLargeScreen(activity)) {
                            screenScale = 1.1;

                        }
                        // 60dp converted to pixels: at density 2 on a tablet this is 60 * 2 * 1.2
                        // = 144 px, truncated to int.
                        layoutParams.height = (int) (60 * metrics.density * screenScale);
                        layoutParams.width = (int) (60 * metrics.density * screenScale);

                        imageView.setLayoutParams(layoutParams);
                        // The bitmap is looked up under UiUtils.fileNameFromUrl(key), not key itself.
                        // On a miss the USER drawable is shown instead.
                        Bitmap bitmap = BitmapCache.getInstance().getBitmap(UiUtils.fileNameFromUrl(key));
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);

                        } else {
                            imageView.setImageDrawable(DrawableCache.getInstance().getDrawable2(activity, DrawableCache.USER));
                        }
                        imageView.requestFocus();
                    }
                    break;
                }
            }
        }
    }

    public void removeBitmap(String key) {
        bitmapCache.remove(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
    }

    public boolean saveBitmap(Context ctx, String name, Bitmap bitmap) {
        boolean result = false;
        try {

            // The file gets a .jpg suffix while the cache key is the bare name, so getBitmap(name)
            // finds the bitmap without the extension.
            FileOutputStream fos = ctx.openFileOutput(name + JPG_EXTENSION, Context.MODE_PRIVATE);

            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Only a bitmap that was written successfully enters the cache.
            if (compressed) {
                bitmapCache.put(name, bitmap);
            }
            fos.close();
            // Any exception or OutOfMemoryError skips this and leaves result false.
            result = compressed;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }

        return result;
    }

    public Bitmap getBitmap(String key) {
        Bitmap b = bitmapCache.get(key);
        return b;
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

}
