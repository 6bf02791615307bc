/*
 * Builds rows for list-style screens and resizes views through their layout parameters. Each
 * create method inflates its own layout resource, picks the row background from a
 * BackgroundPosition, and fetches icons by name from DrawableCache. It then scales image sizes by
 * a factor taken from the UiUtils screen checks, fills the texts and attaches the click listener
 * to the whole row. The set methods cast a view's LayoutParams to the RelativeLayout or
 * LinearLayout kind, write pixel margins or sizes, and request a new layout. That cast only
 * succeeds when the view's parent is of the matching layout type.
 */
package com.ralnovio.battleshipsworld.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

public class ViewLayoutHelper {
	/**
	 * TOP and BOTTOM map to the top_rounded and bottom_rounded drawables and MIDDLE to the
	 * background_gradient colour. SINGLE maps to a hole drawable whose exact resource differs per
	 * create method. A null position matches no branch and keeps the inflated background.
	 */
	public enum BackgroundPosition{TOP, BOTTOM, MIDDLE, SINGLE}
	
	/**
	 * Fills a new DisplayMetrics from the activity's default display, so each call returns a fresh
	 * object.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity parent){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		Display display = parent.getWindowManager().getDefaultDisplay();
		display.getMetrics(displaymetrics);
		
		return displaymetrics;
	}
	
	/**
	 * localSCALE is 1.2 on extra-large screens, 1.1 on large screens and 1.0 otherwise; the
	 * extra-large test runs first and wins if both report true. widthit multiplies fixed base
	 * sizes. For example, widthit 2 on a large screen gives a star of (int)(40*2*1.1) = 88 px and
	 * an arrow of 66 px.
	 */
	public static View createMoreGameView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater, Bitmap bitmap, int imageSize, int widthit, String appName, String desc, String link, int newstar, OnClickListener click) {
		double localSCALE = 1.0;
		if(UiUtils.isExtraLargeScreen(context))
			localSCALE = 1.2;
		else if(UiUtils.isLargeScreen(context))
			localSCALE = 1.1;
		
		View v = inflater.inflate(R.layout.moregameslayout, null);
		
		
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		
		if(position == BackgroundPosition.TOP)
			layout.setBackgroundResource(R.drawable.top_rounded);
		else if(position == BackgroundPosition.BOTTOM)
			layout.setBackgroundResource(R.drawable.bottom_rounded);
		else if(position == BackgroundPosition.MIDDLE)
			layout.setBackgroundResource(R.color.background_gradient);
		else if(position == BackgroundPosition.SINGLE)
			layout.setBackgroundResource(R.drawable.hole_rounded);
		
		ImageView img = (ImageView) v.findViewById(R.id.image);
		// A null bitmap falls back to the cached "world" drawable.
		if(bitmap != null)
			img.setImageBitmap(bitmap);
		else
			img.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "world"));
		
		// Only the exact value 1 shows the star; any other value leaves the star's visibility as
		// inflated.
		if(newstar == 1){
			ImageView img2 = (ImageView) v.findViewById(R.id.newstar);
			img2.setVisibility(View.VISIBLE);
			img2.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "newstar"));
			ViewGroup.LayoutParams params = img2.getLayoutParams();
			params.height = (int) (40 * widthit * localSCALE);
			params.width = (int) (40 * widthit * localSCALE);
			img2.setLayoutParams(params);
			img2.requestLayout();
		}
		
		
		// The generic ViewGroup.LayoutParams works whatever the image's parent is. imageSize 100
		// on a large screen becomes 110, with the int cast dropping any fraction.
		ViewGroup.LayoutParams params = img.getLayoutParams();
		params.height = (int) (imageSize * localSCALE);
		params.width = (int) (imageSize * localSCALE);
		img.setLayoutParams(params);
		img.requestLayout();
		
		TextView tv = (TextView) v.findViewById(R.id.gameTitle);
		TextView tv2 = (TextView) v.findViewById(R.id.gameDesc);
		ImageView img3 = (ImageView) v.findViewById(R.id.gameLink);
		
		img3.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "table_more_arrow"));
		// setImageViewSize casts to RelativeLayout params, so this arrow must sit directly in a
		// RelativeLayout in moregameslayout.
		setImageViewSize(img3, (int) (30 * widthit * localSCALE), (int) (30 * widthit * localSCALE));
		
		v.setOnClickListener(click);
		tv.setText(appName);
		// desc is parsed as HTML, so its tags format the text and literal angle brackets in it
		// must be escaped.
		tv2.setText(Html.fromHtml(desc));
		return v;
	}

	/**
	 * Builds a purchase row. The title, the HTML description and the prize string fill three text
	 * views, and checked selects the check or check_square drawable for the state icon.
	 */
	public static View createInAppView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater, String drawablename, int imageSize, int widthit, String tilte, String desc, String prize, boolean checked, OnClickListener click) {
		View v = inflater.inflate(R.layout.inapplayout, null);
		
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		
		if(position == BackgroundPosition.TOP)
			layout.setBackgroundResource(R.drawable.top_rounded);
		else if(position == BackgroundPosition.BOTTOM)
			layout.setBackgroundResource(R.drawable.bottom_rounded);
		else if(position == BackgroundPosition.MIDDLE)
			layout.setBackgroundResource(R.color.background_gradient);
		else if(position == BackgroundPosition.SINGLE)
			layout.setBackgroundResource(R.drawable.hole_gradient_rounded);
		
		ImageView img = (ImageView) v.findViewById(R.id.image);
		img.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, drawablename));
		
		img.getLayoutParams();
		double localSCALE = 1.0;
		if(UiUtils.isExtraLargeScreen(context))
			localSCALE = 1.2;
		else if(UiUtils.isLargeScreen(context))
			localSCALE = 1.1;
		// The product image is 60 * widthit, scaled; for example, widthit 1 on a large screen
		// gives (int)(60*1.1) = 66 px.
		setImageViewSize(img, (int) (60 * widthit * localSCALE), (int) (60 * widthit * localSCALE));
		
		TextView tv = (TextView) v.findViewById(R.id.purchaseTitle);
		TextView tv2 = (TextView) v.findViewById(R.id.purchaseDesc);
		TextView tv3 = (TextView) v.findViewById(R.id.purchasePrize);
		ImageView img2 = (ImageView) v.findViewById(R.id.purchaseLink);
		ImageView img3 = (ImageView) v.findViewById(R.id.purchaseChecked);
		
		if(checked)
			img3.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "check"));
		else
			img3.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "check_square"));
		
		
		// The check icon and the arrow ignore localSCALE. The check icon uses LinearLayout params
		// while the arrow uses RelativeLayout params, so in inapplayout their parents must be
		// those two layout types respectively.
		setImageViewLinearSize(img3, 40 * widthit, 40 * widthit);
		img2.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, "table_more_arrow"));
		setImageViewSize(img2, 20 * widthit, 20 * widthit);
		
		
		v.setOnClickListener(click);
		tv.setText(tilte);
		tv2.setText(Html.fromHtml(desc));
		tv3.setText(prize);
		return v;
	}

	/**
	 * Unlike the game, purchase and ranking rows, the scale here has only the extra-large step.
	 * Large screens therefore keep imageSize unchanged, e.g. 80 stays 80 and becomes 96 only on
	 * extra-large.
	 */
	public static View createMenuItemView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater, String drawable, int imageSize, String title, float weight, OnClickListener click) {
		 View v = inflater.inflate(R.layout.menulayout, null);
		 
		 RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		 
		 if(position == BackgroundPosition.TOP)
			 layout.setBackgroundResource(R.drawable.top_rounded);
		 else if(position == BackgroundPosition.BOTTOM)
			 layout.setBackgroundResource(R.drawable.bottom_rounded);
		 else if(position == BackgroundPosition.MIDDLE)
			 layout.setBackgroundResource(R.color.background_gradient);
		 else if(position == BackgroundPosition.SINGLE)
			 layout.setBackgroundResource(R.drawable.hole_rounded);
		
		 ImageView img = (ImageView) v.findViewById(R.id.image);
		 img.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, drawable));
		
		 ViewGroup.LayoutParams params = img.getLayoutParams();
		 double localSCALE = 1.0;
		 if(UiUtils.isExtraLargeScreen(context))
			 localSCALE = 1.2;
		 params.height = (int) (imageSize * localSCALE);
		 params.width = (int) (imageSize * localSCALE);
		 img.setLayoutParams(params);
		 img.requestLayout();
		
		 TextView tv = (TextView) v.findViewById(R.id.title);
	
		 v.setOnClickListener(click);
		 tv.setText(title);
		 return v;
	}
	
	/**
	 * Built the same way as createMenuItemView, from the same menulayout resource and with the
	 * same extra-large-only scaling.
	 */
	public static View createSimpleMenuView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater, String drawable, int imageSize, String title, OnClickListener click) {
		 View v = inflater.inflate(R.layout.menulayout, null);
		 
		 RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		 
		 if(position == BackgroundPosition.TOP)
			 layout.setBackgroundResource(R.drawable.top_rounded);
		 else if(position == BackgroundPosition.BOTTOM)
			 layout.setBackgroundResource(R.drawable.bottom_rounded);
		 else if(position == BackgroundPosition.MIDDLE)
			 layout.setBackgroundResource(R.color.background_gradient);
		 else if(position == BackgroundPosition.SINGLE)
			 layout.setBackgroundResource(R.drawable.hole_rounded);
		
		 ImageView img = (ImageView) v.findViewById(R.id.image);
		 img.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, drawable));
		
		 ViewGroup.LayoutParams params = img.getLayoutParams();
		 double localSCALE = 1.0;
		 if(UiUtils.isExtraLargeScreen(context))
			 localSCALE = 1.2;
		 params.height = (int) (imageSize * localSCALE);
		 params.width = (int) (imageSize * localSCALE);
		 img.setLayoutParams(params);
		 img.requestLayout();
		
		 TextView tv = (TextView) v.findViewById(R.id.title);
	
		 v.setOnClickListener(click);
		 tv.setText(title);
		 return v;
	}

	/**
	 * The trophy image is scaled by 1.2, 1.1 or 1.0, like the game rows. The two text fields are
	 * set as plain text, not parsed as HTML.
	 */
	public static View createRankingMenuView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater,
			String drawable, int imageSize, String title, String text, OnClickListener click) {
		 View v = inflater.inflate(R.layout.rankingmenulayout, null);
		 
		 RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		 
		 if(position == BackgroundPosition.TOP)
			 layout.setBackgroundResource(R.drawable.top_rounded);
		 else if(position == BackgroundPosition.BOTTOM)
			 layout.setBackgroundResource(R.drawable.bottom_rounded);
		 else if(position == BackgroundPosition.MIDDLE)
			 layout.setBackgroundResource(R.color.background_gradient);
		 else if(position == BackgroundPosition.SINGLE)
			 layout.setBackgroundResource(R.drawable.hole_gradient_rounded);
		
		 ImageView img = (ImageView) v.findViewById(R.id.trophyImage);
		 img.setImageDrawable(DrawableCache.getInstance().getDrawable2(context, drawable));
		
		 ViewGroup.LayoutParams params = img.getLayoutParams();
         double localSCALE = 1.0;
		 if(UiUtils.isExtraLargeScreen(context))
			 localSCALE = 1.2;
         else if(UiUtils.isLargeScreen(context))
	         localSCALE = 1.1;
		 params.height = (int) (imageSize * localSCALE);
		 params.width = (int) (imageSize * localSCALE);
		 img.setLayoutParams(params);
		 img.requestLayout();
		
		 TextView tv = (TextView) v.findViewById(R.id.rankingTitle);
		 TextView tv2 = (TextView) v.findViewById(R.id.rankingDesc);
		
	
		 v.setOnClickListener(click);
		 tv.setText(title);
		 tv2.setText(text);
		 return v;
	}
	
	/**
	 * Only the background, the two texts and the click listener are applied to this row.
	 */
	public static View createRankingNoImageView(Context context, ViewLayoutHelper.BackgroundPosition position, LayoutInflater inflater, String title, String text, OnClickListener click) {
		 View v = inflater.inflate(R.layout.rankingmenu_noimagelayout, null);
		 
		 RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.background);
		 
		 if(position == BackgroundPosition.TOP)
			 layout.setBackgroundResource(R.drawable.top_rounded);
		 else if(position == BackgroundPosition.BOTTOM)
			 layout.setBackgroundResource(R.drawable.bottom_rounded);
		 else if(position == BackgroundPosition.MIDDLE)
			 layout.setBackgroundResource(R.color.background_gradient);
		 else if(position == BackgroundPosition.SINGLE)
			 layout.setBackgroundResource(R.drawable.hole_gradient_rounded);
		
		 // the scale is computed but this layout has no image to apply it to
		 double localSCALE = 1.0;
		 if(UiUtils.isExtraLargeScreen(context))
			 localSCALE = 1.2;
		 else if(UiUtils.isLargeScreen(context))
			 localSCALE = 1.1;
		 
		 TextView tv = (TextView) v.findViewById(R.id.rankingTitle);
		 TextView tv2 = (TextView) v.findViewById(R.id.rankingDesc);
		
	
		 v.setOnClickListener(click);
		 tv.setText(title);
		 tv2.setText(text);
		 return v;
	}
	
	/**
	 * Places a view inside a RelativeLayout through its left and top margins and sets its size.
	 * Each double is truncated toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
	 */
	public static void setLayoutBounds(View v, double l, double t, double w, double h){
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		params.leftMargin = (int) l;
		params.topMargin = (int) t;
		params.width = (int) w;
		params.height = (int) h;
		v.setLayoutParams(params);
		v.requestLayout();
	}
	
	/**
	 * Each value is multiplied by sc before truncation. For example, l 7 with sc 1.5 gives 10.5,
	 * which becomes a left margin of 10.
	 */
	public static void setScaledLayoutBounds(View v, double l, double t, double w, double h, float sc){
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		params.leftMargin = (int) (sc * l);
		params.topMargin = (int) (sc * t);
		params.width = (int) (sc * w);
		params.height = (int) (sc * h);
		v.setLayoutParams(params);
		v.requestLayout();
	}
	

	/**
	 * Needs a LinearLayout parent; the height and weight already in the params are left as they
	 * were.
	 */
	public static void setLinearViewWidth(View v, int width){
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) v.getLayoutParams();
		params.width = width;
		v.setLayoutParams(params);
		v.requestLayout();
	}
	
	/**
	 * Integer counterpart of setLayoutBounds, with the same RelativeLayout parent requirement.
	 */
	public static void setRelativeViewBounds(View v, int left, int top, int width, int height){
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		params.width = width;
		params.height = height;
		v.setLayoutParams(params);
		v.requestLayout();
	}
	
	/**
	 * This setter and the Button, EditText, ImageButton and ImageView setters after it differ only
	 * in the view type they accept. Each casts to RelativeLayout params and changes only the
	 * values named in its signature.
	 */
	public static void setButtonWidth(Button b, int width){
		LayoutParams params = (LayoutParams) b.getLayoutParams();
		params.width = width;
		b.setLayoutParams(params);
		b.requestLayout();
	}
	
	public static void setEditTextWidth(EditText e, int width){
		LayoutParams params = (LayoutParams) e.getLayoutParams();
		params.width = width;
		e.setLayoutParams(params);
		e.requestLayout();
	}
	
	public static void setImageButtonWidth(ImageButton e, int width){
		LayoutParams params = (LayoutParams) e.getLayoutParams();
		params.width = width;
		e.setLayoutParams(params);
		e.requestLayout();
	}
	
	public static void setImageButtonSize(ImageButton e, int width, int height){
		LayoutParams params = (LayoutParams) e.getLayoutParams();
		params.width = width;
		params.height = height;
		e.setLayoutParams(params);
		e.requestLayout();
	}
	
	/**
	 * Used by the row builders for icons. ViewGroup.LayoutParams.WRAP_CONTENT or MATCH_PARENT may
	 * be passed instead of a pixel size.
	 */
	public static void setImageViewSize(ImageView img, int width, int height){
		LayoutParams params = (LayoutParams) img.getLayoutParams();
		params.width = width;
		params.height = height;
		img.setLayoutParams(params);
		img.requestLayout();
	}
	
	/**
	 * The linear setters that follow cast to LinearLayout.LayoutParams, so a view in any other
	 * parent throws ClassCastException.
	 */
	public static void setTextViewLinearWidth(TextView t, int width){
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) t.getLayoutParams();
		params.width = width;
		t.setLayoutParams(params);
		t.requestLayout();
	}
	
	public static void setButtonLinearWidth(Button b, int width){
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) b.getLayoutParams();
		params.width = width;
		b.setLayoutParams(params);
		b.requestLayout();
	}
	
	public static void setImageButtonLinearSize(ImageButton b, int width, int height){
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) b.getLayoutParams();
		params.width = width;
		params.height = height;
		b.setLayoutParams(params);
		b.requestLayout();
	}
	
	public static void setImageViewLinearSize(ImageView b, int width, int height){
		LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams) b.getLayoutParams();
		params.width = width;
		params.height = height;
		b.setLayoutParams(params);
		b.requestLayout();
	}

	/**
	 * RelativeLayout version of setTextViewLinearWidth; it changes the width only.
	 */
	public static void setTextViewRelativeWidth(TextView t, int width){
		LayoutParams params =  (LayoutParams) t.getLayoutParams();
		params.width = width;
		t.setLayoutParams(params);
		t.requestLayout();
	}
}
