/*
 * Callbacks a takeover ad provider reports: ad loaded, ad closed, or load failed.
 */
package com.ralnovio.battleshipsworld.ads;

public interface TakeoverListener {
        public void onLoaded(AdController adController);
        public void onClose();
        public void onFailedLoad(String errorDescription);
}
