/*
 * Keeps a registry of RPCAudioController instances keyed by an integer the caller supplies, and
 * passes lifecycle and ad-space events on to each registered controller. Each broadcast method
 * walks the map's entries and skips null values, so a controller stored as null is never called.
 * clearAllControllers only empties the map, while destroyAllControllers calls destruct on each
 * controller but leaves it registered, so a caller wanting both must destroy before clearing.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AvInstanceHandler {

	/**
	 * Keyed by the hashcode passed to addController; adding a second controller under the same key
	 * replaces the first without destroying it.
	 */
	private HashMap<Integer, RPCAudioController> controllers;	

	
	@SuppressLint("UseSparseArrays")
	public AvInstanceHandler() {
		controllers = new HashMap<Integer, RPCAudioController>();
	}
	
	public void addController(RPCAudioController controller, int hashcode) {
		controllers.put(hashcode, controller);
	}
	
	public void clearAllControllers() {
		controllers.clear();
	}

	public void destroyAllControllers() {
		Iterator<Entry<Integer, RPCAudioController>> iter = controllers
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RPCAudioController> entry = iter.next();
			RPCAudioController handler = entry.getValue();
			if (handler != null) {
				handler.destruct();
			}
		}
	}
	

	
	/**
	 * Returns the live map rather than a copy, so entries the caller adds or removes change what
	 * later broadcasts reach.
	 */
	public HashMap<Integer, RPCAudioController> getControllers() {
		return controllers;
	}
	
	public void onPause(){
		Iterator<Entry<Integer, RPCAudioController>> iter = controllers
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RPCAudioController> entry = iter.next();
			RPCAudioController handler = entry.getValue();
			if (handler != null) {
				handler.onPause();
			}
		}
	}
	
	public void onResume(){
		Iterator<Entry<Integer, RPCAudioController>> iter = controllers
				.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Integer, RPCAudioController> entry = iter.next();
			RPCAudioController handler = entry.getValue();
			if (handler != null) {
				handler.onResume();
			}
		}
	}

	/**
	 * Maps to adSpacePaused rather than onPause, keeping ad-space pauses apart from lifecycle
	 * pauses.
	 */
	public void pauseAllControllers() {

		Iterator<Entry<Integer, RPCAudioController>> iter = controllers
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RPCAudioController> entry = iter.next();
			RPCAudioController handler = entry.getValue();
			if (handler != null) {
				handler.adSpacePaused();
			}
		}
	}


	
	public void playAllControllers() {
		Iterator<Entry<Integer, RPCAudioController>> iter = controllers
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, RPCAudioController> entry = iter.next();
			RPCAudioController handler = entry.getValue();
			if (handler != null) {
				handler.adSpaceResumed();
			}
		}
	}

}
