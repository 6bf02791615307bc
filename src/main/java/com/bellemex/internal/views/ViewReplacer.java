/*
 * Moves a view out of its current parent into a given RelativeLayout and leaves a bitmap snapshot
 * of it in the old spot, as an ImageView tagged "tmpBufferImage". restore moves the view into a
 * given layout without touching any snapshots. showTmpBufferImage and hideTmpBufferImage toggle
 * the snapshots' visibility. All three scan only the direct children of the parent they act on.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 *A utility class for replacing view inside a parent
 * @hide
 */
public class ViewReplacer {

	/**
	 * Screen size in pixels, used to cap the snapshot size.
	 */
	private DisplayMetrics getDeviceDisplayMetrics(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}

	public void hideTmpBufferImage(ViewGroup parent){
		for (int index=0;index<parent.getChildCount();index++){
			if (parent.getChildAt(index).getTag()=="tmpBufferImage"){
				((ImageView)parent.getChildAt(index)).setVisibility(View.INVISIBLE);
				}
		}

	}

	public void replace(View viewToReplace, RelativeLayout parentToReplace, Context context,
			android.view.ViewGroup.LayoutParams originalParams) {


		ViewGroup parent = (ViewGroup) viewToReplace.getParent();
		// A view with no parent is left where it is.
		if (parent != null) {
			for (int index=0;index<parent.getChildCount();index++){
				if (parent.getChildAt(index).getTag()=="tmpBufferImage"){
					parent.removeView((ImageView)parent.getChildAt(index));
					}
			}
			DisplayMetrics markupSize = getDeviceDisplayMetrics(context);

			int viewWidth = viewToReplace.getWidth();
			int viewHeight = viewToReplace.getHeight();

			// Caps the snapshot at the screen size. For example, a 1500×400 view on a 1080×1920
			// screen gives a 1080×400 bitmap, and the rest of the drawing is clipped.
			if (viewWidth > markupSize.widthPixels) {
				viewWidth = markupSize.widthPixels;
			}
			if (viewHeight > markupSize.heightPixels) {
				viewHeight = markupSize.heightPixels;
			}

			// createBitmap throws when either size is zero, so the view must already have been
			// laid out.
			Bitmap b = Bitmap.createBitmap(viewWidth, viewHeight,Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			viewToReplace.draw(canvas);
			b = Bitmap.createBitmap(b);

			ImageView bufferImage = new ImageView(context);
			bufferImage.setTag("tmpBufferImage");
			bufferImage.setImageBitmap(b);

			viewToReplace.setVisibility(View.GONE);
			// The snapshot is added before the view is removed. The view must leave its old parent
			// before another parent adds it, or addView throws.
			parent.addView(bufferImage);
			parent.removeView(viewToReplace);
			parent.requestLayout();

			parentToReplace.addView(viewToReplace);
			viewToReplace.setVisibility(View.VISIBLE);

			parentToReplace.requestLayout();
		}
	}

	public void restore(View restoredView, RelativeLayout parent, Context context,
			android.view.ViewGroup.LayoutParams originalParams) {
		ViewGroup parentCurrentOfView = (ViewGroup) restoredView.getParent();
		if (parentCurrentOfView != null) {
			parentCurrentOfView.removeView(restoredView);
			parent.addView(restoredView);
		}

	}

	public void showTmpBufferImage(ViewGroup parent){
		for (int index=0;index<parent.getChildCount();index++){
			if (parent.getChildAt(index).getTag()=="tmpBufferImage"){
				((ImageView)parent.getChildAt(index)).setVisibility(View.VISIBLE);
				}

		}
	}
}
