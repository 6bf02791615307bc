package com.bellemex.internal.views.avrpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the video provider's icon from its URL in the background and shows it in the image view.
 */
public final class ProviderImageGetter {

	private ProviderImageGetter() {
	}

	/**
	 * A failed download leaves the image view as it was.
	 */
	public static void fetchAndSetImage(final ImageView imageView, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream inputStream = connection.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					if (bitmap != null) {
						imageView.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// keep the image view as it is
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
