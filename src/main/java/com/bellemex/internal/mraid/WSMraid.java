/*
 * Links an MRAID ad's JavaScript with native code running around a WSWebView. Static helpers turn
 * enum constants into the names the script uses, mostly by lowercasing and with camelCase or
 * hyphenated exceptions, and instance methods inject mraid calls into the web view. It tracks ad
 * state, expand state and placement type, and parses expand, resize and orientation properties
 * from URL-style query strings. State and expand state are guarded by the instance monitor; each
 * property set has its own lock object.
 */
package com.bellemex.internal.mraid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.bellemex.internal.util.DeviceFeatures;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.WSWebView;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WSMraid {

   /* ************************ */
   /* Private class members    */
   /* ************************ */

   private final Object orientationSyncObject = new Object();
   /**
    * Separate locks let expand, resize and orientation parsing run without blocking one another or
    * the instance monitor used for state.
    */
   private final Object expandSyncObject = new Object();
   private final Object resizeSyncObject = new Object();

   private Context mraidContext;
   private WSWebView adWebView;
   private DeviceFeatures deviceFeatures;

   /**
    * Created once in the constructor and then changed in place by setOrientationProperties and
    * resetOrientationProperties, so getOrientationProperties always returns this same object.
    */
   private WSMraidOrientationProperties wsMraidOrientationProperties = null;
   /**
    * Null until a string parses without error; a failed parse leaves the previous list in place.
    */
   private List<NameValuePair> expandProperties = null;
   private List<NameValuePair> resizeProperties = null;

   /**
    * Starts at LOADING; fireReadyEvent moves it to DEFAULT.
    */
   private STATES adState = STATES.LOADING;
   private EXPAND_STATES adExpandState = EXPAND_STATES.NONE;
   private PLACEMENT_TYPES adPlacementType = PLACEMENT_TYPES.INLINE;

   /* ************************************** */
   /*      -- Constructor Methods --        */
   /* ************************************** */

   public WSMraid(Context passedContext, WSWebView passedWSWebView) {
      mraidContext = passedContext;
      adWebView = passedWSWebView;

      wsMraidOrientationProperties = new WSMraidOrientationProperties();
   }

   /* ************************************** */
   /*  -- Internal Static Conversions --    */
   /* ************************************** */

   public static synchronized String getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS passedParameter) {
      String parameterName;

      // Plain lowercase of the constant, e.g. START becomes "start".
      parameterName = passedParameter.toString().toLowerCase();

      return parameterName;
   }

   public static synchronized String getCurrentPositionName(CURRENT_POSITION passedCurrentPosition) {
      String currentPositionName;

      currentPositionName = passedCurrentPosition.toString().toLowerCase();

      return currentPositionName;
   }

   public static synchronized String getDefaultPositionName(DEFAULT_POSITION passedDefaultPosition) {
      String defaultPositionName;

      defaultPositionName = passedDefaultPosition.toString().toLowerCase();

      return defaultPositionName;
   }

   private String getEventName(EVENTS passedEventsName) {
      String eventName;

      // Two events use camelCase names; the rest are lowercased, e.g. READY becomes "ready" and
      // SIZE_CHANGE becomes "size_change".
      switch (passedEventsName) {
         case VIEWABLE_CHANGE:
            eventName = "viewableChange";
            break;
         case STATE_CHANGE:
            eventName = "stateChange";
            break;
         default:
            eventName = passedEventsName.toString().toLowerCase();
      }

      return eventName;
   }

   public static synchronized String getFeatureName(FEATURES passedFeatureName) {
      String featureName;

      // PHONE is reported as "tel"; SMS and CALENDAR are simply lowercased.
      switch (passedFeatureName) {
         case STORE_PICTURE:
            featureName = "storePicture";
            break;
         case INLINE_VIDEO:
            featureName = "inlineVideo";
            break;
         case PHONE:
            featureName = "tel";
            break;
         default:
            featureName = passedFeatureName.toString().toLowerCase();
      }

      return featureName;
   }

   public static synchronized FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName(String forceOrientationProperty) {
      // Matching is exact and case-sensitive against lowercase names, so "portrait" gives PORTRAIT
      // while "Portrait", null or an unknown value gives NONE.
      if (forceOrientationProperty != null) {
         for (FORCE_ORIENTATION_PROPERTIES forceOrientationProperties : FORCE_ORIENTATION_PROPERTIES.values()) {
            if (getForceOrientationPropertiesName(forceOrientationProperties).equals(forceOrientationProperty)) {
               return forceOrientationProperties;
            }
         }
      }

      return FORCE_ORIENTATION_PROPERTIES.NONE;
   }

   public static synchronized String getForceOrientationPropertiesName(FORCE_ORIENTATION_PROPERTIES passedForceOrientationPropertiesName) {
      String forceOrientationPropertiesName;

      forceOrientationPropertiesName = passedForceOrientationPropertiesName.toString().toLowerCase();

      return forceOrientationPropertiesName;
   }

   public static synchronized String getMaxSizeName(MAX_SIZE passedSizeName) {
      String sizeName;

      sizeName = passedSizeName.toString().toLowerCase();

      return sizeName;
   }

   public static synchronized String getOrientationPropertiesName(ORIENTATION_PROPERTIES passedOrientationPropertyName) {
      String orientationPropertyName;

      switch (passedOrientationPropertyName) {
         case ALLOW_ORIENTATION_CHANGE:
            orientationPropertyName = "allowOrientationChange";
            break;
         case FORCE_ORIENTATION:
            orientationPropertyName = "forceOrientation";
            break;
         default:
            orientationPropertyName = passedOrientationPropertyName.toString().toLowerCase();
      }

      return orientationPropertyName;
   }

   public static synchronized RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(String resizeCustomClosePositionName) {
      if (resizeCustomClosePositionName != null) {
         for (RESIZE_CUSTOM_CLOSE_POSITION closePosition : RESIZE_CUSTOM_CLOSE_POSITION.values()) {
            // "top-left" maps to TOP_LEFT; a null or unmatched value such as "top_left" falls back
            // to TOP_RIGHT.
            if (getResizeCustomClosePositionName(closePosition).equals(resizeCustomClosePositionName)) {
               return closePosition;
            }
         }
      }

      return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
   }

   public static synchronized String getResizeCustomClosePositionName(RESIZE_CUSTOM_CLOSE_POSITION passedResizeCustomClosePosition) {
      String resizeCustomClosePositionName;

      // Underscores become hyphens, e.g. BOTTOM_CENTER becomes "bottom-center".
      resizeCustomClosePositionName = passedResizeCustomClosePosition.toString().toLowerCase().replace("_", "-");

      return resizeCustomClosePositionName;
   }

   public static synchronized String getResizePropertiesName(RESIZE_PROPERTIES passedResizePropertyName) {
      String resizePropertyName;

      // The four multi-word properties use camelCase; WIDTH and HEIGHT become "width" and
      // "height".
      switch (passedResizePropertyName) {
         case CUSTOM_CLOSE_POSITION:
            resizePropertyName = "customClosePosition";
            break;
         case ALLOW_OFF_SCREEN:
            resizePropertyName = "allowOffscreen";
            break;
         case OFFSET_X:
            resizePropertyName = "offsetX";
            break;
         case OFFSET_Y:
            resizePropertyName = "offsetY";
            break;
         default:
            resizePropertyName = passedResizePropertyName.toString().toLowerCase();
      }

      return resizePropertyName;
   }

   public static synchronized String getScreenSizeName(SCREEN_SIZE passedSizeName) {
      String sizeName;

      sizeName = passedSizeName.toString().toLowerCase();

      return sizeName;
   }

   /* ******************************************* */
   /*  -- Public Conversion/Accessor Methods --    */
   /* ******************************************* */

   public FORCE_ORIENTATION_PROPERTIES convertAndroidOrientationValueIntoMraidOrientation(int passedOrientation) {
      FORCE_ORIENTATION_PROPERTIES forceOrientationProperty;

      // Only the two portrait constants map to PORTRAIT; every other value, including unspecified
      // or sensor modes, gives LANDSCAPE.
      switch (passedOrientation) {
         case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
         case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            forceOrientationProperty = FORCE_ORIENTATION_PROPERTIES.PORTRAIT;
            break;
         default:
            forceOrientationProperty = FORCE_ORIENTATION_PROPERTIES.LANDSCAPE;
      }

      return forceOrientationProperty;
   }

   public void fireErrorEvent(String passedEventName, String args) {
      // Both values are escaped with escapeJavaScript and single-quoted, producing for example
      // mraid.fireErrorEvent('resize', 'bad size');.
      adWebView.injectJavaScript("mraid.fireErrorEvent('" + StringEscapeUtils.escapeJavaScript(passedEventName) + "', '"
            + StringEscapeUtils.escapeJavaScript(args) + "');");
   }

   public void fireMraidEvent(String passedEventName) {
      // The name is inserted as given, so it has to be an mraid function name, e.g. "close"
      // becomes mraid.close();.
      adWebView.injectJavaScript("mraid." + passedEventName + "();");
   }

   public void fireMraidEvent(String passedEventName, float args) {
      // The float is appended through Java string conversion, so 1f appears as 1.0 and 0.5f as
      // 0.5.
      adWebView.injectJavaScript("mraid." + passedEventName + "(" + args + ");");
   }

   public void fireMraidEvent(String passedEventName, String args) {
      // Each single quote gets a backslash so the argument stays inside its quoted string, e.g.
      // it's becomes it\'s.
      args = args.replace("'", "\\'");

      adWebView.injectJavaScript("mraid." + passedEventName + "('" + args + "');");
   }

   public void fireMraidEvent(String passedEvenName, List<String> passedArgs) {
      if (StringUtils.isBlank(passedEvenName) || passedArgs == null) {
         return;
      }

      // ["a", "b"] joins to a' , 'b, which the quotes below wrap into mraid.name('a' , 'b'); an
      // empty list joins to a blank string and nothing is injected.
      final String argsList = TextUtils.join("' , '", passedArgs);

      if (StringUtils.isBlank(argsList)) {
         return;
      }

      final String formatedArgsList = "'" + argsList + "'";

      adWebView.injectJavaScript("mraid." + passedEvenName + "(" + formatedArgsList + ");");
   }

   public void fireReadyEvent() {
      // Viewability and the DEFAULT state are injected before the ready event fires.
      this.setViewable(true);
      this.setState(STATES.DEFAULT);

      String readyEventName = this.getEventName(EVENTS.READY);

      adWebView.injectJavaScript("mraid.fireEvent('" + readyEventName + "');");
   }

   public void fireSizeChangeEvent(int passedNewWidth, int passedNewHeight) {
      // Sizes arrive in device pixels and are converted to MRAID points before being sent.
      int passedNewWidthConverted = IOUtils.convertDevicePixelToMraidPoint(passedNewWidth, mraidContext);
      int passedNewHeightConverted = IOUtils.convertDevicePixelToMraidPoint(passedNewHeight, mraidContext);

      adWebView.injectJavaScript("mraid.fireSizeChangeEvent(" + passedNewWidthConverted + ", " + passedNewHeightConverted + ");");
   }

   public List<NameValuePair> getExpandProperties() {
      List<NameValuePair> expandProperties;

      // Returns the stored list itself, read under the expand lock.
      synchronized (expandSyncObject) {
         expandProperties = this.expandProperties;
      }

      return expandProperties;
   }

   public synchronized EXPAND_STATES getExpandState() {
      EXPAND_STATES expandState = adExpandState;

      return expandState;
   }

   public WSMraidOrientationProperties getOrientationProperties() {
      synchronized (orientationSyncObject) {
         return wsMraidOrientationProperties;
      }
   }

   public PLACEMENT_TYPES getPlacementType() {
      // Not synchronized, unlike the state accessors.
      return adPlacementType;
   }

   public List<NameValuePair> getResizeProperties() {
      List<NameValuePair> resizeProperties;

      synchronized (resizeSyncObject) {
         resizeProperties = this.resizeProperties;
      }

      return resizeProperties;
   }

   public synchronized STATES getState() {
      return adState;
   }

   public String getVersion() {
      return "2.0";
   }

   public void onViewableChange(Boolean passedState) {
      String viewableBoolean = passedState.toString();

      // passedState must not be null; true produces mraid.fireChangeEvent('viewableChange',
      // 'true').
      adWebView.injectJavaScript("mraid.fireChangeEvent('" + this.getEventName(EVENTS.VIEWABLE_CHANGE) + "', '" + viewableBoolean+ "')");
   }

   public void resetOrientationProperties() {
      // Restores the defaults of no forced orientation and orientation change allowed.
      wsMraidOrientationProperties.forceOrientation = FORCE_ORIENTATION_PROPERTIES.NONE;
      wsMraidOrientationProperties.allowOrientationChange = true;
   }

   public synchronized void setDeviceFeatures() {
      // Builds a new DeviceFeatures on each call and injects one setSupports call for every
      // FEATURES constant, e.g. mraid.setSupports("tel", true);.
      deviceFeatures = new DeviceFeatures(mraidContext);

      for (WSMraid.FEATURES currentFeature : WSMraid.FEATURES.values()) {
         String featureName = WSMraid.getFeatureName(currentFeature);
         boolean featureAvailability = deviceFeatures.isFeatureSupported(currentFeature);

         adWebView.injectJavaScript("mraid.setSupports(\"" + featureName + "\", " + featureAvailability + ");");
      }
   }

   public void setExpandProperties(String passedExpandProperties) {
      synchronized (expandSyncObject) {
         try {
            // The string becomes the query of a placeholder URI so URLEncodedUtils can split it,
            // e.g. "width=320&height=50" gives the pairs width=320 and height=50; a string that is
            // not a legal URI query throws, and the exception is ignored.
            expandProperties = URLEncodedUtils.parse(new URI("http://expand.properties?" + passedExpandProperties), "UTF-8");
         } catch (Exception exception) {
            // Ignore
         }
      }
   }

   public synchronized void setExpandState(EXPAND_STATES passedState) {
      adExpandState = passedState;
   }

   public void setOrientationProperties(String passedOrientationProperties) {
      synchronized (orientationSyncObject) {
         try {
            // Same parsing as expand properties, but each pair is applied directly; pairs applied
            // before an exception stay applied.
            List<NameValuePair> expandProperties = URLEncodedUtils.parse(new URI("http://orientation.properties?" + passedOrientationProperties), "UTF-8");

            if (expandProperties != null) {
               for (NameValuePair nameValuePair : expandProperties) {
                  // Names match case-insensitively; Boolean.parseBoolean makes any value other
                  // than "true" (in any case) false.
                  if (nameValuePair.getName().equalsIgnoreCase(getOrientationPropertiesName(ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE))) {
                     wsMraidOrientationProperties.allowOrientationChange = Boolean.parseBoolean(nameValuePair.getValue());
                  } else if (nameValuePair.getName().equalsIgnoreCase(getOrientationPropertiesName(ORIENTATION_PROPERTIES.FORCE_ORIENTATION))) {
                     String forceOrientationProperty = nameValuePair.getValue();

                     // An empty value keeps the current setting; an unknown one becomes NONE
                     // through the name lookup.
                     if (forceOrientationProperty != null && forceOrientationProperty.length() > 0) {
                        wsMraidOrientationProperties.forceOrientation = getForceOrientationPropertiesByName(forceOrientationProperty);
                     }
                  }
               }
            }
         } catch (Exception exception) {
            // Ignore
         }
      }
   }

   public void setPlacementType(PLACEMENT_TYPES passedPlacementType) {
      // Not synchronized, unlike setState and setExpandState.
      adPlacementType = passedPlacementType;
   }

   public void setResizeProperties(String passedResizeProperties) {
      synchronized (resizeSyncObject) {
         try {
            resizeProperties = URLEncodedUtils.parse(new URI("http://resize.properties?" + passedResizeProperties), "UTF-8");
         } catch (Exception exception) {
            // Ignore
         }
      }
   }

   public void setState(STATES passedState) {
      synchronized (this) {
         // The script hears only about real changes, e.g. EXPANDED sends
         // mraid.setState('expanded'); the stored state is assigned either way.
         if (adState != passedState) {
            adWebView.injectJavaScript("mraid.setState('" + passedState.toString().toLowerCase() + "')");
         }

         synchronized (this) {
            adState = passedState;
         }
      }
   }

   public void setViewable(Boolean passedViewable) {
      String viewableBoolean = passedViewable.toString();

      // Sent as the quoted string 'true' or 'false', whereas useCustomClose passes a bare boolean.
      adWebView.injectJavaScript("mraid.setViewable('" + viewableBoolean + "')");
   }

   public void useCustomClose(Boolean passedState) {
      adWebView.injectJavaScript("mraid.useCustomClose(" + passedState + ");");
   }

   /* ************************ */
   /*  -- Internal ENUMs --    */
   /* ************************ */

   public enum CALENDAR_EVENT_PARAMETERS {
      /**
       * Turned into lowercase names by getCalendarEventParametersName.
       */
      DESCRIPTION, LOCATION, SUMMARY, START, END, REMINDER, STATUS, FREEBUSY, RECURRENCE
   };

   public enum SCREEN_SIZE {
      WIDTH, HEIGHT
   };

   public enum DEFAULT_POSITION {
      X, Y, WIDTH, HEIGHT
   };

   public enum MAX_SIZE {
      WIDTH, HEIGHT
   };

   public enum CURRENT_POSITION {
      X, Y, WIDTH, HEIGHT
   };

   public enum RESIZE_CUSTOM_CLOSE_POSITION {
      /**
       * Sent to and read from the script in lowercase hyphenated form by the close-position
       * helpers.
       */
      TOP_LEFT, TOP_RIGHT, TOP_CENTER, CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER
   };

   public enum RESIZE_PROPERTIES {
      WIDTH, HEIGHT, CUSTOM_CLOSE_POSITION, OFFSET_X, OFFSET_Y, ALLOW_OFF_SCREEN
   };

   public enum EXPAND_PROPERTIES {
      WIDTH, HEIGHT, USE_CUSTOM_CLOSE, IS_MODAL
   };

   public enum ORIENTATION_PROPERTIES {
      ALLOW_ORIENTATION_CHANGE, FORCE_ORIENTATION
   };

   public enum FORCE_ORIENTATION_PROPERTIES {
      /**
       * NONE is the result for a missing or unknown force-orientation value.
       */
      PORTRAIT, LANDSCAPE, NONE
   };

   public enum PLACEMENT_TYPES {
      INLINE, INTERSTITIAL
   };

   public enum EVENTS {
      READY, ERROR, STATE_CHANGE, VIEWABLE_CHANGE, CALENDAR_EVENT_ADDED, PICTURE_ADDED, SIZE_CHANGE
   };

   public enum EXPAND_STATES {
      /**
       * Kept separately from STATES and changed only through setExpandState.
       */
      NONE, WITH_URL, WITHOUT_URL
   };

   public enum STATES {
      /**
       * setState sends the lowercase form of these constants to the script.
       */
      LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
   };

   public enum FEATURES {
      /**
       * setDeviceFeatures reports these in declaration order.
       */
      SMS, PHONE, CALENDAR, STORE_PICTURE, INLINE_VIDEO
   };
}
