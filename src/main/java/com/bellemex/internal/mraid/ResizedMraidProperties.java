/*
 * Holds the values of one resize request: size, close-button position, offsets and an off-screen
 * flag. They are boxed so that any of them can be null when not supplied; only width and height
 * have getters.
 */
package com.bellemex.internal.mraid;

public class ResizedMraidProperties {
   Integer width = null;
   Integer height = null;
   String closePosition = null;
   Integer offsetX = null;
   Integer offsetY = null;
   Boolean offScreen = null;

   public ResizedMraidProperties(
         Integer width,
         Integer height,
         String closePosition,
         Integer offsetX,
         Integer offsetY,
         Boolean offScreen) {
      super();
      this.width = width;
      this.height = height;
      this.closePosition = closePosition;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.offScreen = offScreen;
   }

   public Integer getHeight() {
      return height;
   }

   public Integer getWidth() {
      return width;
   }
}
