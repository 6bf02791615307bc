/*
 * Holds the state of one ad space: frame, behaviour, device info, ad dimensions and animation,
 * HTML, manager, autoplay media, exception log, end action, run state, location, sid helper and
 * current ad info. Callers fill it through setters and read it through getters. Call order
 * matters: setAdBehaviour must come before initialize. initialize must come before addExceptionLog
 * unless a list is supplied through setExceptionLogHolder. setSidHelper must come before getSid.
 */
package com.bellemex.adspace;

import android.content.Context;
import android.location.Location;

import com.bellemex.AdInfo;
import com.bellemex.adspace.helpers.SidHelper;
import com.bellemex.adspace.models.AdBehaviour;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.adspace.models.RunTaskState;
import com.bellemex.exception.WSException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AVMediaObject;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.managers.AdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class that holds the data to the AdSpace
 * This is used as the data storage in the AdSpace Model - View - Controller
 */
public class AdSpaceModel {
    /**
     * This is a per-instance field, not a static one, so each model carries its own copy and any
     * caller can reassign it.
     */
    public int PARENT_VIEW_SWITCHER_ID = 150001;

    private AdSpaceFrame frame;
    private AdBehaviour adBehaviour;
    private DeviceInfo deviceInfo;
    private AdDimensionObject adDimension;
    private AdAnimationObject adAnimation = null;
    private boolean autoUpdate;
    private String adHtml = "";
    private AdManager adManager;
    private AVMediaObject autoPlayMedia;
    private List<WSException> exceptionLogHolder;
    /**
     * Until a setter changes them, the end action is DESTROY and the run state is READY.
     */
    private AdEndAction defaultAdEndAction = AdEndAction.DESTROY;
    private RunTaskState adSpaceRunTaskState = RunTaskState.READY;
    private Location userCurrentLocation;
    private SidHelper sidHelper;
    private AdInfo currentAdInfo;

    /**
     * The constructor is protected, so instances come only from this package or from subclasses.
     * Fields stay null or at their declared defaults until setters and initialize run.
     */
    protected AdSpaceModel() {
    }

    public void initialize(Context context, AdSpaceController adSpaceController) {
        deviceInfo = new DeviceInfo(context);
        // This reads adBehaviour, so setAdBehaviour must be called first; with no behaviour set,
        // this line throws a NullPointerException.
        deviceInfo.setRegulatedMode(adBehaviour.isRegulatedModeEnabled());
        // Any frame set earlier is replaced here with an all-zero frame.
        this.frame = new AdSpaceFrame(0, 0, 0, 0);
        adManager = new AdManager(context, adSpaceController);
        // A new list is created each time, so calling initialize again drops every log added
        // before.
        exceptionLogHolder = new ArrayList<WSException>();
    }


    /**
     * The list is null until initialize or setExceptionLogHolder runs, so calling this earlier
     * throws.
     */
    public void addExceptionLog(WSException exceptionLog) {
        this.exceptionLogHolder.add(exceptionLog);
    }

    public AdAnimationObject getAdAnimation() {
        return adAnimation;
    }

    public AdBehaviour getAdBehaviour() {
        return adBehaviour;
    }

    public AdDimensionObject getAdDimension() {
        return adDimension;
    }

    public String getAdHtml() {
        return adHtml;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public RunTaskState getAdSpaceRunTaskState() {
        return this.adSpaceRunTaskState;
    }

    public AVMediaObject getAutoPlayMedia() {
        return autoPlayMedia;
    }

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public AdEndAction getDefaultAdEndAction() {
        return defaultAdEndAction;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public List<WSException> getExceptionLogHolder() {
        return exceptionLogHolder;
    }

    public AdSpaceFrame getFrame() {
        return frame;
    }

    /**
     * This delegates to sidHelper, which stays null until setSidHelper is called.
     */
    public String getSid() {
        return sidHelper.getSid();
    }

    public SidHelper getSidHelper() {
        return sidHelper;
    }

    public Location getUserCurrentLocation() {
        return userCurrentLocation;
    }

    /**
     * Returns true once any media object is set; setting null makes it false again.
     */
    public boolean hasAutoPlayMedia() {
        return getAutoPlayMedia() != null;
    }

    public void setAdAnimation(AdAnimationObject adAnimation) {
        this.adAnimation = adAnimation;
    }

    public void setAdBehaviour(AdBehaviour adBehaviour) {
        this.adBehaviour = adBehaviour;
    }

    public void setAdDimension(AdDimensionObject adDimension) {
        this.adDimension = adDimension;
    }

    public void setAdHtml(String adHtml) {
        this.adHtml = adHtml;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    public void setAdSpaceRunTaskState(RunTaskState state) {
        this.adSpaceRunTaskState = state;
    }

    public void setAutoPlayMedia(AVMediaObject autoPlayMedia) {
        this.autoPlayMedia = autoPlayMedia;
    }

    /**
     * A null location is ignored and the last known one is kept, unlike setUserCurrentLocation,
     * which stores null and so clears it.
     */
    public void setCoordinates(Location location) {
        if (location != null) {
            this.userCurrentLocation = location;
        }
    }

    public void setCurrentAdInfo(AdInfo currentAdInfo) {
        this.currentAdInfo = currentAdInfo;
    }

    public void setDefaultAdEndAction(AdEndAction endAction) {
        this.defaultAdEndAction = endAction;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setExceptionLogHolder(List<WSException> exceptionLogHolder) {
        this.exceptionLogHolder = exceptionLogHolder;
    }

    public void setFrame(AdSpaceFrame frame) {
        this.frame = frame;
    }

    public void setSidHelper(SidHelper sidHelper) {
        this.sidHelper = sidHelper;
    }

    public void setUserCurrentLocation(Location location) {
        this.userCurrentLocation = location;
    }
}
