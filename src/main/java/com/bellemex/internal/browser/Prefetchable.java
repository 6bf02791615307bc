/*
 * Lets a browser warm up a URL it expects to launch soon.
 */
package com.bellemex.internal.browser;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface Prefetchable {

    boolean mayLaunchUrl(Uri url, Bundle args, List<Bundle> otherLikelyBundles);
}
