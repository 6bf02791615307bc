package com.bellemex.internal.mraid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.views.WSWebView;

/**
 * Shows a resized MRAID ad over the screen: the ad view leaves its ad space for a popup window of
 * the resized size, placed at the ad space's corner plus the ad's offset (kept on the screen
 * unless the ad allows off-screen). Ad updates pause meanwhile. Dismissing it tells the listener,
 * which puts the ad view back into the ad space.
 */
public class WSMraidResizePopupWindow {

   /**
    * Told when the popup has been dismissed and the ad view should go back to its ad space.
    */
   public interface OnDismissListener {
      void onDismiss();
   }

   private final Context context;
   private final AdSpace adSpace;
   private final View adViewSwitcher;
   private final WSWebView webView;
   private final AdManager adManager;
   private DeviceInfo deviceInfo;
   private OnDismissListener onDismissListener;
   private PopupWindow popupWindow;
   private RelativeLayout container;
   private boolean notifyOnDismiss = true;

   private WSMraidResizePopupWindow(PopupBuilder builder) {
      this.context = builder.context;
      this.adSpace = builder.adSpace;
      this.adViewSwitcher = builder.adViewSwitcher;
      this.webView = builder.webView;
      this.adManager = builder.adManager;
      this.deviceInfo = builder.deviceInfo;
      this.onDismissListener = builder.onDismissListener;
   }

   public boolean isShowing() {
      return popupWindow != null && popupWindow.isShowing();
   }

   /**
    * Shows (or moves and resizes) the popup with the ad view at the given size and offset, in
    * pixels. The close area at closePosition is drawn by the controller, not here.
    */
   public void resizedAdInPopup(int width, int height, int offsetX, int offsetY, String closePosition, boolean offScreen) {
      if (container == null) {
         container = new RelativeLayout(context);
      }
      if (adViewSwitcher.getParent() != container) {
         ViewGroup parent = (ViewGroup) adViewSwitcher.getParent();
         if (parent != null) {
            parent.removeView(adViewSwitcher);
         }
         container.addView(adViewSwitcher);
      }
      adViewSwitcher.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

      int[] location = new int[2];
      adSpace.getLocationOnScreen(location);
      int x = location[0] + offsetX;
      int y = location[1] + offsetY;
      if (!offScreen && deviceInfo != null) {
         x = Math.max(0, Math.min(x, deviceInfo.getDeviceWidthInInteger() - width));
         y = Math.max(0, Math.min(y, deviceInfo.getDeviceHeightInInteger() - height));
      }

      if (isShowing()) {
         popupWindow.update(x, y, width, height);
      } else {
         popupWindow = new PopupWindow(container, width, height);
         popupWindow.setClippingEnabled(!offScreen);
         popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
               container.removeView(adViewSwitcher);
               adManager.resumeAdUpdate();
               if (notifyOnDismiss && onDismissListener != null) {
                  onDismissListener.onDismiss();
               }
               notifyOnDismiss = true;
            }
         });
         adManager.pauseAdUpdate();
         popupWindow.showAtLocation(adSpace, Gravity.NO_GRAVITY, x, y);
      }
      webView.requestLayout();
   }

   public void dismiss() {
      if (isShowing()) {
         popupWindow.dismiss();
      }
   }

   /**
    * Closes the popup without giving the ad view back to the ad space: an expand has already
    * taken it into the modal view.
    */
   public void dismissFromWithOutUrlExpand() {
      notifyOnDismiss = false;
      dismiss();
   }

   /**
    * Closes the popup as the ad space is torn down.
    */
   public void cleanUp() {
      dismissFromWithOutUrlExpand();
      popupWindow = null;
      container = null;
   }

   /**
    * Collects what the popup needs; the device info keeps it on the screen.
    */
   public static class PopupBuilder {
      private final Context context;
      private final AdSpace adSpace;
      private final View adViewSwitcher;
      private final WSWebView webView;
      private final AdManager adManager;
      private DeviceInfo deviceInfo;
      private OnDismissListener onDismissListener;

      public PopupBuilder(Context context, AdSpace adSpace, View adViewSwitcher, WSWebView webView, AdManager adManager) {
         this.context = context;
         this.adSpace = adSpace;
         this.adViewSwitcher = adViewSwitcher;
         this.webView = webView;
         this.adManager = adManager;
      }

      public PopupBuilder setDeviceInfo(DeviceInfo deviceInfo) {
         this.deviceInfo = deviceInfo;
         return this;
      }

      public PopupBuilder setonDismissListener(OnDismissListener onDismissListener) {
         this.onDismissListener = onDismissListener;
         return this;
      }

      public WSMraidResizePopupWindow build() {
         return new WSMraidResizePopupWindow(this);
      }
   }
}
