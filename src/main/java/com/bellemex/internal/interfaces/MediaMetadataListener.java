/*
 * Callback that hands a listener a map of media metadata.
 */
package com.bellemex.internal.interfaces;

import java.util.HashMap;

public interface MediaMetadataListener {
    void onMetadataAvailable(HashMap<String, Object> metadata);
}
