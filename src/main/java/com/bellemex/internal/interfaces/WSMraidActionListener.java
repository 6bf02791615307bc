package com.bellemex.internal.interfaces;

import com.bellemex.adspace.models.AnimationDirection;

/**
 * Told when an MRAID ad has expanded, collapsed or resized.
 */
public interface WSMraidActionListener {

    void onExpanded(AnimationDirection direction, int width, int height);

    void onCollapsed(AnimationDirection direction, int width, int height);

    void onResized(int width, int height);
}
