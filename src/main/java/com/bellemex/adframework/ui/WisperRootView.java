/*
 * Native backing for the remote wisp.ui.RootView: the remote side sets frame, children, color and
 * the other registered properties, and each setter that touches the Android view posts its work to
 * the main thread. Children are tracked as an array of instance identifiers. setSubViewReferences
 * resolves them through the RemoteObjectController into WisperView objects, detaches the old ones
 * and attaches the new ones. When a child leaves, it calls back sendChildChangedParentEvent, which
 * rebuilds the reference array and sends a children event to the remote side.
 * setRemoteObjectController must run first, since it supplies the controller, the context and the
 * default view.
 */
package com.bellemex.adframework.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class WisperRootView implements Wisper {
    protected ViewGroup view;
    protected Context context;
    protected RemoteObjectController remoteObjectController;
    /**
     * Instance identifiers of the current children, in order. The array starts empty so that
     * resolving and rebuilding work before any children are set.
     */
    protected Object[] subViewReferences = new Object[0];
    /**
     * Last frame applied by setFrame, kept so getFrame can report it. It stays null until the
     * first frame's main-thread task has run.
     */
    private Rect viewFrame;
    protected ArrayList<WisperView> subViews;
    private Number opacity;
    private boolean userInteractionEnabled;
    private WisperColor color;

    /**
     * Maps each remote property and method to a Java setter or method. frame and color arrive as
     * maps, and children arrives as an array of identifiers.
     */
    public static WisperClassModel registerRpcClass() {

        WisperClassModel RPCUIViewModel = new WisperClassModel(
                WisperRootView.class, "wisp.ui.RootView");

        WisperProperty frame = new WisperProperty("frame",
                WisperPropertyAccess.READ_WRITE, "setFrame",
                WisperParameterType.HASHMAP);

        WisperProperty children = new WisperProperty("children",
                WisperPropertyAccess.READ_WRITE, "setSubViewReferences",
                WisperParameterType.ARRAY);

        WisperProperty opacity = new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER);

        WisperProperty userInteractionEnabled = new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE,
                "setUserInteractionEnabled", WisperParameterType.BOOLEAN);

        WisperProperty color = new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP);


        WisperMethod getAbsolutePosition = new WisperMethod("getAbsolutePosition", "getAbsolutePosition");
        WisperMethod captureScreenShot = new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType.NUMBER);

        RPCUIViewModel.addProperty(frame);
        RPCUIViewModel.addProperty(children);
        RPCUIViewModel.addProperty(opacity);
        RPCUIViewModel.addProperty(userInteractionEnabled);
        RPCUIViewModel.addProperty(color);

        RPCUIViewModel.addInstanceMethod(getAbsolutePosition);
        RPCUIViewModel.addInstanceMethod(captureScreenShot);

        return RPCUIViewModel;
    }

    protected ArrayList<WisperView> getSubViews() {
        return subViews;
    }

    @Override
    public void destruct() {
        subViewReferences = new Object[0];

        WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(this);

        Event InstanceEvent = new RPCEventBuilder().withInstanceIdentifier(wisperInstanceModel.getInstanceIdentifier())
                .withMethodName(wisperInstanceModel.getWisperClassModel().getMapName()).withName("children")
                .withValue(subViewReferences).buildInstanceEvent();

        remoteObjectController.sendMessage(InstanceEvent);
    }

    public void sendChildChangedParentEvent(WisperView wisperView, WisperRootView newSuperView) {
        // Rebuilds the reference array from the live instances. For example, references [a, b, c]
        // with b leaving become [a, c]; remove drops only the first match and does nothing if the
        // view is not listed.
        ArrayList<WisperView> subViews = fetchSubViewInstances(subViewReferences);
        subViews.remove(wisperView);

        Object[] newSubViewReferences = new Object[subViews.size()];
        for (int i = 0; i < newSubViewReferences.length; i++) {
            // A null in the resolved list keeps a null slot instead of failing on the identifier
            // lookup.
            if (subViews.get(i) != null) {
                newSubViewReferences[i] = remoteObjectController.getWisperClassInstance(subViews.get(i))
                        .getInstanceIdentifier();
            }
        }
        subViewReferences = newSubViewReferences;

        // The event is addressed by this root's own identifier and class map name, and it carries
        // the new identifier array as the value of children.
        WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(this);
        String identifier = wisperInstanceModel.getInstanceIdentifier();
        Event InstanceEvent = new RPCEventBuilder().withMethodName(
                wisperInstanceModel.getWisperClassModel().getMapName()).withInstanceIdentifier(identifier)
                .withName("children").withValue(getSubViewReferences()).buildInstanceEvent();
        remoteObjectController.sendMessage(InstanceEvent);
    }

    /**
     * Reports the view's top-left corner in window pixel coordinates as x and y, which include the
     * offsets of every ancestor.
     */
    public HashMap<String, Number> getAbsolutePosition() {
        int[] position = new int[2];
        view.getLocationInWindow(position);
        HashMap<String, Number> absolutePosition = new HashMap<>();
        absolutePosition.put("x", position[0]);
        absolutePosition.put("y", position[1]);
        return absolutePosition;
    }

    public Object[] getSubViewReferences() {
        return subViewReferences;
    }

    /**
     * Applied later on the main thread. The map must hold Integer values under x, y, width and
     * height; a missing key or another number type fails inside the posted task.
     */
    public void setFrame(final HashMap frame) {

        runOnMainLooper(new Runnable() {
            @Override
            public void run() {

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width1 = size.x;
                int height1 = size.y;
                System.out.println("Display : " + width1 + " , " + height1);
                int width = (Integer) frame.get("width");
                int height = (Integer) frame.get("height");
                int x = (Integer) frame.get("x");
                int y = (Integer) frame.get("y");

                // Stored as a Rect so getFrame can return the same values. For example, x 10, y
                // 20, width 100, height 50 become left 10, top 20, right 110, bottom 70, and
                // getFrame reads width 100 and height 50 back.
                viewFrame = new Rect(x, y, x + width,
                        y + height);

                // TODO optimize this so that we not recreate the LayoutParams
                // everytime (save in a global and get it)
                synchronized (this) {

                    // The layout params are chosen to match the parent's layout type, and any
                    // other parent type gets RelativeLayout params. Size goes into the params,
                    // while position is applied as a translation.
                    if (view.getParent() instanceof FrameLayout) {

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                width, height);

                        view.setLayoutParams(lp);
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                    } else if (view.getParent() instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                width, height);

                        view.setLayoutParams(lp);
                        view.setTranslationX(x);
                        view.setTranslationY(y);

                    } else {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                width, height);

                        view.setLayoutParams(lp);
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                    }

                }
            }
        });

    }

    public void setOpacity(Number opacity) {
        this.opacity = opacity;
    }

    public Number getOpacity() {
        return this.opacity;
    }

    public void setUserInteractionEnabled(boolean isEnabled) {
        this.userInteractionEnabled = isEnabled;
    }

    public boolean getUserInteractionEnabled() {
        return this.userInteractionEnabled;
    }

    /**
     * The color object is stored at once so getColor sees it immediately. The background is
     * changed later, on the main thread.
     */
    public void setColor(final HashMap<String, Number> colorMap) {
        final WisperColor newColor = new WisperColor(colorMap);
        this.color = newColor;
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(newColor.toColor());
            }
        });
    }

    public WisperColor getColor() {
        return this.color;
    }

    /**
     * Returns null before any frame has been applied. Because setFrame stores the frame inside its
     * posted task, a getFrame right after setFrame can still return the previous value.
     */
    public HashMap getFrame() {
        if (viewFrame == null) {
            return null;
        } else {

            HashMap frame = new HashMap();
            frame.put("x", viewFrame.left);
            frame.put("y", viewFrame.top);
            frame.put("width", viewFrame.width());
            frame.put("height", viewFrame.height());
            return frame;
        }

    }

    /**
     * A null array is ignored and leaves the current children in place.
     */
    public void setSubViewReferences(final Object[] subViewReferences) {

        if (subViewReferences != null) {
            runOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    // TODO change this to do only item changes instead of
                    // removing and adding them
                    // remove old subviews from parent
                    ArrayList<WisperView> subViews = fetchSubViewInstances(WisperRootView.this.subViewReferences);
                    removeWisperSubviews(subViews);
                    // Assigned only after the removals, so the new list replaces whatever the
                    // removal callbacks wrote into the field.
                    WisperRootView.this.subViewReferences = subViewReferences;
                    // add new subviews to parent
                    subViews = fetchSubViewInstances(subViewReferences);
                    addWisperSubviews(subViews);
                }
            });
        }

    }

    /**
     * Every entry must be a String identifier known to the controller and must refer to a
     * WisperView. The order of the identifiers is kept.
     */
    private ArrayList<WisperView> fetchSubViewInstances(Object[] subViewIds) {
        ArrayList<WisperView> fetchedSubViews = new ArrayList<WisperView>();
        for (Object subViewId : subViewIds) {
            fetchedSubViews.add((WisperView) remoteObjectController
                    .getWisperClassInstance((String) subViewId).getInstance());
        }
        return fetchedSubViews;
    }

    /**
     * Posts the work even when already on the main thread, so it runs after the caller returns.
     */
    protected void runOnMainLooper(Runnable runnable) {
        Looper mainLooper = context.getMainLooper();
        Handler mainHandler = new Handler(mainLooper);
        mainHandler.post(runnable);
    }

    private void removeWisperSubviews(ArrayList<WisperView> subViews) {
        for (WisperView wisperView : subViews) {
            view.removeView(wisperView.getView());
            wisperView.setSuperView(null);
        }
    }

    /**
     * A view can have only one Android parent, so it is detached from any current one before being
     * added here. setSuperView also makes a previous Wisper parent drop it from its children list.
     */
    private void addWisperSubviews(ArrayList<WisperView> subViews) {
        for (WisperView subView : subViews) {
            ViewGroup subViewParent = subView.getView();
            ViewGroup parent = (ViewGroup) subViewParent.getParent();
            if (parent != null) {
                parent.removeView(subViewParent);
            }
            subView.setSuperView(this);
            view.addView(subViewParent);
        }
    }

    @Override
    public void setRemoteObjectController(
            RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        // The Android context comes from the controller's extras under the key "context". A view
        // supplied earlier through setView is kept; otherwise a plain FrameLayout is made.
        context = (Context) remoteObjectController.getExtra("context");
        if (view == null) {

            view = new FrameLayout(context);
        }
    }

    public ViewGroup getView() {
        return view;
    }

    public void setView(ViewGroup view) {
        this.view = view;
    }

    public HashMap<String, Object> captureScreenShot(Number width, Number height) {

        //TODO implement screen shot
        return null;
    }

    /**
     * Holds a color received as a map with keys r, g, b and a. A missing key fails in the
     * constructor.
     */
    private class WisperColor {

        float r;
        float g;
        float b;
        float a;

        public WisperColor(HashMap<String, Number> colorMap) {
            this.r = colorMap.get("r").floatValue();
            this.g = colorMap.get("g").floatValue();
            this.b = colorMap.get("b").floatValue();
            this.a = colorMap.get("a").floatValue();
        }

        /**
         * Components are taken as fractions from 0 to 1 and scaled to 0..255, so r 0.5 gives
         * Math.round(127.5) = 128. argb takes alpha first.
         */
        public int toColor() {
            return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        }

    }
}
